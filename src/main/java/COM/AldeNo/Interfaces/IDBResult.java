package COM.AldeNo.Interfaces;

/**
 * The rows of a query, read one at a time from the first.
 */
public interface IDBResult
{
    /** Whether there is a current row. */
    boolean HasData();

    /** Moves to the next row; false when there is none. */
    boolean NextRow();

    /** The current row's value of the column, as text; null for SQL NULL. */
    String GetColumnValueString( String sColumn );

    void Release();
}
