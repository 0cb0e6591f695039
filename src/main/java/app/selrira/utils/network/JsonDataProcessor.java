/*
 * Decrypts and encrypts Base64 text with RC4, using keys derived from a string by a double MD5
 * step. deriveKey turns a path header or a password into a 32-character hex key. decryptBase64
 * applies that key to server data, and createAuthToken applies it to encrypt a wrapped login.
 * Failures are printed and turned into a null result.
 */
package app.selrira.utils.network;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class JsonDataProcessor
{
    public JsonDataProcessor()
    {

    }

    /**
     * The key comes from pathHeader, so the caller must pass the same string that was used to
     * encrypt. Any failure, including bad Base64 or invalid UTF-8 handling, gives null instead of
     * an exception.
     */
    public static String decryptBase64(String data, String pathHeader)
    {
        final String key = deriveKey(pathHeader);

        try
        {
            return decrypt(Base64.decode(data, Base64.DEFAULT), key,
                            false);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Takes the 32-character lowercase MD5 hex of the input, keeps its first 16 characters,
     * appends the fixed suffix, and hashes again. The result is always 32 lowercase hex
     * characters. The same input always yields the same key.
     */
    public static String deriveKey(String data)
    {
        String s = md5Hex(data).toLowerCase();
        String s2 = s.substring(0, 16);
        String s3 = s2 + "KEY_SALT_PLACEHOLDER";

        return md5Hex(s3).toLowerCase();
    }

    public static String encrypt(String data, String key, boolean format_hex)
            throws UnsupportedEncodingException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException
    {
        // Key bytes are the 32 hex characters taken one byte each, so RC4 gets a 32-byte key. The
        // format_hex flag does not affect the output.
        SecretKeySpec sks = new SecretKeySpec(key.getBytes("ISO-8859-1"), "RC4");
        Cipher cipher = Cipher.getInstance("RC4");
        cipher.init(Cipher.ENCRYPT_MODE, sks);

        byte[] encryptedData = cipher.doFinal(data.getBytes("UTF-8"));

        // Base64.DEFAULT inserts line breaks into the output, so a caller that puts the token in a
        // header or URL gets the newlines too.
        return Base64.encodeToString(encryptedData, Base64.DEFAULT);
    }

    public static String decrypt(byte[] data, String key, boolean format_hex)
            throws UnsupportedEncodingException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException
    {
        SecretKeySpec sks = new SecretKeySpec(key.getBytes("ISO-8859-1"), "RC4");
        Cipher cipher = Cipher.getInstance("RC4");
        cipher.init(Cipher.DECRYPT_MODE, sks);

        byte[] decryptedData = cipher.doFinal(data);

        // Decrypted bytes are read as UTF-8. Because RC4 needs no padding, a wrong key still
        // "succeeds" and returns garbled text.
        return new String(decryptedData, "utf-8");
    }

    public static String md5Hex(String data)
    {
        MessageDigest m = null;
        try
        {
            m = MessageDigest.getInstance("MD5");
            // With US-ASCII every character becomes one byte, so data.length() covers the whole
            // byte array. Non-ASCII characters are hashed as '?'.
            m.update(data.getBytes(Charset.forName("US-ASCII")), 0, data.length());
            byte[] digest = m.digest();
            BigInteger bigInt = new BigInteger(1, digest);
            // The format is "%032x" for a 16-byte digest. The zero padding restores leading zeros
            // that BigInteger drops, for example a digest starting with byte 0x0a keeps its "0a".
            return String.format("%0" + (digest.length << 1) + "x", bigInt);
        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * The login is wrapped in fixed text with square brackets. That text is encrypted with a key
     * derived from the password and returned as Base64. The result is null if encryption fails.
     */
    public static String createAuthToken(String login, String pass)
    {
        String s = "AuthFromSelriRa[" + login + "]";

        String key = deriveKey(pass);

        try
        {
            return encrypt(s, key, false);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }
}
