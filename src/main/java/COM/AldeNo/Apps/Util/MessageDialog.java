/*
 * Lays out read-only text with a 12-pixel margin over an OK button that Enter also presses, then
 * sizes and centers the dialog on the parent and shows it. When modal, setVisible blocks, so the
 * constructor returns only once the dialog is closed.
 */
package COM.AldeNo.Apps.Util;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 * A message with an OK button that closes it. The constructor shows it.
 */
public class MessageDialog extends JDialog
{
    public MessageDialog( JFrame parent, String title, String message, boolean modal )
    {
        super( parent, title, modal );

        JTextArea text = new JTextArea( message );
        text.setEditable( false );
        text.setOpaque( false );
        text.setBorder( javax.swing.BorderFactory.createEmptyBorder( 12, 12, 12, 12 ) );
        getContentPane().add( text, "Center" );

        JButton ok = new JButton( "OK" );
        ok.addActionListener( event -> dispose() );
        JPanel buttons = new JPanel();
        buttons.add( ok );
        getContentPane().add( buttons, "South" );
        getRootPane().setDefaultButton( ok );

        // Packing first gives the size that setLocationRelativeTo centers.
        pack();
        setLocationRelativeTo( parent );
        setVisible( true );
    }
}
