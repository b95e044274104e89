/*
 * Tests SystemSatellite, the database table of satellite servers, once for each cache kind: with
 * rsCacheOverInCache unset and with it set to "false". Every test builds an application on its own
 * in-memory database through TestApps. createTable migrates satellites from the cs.satellitehosts,
 * cs.satelliteusers and cs.satellitepassword settings, and the tests read them back through get,
 * add rows with allocateRow, and have updateDB encrypt stored passwords. The last test checks the
 * bounded LinkedCache and the timed ftTimedHashtable.
 */
package COM.AldeNo.Cache;

import static org.junit.Assert.*;

import COM.AldeNo.Common.TestApps;
import COM.AldeNo.Common.ftAppLogic;
import COM.AldeNo.Interfaces.IDBResult;
import COM.AldeNo.Util.ftCrypto;

import com.fatwire.cache.CacheRegionConfigImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

@RunWith(Parameterized.class)
public class SystemSatelliteTest
{
	/**
	 * Null leaves the property out of the settings entirely, while "false" sets it, so both paths
	 * of the cache choice run.
	 */
	@Parameters(name = "rsCacheOverInCache={0}")
	public static List<Object[]> cacheKinds()
	{
		return Arrays.asList(new Object[] { null }, new Object[] { "false" });
	}

	private final String cacheKind;

	public SystemSatelliteTest(String cacheKind)
	{
		this.cacheKind = cacheKind;
	}

	/**
	 * The hosts are fixed to two URLs, and users and passwords are comma-separated lists matched
	 * to them by position.
	 */
	private SystemSatellite table(String users, String passwords, String... settings)
	{
		ftAppLogic app = TestApps.app(cacheKind, "cs.satellitehosts", "http://h1:8080,http://h2", "cs.satelliteusers", users, "cs.satellitepassword", passwords);
		SystemSatellite satellites = new SystemSatellite(app);
		assertTrue(satellites.createTable(new ArrayList()));
		return satellites;
	}

	private static String storedPassword(SystemSatellite satellites, String id)
	{
		// Reads the raw column by id with a limit of one row, so the test sees the password as
		// stored rather than as get returns it.
		IDBResult rs = satellites.selectTo(satellites.condition("id", id, false), null, false, null, null, 1, null);
		return rs.GetColumnValueString("password");
	}

	@Test
	public void migratesRegistersAndReadsSatellites()
	{
		SystemSatellite satellites = table("u1,u2", "p1,p2");
		Set all = satellites.get();
		assertEquals(2, all.size());
		Iterator it = all.iterator();
		Satellite first = satellites.get(((Satellite) it.next()).id);
		assertEquals("http", first.protocol);
		assertEquals("h1", first.host);
		assertEquals(8080, first.port);
		assertEquals("u1", first.username);
		assertEquals("p1", first.password);
		assertEquals("/servlet/FlushServer", first.flushservletpath);
		assertEquals(80, ((Satellite) it.next()).port);
		// The stored password is encrypted, so the raw column differs from the "p1" that get
		// returns.
		assertNotEquals("p1", storedPassword(satellites, first.id));
		assertNull(satellites.get("12345"));

		Map row = new HashMap();
		row.put("protocol", "https");
		row.put("host", "h3");
		row.put("port", "443");
		row.put("username", "u3");
		row.put("password", "p3");
		// allocateRow stores the new id into the map itself, which is read back below.
		assertTrue(satellites.allocateRow(row));
		assertEquals(3, satellites.get().size());
		assertEquals("p3", satellites.get((String) row.get("id")).password);
		row.remove("host");
		// Without a host the same row is refused.
		assertFalse(satellites.allocateRow(row));
	}

	@Test
	public void migrationNeedsMatchingCountsAndDecryptsHiddenPasswords()
	{
		// One user against two passwords: createTable still succeeds, but no satellite is migrated
		// when the counts differ.
		assertTrue(table("u1", "p1,p2").get().isEmpty());
		// With hidden.encrypted set to true, the password setting is taken as encrypted and
		// decrypted during migration.
		SystemSatellite satellites = new SystemSatellite(TestApps.app(cacheKind, "cs.satellitehosts", "http://h1", "cs.satelliteusers", "u1",
			"cs.satellitepassword", ftCrypto.encrypt("secret"), "hidden.encrypted", "true"));
		satellites.createTable(new ArrayList());
		assertEquals("secret", ((Satellite) satellites.get().iterator().next()).password);
		// "nohost" cannot be read as a URL and is skipped, while h2 keeps its own user u2, so
		// users stay matched by position.
		satellites = new SystemSatellite(TestApps.app(cacheKind, "cs.satellitehosts", "nohost,http://h2", "cs.satelliteusers", "u1,u2", "cs.satellitepassword", "p1,p2"));
		satellites.createTable(new ArrayList());
		assertEquals("u2", ((Satellite) satellites.get().iterator().next()).username);
	}

	@Test
	public void updateDBEncryptsPlainPasswords() throws Exception
	{
		ftAppLogic app = TestApps.app(cacheKind);
		SystemSatellite satellites = new SystemSatellite(app);
		satellites.createTable(new ArrayList());
		// Rows written straight over JDBC bypass the encryption, so their passwords are stored
		// plain.
		app.getConnection().createStatement().execute("INSERT INTO SystemSatellite (id, protocol, host, port, username, password) VALUES (7, 'http', 'h', 80, 'u', 'plain')");
		app.getConnection().createStatement().execute("INSERT INTO SystemSatellite (id, protocol, host, port, username, password) VALUES (8, 'http', 'h2', 80, 'u', 'other')");
		assertEquals("plain", storedPassword(satellites, "7"));
		// updateDB encrypts every plain password in the table; both rows then decrypt to their
		// original values.
		assertTrue(satellites.updateDB());
		String stored = storedPassword(satellites, "7");
		assertNotEquals("plain", stored);
		assertEquals("plain", ftCrypto.decrypt(stored));
		assertEquals("other", ftCrypto.decrypt(storedPassword(satellites, "8")));
	}

	@Test
	public void cachesKeepTheirBounds() throws Exception
	{
		// A region bounded to two entries: reading "a" makes "b" the least recently used, so
		// putting "c" evicts "b". Invalidating the dependency "table" then removes "a", while "c"
		// stays.
		LinkedCache cache = LinkedCacheProvider.INSTANCE.createIfAbsent("bounds" + cacheKind, new CacheRegionConfigImpl(2));
		cache.put("a", "1", "table");
		cache.put("b", "2");
		cache.get("a");
		cache.put("c", "3");
		assertNull(cache.get("b"));
		cache.invalidate("table");
		assertNull(cache.get("a"));
		assertEquals("3", cache.get("c"));

		boolean fromLastUse = cacheKind == null;
		// For the null kind, entries age from their last use, otherwise from insertion. The read
		// at 200 ms keeps the entry alive at 400 ms only in the first case, and 400 ms with no
		// reads ends it in both.
		LinkedCache timed = COM.AldeNo.Util.ftTimedHashtable.getInstance("timed" + cacheKind, 10, 300, fromLastUse, false);
		timed.put("k", "v");
		Thread.sleep(200);
		assertEquals("v", timed.get("k"));
		Thread.sleep(200);
		assertEquals(fromLastUse ? "v" : null, timed.get("k"));
		Thread.sleep(400);
		assertNull(timed.get("k"));
	}
}
