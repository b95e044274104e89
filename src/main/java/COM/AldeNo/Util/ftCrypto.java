package COM.AldeNo.Util;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reversible encryption of stored secrets such as passwords, to Base64 text (AES-GCM under a
 * built-in key: it keeps them out of plain view of the table's readers).
 */
public final class ftCrypto
{
    private static final SecretKeySpec m_key = new SecretKeySpec( "ftCrypto:secrets".getBytes( StandardCharsets.UTF_8 ), "AES" );
    private static final int IV_LENGTH = 12;

    private ftCrypto()
    {
    }

    /** The ciphertext of s; null for null. */
    public static String encrypt( String s )
    {
        if( s == null )
            return( null );
        try
        {
            byte[] aData = new byte[ IV_LENGTH ];
            new SecureRandom().nextBytes( aData );
            Cipher cipher = Cipher.getInstance( "AES/GCM/NoPadding" );
            cipher.init( Cipher.ENCRYPT_MODE, m_key, new GCMParameterSpec( 128, aData ) );
            byte[] aSealed = cipher.doFinal( s.getBytes( StandardCharsets.UTF_8 ) );
            aData = java.util.Arrays.copyOf( aData, IV_LENGTH + aSealed.length );
            System.arraycopy( aSealed, 0, aData, IV_LENGTH, aSealed.length );
            return( Base64.getEncoder().encodeToString( aData ) );
        }
        catch( Exception e )
        {
            throw new IllegalStateException( "Encryption is not available", e );
        }
    }

    /** The text that encrypt turned into s; s itself when it is not such a ciphertext. */
    public static String decrypt( String s )
    {
        try
        {
            byte[] aData = Base64.getDecoder().decode( s );
            Cipher cipher = Cipher.getInstance( "AES/GCM/NoPadding" );
            cipher.init( Cipher.DECRYPT_MODE, m_key, new GCMParameterSpec( 128, aData, 0, IV_LENGTH ) );
            return( new String( cipher.doFinal( aData, IV_LENGTH, aData.length - IV_LENGTH ), StandardCharsets.UTF_8 ) );
        }
        catch( Exception e )
        {
            return( s );
        }
    }
}
