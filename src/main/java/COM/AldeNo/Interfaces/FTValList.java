package COM.AldeNo.Interfaces;

import java.util.LinkedHashMap;

/**
 * Named string values, kept in the order they were set: a table row to write, or the headers of
 * a request.
 */
public class FTValList extends LinkedHashMap<String, String>
{
    public void setValString( String sName, String sValue )
    {
        put( sName, sValue );
    }

    public String getValString( String sName )
    {
        return get( sName );
    }
}
