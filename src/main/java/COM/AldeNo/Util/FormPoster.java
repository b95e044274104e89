package COM.AldeNo.Util;

import COM.AldeNo.Interfaces.FTValList;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * An HTTP client for a server's forms. It keeps the session cookie and the X-CSRF-Token that
 * the server returns at login across requests; reset clears only the form, the headers and the
 * response.
 */
public class FormPoster
{
    private final Log log = LogFactory.getLog( "com.fatwire.logging.cs" );

    private String m_sURL;
    private String m_sAction = "POST";
    private MIMEEncoder m_form = new MIMEEncoder();
    private FTValList m_headers = new FTValList();
    private String m_sResponse;
    private String m_sCookie;
    private String m_sToken;

    public void reset()
    {
        m_form = new MIMEEncoder();
        m_headers = new FTValList();
        m_sResponse = null;
    }

    public void setURL( String sURL )
    {
        m_sURL = sURL;
    }

    /** POST sends the form as the request's body, GET sends no body. */
    public void setAction( String sAction ) throws Exception
    {
        if( !"POST".equals( sAction ) && !"GET".equals( sAction ) )
            throw new Exception( "Unknown action: " + sAction );
        m_sAction = sAction;
    }

    public void setHeaderInformation( FTValList headers )
    {
        m_headers = headers;
    }

    public String getX_CSRF_TOKEN_VALUE()
    {
        return( m_sToken );
    }

    /** The text of the last answer; null when it was not a success. */
    public String getResponse()
    {
        return( m_sResponse );
    }

    public void post()
    {
        send();
    }

    /**
     * Posts the login command with the credentials, or, when bLogin is false, the logout command.
     * A failure sets the status's errorID to -2 when the server refuses the credentials, else to
     * the HTTP status, or to -1 when no connection was made.
     */
    public void login( boolean bLogin, ftStatusCode status, String sUser, String sPassword )
    {
        m_form.addParam( "ftcmd", bLogin ? "login" : "logout" );
        if( bLogin )
        {
            m_form.addParam( "username", sUser );
            m_form.addParam( "password", sPassword );
        }
        m_sAction = "POST";
        int iStatus = send();
        if( iStatus / 100 == 2 )
            status.setStatus( true, 0 );
        else
            status.setStatus( false, iStatus == HttpURLConnection.HTTP_UNAUTHORIZED ? -2 : iStatus );
    }

    // the HTTP status of the answer, or -1 when no connection was made
    private int send()
    {
        try
        {
            HttpURLConnection connection = (HttpURLConnection)new URL( m_sURL ).openConnection();
            connection.setRequestMethod( m_sAction );
            if( m_sCookie != null )
                connection.setRequestProperty( "Cookie", m_sCookie );
            for( Iterator it = m_headers.entrySet().iterator(); it.hasNext(); )
            {
                Map.Entry header = (Map.Entry)it.next();
                if( header.getValue() != null )
                    connection.setRequestProperty( (String)header.getKey(), (String)header.getValue() );
            }
            if( "POST".equals( m_sAction ) )
                writeForm( connection );

            int iStatus = connection.getResponseCode();
            String sCookie = connection.getHeaderField( "Set-Cookie" );
            if( sCookie != null )
                m_sCookie = sCookie.split( ";" )[ 0 ];
            String sToken = connection.getHeaderField( "X-CSRF-Token" );
            if( sToken != null )
                m_sToken = sToken;
            InputStream in = iStatus < 400 ? connection.getInputStream() : connection.getErrorStream();
            String sText = in == null ? "" : new String( in.readAllBytes(), StandardCharsets.UTF_8 );
            m_sResponse = iStatus / 100 == 2 ? sText : null;
            return( iStatus );
        }
        catch( IOException e )
        {
            log.error( "Failure sending to " + m_sURL, e );
            return( -1 );
        }
    }

    // part 0 of the form holds its header lines, the parts after it the body
    private void writeForm( HttpURLConnection connection ) throws IOException
    {
        String[] aHeaders = ((String)m_form.bodyPart( 0 )).split( MIMEEncoder._sCRLF );
        for( int i = 0; i < aHeaders.length; i++ )
        {
            int iColon = aHeaders[ i ].indexOf( ':' );
            if( iColon > 0 && !aHeaders[ i ].startsWith( "Content-Length" ) )
                connection.setRequestProperty( aHeaders[ i ].substring( 0, iColon ), aHeaders[ i ].substring( iColon + 1 ).trim() );
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        String sCharset = ftUtil.goodString( m_form.getCharacterEncoding() ) ? m_form.getCharacterEncoding() : ftUtil.getDefaultCharacterEncoding();
        for( int i = 1; i < m_form.bodyPartCount(); i++ )
        {
            Object oPart = m_form.bodyPart( i );
            if( oPart instanceof ByteArrayOutputStream )
                ((ByteArrayOutputStream)oPart).writeTo( body );
            else
                body.write( ((String)oPart).getBytes( sCharset ) );
        }
        connection.setDoOutput( true );
        connection.setFixedLengthStreamingMode( body.size() );
        try( OutputStream out = connection.getOutputStream() )
        {
            body.writeTo( out );
        }
    }
}
