package COM.AldeNo.Interfaces;

/**
 * The content server's request context, as far as the toolkit uses it: its property lookup.
 * The server hands in the implementation.
 */
public interface ICS
{
    String GetProperty( String sName );
}
