package COM.AldeNo.Stubs;

import java.io.IOException;
import java.util.UUID;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Stand-in for the content server's command servlet, for runs and tests only. ftcmd=login checks
 * the user and password of its init parameters (401 when wrong), starts a session and returns a
 * token in the X-CSRF-Token header; with that session and token, ftcmd=flushproperty answers
 * with the property file it flushed and ftcmd=logout ends the session (403 without them).
 */
public class CommandServlet extends HttpServlet
{
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        String command = request.getParameter("ftcmd");
        response.setContentType("text/plain");
        if ("login".equals(command)) {
            if (!getInitParameter("user").equals(request.getParameter("username"))
                || !getInitParameter("password").equals(request.getParameter("password"))) {
                response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                return;
            }
            String token = UUID.randomUUID().toString();
            request.getSession(true).setAttribute("token", token);
            response.setHeader("X-CSRF-Token", token);
            response.getWriter().print("Logged in");
            return;
        }
        HttpSession session = request.getSession(false);
        if (session == null || !session.getAttribute("token").equals(request.getHeader("X-CSRF-Token"))) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
        } else if ("flushproperty".equals(command)) {
            log("Flushed " + request.getParameter("propertyname"));
            response.getWriter().print("Flushed " + request.getParameter("propertyname"));
        } else if ("logout".equals(command)) {
            session.invalidate();
            response.getWriter().print("Logged out");
        } else {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
        }
    }
}
