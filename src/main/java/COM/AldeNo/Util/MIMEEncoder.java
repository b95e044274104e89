/*
 * Builds a multipart/form-data body as an ordered list of parts: Strings for headers and
 * boundaries, ByteArrayOutputStreams for file data, plus a running byte count. addParam, addFile
 * and addBLOB fill a pending record (m_sbCurrent and m_vCurrentRecord). commit moves the pending
 * record into m_vBodyParts and adds its length, while rollback discards it. The first
 * bodyPartCount or bodyPart call runs createHeader, which commits, closes the last boundary and
 * writes the Content-type and Content-Length header into slot 0. The boundary strings and the MIME
 * table are static and shared by all instances.
 */
package COM.AldeNo.Util;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/*
 * This is a MIME Encoder for POST operations. It helps with text and attachment
 * uploads.
 */
public class MIMEEncoder {
	private final Log log = LogFactory.getLog("com.fatwire.logging.cs");
	/**
	 * Pending text not yet stored. After addParam or writeFileHeader it always ends with a full
	 * boundary line.
	 */
	protected StringBuffer m_sbCurrent;

	/**
	 * Bytes committed so far, starting with the opening boundary. createHeader reports this as
	 * Content-Length.
	 */
	protected int m_nDataLength;

	/**
	 * Bytes in the pending record, which commit adds to m_nDataLength before resetting them.
	 */
	protected int m_nCurrentRecordLength;

	/**
	 * Slot 0 is the header placeholder, slot 1 the opening boundary, and committed parts follow in
	 * the order they were added.
	 */
	protected Vector m_vBodyParts;

	protected Vector m_vCurrentRecord;

	protected boolean m_bHeaderDone;
	protected String m_sCharacterEncoding;

	/**
	 * m_sShortBoundary is the marker plus CRLF, and m_sBoundary puts "--" in front of that.
	 */
	protected static String m_sBoundary, m_sShortBoundary;

    public static final String _sCRLF = "\r\n";

    public static final String _sBrowserID = "User-Agent: Mozilla/4.03 [en] (WinNT; I)";

    final static String _sCRLFCRLF = _sCRLF + _sCRLF;

    final static String _sOctetStream = "application/octet-stream";

    final static String _sFormdata = "Content-Disposition: form-data; name=";

    final static String _sFilename = "; filename=";

    final static String _sContent = "Content-Type:";

	final static String _sContentlen = "Content-Length:";

	final static String _sConnection = "Connection:";

	final static String _sMultipart = "Content-type: multipart/form-data;";

	final static String _sBoundary = "boundary=";

	final static String _sQuote = ftUtil.quote;

	final static String _sEncoding = ";charset=";

	/* This is a random name for the boundary. */
	public static final String _sBoundaryMarker = "+++++++++++++++++++++++++++18132642711537";

	protected static final int HASHSIZE = 30;

	/**
	 * Keys are lowercase file extensions. The high load factor keeps this small table from
	 * rehashing.
	 */
	protected static Hashtable m_hash = new Hashtable(HASHSIZE, (float) 100.0);

	public int m_nFileCount = 0;

	static {
		m_hash.put("htm", "text/html");
		m_hash.put("html", "text/html");
		m_hash.put("txt", "text/plain");
		m_hash.put("text", "text/plain");
		m_hash.put("gif", "image/gif");
		m_hash.put("jpg", "image/jpeg");
		m_hash.put("jpeg", "image/jpeg");
		m_hash.put("pjpg", "image/pjpeg");
		m_hash.put("pjpeg", "image/pjpeg");
		m_hash.put("xbm", "image/x-xbitmap");
		m_hash.put("xpm", "image/x-xpixmap");
		m_hash.put("xwd", "image/x-xwindowdump");
		m_hash.put("bmp", "image/x-MS-bmp");
		m_hash.put("au", "audio/basic");
		m_hash.put("aif", "audio/x-aiff");
		m_hash.put("aiff", "audio/x-aiff");
		m_hash.put("aifc", "audio/x-aiff");
		m_hash.put("ps", "application/postscript");
		m_hash.put("pm7", "application/x-pkcs7-mime");
		m_hash.put("p7c", "application/x-pkcs7-mime");
		m_hash.put("p7s", "application/x-pkcs7-signature");

		m_sShortBoundary = _sBoundaryMarker + _sCRLF;
		m_sBoundary = "--" + m_sShortBoundary;
	}

	public MIMEEncoder() {
		m_bHeaderDone = false;
		m_nDataLength = 0;
		m_nCurrentRecordLength = 0;
		m_sCharacterEncoding = null;
		m_vBodyParts = new Vector();
		m_vCurrentRecord = new Vector();
		/* slot 0 is replaced by the header in createHeader() */
		m_vBodyParts.addElement("");
		m_vBodyParts.addElement(m_sBoundary);

		// The opening boundary is counted in default-charset bytes, even when a character encoding
		// is set later.
		byte[] b = m_sBoundary.getBytes();
		m_nDataLength += b.length;
		m_sbCurrent = new StringBuffer();
	}

