/*
 * Shows an image in a borderless window centred on the screen, with a wait cursor, until die()
 * disposes it; the window is a separate JWindow held by this frame, and the frame itself is not
 * made visible here.
 */
package COM.AldeNo.Apps;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JWindow;

class SplashScreen extends JFrame
{
  // Declare variables
	    Toolkit toolkit = Toolkit.getDefaultToolkit();
	    JWindow window = new JWindow();
	    JLabel label = new JLabel("");

	public SplashScreen()
	    {
		label.setFont(new Font("Times-Roman", Font.PLAIN, 20));
		label.setHorizontalTextPosition(JLabel.CENTER);
  		label.setHorizontalAlignment(JLabel.CENTER);
		label.setForeground(Color.black);
		ImageIcon imgIcon = new ImageIcon(SplashScreen.class.getResource(CatalogMoverEngine.theImage("aldeno.gif")));
		label.setIcon(imgIcon);
		label.setPreferredSize(new Dimension(imgIcon.getIconWidth(), imgIcon.getIconHeight()));
		window.getContentPane().add(label, "Center");

		// Centring must come after the label's preferred size is set, because the position is
		// computed from it.
		centerWindow();
	    	window.show();
		window.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      }


	 public void die()
	    {
		window.dispose();
	    }


	private void centerWindow()
	    {
		Dimension scrnSize = toolkit.getScreenSize();
		Dimension labelSize = label.getPreferredSize();
		int labelWidth = labelSize.width;
		int labelHeight = labelSize.height;
		// Example: on a 1920x1080 screen with a 400x300 image, the window's top-left corner goes
		// to (760, 390).
		window.setLocation(scrnSize.width / 2 - labelWidth / 2, scrnSize.height / 2 - labelHeight / 2);
	    	window.pack();
	    }
}
