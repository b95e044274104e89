package COM.AldeNo.Apps.Properties;

import COM.AldeNo.Util.ftUtil;

import java.io.File;

/**
 * Names of the property files that the editor works on.
 */
public class Descriptions
{
    /** The file's name, or its full path when bFullPath is set; empty for no file. */
    public static String getPropertyFile( String fname, boolean bFullPath )
    {
        if( !ftUtil.goodString( fname ) )
            return( "" );
        File file = new File( fname );
        return( bFullPath ? file.getAbsolutePath() : file.getName() );
    }
}
