/*
 * Keeps satellite server registrations in a database table and serves them to the rest of the
 * program through an in-memory cache. The constructor registers the columns, and createTable
 * defines their types; creating the table also migrates comma-separated host, user and password
 * properties into rows. Reads go through get() and get(id), backed by one of two static caches
 * chosen by a property: a linked cache, or a timed hashtable loaded under a lock. validateParam
 * encrypts password values on the way into the table, and updateDB re-stores each stored password
 * so that it is encrypted again.
 */
package COM.AldeNo.Cache;

import COM.AldeNo.Common.ftAppLogic;
import COM.AldeNo.Common.ftDBTable;
import COM.AldeNo.Interfaces.FTValList;
import COM.AldeNo.Interfaces.IDBResult;
import COM.AldeNo.Sql.ColumnConstraint;
import COM.AldeNo.Sql.ColumnDefinition;
import COM.AldeNo.Util.ftCrypto;
import COM.AldeNo.Util.ftMessage;
import COM.AldeNo.Util.ftTimedHashtable;
import COM.AldeNo.Util.ftUtil;

import com.fatwire.cache.CacheRegionConfig;
import com.fatwire.cache.CacheRegionConfigImpl;

import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This table provides storage for all Satellite Server registrations.
 */
public class SystemSatellite extends ftDBTable
{
	private final Log log = LogFactory.getLog("com.fatwire.logging.cs.cache.page");

	/**
	 * @see COM.AldeNo.Common.ftDBTable#seedir()
	 */
	protected boolean seedir()
	{
		return false;
	}

	/**
	 * @see COM.AldeNo.Common.ftDBTable#systemt()
	 */
	public boolean systemt()
	{
		return true;
	}

	/**
	 * @see COM.AldeNo.Common.ftDBTable#getKey()
	 */
	public final String getKey()
	{
		return id_field;
	}

	/**
	 * @see COM.AldeNo.Common.ftDBTable#autoKey()
	 */
	public boolean autoKey()
	{
		return true;
	}

	/**
	 * The FTTimedHashtable caches the result set for the system table to
	 * greatly speed access.
	 */
	private static ftTimedHashtable satinfohash = null;
	/**
	 * Satellite data lives either in this linked cache or in satinfohash, chosen by
	 * rsCacheOverInCache. Both are static, so all instances share them, and ensureMemCache creates
	 * them lazily.
	 */
	private static LinkedCache satelliteCache;

	/**
	 * Name of the cache holding the satellite information; also used as the lock
	 * when loading it.
	 */
	private static final String satinfohashKey = "SatInfoHash";

	/**
	 * These column names must match both the addColName calls and the definitions in createTable.
	 */
	static final String id_field = "id";
	static final String description_field = "description";
	static final String protocol_field = "protocol";
	static final String host_field = "host";
	static final String port_field = "port";
	static final String satelliteservletpath_field = "satelliteservletpath";
	static final String flushservletpath_field = "flushservletpath";
	static final String inventoryservletpath_field = "inventoryservletpath";
	static final String pastramiservletpath_field = "pastramiservletpath";
	static final String username_field = "username";
	static final String password_field = "password";

	/**
	 * Defines the human-understandable string for this row used solely to describe
	 * the automatic migration of data from the aldeno.ini to this table.
	 */
	private static final String migratedData = "Automatically migrated from aldeno.ini";

	/**
	 * Whether satellite information is kept in the linked cache instead of the
	 * timed hashtable.
	 */
	private boolean rsCacheOverInCache;


	/**
	 * @see COM.AldeNo.Common.ftDBTable#getLinkedCaches(java.util.List)
	 * @see com.fatwire.cache.CacheProvider
	 */
	public void getLinkedCaches(List caches)
	{
		// Adds the satellite cache's name to the caller's list.
		caches.add(satinfohashKey);
	}

	/**
	 * Instantiates a new SystemSatellite object
	 *
	 * @param app the application context
	 */
	public SystemSatellite(ftAppLogic app)
	{
		super(app, "SystemSatellite");
		addColName(id_field, -1);
		addColName(description_field, -1);
		addColName(protocol_field, -1);
		addColName(host_field, -1);
		addColName(port_field, -1);
		addColName(satelliteservletpath_field, -1);
		addColName(flushservletpath_field, -1);
		addColName(inventoryservletpath_field, -1);
		addColName(pastramiservletpath_field, -1);
		addColName(username_field, -1);
		addColName(password_field, -1);

		// Example: an unset property gives null, and !"false".equals(null) is true, so the linked
		// cache is used; only the exact string "false" selects the timed hashtable.
		rsCacheOverInCache = !"false".equals(app.getProperty(ftMessage.rsCacheOverInCache));
	}
	
