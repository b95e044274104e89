/*
 * A modal password dialog that logs in to a server, posts a flush command for one property file,
 * then logs in again without credentials and reports the outcome in a message box. The constructor
 * fills in the host, port and URL choice and attaches the OK listener. okButton_Clicked runs the
 * login, post and re-login steps in order on one FormPoster, resetting it after each step.
 * okPressed tells the caller whether that whole sequence succeeded.
 */
package COM.AldeNo.Apps.Properties;

import COM.AldeNo.Apps.PropEditor;
import COM.AldeNo.Apps.Util.MessageDialog;
import COM.AldeNo.Apps.Util.PasswordDialog;
import COM.AldeNo.Interfaces.FTValList;
import COM.AldeNo.Util.FormPoster;
import COM.AldeNo.Util.ftStatusCode;
import COM.AldeNo.Util.ftUtil;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.InetAddress;

import javax.swing.JButton;
import javax.swing.JFrame;

public class Flush extends PasswordDialog
{
    PropEditor pe;
    JButton ok;
	/**
	 * Becomes true only after login, flush and re-login all succeed; okPressed returns it.
	 */
	boolean m_bOkPressed = false;

    public Flush( PropEditor parent, String fname, String sHost, String sPort, String sUrl )
    {
        super( parent.getFrame(), "Flush Server", 0, true );

		pe = parent;

        // Any exception from the host lookup or the setters is ignored, so the dialog still opens
        // with whatever fields were already set.
        try
        {
			// When no host is given, the local machine's host name is used.
			if( !ftUtil.goodString( sHost ) )
			{
				InetAddress myHost = InetAddress.getLocalHost();
				sHost = myHost.getHostName();    // name of this host
			}

        	setServerName( sHost );
 			if( ftUtil.goodString( sPort ) )
            	setServerPort( sPort );

 			if( ftUtil.goodString( sUrl ) )
 			{
				boolean bIsSet = false;
				// A URL that equals one of the predefined option values, ignoring case, selects
				// that option; any other URL selects the custom-command slot and puts the URL in
				// its text.
				for(int i = 0; i < this.defOptionsValues.length; i++ )
	            {
					if( sUrl.equalsIgnoreCase( this.defOptionsValues[i] ) )
					{
	            		bIsSet = true;
						this.setCmdSelection( i );
						break;
					}
				}
				if( bIsSet == false )
				{
					this.setCmdSelection( this.mCustomURLCmdIndex );
					this.setCmdSelectionText( sUrl );
				}
			}
        }
    	catch( Exception e ) { }

        SymAction lSymAction = new SymAction();
        ok = getOK();
        // OK starts disabled; the listener is attached now so that pressing OK runs
        // okButton_Clicked once it is enabled.
        disableOK();
        ok.addActionListener( lSymAction );

		// Property file that gets flushed. If it turns out empty, okButton_Clicked falls back to
		// aldeno.ini.
		this.setIniFileName( Descriptions.getPropertyFile( fname, false ) );

        this.setVisible( true );
    }



    class SymAction implements ActionListener
    {
        @Override
        public void actionPerformed( ActionEvent event )
        {
            // Get the target of the event
            Object object = event.getSource();
            // Only the OK button's events are handled here.
            if( object == ok )
                okButton_Clicked( event );
        }
    }



