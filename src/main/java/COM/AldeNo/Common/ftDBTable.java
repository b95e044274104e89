package COM.AldeNo.Common;

import COM.AldeNo.Cache.LinkedCache;
import COM.AldeNo.Cache.LinkedCacheProvider;
import COM.AldeNo.Interfaces.FTValList;
import COM.AldeNo.Interfaces.IDBResult;
import COM.AldeNo.Sql.ColumnDefinition;
import COM.AldeNo.Util.ftTimedHashtable;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A database table of the application, reached through the application's connection. Every
 * value written passes validateParam; a write also makes the caches named by getLinkedCaches
 * drop what they hold of this table.
 */
public abstract class ftDBTable
{
    private static final Log log = LogFactory.getLog("com.fatwire.logging.cs");

    /** Timed hashtables that a write has made stale; the next syncKillHash of each empties it. */
    private static final Set<String> killedHashes = Collections.synchronizedSet(new HashSet<String>());

    protected ftAppLogic app;
    /** Cache settings of the table: entries, minutes before they time out, and whether that time counts from the put. */
    protected int cachesize;
    protected int cachetimeout;
    protected boolean bCacheAbs;

    private final String name;
    private final List<String> colNames = new ArrayList<String>();

    protected ftDBTable(ftAppLogic app, String name)
    {
        this.app = app;
        this.name = name;
        getCacheSync();
        getCacheAbs();
    }

    public String getName()
    {
        return name;
    }

    /** Hook: whether the table's rows come from a seed directory. */
    protected boolean seedir()
    {
        return false;
    }

    /** Hook: whether this is one of the system's own tables. */
    public boolean systemt()
    {
        return false;
    }

    /** Hook: the name of the key column. */
    public String getKey()
    {
        return null;
    }

    /** Hook: whether new rows get their key from the application. */
    public boolean autoKey()
    {
        return false;
    }

    /** Hook: brings an existing table up to date; true when it is. */
    public boolean updateDB()
    {
        return true;
    }

    /** Adds a column that the table writes and keeps on recreate; a size of -1 leaves it to the database. */
    protected void addColName(String col, int size)
    {
        colNames.add(col);
    }

    /** Reads cc.TABLE.cachesize (default 100, 0 turns the caches off) and cc.TABLE.cachetimeout (minutes, default 5). */
    public void getCacheSync()
    {
        cachesize = intProperty("cachesize", 100);
        cachetimeout = intProperty("cachetimeout", 5);
    }

    /** Reads cc.TABLE.cacheabs: true counts the timeout from the put, otherwise from the last use. */
    public boolean getCacheAbs()
    {
        return bCacheAbs = "true".equals(app.getProperty("cc." + name + ".cacheabs"));
    }

