/*
 * Unit tests for helpers of the Util package. They cover FBuild's version text, MapList's row
 * cursor over map entries and MIMEEncoder's multipart bodies, content copying and MIME types. They
 * also check that MailAuthenticator passes credentials to a javax.mail session. The multipart body
 * is checked by parsing it back with javax.mail's MimeMultipart.
 */
package COM.AldeNo.Util;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import javax.mail.BodyPart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;
import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;

import org.junit.Test;

public class UtilTest
{
    @Test
    public void versionTextCarriesEveryValue() throws Exception
    {
        // System.out is swapped to capture what main prints and restored in the finally block even
        // if main throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut( new PrintStream( printed, true, "UTF-8" ) );
        try
        {
            FBuild.main( new String[ 0 ] );
        }
        finally
        {
            System.setOut( out );
        }
        String text = FBuild.getVersion( null );
        // main prints exactly the text of getVersion(null) followed by the line separator.
        assertEquals( text + System.lineSeparator(), printed.toString( "UTF-8" ) );
        assertEquals( text, FBuild.printBuildDate() );
        assertTrue( text.contains( "11.1.1.8.0" ) && text.contains( "Build Number: 369" ) && text.contains( "1998" ) );
        // Given a component name, the version text starts with that name.
        String component = FBuild.getVersion( "X" );
        assertTrue( component.startsWith( "X 11.1.1.8.0" ) && component.contains( "2005" ) && component.contains( "Revision:157925" ) );
    }

    @Test
    public void mapEntriesAreRowsFromOne() throws Exception
    {
        // LinkedHashMap keeps insertion order, so row 1 is "a" and row 2 is "b" with a null value.
        Map map = new LinkedHashMap();
        map.put( "a", "1" );
        map.put( "b", null );
        MapList list = new MapList( "props", map );
        assertEquals( "a", list.getValue( "key" ) );
        assertEquals( "1", list.getValue( "value" ) );
        // Rows are numbered from 1, so for two entries moveTo accepts 1 and 2 and returns false
        // for 0 and 3.
        assertTrue( list.moveTo( 2 ) );
        assertEquals( "b", list.getValue( "key" ) );
        assertNull( list.getValue( "value" ) );
        assertFalse( list.moveTo( 3 ) );
        assertFalse( list.moveTo( 0 ) );
        try
        {
            // Only the columns key and value exist; any other name throws NoSuchFieldException.
            list.getValue( "other" );
            fail( "unknown column" );
        }
        catch( NoSuchFieldException expected )
        {
        }
        // flush empties the list: values read null and no row 1 remains.
        list.flush();
        assertNull( list.getValue( "key" ) );
        assertFalse( list.moveTo( 1 ) );
    }

    @Test
    public void multipartBodyParsesBackWithItsLength() throws Exception
    {
        MIMEEncoder encoder = new MIMEEncoder();
        encoder.setCharacterEncoding( "UTF-8" );
        encoder.addParam( "name", "v\u00e4lue" );
        encoder.addFile( "upload", "a.txt", "hello".getBytes( StandardCharsets.UTF_8 ) );
        encoder.addBLOB( "blob", new byte[] { 1 } );
        encoder.addParam( "after", "x" );
        // commit keeps every part added so far; rollback then drops the "dropped" parameter added
        // after it.
        encoder.commit();
        encoder.addParam( "dropped", "y" );
        encoder.rollback();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Part 0 is the header; the parts from 1 on make up the body, either Strings written as
        // UTF-8 or byte streams copied as they are.
        for( int i = 1; i < encoder.bodyPartCount(); i++ )
        {
            Object part = encoder.bodyPart( i );
            if( part instanceof String )
                body.write( ((String)part).getBytes( StandardCharsets.UTF_8 ) );
            else
                ((ByteArrayOutputStream)part).writeTo( body );
        }
        String header = (String)encoder.bodyPart( 0 );
        assertTrue( header, header.startsWith( "Content-type: multipart/form-data; boundary=" + MIMEEncoder._sBoundaryMarker + ";charset=UTF-8\r\n" ) );
        // The header's Content-Length must equal the byte count of the concatenated body parts.
        assertTrue( header, header.endsWith( "Content-Length: " + body.size() + "\r\n\r\n" ) );

        // Parsing the body back yields the four committed parts in the order they were added.
        MimeMultipart multipart = new MimeMultipart( new ByteArrayDataSource( body.toByteArray(), "multipart/form-data; boundary=" + MIMEEncoder._sBoundaryMarker ) );
        assertEquals( 4, multipart.getCount() );
        assertEquals( "v\u00e4lue", new String( multipart.getBodyPart( 0 ).getInputStream().readAllBytes(), StandardCharsets.UTF_8 ) );
        BodyPart file = multipart.getBodyPart( 1 );
        assertEquals( "a.txt", file.getFileName() );
        assertEquals( "text/plain", file.getContentType() );
        assertEquals( "hello", new String( file.getInputStream().readAllBytes(), StandardCharsets.UTF_8 ) );
        // The BLOB part is given the content type image/gif.
        assertEquals( "image/gif", multipart.getBodyPart( 2 ).getContentType() );
        assertEquals( "form-data; name=\"after\"", multipart.getBodyPart( 3 ).getHeader( "Content-Disposition" )[ 0 ] );

        // Extensions match regardless of case, and a name without an extension gets
        // application/octet-stream.
        assertEquals( "image/jpeg", MIMEEncoder.getMIMEType( "a.JPG" ) );
        assertEquals( "application/octet-stream", MIMEEncoder.getMIMEType( "noextension" ) );
        // addFile with a path that does not exist returns false.
        assertFalse( new MIMEEncoder().addFile( "f", "missing", "/no/such/file" ) );
    }

    @Test
    public void repackageCopiesTheGivenLength()
    {
        ByteArrayInputStream in = new ByteArrayInputStream( "abcdef".getBytes( StandardCharsets.UTF_8 ) );
        // A minimal ServletInputStream over the six bytes of "abcdef", read one byte at a time.
        ServletInputStream sis = new ServletInputStream()
        {
            public int read()
            {
                return( in.read() );
            }
            public boolean isFinished()
            {
                return( in.available() == 0 );
            }
            public boolean isReady()
            {
                return( true );
            }
            public void setReadListener( ReadListener listener )
            {
            }
        };
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Given length 4, only the first four bytes are copied, so "ef" stays unread.
        new MIMEEncoder().repackageContent( sis, 4, new DataOutputStream( out ) );
        assertEquals( "abcd", out.toString() );
    }

    @Test
    public void mailSessionHandsCredentialsOnlyWhenBothAreSet() throws Exception
    {
        InetAddress host = InetAddress.getLoopbackAddress();
        Session session = Session.getInstance( new Properties(), new MailAuthenticator( "user", "secret" ) );
        // The session passes the request to the authenticator, which answers with its user and
        // password.
        PasswordAuthentication given = session.requestPasswordAuthentication( host, 25, "smtp", "login", null );
        assertEquals( "user", given.getUserName() );
        assertEquals( "secret", given.getPassword() );
        Session noPassword = Session.getInstance( new Properties(), new MailAuthenticator( "user", null ) );
        // With no password the authenticator hands back nothing, so the session returns null.
        assertNull( noPassword.requestPasswordAuthentication( host, 25, "smtp", "login", null ) );
    }
}
