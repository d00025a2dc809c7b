/*
 * Unit tests for the utilities. The account and patterns written through SharedPreferencesUtils
 * must read back equal to the live ones. CryptoUtils must give a hex HMAC-SHA1 and URL-safe Base64
 * that decodes back to the input. ConvUtils must pick the largest unit for speeds and durations.
 */
package fr.lorvazo.kalici.utils;

import android.content.Context;
import android.util.Pair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import fr.lorvazo.kalici.Await;
import fr.lorvazo.kalici.api.freebox.AbstractApiRpc;
import fr.lorvazo.kalici.models.KaliciPattern;
import fr.lorvazo.kalici.models.freebox.FbxAccounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void accountsAndPatternsSurviveARestart() {
        Await.associated();
        // The pattern is added after association, and both are then read from preferences, so both
        // must have been stored.
        KaliciPattern.getInstance().add("VOSTFR");

        FbxAccounts accounts = SharedPreferencesUtils.getAccount(context);
        FbxAccounts.Account live = AbstractApiRpc.getAccounts().getCurrentAccount();
        assertEquals(live.sessionToken, accounts.getCurrentAccount().sessionToken);
        assertEquals(live.appToken, accounts.getCurrentAccount().appToken);
        assertEquals(live.apiBaseUrl, accounts.getCurrentAccount().apiBaseUrl);
        KaliciPattern patterns = SharedPreferencesUtils.getDownloadPattern(context);
        assertTrue(patterns.getPatterns().contains("VOSTFR"));
        // XviD is never added in this test, so it must already be among the stored patterns.
        assertTrue(patterns.getPatterns().contains("XviD"));
    }

    @Test
    public void sessionPasswordIsTheHexHmacSha1OfTheChallenge() {
        // Key "key" with the fox sentence is a widely published HMAC-SHA1 example. The expected
        // value is 40 lowercase hex digits, two for each byte of the 20-byte digest.
        assertEquals("de7c9b85b8b78aa6bc8a7a36f70a90701c9db4d9",
                CryptoUtils.hmacSHA1("key", "The quick brown fox jumps over the lazy dog"));
    }

    @Test
    public void boxPathsAreUrlSafeBase64BothWays() {
        // "/" is the single byte 0x2F, which gives "Lw" plus two '=' of padding, so the encoder
        // must pad.
        assertEquals("Lw==", CryptoUtils.encode("/"));
        String path = "/Disque dur/Téléchargements/a?b>c";
        String encoded = CryptoUtils.encode(path);
        // The regex allows no '+' or '/', so the URL-safe alphabet is required. The accents also
        // test the UTF-8 round trip.
        assertTrue(encoded.matches("[A-Za-z0-9_=-]+"));
        assertEquals(path, CryptoUtils.decode(encoded));
    }

    @Test
    public void speedsAndDurationsAreShownInTheirLargestUnit() {
        assertEquals(Pair.create("512", "o/s"), ConvUtils.getHumanSizeSpeed(512));
        // 1536 / 1024 = 1.5, so the unit is Ko/s. 512 stays below 1024 and remains in o/s.
        assertEquals(Pair.create("1.5", "Ko/s"), ConvUtils.getHumanSizeSpeed(1536));
        assertEquals(Pair.create("3", "Mo/s"), ConvUtils.getHumanSizeSpeed(3 * 1024 * 1024));
        // 90061000 ms is 90061 s. Taking 86400 s for 1d leaves 3661 s, taking 3600 s for 1h leaves
        // 61 s, which is 1min and 1s.
        assertEquals("1d 1h 1min 1s", ConvUtils.getDurationBreakdown(context, 90061000L));
        // 7205 s is 2h and 5s. Zero minutes are left out, yet a zero duration still gives "0s".
        assertEquals("2h 5s", ConvUtils.getDurationBreakdown(context, 7205000L));
        assertEquals("0s", ConvUtils.getDurationBreakdown(context, 0));
    }
}
