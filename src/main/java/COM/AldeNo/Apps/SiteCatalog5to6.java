/*
 * Converts a SiteCatalog table exported as HTML from the version 5 column layout to the version 6
 * layout. main picks the source and backup paths, and convertFile runs the whole job: it loads
 * aldeno.ini, copies the file to a backup, converts it, then replaces the original. convert parses
 * the table, reads each row into a Version5Row, turns it into a Version6Row, and writes that into
 * a fresh table exported back to HTML. Version5Row resolves named cache settings through
 * aldeno_ini_props, which only convertFile sets, so convertFile must run before any table is
 * converted. Both cache info columns of a version 6 row get the same normalized version 5 value.
 */
package COM.AldeNo.Apps;

import COM.AldeNo.Interfaces.ICS;
import COM.AldeNo.Util.TableData;
import COM.AldeNo.Util.TableParser;
import COM.AldeNo.Util.ftUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This utility will convert a SiteCatalog table from Version 5 to Version 6 format.
 * Version 6 adds the columns "pagecriteria", "cscacheinfo" and "sscacheinfo"; the
 * Version 5 "cacheinfo" value is normalized and used for both cache info columns.
 * 
 * Named cache settings in the "cacheinfo" column are looked up in the aldeno.ini
 * file, which is loaded from the classpath.
 */
public final class SiteCatalog5to6 {

	public final Log log = LogFactory.getLog("com.fatwire.logging.cs");

	// properties from aldeno.ini file
	private Properties aldeno_ini_props = null;

	/**
	 * Two arguments give the file and the backup path, and one argument backs up to the same path
	 * plus ".orig". Any other count only prints usage. Runtime exceptions are logged with their
	 * stack trace, and checked exceptions with their message only.
	 */
	public static void main(String[] args) {
		SiteCatalog5to6 converter = new SiteCatalog5to6();
		try {
			switch(args.length) {
			case 2:
				converter.convertFile(args[0], args[1]);
				break;
			case 1:
				// For example, "SiteCatalog.html" is backed up to "SiteCatalog.html.orig".
				converter.convertFile(args[0], args[0]+".orig");
				break;
			default:
				printUsage();
				break;
			}
		} catch (RuntimeException re) {
			LogFactory.getLog("com.fatwire.logging.cs").fatal("Unexpected runtime exception converting file: " + re.toString(), re);
			System.err.println("Unexpected runtime exception converting file: " + re.toString());
		} catch (Exception e) {
			LogFactory.getLog("com.fatwire.logging.cs").fatal("Error converting file: " + e.toString());
			System.err.println("Error converting file (see log for details): " + e.toString());
		}
	}

	/**
	 * The same usage text goes to the info log and to standard output.
	 */
	private static void printUsage() {
		StringBuffer bf = new StringBuffer();
		bf.append("\n\n");
		bf.append("SiteCatalog.html Version 5 to Version 6 Conversion Utility").append('\n');
		bf.append("==========================================================").append('\n');
		bf.append('\n');
		bf.append("Usage: java -cp ./cs.jar:./commons-logging.jar:./aldeno.ini COM.AldeNo.Apps.SiteCatalog5to6 [args]").append('\n');
		bf.append("Arguments:").append('\n');
		bf.append("    path-to-SiteCatalog.html (example: ./SiteCatalog.html or c:\\Work\\CS5\\SiteCatalog.html)").append('\n');		
		bf.append("    desired-location-of-backup (optional) (example: ./SiteCatalog.html.original)").append('\n');
		bf.append('\n');
		LogFactory.getLog("com.fatwire.logging.cs").info(bf);
		System.out.print(bf);
	}