	public boolean updateDB() {
		// Re-store every password so that it gets encrypted again
		upgradePasswords();
		return true;
	}

	/**
	 * Reads every row and writes each non-null password back in decrypted form, relying on the
	 * password branch of validateParam to encrypt it on write; rows with a null password are
	 * skipped. A failed update is logged only at trace level, and any exception stops the loop and
	 * is logged.
	 */
	void upgradePasswords() {
		IDBResult rs = selectTo(null, null, false, null, null, -1, null);
		
		try {
			// An empty table returns before the loop; the finally block still releases the result.
			if (rs == null || !rs.HasData()) return;
			do{
					String idDb = rs.GetColumnValueString(id_field);
					String usernameDb = rs.GetColumnValueString("username");
					String passwordDb = rs.GetColumnValueString("password");
					if (passwordDb != null) {
						String passwordDbDecrypted = decrypt(passwordDb);
						FTValList input = new FTValList();
						input.setValString("password", passwordDbDecrypted);
						boolean modified = updateRow(condition(id_field, idDb, false), input, "updaterow");
						if (!modified) {
							if (log.isTraceEnabled()) {
								log.trace("user=" + usernameDb + " password not modified even though there is override requested.");
							}
						}
					}
			}while(rs.NextRow());
		}catch(Exception exception){
			log.error("Exception reading SystemSatellite entries from table: ",exception);
		}finally{
			if(rs!=null)rs.Release();
		}

	}
	
	protected String decrypt(String password) {
		password = ftUtil.safeString(password);
		return ftCrypto.decrypt(password);
	}


	public boolean recreate() {
		return super.recreate();
	}
	
	/**
	 * Create the table; called one time only, to initialize.
	 */
	public final boolean createTable(List oList)
	{
		// Add each individual column to the table
		oList.add(new ColumnDefinition(app, id_field, Types.BIGINT, null, null, new ColumnConstraint(app, 4)));
		oList.add(new ColumnDefinition(app, description_field, Types.VARCHAR, new Integer(255), null, new ColumnConstraint(app, 1)));
		oList.add(new ColumnDefinition(app, protocol_field, Types.VARCHAR, new Integer(255), null, new ColumnConstraint(app, 2)));
		oList.add(new ColumnDefinition(app, host_field, Types.VARCHAR, new Integer(255), null, new ColumnConstraint(app, 2)));
		oList.add(new ColumnDefinition(app, port_field, Types.INTEGER, null, null, new ColumnConstraint(app, 2)));
		oList.add(new ColumnDefinition(app, satelliteservletpath_field, Types.VARCHAR, new Integer(255), null, new ColumnConstraint(app, 1)));
		oList.add(new ColumnDefinition(app, flushservletpath_field, Types.VARCHAR, new Integer(255), null, new ColumnConstraint(app, 1)));
		oList.add(new ColumnDefinition(app, inventoryservletpath_field, Types.VARCHAR, new Integer(255), null, new ColumnConstraint(app, 1)));
		oList.add(new ColumnDefinition(app, pastramiservletpath_field, Types.VARCHAR, new Integer(255), null, new ColumnConstraint(app, 1)));
		oList.add(new ColumnDefinition(app, username_field, Types.VARCHAR, new Integer(255), null, new ColumnConstraint(app, 1)));
		oList.add(new ColumnDefinition(app, password_field, Types.VARCHAR, new Integer(255), null, new ColumnConstraint(app, 1)));

		boolean result = super.createTable(oList);
		// Migration runs whether or not the table was created, but grab() is called only on
		// success.
		if (result) grab();

		migrateDataFromIni();
		return result;
	}


	public final boolean allocateRow(Map oMap) {
		// Every new row gets a generated id before the superclass allocates it.
		oMap.put(id_field, app.genID());
		return super.allocateRow(oMap);
	}


	/**
	 * Writes one migrated registration; the description is always the fixed migration text, and
	 * the port is stored as its decimal string.
	 */
	boolean add(Satellite sat) {
	    FTValList rowData = new FTValList();
		rowData.setValString(id_field, sat.id);
		rowData.setValString(description_field, migratedData);
		rowData.setValString(protocol_field, sat.protocol);
		rowData.setValString(host_field, sat.host);
		rowData.setValString(port_field, Integer.toString(sat.port));
		rowData.setValString(username_field, sat.username);
		rowData.setValString(password_field, sat.password);
		rowData.setValString(satelliteservletpath_field, sat.satelliteservletpath);
		rowData.setValString(flushservletpath_field, sat.flushservletpath);
		rowData.setValString(inventoryservletpath_field, sat.inventoryservletpath);
		rowData.setValString(pastramiservletpath_field, sat.pastramiservletpath);
		
		return insertRow(rowData);
	}

