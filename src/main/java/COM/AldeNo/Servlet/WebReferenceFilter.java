/*
 * Turns lookuppage/lookuphost requests into a WebReference through a Resolver bean taken from
 * webreference.xml. Depending on the result it redirects, answers 404, or forwards to the resolved
 * URL with the other request parameters appended. init must run before doFilter, since a null
 * resolver makes every request pass down the chain. POST requests and query strings without
 * "lookuppage" also pass through. Parameters other than lookuppage, lookuphost and d are
 * re-encoded and appended, and d is appended only when the resolved URL has no d of its own.
 * redirect sets the status and a validated Location header.
 */
package COM.AldeNo.Servlet;

import com.fatwire.cache.WebReference;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.regex.Pattern;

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
import org.owasp.esapi.ESAPI;
import org.owasp.esapi.errors.IntrusionException;
import org.owasp.esapi.errors.ValidationException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.xml.XmlBeanFactory;
import org.springframework.core.io.ClassPathResource;

public class WebReferenceFilter implements Filter {
    private static final String LOCATION = "Location";
    private static final String LOOKUPHOST = "lookuphost";
    private static final String LOOKUPPAGE = "lookuppage";
    private static final String DEVICE = "d";
    private static final String WEBREFERENCE_XML = "webreference.xml";
    /**
     * Matches any single whitespace character, including CR and LF, so replaceLinearWhiteSpace
     * turns each one into a plain space before it is used as a header value.
     */
    private static final Pattern pattern = Pattern.compile("\\s");
    /**
     * Built once when the class loads. A missing or unreadable webreference.xml therefore fails
     * class initialisation rather than init.
     */
    private static BeanFactory beanFactory = new XmlBeanFactory(new ClassPathResource(WEBREFERENCE_XML));
    private static final Log logger = LogFactory.getLog("oracle.fatwire.sites.webreference");
    private Resolver resolver;

    /**
     * Looks up the Resolver bean from the web reference bean factory.
     * @param filterConfig Filter configuration for WebReferenceFilter
     * @throws ServletException as declared by Filter
     */
    public void init(FilterConfig filterConfig) throws ServletException {
        // Throws ClassCastException if the bean with this name is not a Resolver.
        resolver = (Resolver)beanFactory.getBean("WebreferenceResolver");
    }

    @Override
    public void destroy() {
    }