	/**
	 * The backup is written before anything is converted, and the original is deleted only after
	 * convert succeeds. If the final write fails, the version 5 data survives only in the backup,
	 * which the error message names.
	 */
	public void convertFile(String v5FilePath, String v5BackupPath) throws IOException, ConversionException {
		File v5File = new File(v5FilePath);
		File v5BackupFile = new File(v5BackupPath);
		if (log.isInfoEnabled()) {
			StringBuffer bf = new StringBuffer("Converting ");
			bf.append(v5File.getAbsolutePath());
			bf.append(" to CS 6 SiteCatalog format.  Backup will be saved to ");
			bf.append(v5BackupFile.getAbsolutePath()).append(".");
			log.info(bf);
		}
		// The properties load before the source path is checked, so a missing aldeno.ini fails the
		// run even when the path is valid.
		aldeno_ini_props = ftUtil.getResourceAsProperties("aldeno.ini");
		if (aldeno_ini_props == null) {
			throw new IOException("Failure loading properties from aldeno.ini file");
		}
		log.debug("Loaded properties from file, and found " + aldeno_ini_props.size());
		if (!v5File.exists()) {
			log.error("Invalid path to v5 SiteCatalog html file.");
			throw new FileNotFoundException("Invalid path to v5 SiteCatalog file: " + v5File.getAbsolutePath());
		}
		// An existing backup is never overwritten; numbered suffixes are tried on the first name
		// instead.
		if (v5BackupFile.exists()) {
			int backupFileCounter = 0;
			String absoluteBackupPath = v5BackupFile.getAbsolutePath();
			while(v5BackupFile.exists()) {
				// Each try is built from the first absolute path, so suffixes do not pile up. If
				// "x.orig" and "x.orig.1" both exist, the loop tries "x.orig.1", then "x.orig.2",
				// and stops at the first name that does not exist.
				v5BackupFile = new File(absoluteBackupPath + "." + ++backupFileCounter);
			}
			log.info("Backup file already exists.  Backup will be saved to " + v5BackupFile.getAbsolutePath());
		}
		log.debug("Reading V5 SiteCatalog file: " + v5File.getAbsolutePath());
		String v5FileData = ftUtil.readFile(v5File.getAbsolutePath());
		log.debug("Backing up V5 SiteCatalog file into: " + v5BackupFile.getAbsolutePath());
		if (! ftUtil.writeFile(v5BackupFile.getAbsolutePath(), v5FileData)) {
			String s = "Failure writing v5 data into backup file: " + v5BackupFile.getAbsolutePath();
			log.error(s);
			throw new IOException(s);
		}
		log.debug("Converting V5 data to V6 data");
		String v6FileData;
		try {
			v6FileData = convert(v5FileData);
		} catch (ConversionException ce) {
			log.error("Conversion failed, cleaning up redundant backup files");
			v5BackupFile.delete();
			throw ce;
		}
		log.debug("Removing original V5 file: " + v5File.getAbsolutePath());
		// The original is removed before the new data is written to the same path; the backup
		// holds the only copy in between.
		if (! ftUtil.deletefile(v5File.getAbsolutePath())) {
			String s = "Failure deleting original file: " + v5File.getAbsolutePath();
			log.error(s);
			throw new IOException(s);
		}
		log.debug("Writing new V6 file: " + v5File.getAbsolutePath());
		if (! ftUtil.writeFile(v5File.getAbsolutePath(), v6FileData)) {
			StringBuffer s = new StringBuffer("Failure writing converted data back to original file: ");
			s.append(v5File.getAbsolutePath()).append(".  Revert to original file in ").append(v5BackupFile.getAbsolutePath());
			log.error(s);
			throw new IOException(s.toString());
		}
		log.info("Successfully converted v5 file to v6 file");
	}

