package COM.AldeNo.Access;

import COM.AldeNo.Cache.LinkedCache;
import COM.AldeNo.Cache.LinkedCacheProvider;
import COM.AldeNo.Common.ftAppLogic;
import COM.AldeNo.Common.ftDBTable;
import COM.AldeNo.Sql.ColumnConstraint;
import COM.AldeNo.Sql.ColumnDefinition;
import COM.AldeNo.Util.KeyLengthOrderedMap;
import COM.AldeNo.Util.ftMessage;
import COM.AldeNo.Util.ftTimedHashtable;
import COM.AldeNo.Util.ftUtil;

import com.fatwire.cache.CacheRegionConfig;
import com.fatwire.cache.CacheRegionConfigImpl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class ftACL extends ftDBTable {
    static final Log log = LogFactory.getLog("com.fatwire.logging.cs.session");
    protected static final Log log_auth = LogFactory.getLog("com.fatwire.logging.cs.auth");
    private boolean rsCacheOverInCache;

    abstract boolean addACL(String str, int n);

    abstract boolean updateACL(String str, int n);

    abstract void processStringList(Map aclMap, List aclList);

    public abstract boolean grab();

    protected boolean seedir() {
        return false;
    }

    public boolean systemt() {
        return true;
    }

    // Cache of parsed ACL lists, created lazily on first use
    static ftTimedHashtable aclhash = null;
    // Cache of parsed ACL lists used when rsCacheOverInCache is set
    private static LinkedCache aclCache;
    // Name of the ACL cache
    static final String aclhashKey = "acl->aclhash";

    public static final String aclname() {
        return "aclname";
    }

    public static final String access() {
        return "cataccess";
    }

    public static final String description() {
        return "description";
    }

    public final String getKey() {
        return aclname();
    }

    public static ftACL getACLManager(ftAppLogic f) {
        String aclClass = f.getProperty("cs.manageACL");
        if (!ftUtil.goodString(aclClass)) {
            return new StandardACL(f);
        } else {
            // use alternate class
            return new ExtendedACL(f, aclClass);
        }
    }

    public static ftACL newACL(ftAppLogic f) {
        return new StandardACL(f);
    }

    protected boolean dograb() {
        return super.grab();
    }

    protected ftACL(ftAppLogic f) {
        super(f, "SystemACL");
        addColName(aclname(), -1);
        addColName(access(), -1);
        addColName(description(), -1);

        rsCacheOverInCache = !"false".equals(f.getProperty(ftMessage.rsCacheOverInCache));
    }

    public boolean updateDB() {
        boolean bBad = getColSize(aclname()) < 32;
        bBad |= getColSize(access()) < 4;
        bBad |= getColSize(description()) < 128;

        if (bBad) {
            return recreate();
        } // else
        return true;
    }

    // Create the base table.
    public final boolean createTable(List oList) {
        oList.add(new ColumnDefinition(app, aclname(), java.sql.Types.VARCHAR, new Integer(32),
                                       null, new ColumnConstraint(app, 4)));
        oList.add(new ColumnDefinition(app, access(), java.sql.Types.INTEGER, null, null,
                                       new ColumnConstraint(app, 2)));
        oList.add(new ColumnDefinition(app, description(), java.sql.Types.VARCHAR, new Integer(128),
                                       null, new ColumnConstraint(app, 1)));

        return super.createTable(oList);
    }

    public final static int read = 1 << 0;
    public final static int write = 1 << 1;
    public final static int create = 1 << 2;
    public final static int destroy = 1 << 3;
    public final static int retrieve = 1 << 4;
    public final static int rtaudit = 1 << 5;
    public final static int rtadmin = 1 << 6;
    final static int allprivs = read | write | create | destroy | retrieve | rtaudit | rtadmin;
    final static int reqprivs = read | write | create | destroy;

    protected String validateParam(int colnum, String n, String v, int type) {
        String result = v;
        try {
            if (access().equals(n)) {
                int iValue = Integer.parseInt(v);
                if ((iValue & reqprivs) == 0) {
                    log.debug(getName() + ": " + "No access allowed for requested action."
                              + " = " + v);
                    result = null;
                } else if ((iValue & allprivs) != iValue) {
                    log.debug(getName() + ": " + "No access allowed for requested action."
                              + " = " + v);
                    result = Integer.toString(iValue & allprivs);
                }
            }
        } catch (Exception ex) {
            // number format exception
            log.error("Exception validating data for table " + getName(), ex);
            result = null;
        }

        return result;
    }

    // used in validateACL; drops null entries and names longer than 32 characters
    protected List getFilteredACL(List list) {
        List filteredList = new ArrayList();
        if (list != null) {
            for (Iterator it = list.iterator(); it.hasNext();) {
                String acl = (String) it.next();
                if (null != acl && acl.length() <= 32) {
                    filteredList.add(acl);
                }
            }
        }

        return filteredList;
    }

    /**
     * Validate a comma separated list of ACL names and return a Map containing
     * the access. The resulting Maps are cached.
     */
    public Map validateACL(String vallist) {

        if (ftUtil.emptyString(vallist)) {
            log_auth.debug("Validating against an empty acl list");
            return null;
        }
        // lookup the acl in the cache first
        try {
            Map saved;
            if (rsCacheOverInCache) {
                saved = (null == aclCache) ? null : (Map) aclCache.get(dsnKey(vallist));
            } else {
                // before fetching, make sure the key hasn't been messed with from under us
                syncKillHash(aclhashKey);
                saved = (aclhash == null) ? null : (Map) aclhash.get(dsnKey(vallist));
            }
            if (null != saved) {
                return saved;
            }
        } catch (Exception e) {
            // would be a cast issue..
            log_auth.error(e.getMessage(), e);
        }

        List allacls = ftUtil.arguments(new ArrayList(), vallist, ",");
        if (allacls.isEmpty()) {
            return null;
        }
        // create a filtered list
        List list = getFilteredACL(allacls);
        // create a list of acls in order they are found
        Map aclList = new KeyLengthOrderedMap(list.size());
        // we put these into an ordered map
        processStringList(aclList, list);
        // entries left in the list were unknown or duplicates
        if (!list.isEmpty() && log_auth.isWarnEnabled()) {
            StringBuilder bf = new StringBuilder("Unknown or duplicate acls in acl list: ");
            bf.append(vallist);
            for (Iterator it = list.iterator(); it.hasNext();) {
                bf.append("\n ").append(it.next());
            }
            log_auth.warn(bf);
        }
        if (rsCacheOverInCache) {
            if (null == aclCache && cachesize > 0) {
                getCacheAbs();
                getCacheSync();
                CacheRegionConfig conf;
                if (cachetimeout == 0) {
                    conf = new CacheRegionConfigImpl(cachesize);
                } else {
                    conf = new CacheRegionConfigImpl(cachesize, false, cachetimeout * 60, cachetimeout * 60, false,
                            false, -1L);
                }
                aclCache = LinkedCacheProvider.INSTANCE.createIfAbsent(aclhashKey, conf);
            }

            if (null != aclCache) {
                // keep match hash and track list of all keys
                aclCache.put(dsnKey(vallist), aclList, dsnKey(getName()));
            }

        } else {
            if (aclhash == null && cachesize > 0) {
                getCacheAbs();
                getCacheSync();
                aclhash = ftTimedHashtable.getInstance(aclhashKey, cachesize, cachetimeout * 60 * 1000, !bCacheAbs,
                        false);
            }
            if (aclhash != null) {
                aclhash.put(dsnKey(vallist), aclList);
            }
        }
        return aclList;
    }

    /**
     * Determines if two sets have any element in common.
     * 
     * @param tblhash keys are the ACL names
     * @param userhash keys are the ACL names, values are the int privileges -- we ignore them, just checking the keys.
     * @return true if any key of tblhash is also a key of userhash
     */
    public boolean hasMatch(Map tblhash, Map userhash) {
        boolean result = false;
        if (null != tblhash && null != userhash) {
            for (Iterator iterator = tblhash.keySet().iterator(); iterator.hasNext() && !result;) {
                result = userhash.containsKey(iterator.next());
            }
        }

        return result;
    }

    /** Checks whether the user holds the requested privileges through any of the table's ACLs. */
    protected boolean hasPrivs(Map tblhash, Map userhash, int requestedPrivs, boolean bExact) {

        // a table without ACLs always passes
        if (tblhash == null || tblhash.size() == 0) {
            return true;
        }

        if (userhash == null || userhash.size() == 0) {
            return false;
        }

        for (Iterator iterator = tblhash.keySet().iterator(); iterator.hasNext();) {
            String name = (String) iterator.next();
            Integer ii;
            if ((ii = (Integer) userhash.get(name)) == null) {
                continue;
            }
            int mask = ii.intValue();
            if (bExact) {
                if ((mask & requestedPrivs) == requestedPrivs) {
                    return true;
                }
            } else if ((mask & requestedPrivs) != 0) {
                return true;
            }
        }

        return false;
    }

    public void getLinkedCaches(List caches) {
        caches.add(aclhashKey);
    }

}
