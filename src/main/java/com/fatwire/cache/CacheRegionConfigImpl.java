package com.fatwire.cache;

/**
 * A region's bounds: its size alone, or its size and the seconds an entry stays after it was
 * served and after it was changed.
 */
public class CacheRegionConfigImpl implements CacheRegionConfig
{
    private final int maxEntries;
    private final int secondsServed;
    private final int secondsChanged;

    public CacheRegionConfigImpl(int maxEntries)
    {
        this(maxEntries, false, 0, 0, false, false, -1L);
    }

    /**
     * The two flags and the last number are passed as false and -1 by every caller; regions live
     * in memory only, and nothing here reads them.
     */
    public CacheRegionConfigImpl(int maxEntries, boolean flag1, int secondsServed, int secondsChanged, boolean flag2, boolean flag3, long limit)
    {
        this.maxEntries = maxEntries;
        this.secondsServed = secondsServed;
        this.secondsChanged = secondsChanged;
    }

    public int getMaxEntries()
    {
        return maxEntries;
    }

    public int getSecondsServed()
    {
        return secondsServed;
    }

    public int getSecondsChanged()
    {
        return secondsChanged;
    }
}