	/**
	 * Convert a Version 5 SiteCatalog to Version 6 format.
	 * 
	 * @param v5Data String data from v5 version of SiteCatalog.html
	 * @return String containing v6-formatted table, ready to write to SiteCatalog.html
	 * @throws ConversionException
	 */
	public String convert(String v5Data) throws ConversionException {
		// Headers come from V6_COLUMNS, and each row reuses its version 5 row index, so the row
		// order is kept.
		String result = null;

		TableParser v5Parser = new TableParser();
		TableData v5TD = v5Parser.ParseHTML(v5Data);
		String tblname = v5TD.getTableName();
		// The name check ignores case, so "sitecatalog" is accepted as well.
		if (! "SiteCatalog".equalsIgnoreCase(tblname)) {
			throw new ConversionException("Attempting to convert a table other than SiteCatalog: " + tblname);
		}
		log.trace("Initializing v6 TableData object");
		TableData v6TD = new TableData();
		v6TD.setTableName(tblname);
		v6TD.setTableType(v5TD.getTableTypeString());
		String dbType = v5TD.getDatabaseType();
		v6TD.setDatabaseType(dbType);
		log.trace("Setting v6 table header data");
		for (int i=0; i<V6_COLUMNS.length; i++) {
			String colname = V6_COLUMNS[i];
			String schema = "";
			v6TD.addHeader(i, colname, schema, 1);
		}

		int numRowsToConvert = v5TD.getRowCount();
		for(int i=0; i<numRowsToConvert; i++) {
			// The constructor throws a ConversionException when a version 5 column is missing. Row
			// convert returns null on any other failure, which is turned into a
			// ConversionException naming the row.
			Version5Row v5Row = new Version5Row(v5TD, i);
			Version6Row v6Row = v5Row.convert();
			if (v6Row == null) {
				throw new ConversionException("Failure upgrading SiteCatalog row " + i);
			}
			v6Row.toTableRow(v6TD, i);
		}

		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		int[] rowsToExport = null;
		boolean bRowSummary = false;
		try {
			v6TD.exportHTML(rowsToExport, dbType, bRowSummary, pw);
		} catch (IOException ioe) {
			String s = "Failure converting v6 TableData to string: " + ioe.toString();
			log.error(s);
			throw new ConversionException(s);
		}
		result = sw.toString();
		if (result == null) {
			String s = "Unexpected failure converting v5 data to v6 data!";
			log.error(s);
			throw new ConversionException(s);
		}
		return result;
	}

	/**
	 * Unlike the table-reading constructor, this builds a row from raw values and passes cacheinfo
	 * through without normalizing it.
	 */
	public final Version5Row constructVersion5Row(String pagename, String rootelement, String status, String res1, String res2, String cacheinfo, String acl) {
		return new Version5Row(pagename, rootelement, status, res1, res2, cacheinfo, acl);
	}

	public final class Version5Row {
		private final String pagename;
		private final String rootelement;
		private final String status;
		private final String resargs1;
		private final String resargs2;
		private final String cacheinfo;
		private final String acl;
		/**
		 * Each cell is found by its header name, not its position, so the column order of the
		 * version 5 table does not matter. Only cacheinfo is normalized on read.
		 */
		private Version5Row(TableData td, int row) throws ConversionException {
			this.pagename    = td.getCell(row, colIndex(td, "pagename"));
			this.rootelement = td.getCell(row, colIndex(td, "rootelement"));
			this.status      = td.getCell(row, colIndex(td, "csstatus"));
			this.resargs1    = td.getCell(row, colIndex(td, "resargs1"));
			this.resargs2    = td.getCell(row, colIndex(td, "resargs2"));
			String s         = td.getCell(row, colIndex(td, "cacheinfo"));
			this.cacheinfo	 = normalizeCacheInfoString(aldeno_ini_props, s);
			this.acl         = td.getCell(row, colIndex(td, "acl"));
		}
		private Version5Row(String pagename, String rootelement, String status, String res1, String res2, String cacheinfo, String acl) {
			this.pagename = pagename;
			this.rootelement = rootelement;
			this.status = status;
			this.resargs1 = res1;
			this.resargs2 = res2;
			this.cacheinfo = cacheinfo;
			this.acl = acl;
		}
		/**
		 * PageCriteria is taken out of both resargs strings, and the remaining arguments are
		 * written back. When both contain PageCriteria, the value from resargs2 wins because it is
		 * assigned last. On any exception the error is logged and null is returned.
		 */
		public final Version6Row convert() {
			log.info("Converting SiteCatalog row " + this.pagename + " from Version 5 format to Version 6 format");
			Version6Row v6 = null;
			try {
				// take PageCriteria out of ResArgs1 and ResArgs2
				String v6pc = null;
				String v6res1 = null;
				String v6res2 = null;
				String s = null;
				// One map is reused for each parse and cleared in between, so arguments from one
				// string do not leak into another.
				Map m = new HashMap();
				ftUtil.seedTo(resargs1, m, false);
				s = (String) m.remove("PageCriteria");
				if (s != null) {
					v6pc = s;
				}
				v6res1 = ftUtil.stringFromMap(m, false);
				m.clear();
				ftUtil.seedTo(resargs2, m, false);
				s = (String) m.remove("PageCriteria");
				if (s != null) {
					v6pc = s;
				}
				v6res2 = ftUtil.stringFromMap(m, false);

				// cached page without explicit PageCriteria: use all argument names from both ResArgs
				if (v6pc == null && this.cacheinfo != null && (this.cacheinfo.startsWith("true") || this.cacheinfo.startsWith("*"))) {
					m.clear();
					ftUtil.seedTo(v6res1, m, false);
					ftUtil.seedTo(v6res2, m, false);
					v6pc = ftUtil.argNamesFromList(m);
				}

				// The single normalized cacheinfo fills both cscacheinfo and sscacheinfo.
				v6 = new Version6Row(pagename, rootelement, status, v6res1, v6res2, v6pc, this.cacheinfo, this.cacheinfo, this.acl);
			} catch (Exception e) {
				log.error("Failure upgrading SiteCatalog row for '" + this.pagename + "'", e);
			}

			return v6;
		}
	}

