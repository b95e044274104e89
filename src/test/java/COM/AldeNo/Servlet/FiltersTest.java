/*
 * Sends plain HTTP requests to the web app started by WebApp.base() and checks how its filters
 * resolve, forward, redirect or pass on each one. Forwarded requests reach the page servlet, which
 * echoes method, path and query, so the body shows where a request ended up and with what
 * parameters.
 */
package COM.AldeNo.Servlet;

import static org.junit.Assert.*;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class FiltersTest {
    /** Status, Location and body of the answer. */
    private static String[] request(String method, String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(WebApp.base() + path).openConnection();
        connection.setRequestMethod(method);
        connection.setInstanceFollowRedirects(false);
        int status = connection.getResponseCode();
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        String body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        return new String[] { Integer.toString(status), connection.getHeaderField("Location"), body };
    }

    @Test
    public void prefixedPagesAreResolvedAndForwarded() throws Exception {
        // /en/home resolves to pagename Home; the query is re-encoded, so %20 becomes +, and
        // lookuppage and lookuphost are appended.
        String[] answer = request("GET", "/en/home?x=a%20b&d=desktop");
        assertEquals("200", answer[0]);
        assertTrue(answer[2], answer[2].startsWith("GET /page?pagename=Home&x=a+b&d=desktop&lookuppage=/en/home&lookuphost=http://localhost:"));
        assertEquals("404", request("GET", "/fr/unknown")[0]);
        // The & is part of the path here rather than a query, so no page matches and the answer is
        // 404.
        assertEquals("404", request("GET", "/en/home&x=1")[0]);
        assertEquals("GET /other?a=1", request("GET", "/other?a=1")[2]);
        // A bare prefix resolves to nothing and passes through unchanged.
        assertEquals("GET /en", request("GET", "/en")[2]);
    }

    @Test
    public void hostReferenceComesFirstAndKeepsItsDevice() throws Exception {
        // A lookuppage and lookuphost given in the query are resolved first and lead to LocalHome,
        // whose device parameter is touch even though the request asked for desktop.
        String[] answer = request("GET", "/Sites?lookuppage=/en/home&lookuphost=http://localhost:8080&d=desktop");
        assertTrue(answer[2], answer[2].startsWith("GET /page?pagename=LocalHome&d=touch&lookuppage="));
    }

    @Test
    public void redirectsSetStatusAndLocation() throws Exception {
        // A permanent redirect with an absolute Location, a temporary one with a relative Location
        // and its query, and a 301 sent without any Location.
        assertArrayEquals(new String[] { "301", "http://localhost:8080/en/home", "" }, request("GET", "/en/moved"));
        assertArrayEquals(new String[] { "302", "/en/home?from=later", "" }, request("GET", "/en/later"));
        assertArrayEquals(new String[] { "301", null, "" }, request("GET", "/en/toolong"));
    }

    @Test
    public void notFoundServesItsPageOrNothing() throws Exception {
        String[] answer = request("GET", "/en/gone");
        assertEquals("404", answer[0]);
        // /en/gone keeps its 404 status but its body comes from the NotFound page; /en/missing and
        // /en/unknown answer 404 with an empty body.
        assertTrue(answer[2], answer[2].startsWith("GET /page?pagename=NotFound&lookuppage="));
        assertArrayEquals(new String[] { "404", null, "" }, request("GET", "/en/missing"));
        assertArrayEquals(new String[] { "404", null, "" }, request("GET", "/en/unknown"));
    }

    @Test
    public void postsAndPlainQueriesPassThrough() throws Exception {
        // POST requests are not resolved; they go on to /Sites with lookuppage and lookuphost
        // URL-encoded in the query.
        assertTrue(request("POST", "/en/home?x=1")[2].startsWith("POST /Sites?lookuppage=%2Fen%2Fhome&lookuphost=http%3A%2F%2Flocalhost%3A"));
        assertEquals("GET /Sites?pagename=Home", request("GET", "/Sites?pagename=Home")[2]);
    }
}
