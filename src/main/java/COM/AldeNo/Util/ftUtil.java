/*
 * Stateless static helpers: string tests and defaults, tokenizing, classpath properties, UTF-8
 * file reading and writing, conversion between query-string text and maps, and parsing of database
 * timestamps. Failures while loading properties or writing a file are logged to the shared log and
 * returned as null or false instead of being thrown. readFile is the only helper that lets its
 * IOException through.
 */
package COM.AldeNo.Util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.commons.logging.LogFactory;

/**
 * String, file and argument helpers shared by the toolkit.
 */
public final class ftUtil
{
    /**
     * The double quote that TableData puts around attribute values.
     */
    public static final String quote = "\"";

    private ftUtil()
    {
    }

    public static boolean goodString( String s )
    {
        // Only null and "" fail; a string of spaces counts as good.
        return( s != null && s.length() > 0 );
    }

    public static boolean emptyString( String s )
    {
        return( !goodString( s ) );
    }

    public static String safeString( String s )
    {
        return( s == null ? "" : s );
    }

    /** Adds each non-empty, trimmed token of s to oList and returns oList. */
    public static List arguments( List oList, String s, String sDelim )
    {
        // Every character of sDelim acts as a delimiter, and a run of delimiters yields no empty
        // token; blank tokens are dropped after trimming, so "a, ,b" split on "," adds "a" and
        // "b".
        if( s != null )
        {
            StringTokenizer st = new StringTokenizer( s, sDelim );
            while( st.hasMoreTokens() )
            {
                String sToken = st.nextToken().trim();
                if( goodString( sToken ) )
                    oList.add( sToken );
            }
        }
        return( oList );
    }

    public static String getDefaultCharacterEncoding()
    {
        // The JVM's default charset, which FormPoster falls back to when the form names no
        // encoding.
        return( Charset.defaultCharset().name() );
    }

    /** Loads a properties file from the classpath; null when it is missing or unreadable. */
    public static Properties getResourceAsProperties( String sName )
    {
        // A missing resource gives a null stream, which try-with-resources skips closing;
        // Properties.load reads the stream as ISO-8859-1 with escapes.
        try( InputStream is = ftUtil.class.getClassLoader().getResourceAsStream( sName ) )
        {
            if( is == null )
                return( null );
            Properties props = new Properties();
            props.load( is );
            return( props );
        }
        catch( Exception e )
        {
            LogFactory.getLog( "com.fatwire.logging.cs" ).error( "Failure loading " + sName, e );
            return( null );
        }
    }

    public static String readFile( String sPath ) throws IOException
    {
        return( new String( Files.readAllBytes( Paths.get( sPath ) ), StandardCharsets.UTF_8 ) );
    }

    /** Writes sData to the file, replacing it; false when that fails. */
    public static boolean writeFile( String sPath, String sData )
    {
        try
        {
            // Creates the file, or truncates it if it exists; a null sData throws here and is
            // caught, so that case also returns false.
            Files.write( Paths.get( sPath ), sData.getBytes( StandardCharsets.UTF_8 ) );
            return( true );
        }
        catch( Exception e )
        {
            LogFactory.getLog( "com.fatwire.logging.cs" ).error( "Failure writing " + sPath, e );
            return( false );
        }
    }

    public static boolean deletefile( String sPath )
    {
        // Reports failure as false, a missing file included, instead of throwing.
        return( new File( sPath ).delete() );
    }

    /** Puts the name=value pairs of s, joined by '&', into oMap; bDecode URL-decodes them. */
    public static void seedTo( String s, Map oMap, boolean bDecode )
    {
        if( s == null )
            return;
        StringTokenizer st = new StringTokenizer( s, "&" );
        while( st.hasMoreTokens() )
        {
            String sPair = st.nextToken();
            int iEq = sPair.indexOf( '=' );
            // Only the first '=' splits the pair, so "x=a=b" maps x to "a=b", and a pair without
            // '=' maps its name to "".
            String sName  = iEq < 0 ? sPair : sPair.substring( 0, iEq );
            String sValue = iEq < 0 ? ""    : sPair.substring( iEq + 1 );
            if( bDecode )
            {
                // URLDecoder turns '+' into a space and throws IllegalArgumentException on a
                // malformed % escape; the map then keeps only the pairs before the bad one.
                sName  = URLDecoder.decode( sName, StandardCharsets.UTF_8 );
                sValue = URLDecoder.decode( sValue, StandardCharsets.UTF_8 );
            }
            // A repeated name keeps its last value: "a=1&a=2" leaves a as "2".
            oMap.put( sName, sValue );
        }
    }

    /** The reverse of seedTo: the map's entries as name=value pairs joined by '&'. */
    public static String stringFromMap( Map oMap, boolean bEncode )
    {
        StringBuffer sb = new StringBuffer();
        for( Iterator it = oMap.entrySet().iterator(); it.hasNext(); )
        {
            Map.Entry oEntry = (Map.Entry)it.next();
            // A null key becomes "null" and a null value becomes empty; a value that is not a
            // String throws ClassCastException. Pairs follow the map's iteration order.
            String sName  = String.valueOf( oEntry.getKey() );
            String sValue = safeString( (String)oEntry.getValue() );
            if( sb.length() > 0 )
                sb.append( '&' );
            // Text round-trips through seedTo when bEncode and seedTo's bDecode are both true;
            // without encoding, a name or value that holds '&' or '=' splits differently on the
            // way back.
            sb.append( bEncode ? URLEncoder.encode( sName, StandardCharsets.UTF_8 ) : sName ).append( '=' );
            sb.append( bEncode ? URLEncoder.encode( sValue, StandardCharsets.UTF_8 ) : sValue );
        }
        return( sb.toString() );
    }

    /** The map's names joined by ','. */
    public static String argNamesFromList( Map oMap )
    {
        StringBuffer sb = new StringBuffer();
        for( Iterator it = oMap.keySet().iterator(); it.hasNext(); )
        {
            if( sb.length() > 0 )
                sb.append( ',' );
            // StringBuffer.append(Object) writes a null key as "null"; an empty map gives "".
            sb.append( it.next() );
        }
        return( sb.toString() );
    }

    /** Parses a database date, yyyy-MM-dd HH:mm:ss; null when s is not one. */
    public static Calendar dbDateFromDate( String s )
    {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe; with
        // lenient parsing off, an out-of-range field such as month 13 is rejected instead of
        // rolling over.
        SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );
        sdf.setLenient( false );
        try
        {
            Calendar cal = Calendar.getInstance();
            // The calendar uses the JVM's default time zone; a null or unparseable s lands in the
            // catch and gives null.
            cal.setTime( sdf.parse( s ) );
            return( cal );
        }
        catch( Exception e )
        {
            return( null );
        }
    }
}