    /**
     * Every failure becomes an exception caught at the end of this method, which shows a message
     * box and leaves the dialog open so the user can try again; only the success path hides it.
     */
    void okButton_Clicked(ActionEvent event)
    {
		String sUser = this.getUserName();
		String sPassword = this.getPassword();
		String sConnectUrl = this.getCmdSelection();

		String	response = "";
		String	sError = "";
		boolean bError = false;

        // connect to the input url
		FormPoster myFormPoster = new FormPoster();
		ftStatusCode ftStatus = new ftStatusCode();

		try
		{
			this.setCursor( Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR ) );

			// reset security info
			myFormPoster.reset();

			// login
			myFormPoster.setURL( sConnectUrl );
			myFormPoster.login( true, ftStatus, sUser, sPassword );
			// The poster is reset after each request, so the flush post below starts from a fresh
			// state.
			myFormPoster.reset();

			if( !ftStatus.getResult() )
			{
				int nStatus = ftStatus.getErrorID();
				// Error id -2 is reported as bad credentials; any other id is put into the
				// message.
				if( nStatus == -2 )
				{
					sError = "Login failed: Unknown  username/password.";
				}
				else
				{
					sError = "Login failed with error: "+nStatus+"\n";

	                sError += "An error occurred processing the command.\n\n"+
							  "Be sure WebCenter Sites 11gR1 is running; contact your System Administrator "+
							  "to review the error log.";
				}
				bError = true;
			}

			if( !bError )
			{
				// Flush the CS server property file
				String ini = this.getIniFileName();
				// If the property file name came back empty, the default ini file named here is
				// flushed instead.
				if(!ftUtil.goodString(ini))
					ini = "aldeno.ini";

				// Example: for ini "aldeno.ini" the result is the connect URL followed by
				// "?ftcmd=flushproperty&propertyname=aldeno.ini", with the name appended as given.
				String sFlushUrl = sConnectUrl;
				sFlushUrl += "?";
				sFlushUrl += "ftcmd";
				sFlushUrl += "=";
				sFlushUrl += "flushproperty";
				sFlushUrl += "&";
				sFlushUrl += "propertyname";
				sFlushUrl += "=";
				sFlushUrl += ini;

				myFormPoster.setURL( sFlushUrl );
				try {
					myFormPoster.setAction( "POST" );
				}
				catch( Exception e )
				{
					sError = "Flush Error: Invalid action set.";
					bError = true;
				}

				if( !bError )
				{
					FTValList ftvallist = new FTValList();
					// The CSRF token sent as a header is read from the poster after the login.
					ftvallist.setValString( "X-CSRF-Token", myFormPoster.getX_CSRF_TOKEN_VALUE() );
					myFormPoster.setHeaderInformation(ftvallist);
					myFormPoster.post();
					response = myFormPoster.getResponse();

					// reset security info
					myFormPoster.reset();

					// An empty response counts as failure; a non-empty response is not inspected
					// further.
					if( !ftUtil.goodString( response ) )
					{
						sError = "Invalid Response from Post.";
						bError = true;
					}
				}
			}

			// Sends every collected error to the shared catch block, which shows it to the user.
			if( bError )
				throw new Exception( sError );

			// restore original session
			FTValList ftvallist = new FTValList();
			ftvallist.setValString( "X-CSRF-Token", myFormPoster.getX_CSRF_TOKEN_VALUE() );
			myFormPoster.setHeaderInformation(ftvallist);
			myFormPoster.setURL( sConnectUrl );
			// This second login passes no user name or password.
			myFormPoster.login( false, ftStatus, null, null );

			// reset security info
			myFormPoster.reset();

			this.m_bOkPressed = true;

			String message = "Operation Complete.";
			String title = "WebCenter Sites 11gR1 Properties";
            new MessageDialog( (JFrame)this.getParent(), title, message, true);

			// Turn the hourglass off now.
			this.setCursor(Cursor.getDefaultCursor());
			this.setVisible( false );
    	}
		catch( Exception e )
		{
			String s = e.getMessage();
			// An exception without a message is shown with the generic server-not-running text
			// instead.
			if( !ftUtil.goodString( s ) )
			{
				s = "An error occurred processing the command.\n\n"+
					"Be sure WebCenter Sites 11gR1 is running; contact your System Administrator "+
					"to review the error log.";
			}

			String message = s;
			String title = "WebCenter Sites 11gR1 Properties";
            new MessageDialog( (JFrame)this.getParent(), title, message, true);

			// Turn the hourglass off now.
			this.setCursor(Cursor.getDefaultCursor());
		}
    }



    public boolean okPressed()
    {
		return( m_bOkPressed );
    }
}
