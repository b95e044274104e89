package COM.AldeNo.Cache;

import com.fatwire.cache.CacheRegionConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * The named linked caches of this process.
 */
public class LinkedCacheProvider
{
    public static final LinkedCacheProvider INSTANCE = new LinkedCacheProvider();

    private final Map<String, LinkedCache> caches = new HashMap<String, LinkedCache>();

    /** The cache of this name; made with the config when there is none yet. */
    public synchronized LinkedCache createIfAbsent(String name, CacheRegionConfig config)
    {
        LinkedCache cache = caches.get(name);
        if (cache == null)
            caches.put(name, cache = new LinkedCache(config.getMaxEntries(), config.getSecondsServed() * 1000L, config.getSecondsChanged() * 1000L));
        return cache;
    }

    /** The cache of this name; null when none was made. */
    public synchronized LinkedCache get(String name)
    {
        return caches.get(name);
    }
}