	public void setCharacterEncoding(String sEncoding) {
		m_sCharacterEncoding = sEncoding;
	}

	public String getCharacterEncoding() {
		return m_sCharacterEncoding;
	}

	public void addParam(String sParam, String sValue) {
		// Writes the disposition line, a blank line, the value (empty for null), CRLF and the next
		// boundary. Its bytes are counted only at commit.
		m_sbCurrent.append(_sFormdata);
		m_sbCurrent.append(_sQuote);
		m_sbCurrent.append(sParam);
		m_sbCurrent.append(_sQuote);
		m_sbCurrent.append(_sCRLFCRLF);

		if (sValue != null)
			m_sbCurrent.append(sValue);
		m_sbCurrent.append(_sCRLF);

		m_sbCurrent.append(m_sBoundary);
	}

	public static String getMIMEType(String sFile) {
	    String sRC = null;
		int nDotIndex = sFile.lastIndexOf('.');
		// Only the text after the last dot is looked up. "photo.JPG" gives "jpg" and image/jpeg,
		// while "file." or a name with no dot falls back to application/octet-stream.
		if ((nDotIndex >= 0) && (nDotIndex < sFile.length())) {
		    try {
    			String sTemp = sFile.substring(nDotIndex + 1);
    			sRC = (String) m_hash.get(sTemp.toLowerCase());
		    } catch (Exception e) {
		        sRC = _sOctetStream;
		        return (sRC);
		    }
		}
		if (sRC == null) { // Default
			sRC = _sOctetStream;
		}
		return (sRC);
	}

    protected void writeFileHeader(String sParam, String sValue, String sMIMEType, ByteArrayOutputStream baFileData) {
        m_sbCurrent.append(_sFormdata);
        m_sbCurrent.append(_sQuote);
        m_sbCurrent.append(sParam);
        m_sbCurrent.append(_sQuote);
        m_sbCurrent.append(_sFilename);
        m_sbCurrent.append(_sQuote);
        m_sbCurrent.append(sValue);
        m_sbCurrent.append(_sQuote);
        m_sbCurrent.append(_sCRLF);

        m_sbCurrent.append(_sContent);
        m_sbCurrent.append(' ');
        m_sbCurrent.append(sMIMEType);
        m_sbCurrent.append(_sCRLFCRLF);

        String sTemp = m_sbCurrent.toString();
        // Moves the header text, along with any params written before it, into the pending record
        // so that the file data lands right after it.
        m_vCurrentRecord.addElement(sTemp);
        byte[] b = null;
        // Bytes are counted in the configured charset when one is set. A failing charset is logged
        // and the default-charset length is used instead.
        if (ftUtil.goodString(m_sCharacterEncoding)) {
            try {
                b = sTemp.getBytes(m_sCharacterEncoding);
    	    } catch (Exception e) {
    		log.error("Invalid character encoding: " + m_sCharacterEncoding + " in MIMEEncoder.writeFileHeader");
    	    }
        }
        if (b == null) {
            b = sTemp.getBytes();
        }
        m_nCurrentRecordLength += b.length;
        m_sbCurrent = null;
        // A null stream, as from an empty file, adds the header with no data.
        if (baFileData != null) {
            m_nCurrentRecordLength += baFileData.size();
            m_vCurrentRecord.addElement(baFileData);
        }
        m_sbCurrent = new StringBuffer();
        // The part's data is closed with CRLF and the next boundary, which stay pending until
        // commit.
        m_sbCurrent.append(_sCRLF);
        m_sbCurrent.append(m_sBoundary);
    }

    public boolean addFile(String sParam, String sValue, byte fData[], String sMIMEType) {
        boolean bRC = false;
        // Returns false and adds nothing for null data. Without an explicit type, the MIME type
        // comes from sValue's extension.
        if (fData != null) {
            ByteArrayOutputStream baFileData = new ByteArrayOutputStream();
            baFileData.write(fData, 0, fData.length);
            String sType;
            if (sMIMEType != null) {
                sType = sMIMEType;
            } else {
                sType = getMIMEType(sValue);
            }
            writeFileHeader(sParam, sValue, sType, baFileData);
            bRC = true;
        }
        return bRC;
    }

    public boolean addFile(String sParam, String sValue, byte fData[]) {
        return addFile(sParam, sValue, fData, null);
    }

    public boolean addFile(String sParam, String sValue, String sFile, String sMIMEType) {
        ByteArrayOutputStream baFileData = null;
        int nFileLength;
        try {
            File f = new File(sFile);
            // A missing file returns false, and a read failure is logged and returns false. An
            // existing zero-length file still adds a header with no data, and the type comes from
            // the path sFile rather than sValue.
            if (f.exists()){
                nFileLength = (int) f.length();
            	if (nFileLength != 0) {
            		byte fData[] = new byte[nFileLength];
            		FileInputStream fis = new FileInputStream(sFile);
            		DataInputStream is = new DataInputStream(fis);
            		is.readFully(fData);
            		baFileData = new ByteArrayOutputStream();
            		baFileData.write(fData, 0, nFileLength);
            		is.close();
            		fis.close();
            	}
            } else {
                return false;
            }
        } catch (Exception e) {
            log.error(e);
            return (false);
        }
        String sType;
        if (sMIMEType != null) {
            sType = sMIMEType;
        } else {
            sType = getMIMEType(sFile);
        }
        writeFileHeader(sParam, sValue, sType, baFileData);
        return (true);
    }