	/**
	 * This order fixes the header order of the output table. toTableRow looks columns up by name,
	 * so reordering here needs no change there.
	 */
	private static final String[] V6_COLUMNS = {
		"pagename", "rootelement", "csstatus", "resargs1", "resargs2", "pagecriteria", "cscacheinfo", "sscacheinfo", "acl"
	};

	public final class Version6Row {
		private final String pagename;
		private final String rootelement;
		private final String status;
		private final String resargs1;
		private final String resargs2;
		private final String pagecriteria;
		private final String cscacheinfo;
		private final String sscacheinfo;
		private final String acl;

		private Version6Row(String pagename, String rootelement, String status, String res1, String res2, String pagecriteria, String cscacheinfo, String sscacheinfo, String acl) {
			this.pagename = pagename;
			this.rootelement = rootelement;
			this.status = status;
			this.resargs1 = res1;
			this.resargs2 = res2;
			this.pagecriteria = pagecriteria;
			this.cscacheinfo = cscacheinfo;
			this.sscacheinfo = sscacheinfo;
			this.acl = acl;
		}
		/**
		 * Null fields are skipped, so their cells are never added for the row.
		 */
		private void toTableRow(TableData td, int row) throws ConversionException {
			if (pagename != null) {
				td.addCell(row, colIndex(td, "pagename"), pagename);
			}
			if (rootelement != null) {
				td.addCell(row, colIndex(td, "rootelement"), rootelement);
			}
			if (status != null) {
				td.addCell(row, colIndex(td, "csstatus"), status);
			}
			if (resargs1 != null) {
				td.addCell(row, colIndex(td, "resargs1"), resargs1);
			}
			if (resargs2 != null) {
				td.addCell(row, colIndex(td, "resargs2"), resargs2);
			}
			if (pagecriteria != null) {
				td.addCell(row, colIndex(td, "pagecriteria"), pagecriteria);
			}
			if (cscacheinfo != null) {
				td.addCell(row, colIndex(td, "cscacheinfo"), cscacheinfo);
			}
			if (sscacheinfo != null) {
				td.addCell(row, colIndex(td, "sscacheinfo"), sscacheinfo);
			}
			if (acl != null) {
				td.addCell(row, colIndex(td, "acl"), acl);
			}
		}
		public final String getPagename() {
			return pagename;
		}
		public final String getRootelement() {
			return rootelement;
		}
		public final String getResargs1() {
			return resargs1;
		}
		public final String getResargs2() {
			return resargs2;
		}
		public final String getPagecriteria() {
			return pagecriteria;
		}
		public final String getCscacheinfo() {
			return cscacheinfo;
		}
		public final String getSscacheinfo() {
			return sscacheinfo;
		}
		public final String getAcl() {
			return acl;
		}
		public final String getStatus() {
			return status;
		}
	}

	/**
	 * A linear search over the headers that ignores case. A missing column is logged and thrown
	 * instead of returning an index, which both row reading and row writing rely on.
	 */
	private int colIndex(TableData td, String colname) throws ConversionException {
		int numCols = td.getColumnCount();
		for (int i=0; i<numCols; i++) {
			String name = td.getHeader(i);
			if (colname.equalsIgnoreCase(name)) {
				return i;
			}
		}
		String s = "Failure finding column '" + colname + "' in TableData";
		log.error(s);
		throw new ConversionException(s);
	}

