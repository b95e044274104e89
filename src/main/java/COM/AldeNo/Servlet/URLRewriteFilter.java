/*
 * Forwards any request whose path starts with the context path, a slash, a configured prefix and a
 * slash to the /Sites path, so the rest of the application can resolve it. init reads the prefixes
 * from the comma-separated SitePrefix init parameter, and doFilter checks them in order. On the
 * first match it passes the full request URI as lookuppage and the scheme, host and port as
 * lookuphost, then appends the original query string. Requests that match no prefix continue down
 * the filter chain unchanged.
 */
package COM.AldeNo.Servlet;

import com.fatwire.cache.WebReference;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class URLRewriteFilter implements Filter{
    /**
     * Stays an empty list when SitePrefix is missing or empty, and then every request goes
     * straight to the chain.
     */
    List<String> prefixes = new ArrayList<String>();
    private static final Log logger = LogFactory.getLog("oracle.fatwire.sites.webreference");

    @Override
    public void init(FilterConfig filterConfig)
            throws ServletException {
        String sitePrefix = filterConfig.getInitParameter("SitePrefix");
        if (StringUtils.isNotEmpty(sitePrefix)) {
            // Entries are not trimmed, so "en, fr" yields the prefixes "en" and " fr", and the
            // second one keeps its leading space.
            prefixes = Arrays.asList(sitePrefix.split(","));
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Prefixes: " + prefixes);
        }
    }

    @Override
    public void destroy() {

    }

    public void doFilter(ServletRequest request, ServletResponse response,
            FilterChain filterChain) throws IOException, ServletException {
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        String requestURL = httpRequest.getRequestURI();
        if (logger.isDebugEnabled()) {
            logger.debug("requestURL: " + requestURL);
        }
        for (String prefix : prefixes) {
            // With context "/cs" and prefix "en" this builds "/cs/en/". The trailing slash means
            // "/cs/en" alone and "/cs/english/x" do not match.
            String matchingString = httpRequest.getContextPath() + "/" + prefix
                    + "/";
            if (requestURL.startsWith(matchingString)) {
                // The page sent on is the whole URI, including the context path and the prefix.
                String lookuppage = requestURL;
                if (logger.isDebugEnabled()) {
                    logger.debug("forward URL : /Sites?lookuppage="
                            + lookuppage);
                }
                StringBuilder lookupHost = new StringBuilder(httpRequest.getScheme()).append("://").append(httpRequest.getServerName());
                int port = httpRequest.getServerPort();
                if(port > 0 && port != 80){
                    lookupHost.append(":").append(port);
                }
                
                if (logger.isDebugEnabled()) {
                    logger.debug("forward URL : /Sites?lookuppage="
                            + lookuppage + "&lookuphost=" + lookupHost.toString() +"&"+ httpRequest.getQueryString());
                }
                if (StringUtils.isNotEmpty(lookuppage)) {
                    RequestDispatcher requestDispatcher = request
                            .getRequestDispatcher("/Sites?lookuppage="
                                    + URLEncoder.encode(lookuppage, "UTF-8") + "&lookuphost=" + URLEncoder.encode(lookupHost
                                    .toString(), "UTF-8") +"&"+ StringUtils.defaultString(httpRequest.getQueryString()));
                    requestDispatcher.forward(request, response);
                    // Returning here stops the chain from also running after the forward. Later
                    // prefixes are never tried.
                    return;
                }
            }
        }
        filterChain.doFilter(request, response);
    }

    public void redirect(HttpServletResponse httpResponse, WebReference webreference){
    }
}
