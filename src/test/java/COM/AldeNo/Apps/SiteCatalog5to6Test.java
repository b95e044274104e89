/*
 * Checks SiteCatalog5to6, which rewrites a version 5 SiteCatalog table, stored as an HTML table,
 * into the version 6 layout. The main test writes V5 to a temporary file, converts it in place
 * through main, reparses the result with TableParser and checks the table attributes, headers and
 * cells. A second conversion shows that an existing backup is kept and a numbered one added. The
 * other tests call convert, normalizeCacheInfoString and constructVersion5Row directly.
 */
package COM.AldeNo.Apps;

import static org.junit.Assert.*;

import COM.AldeNo.Util.TableData;
import COM.AldeNo.Util.TableParser;
import COM.AldeNo.Util.ftUtil;

import java.io.File;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SiteCatalog5to6Test
{
    /**
     * Home carries PageCriteria inside resargs1 and a relative cache time; News has no
     * PageCriteria, an unparseable absolute time and an empty acl.
     */
    private static final String V5 =
        "<table name=\"SiteCatalog\" type=\"system\" dbtype=\"HSQLDB\">\n<tr>"
        + "<th>pagename</th><th>rootelement</th><th>csstatus</th><th>resargs1</th><th>resargs2</th><th>cacheinfo</th><th>acl</th></tr>\n"
        + "<tr><td>Home</td><td>Home/Page</td><td>live</td><td>a=1&amp;PageCriteria=a,b</td><td>b=2</td><td>true,~30</td><td>Browser</td></tr>\n"
        + "<tr><td>News</td><td>News/Page</td><td>live</td><td>x=1</td><td>y=2</td><td>true,@not a date</td><td></td></tr>\n"
        + "</table>\n";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void convertsInPlaceAndKeepsNumberedBackups() throws Exception
    {
        File file = new File( folder.getRoot(), "SiteCatalog.html" );
        ftUtil.writeFile( file.getPath(), V5 );
        SiteCatalog5to6.main( new String[] { file.getPath() } );

        // The unchanged input is kept beside the converted file under the same name with ".orig"
        // appended.
        assertEquals( V5, ftUtil.readFile( file.getPath() + ".orig" ) );
        TableData v6 = new TableParser().ParseHTML( ftUtil.readFile( file.getPath() ) );
        assertEquals( "SiteCatalog", v6.getTableName() );
        assertEquals( "system", v6.getTableTypeString() );
        assertEquals( "HSQLDB", v6.getDatabaseType() );
        // The seven version 5 columns become nine: pagecriteria is inserted at index 5 and
        // cacheinfo appears twice, at indexes 6 and 7 of the Home row.
        assertEquals( 9, v6.getColumnCount() );
        assertEquals( "pagecriteria", v6.getHeader( 5 ) );
        // PageCriteria=a,b is taken out of resargs1, leaving "a=1", and becomes the pagecriteria
        // cell "a,b".
        String[] home = { "Home", "Home/Page", "live", "a=1", "b=2", "a,b", "true,~30", "true,~30", "Browser" };
        for( int i = 0; i < home.length; i++ )
            assertEquals( home[ i ], v6.getCell( 0, i ) );
        // With no PageCriteria, News gets its criteria from the argument names x and y in resargs1
        // and resargs2; either order is accepted.
        assertTrue( "x,y".equals( v6.getCell( 1, 5 ) ) || "y,x".equals( v6.getCell( 1, 5 ) ) );
        // "true,@not a date" cannot be read as a time, so the cache column becomes "true,*".
        assertEquals( "true,*", v6.getCell( 1, 6 ) );

        ftUtil.writeFile( file.getPath(), V5 );
        SiteCatalog5to6.main( new String[] { file.getPath() } );
        // With ".orig" already present, the second run writes its backup as ".orig.1".
        assertTrue( new File( file.getPath() + ".orig.1" ).exists() );
    }

    @Test
    public void refusesAnotherTable() throws Exception
    {
        try
        {
            // Only the table name differs from V5, so the refusal depends on that name alone, and
            // the message has to mention it.
            new SiteCatalog5to6().convert( V5.replace( "SiteCatalog", "Other" ) );
            fail( "converted another table" );
        }
        catch( SiteCatalog5to6.ConversionException e )
        {
            assertTrue( e.getMessage(), e.getMessage().contains( "Other" ) );
        }
    }

    @Test
    public void cacheInfoIsNormalized()
    {
        // The cache info words are interpreted with the settings of the aldeno.ini resource.
        Properties props = ftUtil.getResourceAsProperties( "aldeno.ini" );
        // The word cs.pagecache becomes true, and the unreadable relative time "~soon" becomes
        // "*".
        assertEquals( "true,*", SiteCatalog5to6.normalizeCacheInfoString( props, "cs.pagecache,~soon" ) );
        // An unknown word gives plain "false", dropping the time part as well.
        assertEquals( "false", SiteCatalog5to6.normalizeCacheInfoString( props, "unknownword,~30" ) );
        assertEquals( "*,@2020-01-31 10:00:00", SiteCatalog5to6.normalizeCacheInfoString( props, "*,@2020-01-31 10:00:00" ) );
        // A calendar day that does not exist is not accepted as an absolute time, so the time
        // falls back to "*".
        assertEquals( "true,*", SiteCatalog5to6.normalizeCacheInfoString( props, "true,@2020-02-31 10:00:00" ) );
        // Without PageCriteria and with an empty second argument list, the criteria are the
        // argument names of "x=1", giving "x".
        assertEquals( "x", new SiteCatalog5to6().constructVersion5Row( "P", "P/E", "live", "x=1", "", "*,~30", "" ).convert().getPagecriteria() );
    }
}
