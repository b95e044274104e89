/*
 * Holds a table as a list of headers and a list of row arrays, both indexed from 0 and grown on
 * demand by addHeader and addCell, so a parser can fill them cell by cell. exportHTML writes the
 * headers as one th row and each row as td cells read through getCell. It escapes every value and
 * quotes every attribute, so TableParser's patterns can read the output back into an equal table.
 */
package COM.AldeNo.Util;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * A table held in memory: its name, type and database type, a header of columns and rows of
 * cells. exportHTML writes it as the HTML table that TableParser reads back.
 */
public class TableData
{
    private String m_sTableName;
    private String m_sTableType;
    private String m_sDatabaseType;
    // each header is { name, schema, flags }
    private final List m_lHeaders = new ArrayList();
    /**
     * Each row is a String array that may be shorter or longer than the header list; a slot that
     * is missing or was never set reads as null.
     */
    private final List m_lRows    = new ArrayList();

    public String getTableName()
    {
        return( m_sTableName );
    }

    public void setTableName( String sName )
    {
        m_sTableName = sName;
    }

    public String getTableTypeString()
    {
        return( m_sTableType );
    }

    public void setTableType( String sType )
    {
        m_sTableType = sType;
    }

    public String getDatabaseType()
    {
        return( m_sDatabaseType );
    }

    public void setDatabaseType( String sType )
    {
        m_sDatabaseType = sType;
    }

    public void addHeader( int iCol, String sName, String sSchema, int iFlags )
    {
        // Pads with null headers until iCol is a valid index; getColumnCount counts those padding
        // slots too.
        while( m_lHeaders.size() <= iCol )
            m_lHeaders.add( null );
        m_lHeaders.set( iCol, new String[] { sName, sSchema, Integer.toString( iFlags ) } );
    }

    public String getHeader( int iCol )
    {
        // A column past the header list throws IndexOutOfBoundsException, as List.get does.
        return( ((String[])m_lHeaders.get( iCol ))[ 0 ] );
    }

    public int getColumnCount()
    {
        return( m_lHeaders.size() );
    }

    public int getRowCount()
    {
        return( m_lRows.size() );
    }

    /** The cell's text; null when nothing was added there. */
    public String getCell( int iRow, int iCol )
    {
        String[] aRow = (String[])m_lRows.get( iRow );
        // Only the column index is checked against the row's width; a row index past getRowCount
        // throws from List.get.
        return( iCol < aRow.length ? aRow[ iCol ] : null );
    }

    public void addCell( int iRow, int iCol, String sValue )
    {
        // A new row starts as wide as the header list is at that moment: with 3 headers,
        // addCell(2, 4, "x") on an empty table adds rows 0 to 2 of width 3, then widens row 2 to
        // width 5.
        while( m_lRows.size() <= iRow )
            m_lRows.add( new String[ getColumnCount() ] );
        String[] aRow = (String[])m_lRows.get( iRow );
        if( iCol >= aRow.length )
        {
            String[] aWider = new String[ iCol + 1 ];
            System.arraycopy( aRow, 0, aWider, 0, aRow.length );
            m_lRows.set( iRow, aRow = aWider );
        }
        aRow[ iCol ] = sValue;
    }

    /**
     * Writes the table as one HTML table. aRows picks the rows to write, null all of them;
     * bRowSummary adds a comment with the number of rows written.
     */
    public void exportHTML( int[] aRows, String sDatabaseType, boolean bRowSummary, PrintWriter pw ) throws IOException
    {
        // The dbtype attribute is written from the argument, not from the stored database type.
        pw.println( "<table name=" + attr( m_sTableName ) + " type=" + attr( m_sTableType ) + " dbtype=" + attr( sDatabaseType ) + ">" );
        pw.print( "<tr>" );
        for( int i = 0; i < getColumnCount(); i++ )
        {
            String[] aHeader = (String[])m_lHeaders.get( i );
            pw.print( "<th schema=" + attr( aHeader[ 1 ] ) + " flags=" + attr( aHeader[ 2 ] ) + ">" + text( aHeader[ 0 ] ) + "</th>" );
        }
        pw.println( "</tr>" );
        // When aRows is given, its entries are row indices from 0 that may skip or repeat rows;
        // nRows counts them, so the summary reports the rows written, not the rows held.
        int nRows = aRows == null ? getRowCount() : aRows.length;
        for( int i = 0; i < nRows; i++ )
        {
            int iRow = aRows == null ? i : aRows[ i ];
            pw.print( "<tr>" );
            for( int iCol = 0; iCol < getColumnCount(); iCol++ )
                pw.print( "<td>" + text( getCell( iRow, iCol ) ) + "</td>" );
            pw.println( "</tr>" );
        }
        if( bRowSummary )
            pw.println( "<!-- " + nRows + " rows -->" );
        pw.println( "</table>" );
        pw.flush();
        // PrintWriter swallows write failures, so its error flag, checked after the flush, is the
        // only way to turn them into an IOException.
        if( pw.checkError() )
            throw new IOException( "Failure writing table " + m_sTableName );
    }

    private static String attr( String s )
    {
        // escapeHtml turns a double quote into an entity, so a value cannot end its attribute
        // early; TableParser's attribute pattern stops at the first quote and depends on this.
        return( ftUtil.quote + text( s ) + ftUtil.quote );
    }

    private static String text( String s )
    {
        return( StringEscapeUtils.escapeHtml( ftUtil.safeString( s ) ) );
    }
}
