/*
 * Encrypts and decrypts strings with a password-based cipher: the key string becomes a PBE key
 * through SecretKeyFactory, the plain text is encrypted as UTF-8 and returned as Base64, and
 * decrypt reverses those steps. Both methods derive the key the same way from the shared salt and
 * the iteration count 64327, so decrypting needs a key that maps to the same password.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

public class StringCipher{

    /**
     * Recreated and reinitialised on each call, so they only keep the cipher from the most recent
     * encrypt or decrypt.
     */
    Cipher                   encryptCipher;
    Cipher                   decryptCipher;
    public static final byte[] salt = new byte[] { (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00 };

    public String encrypt(String key, String encString) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException,
                                                               NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException,
                                                               IllegalBlockSizeException, NoSuchPaddingException{
        // Every character outside printable ASCII becomes Q before key derivation, so "café" and
        // "cafè" give the same password "cafQ" and can decrypt each other's output.
        char[] passWord = key.replaceAll("\\P{Print}", "Q").toCharArray();
        KeySpec aKeySpec = null;
        aKeySpec = new PBEKeySpec(passWord, salt, 64327);
        SecretKeyFactory factory = null;
        factory = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
        SecretKey aKey = null;
        aKey = factory.generateSecret(aKeySpec);
        AlgorithmParameterSpec aParamSpec = new PBEParameterSpec(salt, 64327);
        // The transformation name is taken from the generated key, so it always matches the key
        // factory's algorithm.
        encryptCipher = Cipher.getInstance(aKey.getAlgorithm());
        encryptCipher.init(javax.crypto.Cipher.ENCRYPT_MODE, aKey, aParamSpec);
        byte[] utf8 = encString.getBytes("UTF-8");
        byte[] enc = null;
        enc = encryptCipher.doFinal(utf8);
        // Base64 keeps the binary cipher text storable as a plain string.
        return new String(java.util.Base64.getEncoder().encode(enc));
    } // encrypt()

    public String decrypt(String key, String decString) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException,
                                                               NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException,
                                                               IllegalBlockSizeException, NoSuchPaddingException{
        char[] passWord = key.replaceAll("\\P{Print}", "Q").toCharArray();
        KeySpec aKeySpec = null;
        aKeySpec = new PBEKeySpec(passWord, salt, 64327);
        SecretKeyFactory factory = null;
        factory = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
        SecretKey aKey = null;
        aKey = factory.generateSecret(aKeySpec);
        AlgorithmParameterSpec aParamSpec = new PBEParameterSpec(salt, 64327);
        decryptCipher = Cipher.getInstance(aKey.getAlgorithm());
        decryptCipher.init(Cipher.DECRYPT_MODE, aKey, aParamSpec);
        // Input that is not valid Base64 makes the decoder throw IllegalArgumentException, which
        // is unchecked and not in the throws list; a wrong key usually surfaces as
        // BadPaddingException from doFinal.
        byte[] dec = java.util.Base64.getDecoder().decode(decString);
        byte[] utf8 = null;
        utf8 = decryptCipher.doFinal(dec);
        return new String(utf8, "UTF-8");
    } // decrypt()

} // class StringCipher
