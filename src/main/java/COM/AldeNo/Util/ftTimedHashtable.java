package COM.AldeNo.Util;

import COM.AldeNo.Cache.LinkedCache;

import java.util.HashMap;
import java.util.Map;

/**
 * A named, bounded table whose entries time out a number of milliseconds after they were put, or
 * after they were last used.
 */
public class ftTimedHashtable extends LinkedCache
{
    private static final Map m_mInstances = new HashMap();

    private ftTimedHashtable( int iSize, int iTimeout, boolean bFromLastUse )
    {
        super( iSize, bFromLastUse ? iTimeout : 0, bFromLastUse ? 0 : iTimeout );
    }

    /**
     * The table of this name, made when there is none yet. A timeout of 0 never expires; the
     * last flag is passed as false by every caller and not read.
     */
    public static synchronized ftTimedHashtable getInstance( String sName, int iSize, int iTimeout, boolean bFromLastUse, boolean bFlag )
    {
        ftTimedHashtable oTable = (ftTimedHashtable)m_mInstances.get( sName );
        if( oTable == null )
            m_mInstances.put( sName, oTable = new ftTimedHashtable( iSize, iTimeout, bFromLastUse ) );
        return( oTable );
    }

    /** Empties the table of this name, if there is one. */
    public static synchronized void flush( String sName )
    {
        ftTimedHashtable oTable = (ftTimedHashtable)m_mInstances.get( sName );
        if( oTable != null )
            oTable.clear();
    }
}
