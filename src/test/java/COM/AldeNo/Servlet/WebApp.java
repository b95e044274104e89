package COM.AldeNo.Servlet;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/** The web app as deployed, with the stand-in servlets, started once on a free port. */
public class WebApp {
    private static String base;

    /** The app's base URL, http://localhost:PORT. */
    public static synchronized String base() throws Exception {
        if (base == null) {
            Server server = new Server(0);
            WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
            webapp.setOverrideDescriptor("stubs/override-web.xml");
            webapp.setParentLoaderPriority(true);
            server.setHandler(webapp);
            server.start();
            base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        }
        return base;
    }
}
