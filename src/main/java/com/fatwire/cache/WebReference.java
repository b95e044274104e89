package com.fatwire.cache;

/**
 * A resolved web reference: the URL that a page's path stands for, and what to do with it by
 * its HTTP status: forward to it (200), redirect to it for good (301) or for now (302), or answer
 * not found (404), serving the URL's page when there is one.
 */
public class WebReference
{
    private final String resolvedURL;
    private final int httpStatus;

    public WebReference(String resolvedURL, int httpStatus)
    {
        this.resolvedURL = resolvedURL;
        this.httpStatus = httpStatus;
    }

    public boolean isRedirect()
    {
        return isPermanentRedirect() || isTemporaryRedirect();
    }

    public boolean isPermanentRedirect()
    {
        return httpStatus == 301;
    }

    public boolean isTemporaryRedirect()
    {
        return httpStatus == 302;
    }

    public boolean isNotFound()
    {
        return httpStatus == 404;
    }

    public String getResolvedURL()
    {
        return resolvedURL;
    }

    public String toString()
    {
        return httpStatus + " " + resolvedURL;
    }
}
