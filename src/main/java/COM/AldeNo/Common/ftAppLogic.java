package COM.AldeNo.Common;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The application's context: its properties, in the form of aldeno.ini, and the database that
 * its tables use (cs.dburl, cs.dbuser and cs.dbpassword).
 */
public class ftAppLogic
{
    // ids count up from the start time in microseconds, so they stay unique across restarts
    private static final AtomicLong lastID = new AtomicLong(System.currentTimeMillis() * 1000);

    private final Properties props;
    private Connection connection;

    public ftAppLogic(Properties props)
    {
        this.props = props;
    }

    public String getProperty(String name)
    {
        return props.getProperty(name);
    }

    /** A new unique id, a number as text. */
    public String genID()
    {
        return Long.toString(lastID.incrementAndGet());
    }

    /** The connection to the database, opened on first use. */
    public synchronized Connection getConnection() throws SQLException
    {
        if (connection == null || connection.isClosed())
            connection = DriverManager.getConnection(getProperty("cs.dburl"), getProperty("cs.dbuser"), getProperty("cs.dbpassword"));
        return connection;
    }
}