	/**
	 * An inner class, so it can only be created with an enclosing converter instance.
	 */
	public final class ConversionException extends Exception {
		ConversionException(String s) {
			super(s);
		}
	}

	/**
	 * Wraps one of two property sources. A non-null ics is always asked, and otherwise the
	 * Properties object is used.
	 */
	private static class PropFetcher {
		private ICS ics;
		private Properties props;
		PropFetcher(ICS ics) {
			this.ics = ics;
			props = null;
		}
		PropFetcher(Properties props) {
			this.props = props;
			this.ics = null;
		}
		private String getProperty(String name) {
			String result = null;
			if (ics == null) {
				result = props.getProperty(name);
			} else {
				result = ics.GetProperty(name);
			}
			LogFactory.getLog("com.fatwire.logging.cs").debug("Looking in property file for property named '" + name + "' and found:" + result);
			return result;
		}
	}

	/**
	 * Used during file conversion with the properties loaded from aldeno.ini.
	 */
	public final static String normalizeCacheInfoString(Properties ft_ini_props, String cacheinfo) {
		PropFetcher pf = new PropFetcher(ft_ini_props);
		return normalizeCacheInfoString(pf, cacheinfo);
	}

	/**
	 * Resolves named cache settings through the ICS property lookup instead of a Properties
	 * object.
	 */
	public final static String normalizeCacheInfoString(ICS ics, String cacheinfo) {
		PropFetcher pf = new PropFetcher(ics);
		return normalizeCacheInfoString(pf, cacheinfo);
	}

	/**
	 * The first comma token decides caching. "true", "false" and "*" are kept as they are. Any
	 * other token is treated as a property name: it becomes "true" when goodString accepts the
	 * property's value, and "false" otherwise. A second token is read only when caching is on, and
	 * any later tokens are dropped. For example, "mysetting,~30" with mysetting set gives
	 * "true,~30", "false,~30" gives "false", and "true,~abc" gives "true,*". When goodString
	 * rejects the input itself, the result is an empty string.
	 */
	private final static String normalizeCacheInfoString(PropFetcher pf, String cacheinfo) {
		StringBuffer result = new StringBuffer();
		boolean doCache = false;
		if (ftUtil.goodString(cacheinfo)) {
			StringTokenizer st = new StringTokenizer(cacheinfo, ",");
			String s = st.nextToken();
			if (ftUtil.goodString(s)) {
				if ("true".equals(s)) {
					result.append("true");
					doCache = true;
				} else if ("false".equals(s)) {
					result.append("false");
					doCache = false;
				} else if ("*".equals(s)) {
					result.append("*");
					doCache = true;
				} else if (ftUtil.goodString(pf.getProperty(s))) {
					result.append("true");
					doCache = true;
				} else {
					result.append("false");
					doCache = false;
				}
			} else {
				result.append("false");
				doCache = false;
			}

			if (doCache) {
				if (st.hasMoreTokens()) {
					s = st.nextToken();
					if (ftUtil.goodString(s)) {
						if (s.startsWith("@")) {
							// The date is kept only if ftUtil.dbDateFromDate parses it, and the
							// trimmed text is written, not a reformatted date. An unparsable date
							// falls back to "*".
							String date = s.substring(1).trim();
							Calendar expireTime = ftUtil.dbDateFromDate(date);
							if (expireTime == null) {
								result.append(",").append("*");
							} else {
								result.append(",").append("@").append(date);
							}
						} else if (s.startsWith("*")) {
							result.append(",").append("*");
						} else if (s.startsWith("~")) {
							s = s.substring(1).trim();
							try {
								// The parse only validates the value. The trimmed text is
								// appended, so "~ 30" becomes "~30", and a non-integer such as
								// "~x" becomes "*".
								Integer.parseInt(s);
								result.append(",").append("~").append(s);
							} catch (Exception e) {
								result.append(",").append("*");
							}
						} else {
							result.append(",").append("*");
						}
					} else {
						result.append(",").append("*");
					}
				}
			}
		}
		return result.toString();
	}
}