    public void doFilter(ServletRequest request, ServletResponse response,
            FilterChain filterChain) throws IOException, ServletException {
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        HttpServletResponse httpResponse = (HttpServletResponse) response;
        if (resolver == null) {
            if (logger.isDebugEnabled()) {
                logger.debug("Resolver is not defined");
            }
            filterChain.doFilter(request, response);
        } else if ("POST".equals(httpRequest.getMethod())) {
            if (logger.isDebugEnabled()) {
                logger.debug("Ignoring POST method");
            }
            filterChain.doFilter(request, response);
        } else if ((httpRequest.getQueryString() == null || httpRequest
                .getQueryString().indexOf(LOOKUPPAGE) > -1)) {
            Enumeration<String> parameterNames = request.getParameterNames();
            StringBuilder queryString = new StringBuilder();
            StringBuilder deviceGroup = new StringBuilder();
            while (parameterNames.hasMoreElements()) {
                String paramName = parameterNames.nextElement();
                // getParameter returns only the first value, so a parameter given several times is
                // carried on with its first value only.
                if (!LOOKUPPAGE.equals(paramName) && !LOOKUPHOST.equals(paramName)&& !DEVICE.equals(paramName)) {
                    if (queryString.length() > 0) {
                        queryString.append("&");
                    }
                    queryString
                            .append(encodeQueryComponent(paramName))
                            .append("=")
                            .append(encodeQueryComponent(request.getParameter(paramName)));
                }
                // A d parameter becomes "d=<encoded value>" in its own builder, kept apart so it
                // can be dropped if the resolved URL already sets a device.
                if(DEVICE.equals(paramName)){
                    deviceGroup
                    .append(DEVICE)
                    .append("=")
                    .append(encodeQueryComponent(request.getParameter(paramName)));
                }
            }
            String lookupPage = request.getParameter(LOOKUPPAGE);
            String lookupHost = request.getParameter(LOOKUPHOST);
            if (logger.isDebugEnabled()) {
                logger.debug("lookupPage: " + lookupPage);
                logger.debug("lookupHost: " + lookupHost);
            }
            // A missing or empty lookuppage skips resolution and passes the request down the
            // chain.
            if (StringUtils.isNotEmpty(lookupPage)) {
                WebReference webreference = resolver.resolve(httpRequest,
                        lookupPage, lookupHost);
                if (logger.isDebugEnabled()) {
                    logger.debug("webreference:  " + webreference);
                }
                if (webreference != null) {
                    if (webreference.isRedirect()) {
                        redirect(httpResponse, webreference);
                        // The response is never forwarded after a redirect.
                        return;
                    } else if (webreference.isNotFound()) {
                        if (logger.isDebugEnabled()) {
                            logger.debug("Setting 404");
                        }
                        httpResponse
                                .setStatus(HttpServletResponse.SC_NOT_FOUND);
                        // nothing to forward to without a resolved URL
                        if(webreference.getResolvedURL() == null){
                            // A not-found reference that still has a resolved URL falls through
                            // and is forwarded with the 404 status already set, so that page
                            // renders with 404.
                            return;
                        }
                    }
                    String resolvedURL = webreference.getResolvedURL();
                    // Looks only for "?d=" or "&d=", so a parameter such as "dd=" does not count
                    // as a device group.
                    boolean hasDeviceGroup = resolvedURL.contains("?"+DEVICE+"=") || resolvedURL.contains("&"+DEVICE+"=");
                    String forwardURL = resolvedURL;
                    if (StringUtils.isNotEmpty(queryString.toString())) {
                        // Appends with "&", relying on the resolved URL already having a query
                        // part. For example, "/cs/Satellite?pagename=X" with a=1 and d=touch
                        // becomes "/cs/Satellite?pagename=X&a=1&d=touch".
                        forwardURL += "&" + queryString;
                    }
                    if(!hasDeviceGroup && StringUtils.isNotEmpty(deviceGroup.toString())){
                        forwardURL += "&" + deviceGroup;
                    }
                    if (logger.isDebugEnabled()) {
                        logger.debug("forwardURL:  " + forwardURL);
                    }
                    RequestDispatcher requestDispatcher = request
                            .getRequestDispatcher(forwardURL);
                    requestDispatcher.forward(request, response);
                    return;
                }
                if (logger.isDebugEnabled()) {
                    logger.debug("Setting 404");
                }
                // A null reference ends with a bare 404: there is no forward and the chain is not
                // called.
                httpResponse.setStatus(HttpServletResponse.SC_NOT_FOUND);
            } else {
                filterChain.doFilter(request, response);
            }
        } else {
            filterChain.doFilter(request, response);
        }
    }

    public void redirect(HttpServletResponse httpResponse, WebReference webreference){
        if(logger.isDebugEnabled()){
            logger.debug("Redirecting to URL: " + webreference.getResolvedURL());
        }
        // When neither redirect flag is set the status is left as it is, but the Location header
        // is still written.
        if (webreference.isPermanentRedirect()) {
            if(logger.isDebugEnabled()){
                logger.debug("Setting 301");
            }
            httpResponse.setStatus(HttpServletResponse.SC_MOVED_PERMANENTLY);
        } else if (webreference.isTemporaryRedirect()) {
            if(logger.isDebugEnabled()){
                logger.debug("Setting 302");
            }
            httpResponse.setStatus(HttpServletResponse.SC_MOVED_TEMPORARILY);
        }
        String strippedName = replaceLinearWhiteSpace(LOCATION);
        String strippedValue = replaceLinearWhiteSpace(webreference
                .getResolvedURL());
        String safeName;
        String safeValue;
        try {
            // Name and value are capped at 20 and 500 characters. If validation fails the header
            // is not set and only an error is logged, while any status already set stays.
            safeName = ESAPI.validator().getValidInput("setHeader", strippedName,
                    "HTTPHeaderName", 20, false);
            safeValue = ESAPI.validator().getValidInput("setHeader", strippedValue,
                    "HTTPHeaderValue", 500, false);
            httpResponse.setHeader(safeName, safeValue);
        } catch (ValidationException e) {
            logger.error("Error redirecting ", e);
        } catch (IntrusionException e) {
            logger.error("Error redirecting ", e);
        }
    }

    private String encodeQueryComponent(String value) throws UnsupportedEncodingException {
        // String.valueOf turns a null value into the text "null" before encoding.
        return URLEncoder.encode(String.valueOf(value), "UTF-8");
    }

    private String replaceLinearWhiteSpace(String input) {
        return pattern.matcher(input)
                .replaceAll(" ");
    }
}