    public boolean addFile(String sParam, String sValue, String sFile) {
        return addFile(sParam, sValue, sFile, null);
    }

    public void addBLOB(String sParam, byte[] b) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(b, 0, b.length);
        /* Use foo.gif as the bogus name. */
        writeFileHeader(sParam, "foo.gif", getMIMEType("foo.gif"), baos);
    }

	/*
	 * Builds the multipart header (with the predicted content length) and
	 * terminates the last boundary.
	 */
	protected void createHeader() {
		m_bHeaderDone = true;
		commit();
		int nSize = m_vBodyParts.size();
		// Two parts means only the placeholder and the opening boundary, so the whole body becomes
		// a single CRLF with no multipart header.
		if (nSize <= 2) {
			m_vBodyParts.setSize(1);
			m_vBodyParts.setElementAt(_sCRLF, 0);
		} else {
			String sTemp = (String) m_vBodyParts.elementAt(nSize - 1);

			StringBuffer sb = new StringBuffer(sTemp);
			String sSysCharset;
			if (ftUtil.goodString(m_sCharacterEncoding)) {
				sSysCharset = m_sCharacterEncoding;
			} else {
				sSysCharset = ftUtil.getDefaultCharacterEncoding();
			}
			int nLength = sb.length();
			// The last part ends with the boundary plus CRLF. Those two characters become "--" and
			// a new CRLF is appended, giving the closing "--marker--" line, and the two extra
			// bytes are counted as one CRLF.
			sb.setCharAt(nLength - 2, '-');
			sb.setCharAt(nLength - 1, '-');
			sb.append(_sCRLF);
			byte[] b = _sCRLF.getBytes();
			m_nDataLength += b.length;
			m_vBodyParts.setElementAt(sb.toString(), nSize - 1);

			sb = new StringBuffer();
			sb.append(_sMultipart);
			sb.append(' ');
			sb.append(_sBoundary);
			sb.append(_sBoundaryMarker);

			if (ftUtil.goodString(sSysCharset)) {
				sb.append(_sEncoding + sSysCharset);
			}
			sb.append(_sCRLF);
			sb.append(_sContentlen);
			sb.append(' ');
			// The length counts only the body parts, not this header.
			sb.append(m_nDataLength);
			sb.append(_sCRLFCRLF);
			m_vBodyParts.setElementAt(sb.toString(), 0);
		}
	}

	public int bodyPartCount() {
		if (!m_bHeaderDone) {
			createHeader();
		}
		return m_vBodyParts.size();
	}

	public Object bodyPart(int nPart) {
		if (!m_bHeaderDone) {
			createHeader();
		}
		return m_vBodyParts.elementAt(nPart);
	}

	public void commit() {
		/* commit any ByteArrayOutputStream objects */
		int nSize = m_vCurrentRecord.size();
		for (int ni = 0; ni < nSize; ++ni) {
			m_vBodyParts.addElement(m_vCurrentRecord.elementAt(ni));
		}
		m_vCurrentRecord.removeAllElements();

		if (m_sbCurrent.length() != 0) {
			byte[] b = null;
			String sTemp = m_sbCurrent.toString();
			if (ftUtil.goodString(m_sCharacterEncoding)) {
				try {
					b = sTemp.getBytes(m_sCharacterEncoding);
				} catch (Exception e) {
					log.error("Invalid character encoding: " + m_sCharacterEncoding + " in MIMEEncoder.commit");
				}
			} else {
				b = sTemp.getBytes();
			}
			if (b == null) {
				b = sTemp.getBytes();
			}
			m_nCurrentRecordLength += b.length;

			m_vBodyParts.addElement(sTemp);
			m_sbCurrent = new StringBuffer();
		}
		// Folds the pending length into the total and resets it, so rollback can no longer undo
		// it.
		m_nDataLength += m_nCurrentRecordLength;
		m_nCurrentRecordLength = 0;
	}

	public void rollback() {
		// Drops everything added since the last commit, including the boundary that pending text
		// ended with.
		m_sbCurrent = new StringBuffer();
		m_vCurrentRecord.removeAllElements();
		m_nCurrentRecordLength = 0;
	}

	public void repackageContent(Object sis, int nLength, DataOutputStream os) {
		try {
			// If sisIndirection cannot be loaded, the NoClassDefFoundError is swallowed and
			// nothing is written to os.
			new sisIndirection().repackageContent(sis, nLength, os);
		} catch (NoClassDefFoundError e) {
		}
	}
}
