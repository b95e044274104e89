package COM.AldeNo.Cache;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A bounded cache. When full it drops the entry used longest ago; an entry expires a time after
 * it was last served, or after it was put (0: never). An entry put with a dependency goes when
 * that dependency is invalidated.
 */
public class LinkedCache
{
    private static final class Entry
    {
        Object value;
        Object dependency;
        long put;
        long served;
    }

    private final long servedMillis;
    private final long changedMillis;
    private final Map<Object, Entry> entries;

    protected LinkedCache(final int maxEntries, long servedMillis, long changedMillis)
    {
        this.servedMillis = servedMillis;
        this.changedMillis = changedMillis;
        entries = new LinkedHashMap<Object, Entry>(16, 0.75f, true)
        {
            protected boolean removeEldestEntry(Map.Entry<Object, Entry> eldest)
            {
                return size() > maxEntries;
            }
        };
    }

    public synchronized Object get(Object key)
    {
        Entry entry = entries.get(key);
        if (entry == null)
            return null;
        long now = System.currentTimeMillis();
        if ((servedMillis > 0 && now - entry.served > servedMillis) || (changedMillis > 0 && now - entry.put > changedMillis)) {
            entries.remove(key);
            return null;
        }
        entry.served = now;
        return entry.value;
    }

    public void put(Object key, Object value)
    {
        put(key, value, null);
    }

    public synchronized void put(Object key, Object value, Object dependency)
    {
        Entry entry = new Entry();
        entry.value = value;
        entry.dependency = dependency;
        entry.put = entry.served = System.currentTimeMillis();
        entries.put(key, entry);
    }

    /** Drops every entry put with this dependency. */
    public synchronized void invalidate(Object dependency)
    {
        entries.values().removeIf(entry -> dependency.equals(entry.dependency));
    }

    public synchronized void clear()
    {
        entries.clear();
    }
}
