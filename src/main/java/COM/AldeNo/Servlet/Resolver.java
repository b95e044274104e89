package COM.AldeNo.Servlet;

import com.fatwire.cache.WebReference;

import javax.servlet.http.HttpServletRequest;

/**
 * Resolves a page's path, as the browser asked for it, into a WebReference.
 */
public interface Resolver {
    /** The reference of lookupPage on lookupHost (scheme://host[:port]); null when there is none. */
    WebReference resolve(HttpServletRequest request, String lookupPage, String lookupHost);
}
