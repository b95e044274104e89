package COM.AldeNo.Apps;

/**
 * The part of the catalog mover's engine that the applications share: where their images are.
 */
public class CatalogMoverEngine
{
    /** The resource path of the named image. */
    public static String theImage( String sName )
    {
        return( "/COM/AldeNo/Apps/images/" + sName );
    }
}
