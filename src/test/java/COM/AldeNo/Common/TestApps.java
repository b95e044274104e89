/*
 * Builds an ftAppLogic on an HSQLDB in-memory database named by a random UUID, so each call gets
 * its own empty database, then adds the cache kind and any extra settings to the properties.
 */
package COM.AldeNo.Common;

import COM.AldeNo.Util.ftMessage;

import java.util.Properties;
import java.util.UUID;

/** Applications on a new in-memory database each, with the cache kind and settings given. */
public class TestApps
{
    public static ftAppLogic app(String cacheKind, String... settings)
    {
        Properties props = new Properties();
        props.setProperty("cs.dburl", "jdbc:hsqldb:mem:" + UUID.randomUUID());
        props.setProperty("cs.dbuser", "SA");
        props.setProperty("cs.dbpassword", "");
        // A null kind leaves the property out, so the application uses its default for it.
        if (cacheKind != null)
            props.setProperty(ftMessage.rsCacheOverInCache, cacheKind);
        // Settings are read as key and value pairs; an odd count makes the last key read past the
        // array and throw.
        for (int i = 0; i < settings.length; i += 2)
            props.setProperty(settings[i], settings[i + 1]);
        return new ftAppLogic(props);
    }
}
