package com.fatwire.cache;

/**
 * The bounds of a named cache region: how many entries it holds, and how long an entry stays
 * after it was last served and after it was put (0: no time bound).
 */
public interface CacheRegionConfig
{
    int getMaxEntries();

    int getSecondsServed();

    int getSecondsChanged();
}
