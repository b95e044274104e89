/*
 * Exercises FormPoster against the command servlet of the web app. Login opens a session and
 * yields the X-CSRF-Token, and reset clears the last response while keeping the session and the
 * token. Posts without the token header are refused; with it, a GET flushproperty returns the name
 * of the flushed file. Login failures report -2 for wrong credentials, the HTTP status for other
 * refusals and -1 when nothing listens.
 */
package COM.AldeNo.Util;

import static org.junit.Assert.*;

import COM.AldeNo.Interfaces.FTValList;
import COM.AldeNo.Servlet.WebApp;

import java.net.ServerSocket;

import org.junit.Test;

public class FormPosterTest
{
    @Test
    public void keepsSessionAndTokenAcrossResets() throws Exception
    {
        String command = WebApp.base() + "/command";
        FormPoster poster = new FormPoster();
        ftStatusCode status = new ftStatusCode();
        poster.setURL( command );
        poster.login( true, status, "editor", "editor-secret" );
        assertTrue( status.getResult() );
        String token = poster.getX_CSRF_TOKEN_VALUE();
        assertNotNull( token );
        // reset clears the response but keeps the token, so later requests can still send it.
        poster.reset();
        assertEquals( token, poster.getX_CSRF_TOKEN_VALUE() );
        assertNull( poster.getResponse() );

        poster.setURL( command + "?ftcmd=flushproperty&propertyname=a.ini" );
        poster.post();
        // Without the token header the servlet answers 403, and the response stays null.
        assertNull( "refused without the token", poster.getResponse() );
        FTValList headers = new FTValList();
        headers.setValString( "X-CSRF-Token", token );
        poster.setHeaderInformation( headers );
        poster.setAction( "GET" );
        poster.post();
        assertEquals( "Flushed a.ini", poster.getResponse() );
        try
        {
            // setAction accepts GET but throws for PUT.
            poster.setAction( "PUT" );
            fail( "PUT taken" );
        }
        catch( Exception expected )
        {
        }
    }

    @Test
    public void loginFailuresCarryTheirNumbers() throws Exception
    {
        FormPoster poster = new FormPoster();
        ftStatusCode status = new ftStatusCode();
        poster.setURL( WebApp.base() + "/command" );
        poster.login( true, status, "editor", "wrong" );
        assertEquals( -2, status.getErrorID() );
        assertFalse( status.getResult() );
        poster.reset();
        // A login without credentials is refused by the servlet and reported as the HTTP status
        // 403.
        poster.login( false, status, null, null );
        assertEquals( 403, status.getErrorID() );

        int port;
        // Port 0 picks a free port; closing the socket leaves nothing listening there, so the
        // login below cannot connect and reports -1.
        try( ServerSocket socket = new ServerSocket( 0 ) )
        {
            port = socket.getLocalPort();
        }
        poster.setURL( "http://localhost:" + port + "/command" );
        poster.login( true, status, "editor", "editor-secret" );
        assertEquals( -1, status.getErrorID() );
    }
}
