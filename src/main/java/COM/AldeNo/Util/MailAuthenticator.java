/*
 * Gives JavaMail a fixed username and password when a session asks for authentication. If either
 * argument was null, getPasswordAuthentication returns null and no credentials are offered.
 */
package COM.AldeNo.Util;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

/*
* MailAuthenticator class, extends JavaMail Authenticator token
*/

public class MailAuthenticator extends Authenticator

{

    private PasswordAuthentication pa = null;

    public MailAuthenticator(String username, String password)
    {

        if (username != null && password != null)
        {
            pa = new PasswordAuthentication(username, password);
        }
    }

    protected PasswordAuthentication getPasswordAuthentication()
    {
        return pa;
    }
}
