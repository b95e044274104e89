/*
 * Collects connection details in a two-column form and gives them back through getters, with
 * getCmdSelection joining server, port and command path into one URL. The constructor lays the
 * dialog out and sizes it but never shows it. The caller applies any setServerName, setServerPort
 * or setCmdSelection presets and then calls setVisible. Cancel only hides the dialog, so the typed
 * values remain for a later showing.
 */
package COM.AldeNo.Apps.Util;

import java.awt.Frame;
import java.awt.GridLayout;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Asks for a server, the command servlet on it, a user name and a password. OK stays disabled
 * until a user name is typed; its action is the subclass's. Cancel closes the dialog.
 */
public class PasswordDialog extends JDialog
{
    /** The command servlet paths offered; the entry at mCustomURLCmdIndex takes typed text. */
    public String[] defOptionsValues = { "/command", "/cs/command", "" };
    /**
     * Matches the index of the empty last entry of defOptionsValues, so the two are kept in step.
     */
    public int mCustomURLCmdIndex = 2;

    private final JTextField m_server = new JTextField( "localhost", 20 );
    private final JTextField m_port = new JTextField( "8080", 6 );
    private final JComboBox m_cmd = new JComboBox( defOptionsValues );
    private final JTextField m_user = new JTextField( 20 );
    private final JPasswordField m_password = new JPasswordField( 20 );
    private final JButton m_ok = new JButton( "OK" );
    private String m_sIniFileName;

    public PasswordDialog( Frame parent, String title, int iCmd, boolean modal )
    {
        super( parent, title, modal );

        m_cmd.setEditable( true );
        // iCmd must be a valid option index, or -1 for no selection; any other value makes
        // JComboBox throw IllegalArgumentException.
        m_cmd.setSelectedIndex( iCmd );
        // Every insert, removal or change in the user field recomputes whether OK is enabled, so
        // clearing the name disables it again.
        m_user.getDocument().addDocumentListener( new DocumentListener()
        {
            public void insertUpdate( DocumentEvent e )
            {
                m_ok.setEnabled( m_user.getText().length() > 0 );
            }
            public void removeUpdate( DocumentEvent e )
            {
                insertUpdate( e );
            }
            public void changedUpdate( DocumentEvent e )
            {
                insertUpdate( e );
            }
        } );
        m_ok.setEnabled( false );
        JButton cancel = new JButton( "Cancel" );
        cancel.addActionListener( event -> setVisible( false ) );

        // Zero rows means as many rows as needed, with two columns and six-pixel gaps, so each add
        // call fills one label-and-field row.
        JPanel fields = new JPanel( new GridLayout( 0, 2, 6, 6 ) );
        add( fields, "Server", m_server );
        add( fields, "Port", m_port );
        add( fields, "Command", m_cmd );
        add( fields, "User", m_user );
        add( fields, "Password", m_password );
        JPanel buttons = new JPanel();
        buttons.add( m_ok );
        buttons.add( cancel );
        getContentPane().add( fields, "Center" );
        getContentPane().add( buttons, "South" );
        getRootPane().setDefaultButton( m_ok );
        pack();
        setLocationRelativeTo( parent );
    }

    private static void add( JPanel panel, String label, javax.swing.JComponent field )
    {
        field.setName( label );
        panel.add( new JLabel( label ) );
        panel.add( field );
    }

    public void setServerName( String s )
    {
        m_server.setText( s );
    }

    public void setServerPort( String s )
    {
        m_port.setText( s );
    }

    public void setCmdSelection( int i )
    {
        m_cmd.setSelectedIndex( i );
    }

    /** Puts typed text in the chosen entry. */
    public void setCmdSelectionText( String s )
    {
        // On this editable combo, a string that is not among the options still becomes the
        // selected item, which lets a custom path be set.
        m_cmd.setSelectedItem( s );
    }

    /** http://server:port followed by the chosen command path. */
    public String getCmdSelection()
    {
        return( "http://" + m_server.getText().trim() + ":" + m_port.getText().trim() + m_cmd.getSelectedItem() );
    }

    public JButton getOK()
    {
        return( m_ok );
    }

    public void disableOK()
    {
        // OK comes back on the next edit of the user field, through the document listener.
        m_ok.setEnabled( false );
    }

    public void setIniFileName( String s )
    {
        m_sIniFileName = s;
    }

    public String getIniFileName()
    {
        return( m_sIniFileName );
    }

    public String getUserName()
    {
        return( m_user.getText() );
    }

    public String getPassword()
    {
        return( new String( m_password.getPassword() ) );
    }
}
