package COM.AldeNo.Util;

/**
 * The outcome of a request: whether it worked and, when not, an error number.
 */
public class ftStatusCode
{
    private boolean m_bResult = true;
    private int m_iErrorID;

    public void setStatus( boolean bResult, int iErrorID )
    {
        m_bResult = bResult;
        m_iErrorID = iErrorID;
    }

    public boolean getResult()
    {
        return( m_bResult );
    }

    public int getErrorID()
    {
        return( m_iErrorID );
    }
}
