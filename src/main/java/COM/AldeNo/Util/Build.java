package COM.AldeNo.Util;

/**
 * The version text of a component: its name, release, patch and build, and the year of its
 * copyright.
 */
public class Build
{
    private final String m_sVersion;

    public Build( int iYear, String sProduct, String sRelease, String sPatch, String sBuild )
    {
        m_sVersion = version( iYear, sProduct, sRelease, sPatch, sBuild );
    }

    public static String version( int iYear, String sProduct, String sRelease, String sPatch, String sBuild )
    {
        StringBuffer sb = new StringBuffer( sProduct ).append( ' ' ).append( sRelease );
        if( ftUtil.goodString( sPatch ) )
            sb.append( " Patch " ).append( sPatch );
        sb.append( '\n' ).append( sBuild );
        sb.append( "\nCopyright (c) " ).append( iYear );
        return( sb.toString() );
    }

    public String version()
    {
        return( m_sVersion );
    }
}