	/**
	 * Creates the selected static cache once, on first use. Example: with cachetimeout 5
	 * (minutes), the linked cache gets 300 seconds and the hashtable 300000 ms; with cachetimeout
	 * 0 the linked cache is bounded only by size.
	 */
	private void ensureMemCache(){
		if(rsCacheOverInCache){
			if(null == satelliteCache){
				// Called before cachesize, cachetimeout and bCacheAbs are read below.
				getCacheAbs();
				getCacheSync();
				CacheRegionConfig config = (cachetimeout == 0)
				? new CacheRegionConfigImpl(cachesize)
				: new CacheRegionConfigImpl( cachesize, 
						 false, 
						 cachetimeout*60,//seconds to store served objects. 
						 cachetimeout*60,//seconds to store changed objects
						 false, 
						 false, -1L);
				satelliteCache = LinkedCacheProvider.INSTANCE.createIfAbsent(satinfohashKey, config);
			}
		}else{
			if(satinfohash == null){
				getCacheAbs();
				getCacheSync();
				// The last-but-one argument is the inverse of bCacheAbs.
				satinfohash =ftTimedHashtable.getInstance(
								satinfohashKey,
								cachesize,
								cachetimeout*60*1000,
								!bCacheAbs,false);
			}
			
		}
	}
	
	/**
	 * Return all satellite server registration information.
	 *
	 * @return a set of all satellite server information
	 */
	Set get() {
		if(rsCacheOverInCache){
			return _populate();
		}
		// The cache holds the list of all ids under one key, and each id is then resolved through
		// get(id), so each satellite is cached separately.
		String sKey = dsnKey("ALL_ENGINE_IDS");
		ensureMemCache();
		syncKillHash(satinfohashKey);
		List<String> allIds = (List<String>)satinfohash.get(sKey);
		if (allIds == null) {
			// The list is read again under the lock so that only one thread runs the database
			// query when several miss at once.
			synchronized(satinfohashKey){
				allIds = (List<String>)satinfohash.get(sKey);
				// If grab() fails, nothing is loaded and an empty set is returned.
				if (allIds == null && grab()) {
					IDBResult rs = selectTo(null, id_field, false, null, null, -1, null);
					try
					{
						// An empty table leaves allIds null and caches nothing, so the next call
						// queries again.
						if (rs != null && rs.HasData()) {
							allIds = new ArrayList<String>();
							do {
								allIds.add(rs.GetColumnValueString(id_field));
							} while (rs.NextRow());
							satinfohash.put(sKey, allIds);
						}
					}catch (Exception exception) {
						log.error("Exception loading all Satellite Engine information from SystemSatellites", exception);
					}finally{
						if(rs!=null)rs.Release();
					}
				}
			}
		}
		// A LinkedHashSet keeps the order of the cached id list.
		Set result = new LinkedHashSet();
		if (allIds != null) {
			for(String id : allIds) {
				result.add(get(id));
			}
		}
		return result; 
	}
	/**
	 * Unlike the timed-hashtable path, this path caches the id list even when it is empty, because
	 * _getIds never returns null.
	 */
	private Set _populate(){
		String sKey = dsnKey("ALL_ENGINE_IDS");
		ensureMemCache();
		List<String> ids = (List<String>)satelliteCache.get(sKey);
		if(null == ids && grab()){
			satelliteCache.put(sKey, ids = _getIds(),  dsnKey(getName()));
		}
		Set<Satellite> ret = new LinkedHashSet<Satellite>();
		if(null != ids){
			for(String id : ids){
				ret.add(get(id));
			}
		}
		return ret;
	}
	
	/**
	 * On a read error, the ids collected before the failure are returned.
	 */
	private List<String> _getIds(){
		List<String> allIds = new ArrayList<String>();
		IDBResult rs = selectTo(null, id_field, false, null, null, -1, null);
		try {
			if (rs != null && rs.HasData()) {
					do {
						allIds.add(rs.GetColumnValueString(id_field));
					} while (rs.NextRow());
			}
		} catch (Exception exception) {
			log.error("Exception loading all Satellite Engine information from SystemSatellites", exception);
			return allIds;
		}finally{
			if(rs!=null)rs.Release();
		}
		
		return allIds;
	}
	
