package COM.AldeNo.Stubs;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Stand-in for the content server's page servlet, which the resolved web references forward
 * to: it answers with the method, path and query that it was given, keeping the status set
 * before it. For runs and tests only; it is not in the war.
 */
public class PageServlet extends HttpServlet
{
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        response.setContentType("text/plain");
        response.getWriter().print(request.getMethod() + " " + request.getRequestURI()
            + (request.getQueryString() == null ? "" : "?" + request.getQueryString()));
    }
}
