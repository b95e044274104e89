package COM.AldeNo.Util;

import java.io.DataOutputStream;
import java.io.IOException;

import javax.servlet.ServletInputStream;

/**
 * Keeps the servlet classes out of MIMEEncoder, so that it loads where no servlet API is.
 */
class sisIndirection
{
    /** Copies nLength bytes of a ServletInputStream to os, or fewer when the stream ends first. */
    void repackageContent( Object sis, int nLength, DataOutputStream os )
    {
        ServletInputStream is = (ServletInputStream)sis;
        byte[] buffer = new byte[ 8192 ];
        try
        {
            int nRead;
            while( nLength > 0 && ( nRead = is.read( buffer, 0, Math.min( buffer.length, nLength ) ) ) > 0 )
            {
                os.write( buffer, 0, nRead );
                nLength -= nRead;
            }
        }
        catch( IOException e )
        {
            org.apache.commons.logging.LogFactory.getLog( "com.fatwire.logging.cs" ).error( "Failure repackaging content", e );
        }
    }
}
