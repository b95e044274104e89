package COM.AldeNo.Servlet;

import com.fatwire.cache.WebReference;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Resolves pages from configured references, keyed by the path within the web app, or by the
 * host followed by that path for a reference of one host only; the host's reference comes first.
 */
public class WebReferenceResolver implements Resolver {
    private final Map<String, WebReference> references;

    public WebReferenceResolver(Map<String, WebReference> references) {
        this.references = references;
    }

    public WebReference resolve(HttpServletRequest request, String lookupPage, String lookupHost) {
        String path = lookupPage.startsWith(request.getContextPath()) ? lookupPage.substring(request.getContextPath().length()) : lookupPage;
        WebReference reference = references.get(lookupHost + path);
        return reference != null ? reference : references.get(path);
    }
}
