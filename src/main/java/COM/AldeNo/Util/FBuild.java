/*
 * Supplies fixed product, version and build strings to Build. getVersion formats a named component
 * through Build.version, a null name gives the product's own version, and main prints that
 * version.
 */
package COM.AldeNo.Util;

public class FBuild extends Build {

    private static final String m_sBuild = "Build Date: Jun 14 2013 at 17:16:44 Build Number: 369 Revision:157925";

    public FBuild() {
        super( 1998, "Oracle WebCenter Sites", "11.1.1.8.0", "", FBuild.m_sBuild );
    }

    public static final String getVersion( String sComponent ) {
        String result;
        if( sComponent!=null )
            result = version( 2005, sComponent, "11.1.1.8.0", "", FBuild.m_sBuild );
        else
            result = new FBuild().version();

        return (result);
    }

    public static void main( String[] args ) {
        System.out.println( new FBuild().version() );
    }

    public static final String printBuildDate() {
        return (getVersion( null ));
    }
}
