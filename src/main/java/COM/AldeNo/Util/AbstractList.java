package COM.AldeNo.Util;

import java.util.Collection;

/**
 * A named list of rows with named columns. Rows are numbered from 1; the current row is the one
 * that a subclass reads its column values from.
 */
public abstract class AbstractList implements Cloneable
{
    private int m_iRowCount;
    private int m_iCurrentRow;

    /**
     * The column names and the name are the subclass's to answer for; this class keeps the row
     * count and the current row, which starts at the first row.
     */
    public AbstractList( Collection cColumns, String sName, int iRowCount )
    {
        m_iRowCount   = iRowCount;
        m_iCurrentRow = iRowCount > 0 ? 1 : 0;
    }

    public int currentRow()
    {
        return( m_iCurrentRow );
    }

    /** Makes iRow the current row; false, and no move, when there is no such row. */
    public boolean moveTo( int iRow )
    {
        if( iRow < 1 || iRow > m_iRowCount )
            return( false );
        m_iCurrentRow = iRow;
        return( true );
    }

    /** Drops all rows. */
    public void flush()
    {
        m_iRowCount   = 0;
        m_iCurrentRow = 0;
    }

    public Object clone() throws CloneNotSupportedException
    {
        return( super.clone() );
    }
}