	public Satellite get(String sId)
	{
	    if (rsCacheOverInCache) {
			return _getSatellite(sId);
		}
		String sKey = dsnKey(sId);
		ensureMemCache();
		syncKillHash(satinfohashKey);
		Satellite engine = (Satellite) satinfohash.get(sKey);
		if (engine == null) {
			synchronized (satinfohashKey) {
				engine = (Satellite) satinfohash.get(sKey);
				if (engine == null && grab()) {
					IDBResult oIDBResult = this.selectTo(condition(id_field, sId, false), null, false, null, null, 1, null);
					try
					{
						if (oIDBResult != null && oIDBResult.HasData())
					    	engine = new Satellite(oIDBResult);
						// When no row matches, engine stays null and is still passed to put.
						satinfohash.put(sKey, engine);
					}catch(Exception exception){
						log.error("Exception loading Satellite Engine information for id "+sId+" from SystemSatellites", exception);
					}finally { 
						if(oIDBResult!=null) oIDBResult.Release(); 
					}
				}
			}
		}
		return engine;
	}
	

	private Satellite _getSatellite(String sId) {
		String sKey = dsnKey(sId);
		ensureMemCache();
		Satellite ret = (Satellite)satelliteCache.get(sKey);
		if (null == ret && grab()) {
			ret = _getFromDB(sId);
			// Only found satellites are cached here, so an unknown id queries the database on
			// every call.
			if (ret != null) {
				satelliteCache.put(sKey, ret); 
			}

		}
		return ret;
	}
	

	private Satellite _getFromDB(String sId){
		Satellite ret = null;
		IDBResult oIDBResult = selectTo(condition(id_field, sId, false), null, false, null, null, 1, null);
		try {
			if (oIDBResult != null && oIDBResult.HasData()) {
				ret = new Satellite(oIDBResult);
			}
		}catch(Exception exception){
			log.error("Exception loading Satellite Engine information for id "+sId+" from SystemSatellites", exception);
			return ret;
		}finally { 
			if(oIDBResult!=null) oIDBResult.Release(); 
		}
		return ret;
	}
	
	
	/**
	 * Migrate the satellite server information from the aldeno.ini to the SystemSatellite
	 * table.
	 */
	private void migrateDataFromIni() {
		// The three properties are parallel comma-separated lists matched by position, so the i-th
		// host pairs with the i-th user and the i-th password.
		String h = app.getProperty("cs.satellitehosts");
		String u = app.getProperty("cs.satelliteusers");
		String p = app.getProperty("cs.satellitepassword");
		// punt on a lack of information
		if (h == null || u == null || p == null) {
			return;
		}
		// An encrypted password list is decrypted as a whole before it is split on commas.
		if ("true".equals(app.getProperty("hidden.encrypted"))) p = ftCrypto.decrypt(p);
		StringTokenizer stH = new StringTokenizer(h, ",");
		StringTokenizer stU = new StringTokenizer(u, ",");
		StringTokenizer stP = new StringTokenizer(p, ",");
		int numHosts = stH.countTokens();
		// Any mismatch in counts stops the whole migration, and nothing is written.
		if ( ( numHosts != stU.countTokens() ) || ( numHosts != stP.countTokens() ) ) {
			log.warn("Number of satellite servers does not match number of usernames and passwords.  Automatic registration data migration aborted.  Manual Satellite Server registration action required.");
			return;
		}

		URL url;
		Satellite si;
		for(int i = 0; i < numHosts; i++) {
			String theHost = stH.nextToken();
			String theUser = stU.nextToken();
			String thePassword = stP.nextToken();
			if (ftUtil.goodString(theHost)) {
				// A host not ending in "/" gets "/servlet/" appended; one that already ends in "/"
				// is kept as is.
				if (!theHost.endsWith("/")) theHost += "/servlet/";
			}
			try {
				url = new URL(theHost);
			} catch (MalformedURLException mfue) {
				log.error("Malformed URL in Satellite registration: Unable to migrate URL information for host "+theHost+". Manual data migration required.");
				// A host that fails URL parsing is logged and skipped, and the other hosts are
				// still migrated.
				continue;
			}
			si = new Satellite(app.genID(), url, theUser, thePassword);
			if (add(si)) {
				log.debug("Successfully migrated Satellite Server information for " + theHost + ".");
			} else {
				log.error("Error saving Satellite Server information to the database.  Manual migration required for " + theHost + ".");
			}
		}
	}
	

	protected String validateParam(int colnum, String n, String v, int type) throws Exception
	{
		// passwords are stored encrypted
		if ("password".equals(n)) {
			// The password column is encrypted before storage, except that type 5 yields an empty
			// string; all other columns go through the superclass check.
			return (type == 5) ? "" : ftCrypto.encrypt(v);
		}
		return super.validateParam(colnum, n, v, type);
	}
}
