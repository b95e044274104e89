package COM.AldeNo.Apps;

import COM.AldeNo.Apps.Properties.Flush;

import javax.swing.JFrame;

/**
 * The property editor's start: shows the splash while it builds its frame, then the Flush dialog
 * for a property file, and exits when the dialog closes.
 * Arguments: property-file [host [port [url]]].
 */
public class PropEditor
{
    private final JFrame m_frame;

    /** Builds the editor's frame. */
    public PropEditor()
    {
        m_frame = new JFrame( "Property Editor" );
    }

    public JFrame getFrame()
    {
        return( m_frame );
    }

    public static void main( String[] args )
    {
        if( args.length < 1 )
        {
            System.err.println( "Usage: PropEditor property-file [host [port [url]]]" );
            System.exit( 1 );
        }
        SplashScreen splash = new SplashScreen();
        PropEditor editor = new PropEditor();
        splash.die();

        new Flush( editor, args[ 0 ], arg( args, 1 ), arg( args, 2 ), arg( args, 3 ) );
        System.exit( 0 );
    }

    private static String arg( String[] args, int i )
    {
        return( i < args.length ? args[ i ] : null );
    }
}