    private int intProperty(String setting, int def)
    {
        try {
            return Integer.parseInt(app.getProperty("cc." + name + "." + setting));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** A cache key of this database. */
    public String dsnKey(String key)
    {
        return app.getProperty("cs.dburl") + ":" + key;
    }

    /** Names the caches that hold rows of this table. */
    public void getLinkedCaches(List caches)
    {
    }

    /** Empties the named timed hashtable if a write has made it stale since. */
    public void syncKillHash(String hashName)
    {
        if (killedHashes.remove(hashName))
            ftTimedHashtable.flush(hashName);
    }

    private void killCaches()
    {
        List caches = new ArrayList();
        getLinkedCaches(caches);
        for (Iterator it = caches.iterator(); it.hasNext();) {
            String cacheName = (String) it.next();
            killedHashes.add(cacheName);
            LinkedCache cache = LinkedCacheProvider.INSTANCE.get(cacheName);
            if (cache != null)
                cache.invalidate(dsnKey(name));
        }
    }

    /** The value to write to the column, or null to refuse the write; type is the column's java.sql.Types type. */
    protected String validateParam(int colnum, String n, String v, int type) throws Exception
    {
        return v;
    }

    // name (lower case) -> { java.sql.Types type, size } of each column; empty when the table can't be read
    private Map<String, int[]> columns()
    {
        Map<String, int[]> cols = new HashMap<String, int[]>();
        try (Statement st = app.getConnection().createStatement();
             ResultSet rs = st.executeQuery("SELECT * FROM " + name + " WHERE 1=0")) {
            ResultSetMetaData md = rs.getMetaData();
            for (int i = 1; i <= md.getColumnCount(); i++)
                cols.put(md.getColumnName(i).toLowerCase(), new int[] { md.getColumnType(i), md.getPrecision(i) });
        } catch (SQLException e) {
            log.debug("Table " + name + " can't be read: " + e);
        }
        return cols;
    }

    /** Whether the table is there and readable. */
    public boolean grab()
    {
        return !columns().isEmpty();
    }

    /** The column's size in the database; -1 when there is no such column. */
    public int getColSize(String col)
    {
        int[] info = columns().get(col.toLowerCase());
        return info == null ? -1 : info[1];
    }

    private boolean execute(String sql)
    {
        try (Statement st = app.getConnection().createStatement()) {
            st.execute(sql);
            return true;
        } catch (SQLException e) {
            log.error("Failure on table " + name + ": " + sql, e);
            return false;
        }
    }

    /** Creates the table from a List of ColumnDefinitions. */
    public boolean createTable(List defs)
    {
        StringBuilder sql = new StringBuilder("CREATE TABLE ").append(name).append(" (");
        for (int i = 0; i < defs.size(); i++)
            sql.append(i > 0 ? ", " : "").append(((ColumnDefinition) defs.get(i)).toSQL());
        return execute(sql.append(')').toString());
    }

    /** Rebuilds the table with the current definitions of createTable, keeping its rows. */
    public boolean recreate()
    {
        Set<String> had = columns().keySet();
        StringBuilder cols = new StringBuilder();
        for (String col : colNames) {
            if (had.contains(col.toLowerCase()))
                cols.append(cols.length() > 0 ? ", " : "").append(col);
        }
        String old = name + "_OLD";
        return execute("ALTER TABLE " + name + " RENAME TO " + old) && createTable(new ArrayList())
            && execute("INSERT INTO " + name + " (" + cols + ") SELECT " + cols + " FROM " + old)
            && execute("DROP TABLE " + old);
    }

    /** A condition on one column: equal to the value, or LIKE it, or NULL when the value is. */
    public String[] condition(String col, String value, boolean bLike)
    {
        return new String[] { col + (value == null ? " IS NULL" : bLike ? " LIKE ?" : " = ?"), value };
    }

    private static void bind(PreparedStatement ps, int index, String[] where) throws SQLException
    {
        if (where != null && where[1] != null)
            ps.setString(index + 1, where[1]);
    }

    /**
     * The rows that meet the condition (all for null), in the column order given, at most maxRows
     * of them (0 or less: all); columns names the columns to read, null all. No caller passes the
     * fifth or the last argument, and they are not read. Null when the query fails.
     */
    public IDBResult selectTo(String[] where, String orderCol, boolean bDescending, String columns, Object unused5, int maxRows, Object unused7)
    {
        String sql = "SELECT " + (columns == null ? "*" : columns) + " FROM " + name + (where == null ? "" : " WHERE " + where[0])
            + (orderCol == null ? "" : " ORDER BY " + orderCol + (bDescending ? " DESC" : ""));
        try (PreparedStatement ps = app.getConnection().prepareStatement(sql)) {
            bind(ps, 0, where);
            ps.setMaxRows(Math.max(maxRows, 0));
            try (ResultSet rs = ps.executeQuery()) {
                return new DBResult(rs);
            }
        } catch (SQLException e) {
            log.error("Failure reading table " + name, e);
            return null;
        }
    }

    public boolean insertRow(FTValList values)
    {
        return insert(values);
    }

    public boolean allocateRow(Map values)
    {
        return insert(values);
    }

    private boolean insert(Map values)
    {
        StringBuilder cols = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        for (Iterator it = values.keySet().iterator(); it.hasNext();) {
            cols.append(cols.length() > 0 ? ", " : "").append(it.next());
            marks.append(marks.length() > 0 ? ", ?" : "?");
        }
        return write("INSERT INTO " + name + " (" + cols + ") VALUES (" + marks + ")", values, null, "insert");
    }

    /** Sets the values on the rows that meet the condition; false when none was changed. */
    public boolean updateRow(String[] where, FTValList values, String action)
    {
        StringBuilder sets = new StringBuilder();
        for (Iterator it = values.keySet().iterator(); it.hasNext();)
            sets.append(sets.length() > 0 ? ", " : "").append(it.next()).append(" = ?");
        return write("UPDATE " + name + " SET " + sets + (where == null ? "" : " WHERE " + where[0]), values, where, action);
    }

    private boolean write(String sql, Map values, String[] where, String action)
    {
        Map<String, int[]> cols = columns();
        try (PreparedStatement ps = app.getConnection().prepareStatement(sql)) {
            int index = 0;
            for (Iterator it = values.entrySet().iterator(); it.hasNext();) {
                Map.Entry entry = (Map.Entry) it.next();
                String col = (String) entry.getKey();
                int[] info = cols.get(col.toLowerCase());
                String value = validateParam(colNames.indexOf(col), col, (String) entry.getValue(), info == null ? Types.OTHER : info[0]);
                if (value == null) {
                    log.debug(name + ": " + action + " refused, " + col + " is not valid");
                    return false;
                }
                ps.setString(++index, value);
            }
            bind(ps, index, where);
            boolean changed = ps.executeUpdate() > 0;
            killCaches();
            return changed;
        } catch (Exception e) {
            log.error("Failure on " + action + " of table " + name, e);
            return false;
        }
    }

    /** The rows of a query, read at once so that no statement stays open. */
    private static class DBResult implements IDBResult
    {
        private final List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        private int row;

        DBResult(ResultSet rs) throws SQLException
        {
            ResultSetMetaData md = rs.getMetaData();
            while (rs.next()) {
                Map<String, String> values = new HashMap<String, String>();
                for (int i = 1; i <= md.getColumnCount(); i++)
                    values.put(md.getColumnLabel(i).toLowerCase(), rs.getString(i));
                rows.add(values);
            }
        }

        public boolean HasData()
        {
            return row < rows.size();
        }

        public boolean NextRow()
        {
            return ++row < rows.size();
        }

        public String GetColumnValueString(String col)
        {
            return HasData() ? rows.get(row).get(col.toLowerCase()) : null;
        }

        public void Release()
        {
            rows.clear();
        }
    }
}
