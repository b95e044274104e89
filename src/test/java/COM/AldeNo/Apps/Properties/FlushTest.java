/*
 * Drives the Flush dialog end to end against the command servlet of the web app that WebApp.base()
 * starts, so it needs a display. Each test builds the dialog on a background thread, because the
 * constructor blocks while the modal dialog shows, and then polls until the window appears. Fields
 * are filled and OK is pressed through the Swing event thread. The MessageDialog that OK brings up
 * is read and dismissed, and joining the opening thread shows whether the dialog closed.
 */
package COM.AldeNo.Apps.Properties;

import static org.junit.Assert.*;

import COM.AldeNo.Apps.PropEditor;
import COM.AldeNo.Apps.Util.MessageDialog;
import COM.AldeNo.Servlet.WebApp;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.net.ServerSocket;

import javax.swing.JButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

/** The Flush dialog against the stand-in command servlet; it needs a display. */
public class FlushTest
{
    /**
     * The thread that constructs the dialog; it stays alive while the modal dialog is open, so
     * tests join it to learn that the dialog has closed.
     */
    private Thread opened;

    /** Opens Flush in a thread of its own, since its constructor shows it modally. */
    private Flush open( String sUrl ) throws Exception
    {
        String port = WebApp.base().substring( WebApp.base().lastIndexOf( ':' ) + 1 );
        opened = new Thread( () -> new Flush( new PropEditor(), "conf/my.ini", "localhost", port, sUrl ) );
        opened.start();
        // Returns only once the dialog is showing, so callers can look up its fields at once.
        return( (Flush)shown( Flush.class ) );
    }

    private static Window shown( Class type ) throws Exception
    {
        // Polls up to 200 times with 50 ms between misses, about ten seconds, before the test
        // fails; the sleep sits in the update clause so it runs only after a pass that found
        // nothing.
        for( int i = 0; i < 200; i++, Thread.sleep( 50 ) )
        {
            for( Window window : Window.getWindows() )
                if( type.isInstance( window ) && window.isShowing() )
                    return( window );
        }
        throw new AssertionError( type.getSimpleName() + " not shown" );
    }

    /**
     * Depth-first search of the component tree in child order, returning the first match; a null
     * name matches any component of the type, and null comes back when nothing matches.
     */
    private static Component find( Container container, Class type, String name )
    {
        for( Component component : container.getComponents() )
        {
            if( type.isInstance( component ) && ( name == null || name.equals( component.getName() ) ) )
                return( component );
            Component inside = component instanceof Container ? find( (Container)component, type, name ) : null;
            if( inside != null )
                return( inside );
        }
        return( null );
    }

    private static void type( Flush flush, String field, String text ) throws Exception
    {
        // invokeAndWait returns only after the text is set on the event thread, so the next
        // assertion already sees the OK button state that the text causes.
        SwingUtilities.invokeAndWait( () -> ((JTextField)find( flush, JTextField.class, field )).setText( text ) );
    }

    /** Presses OK and gives the text of the message that it brings up, closing that. */
    private static String pressOK( Flush flush ) throws Exception
    {
        // invokeLater rather than invokeAndWait, because the click opens a modal message that
        // blocks the event thread until closed; waiting here would hang, since this same thread
        // has to close it.
        SwingUtilities.invokeLater( flush.getOK()::doClick );
        Window message = shown( MessageDialog.class );
        String text = ((JTextArea)find( message, JTextArea.class, null )).getText();
        SwingUtilities.invokeAndWait( ((JButton)find( message, JButton.class, null ))::doClick );
        return( text );
    }

    @Test
    public void flushesThePropertyFileAndCloses() throws Exception
    {
        Flush flush = open( "/command" );
        assertEquals( WebApp.base() + "/command", flush.getCmdSelection() );
        // OK starts disabled and becomes enabled only after user and password are typed, as the
        // assertions around the typing show.
        assertFalse( flush.getOK().isEnabled() );
        type( flush, "User", "editor" );
        type( flush, "Password", "editor-secret" );
        assertTrue( flush.getOK().isEnabled() );
        assertEquals( "Operation Complete.", pressOK( flush ) );
        // Waits up to ten seconds for the constructor to return; a thread still alive means the
        // dialog stayed open after a successful flush.
        opened.join( 10000 );
        assertFalse( opened.isAlive() );
        assertTrue( flush.okPressed() );
    }

    @Test
    public void failedLoginsKeepTheDialogOpen() throws Exception
    {
        Flush flush = open( "/Custom/Command" );
        assertEquals( WebApp.base() + "/Custom/Command", flush.getCmdSelection() );
        // Switches the command selection to its first entry on the event thread before the failing
        // logins.
        SwingUtilities.invokeAndWait( () -> flush.setCmdSelection( 0 ) );
        type( flush, "User", "editor" );
        type( flush, "Password", "wrong" );
        assertEquals( "Login failed: Unknown  username/password.", pressOK( flush ) );
        assertTrue( flush.isShowing() );

        // Binding port 0 picks a free port, and the socket closes when the block ends, so nothing
        // listens there any more and the login gets no connection, which is reported as error -1.
        try( ServerSocket socket = new ServerSocket( 0 ) )
        {
            type( flush, "Port", Integer.toString( socket.getLocalPort() ) );
        }
        assertTrue( pressOK( flush ).startsWith( "Login failed with error: -1\n" ) );
        assertTrue( flush.isShowing() );
        // Hiding the dialog ends its modal show so the opening thread can finish; okPressed stays
        // false because no flush succeeded.
        SwingUtilities.invokeAndWait( () -> flush.setVisible( false ) );
        opened.join( 10000 );
        assertFalse( flush.okPressed() );
    }
}
