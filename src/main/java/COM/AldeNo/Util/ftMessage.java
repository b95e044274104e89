package COM.AldeNo.Util;

/**
 * Names shared by the toolkit.
 */
public final class ftMessage
{
    /**
     * The property that picks the cache kind of the tables: "false" picks the timed hashtables,
     * anything else, or no value, the linked caches.
     */
    public static final String rsCacheOverInCache = "rsCacheOverInCache";

    private ftMessage()
    {
    }
}
