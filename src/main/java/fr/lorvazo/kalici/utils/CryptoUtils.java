/*
 * Signs a string with HMAC-SHA1 and returns the digest as lowercase hex. It also converts paths to
 * and from URL-safe Base64 without line breaks, always as UTF-8.
 */
package fr.lorvazo.kalici.utils;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * HMAC-SHA1 signatures and the Base64 form of the paths exchanged with the Freebox.
 */
public class CryptoUtils {

    private static final String HMAC_SHA1 = "HmacSHA1";
    private static final Charset UTF_8 = Charset.forName("UTF-8");
    /**
     * URL_SAFE uses '-' and '_' instead of '+' and '/', and NO_WRAP keeps the result on one line.
     * encode and decode share these flags so that a path survives the round trip.
     */
    private static final int PATH_FLAGS = Base64.URL_SAFE | Base64.NO_WRAP;

    public static String hmacSHA1(String key, String data) {
        try {
            Mac mac = Mac.getInstance(HMAC_SHA1);
            mac.init(new SecretKeySpec(key.getBytes(UTF_8), HMAC_SHA1));
            byte[] hash = mac.doFinal(data.getBytes(UTF_8));
            StringBuilder hex = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                // Masking with 0xff stops negative bytes from sign-extending, so each byte gives
                // exactly two hex digits and a 20-byte SHA-1 digest gives 40 characters.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            // Rethrows the checked exception as an unchecked one, so callers have nothing to
            // catch.
            throw new IllegalStateException(e);
        }
    }

    public static String encode(String clearPath) {
        return Base64.encodeToString(clearPath.getBytes(UTF_8), PATH_FLAGS);
    }

    public static String decode(String encodedPath) {
        if (encodedPath == null) {
            return null;
        }
        return new String(Base64.decode(encodedPath, PATH_FLAGS), UTF_8);
    }
}
