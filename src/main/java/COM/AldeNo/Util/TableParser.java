/*
 * Parses the table with regular expressions rather than an HTML parser. The first table's
 * attributes set the name and the two types, each th cell becomes a header at its position in its
 * row, and each td cell becomes a cell of the current data row. Entities are unescaped on the way
 * in, which undoes the escaping done by TableData.exportHTML.
 */
package COM.AldeNo.Util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Reads the HTML table that TableData.exportHTML writes: the table's attributes, a header row of
 * th cells and a row of td cells for each record.
 */
public class TableParser
{
    /**
     * The groups are non-greedy, so each match ends at the first closing tag after its opening
     * tag; DOTALL lets the content span lines.
     */
    private static final Pattern m_pTable = Pattern.compile( "<table([^>]*)>(.*?)</table>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE );
    private static final Pattern m_pRow   = Pattern.compile( "<tr[^>]*>(.*?)</tr>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE );
    private static final Pattern m_pCell  = Pattern.compile( "<t([hd])([^>]*)>(.*?)</t[hd]>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE );
    /**
     * Finds only double-quoted name="value" attributes; a single-quoted or bare value reads as
     * absent.
     */
    private static final Pattern m_pAttr  = Pattern.compile( "(\\w+)=\"([^\"]*)\"" );

    /** The first table of sHTML; an empty TableData when there is none. */
    public TableData ParseHTML( String sHTML )
    {
        TableData td = new TableData();
        Matcher mTable = m_pTable.matcher( sHTML );
        if( !mTable.find() )
            return( td );
        td.setTableName( attr( mTable.group( 1 ), "name" ) );
        td.setTableType( attr( mTable.group( 1 ), "type" ) );
        td.setDatabaseType( attr( mTable.group( 1 ), "dbtype" ) );
        Matcher mRow = m_pRow.matcher( mTable.group( 2 ) );
        // iRow counts only rows that held td cells, so the th row does not use up index 0: a
        // header row followed by two td rows fills rows 0 and 1.
        int iRow = 0;
        while( mRow.find() )
        {
            Matcher mCell = m_pCell.matcher( mRow.group( 1 ) );
            boolean bData = false;
            // iCol counts th and td cells alike, so a cell's column is its position within its
            // row.
            for( int iCol = 0; mCell.find(); iCol++ )
            {
                String sText = StringEscapeUtils.unescapeHtml( mCell.group( 3 ) );
                if( "h".equalsIgnoreCase( mCell.group( 1 ) ) )
                {
                    String sFlags = attr( mCell.group( 2 ), "flags" );
                    // A missing or empty flags attribute gives 0; any other non-numeric value
                    // makes parseInt throw NumberFormatException out of ParseHTML.
                    td.addHeader( iCol, sText, attr( mCell.group( 2 ), "schema" ), ftUtil.goodString( sFlags ) ? Integer.parseInt( sFlags ) : 0 );
                }
                else
                {
                    td.addCell( iRow, iCol, sText );
                    bData = true;
                }
            }
            if( bData )
                iRow++;
        }
        return( td );
    }

    private static String attr( String sAttrs, String sName )
    {
        Matcher m = m_pAttr.matcher( sAttrs );
        while( m.find() )
        {
            // Names are compared without regard to case; the first matching attribute wins, and
            // null means the attribute is absent.
            if( sName.equalsIgnoreCase( m.group( 1 ) ) )
                return( StringEscapeUtils.unescapeHtml( m.group( 2 ) ) );
        }
        return( null );
    }
}
