/*
 * Keeps one shared, sorted set of download name patterns, seeded with DEFAULT and written to
 * shared preferences after every add or remove. getInstance loads the saved instance once, falls
 * back to a new default-seeded one, and then keeps returning that same object.
 */
package fr.lorvazo.kalici.models;

import android.util.Log;

import fr.lorvazo.kalici.KaliciApplication;
import fr.lorvazo.kalici.utils.SharedPreferencesUtils;

import java.util.Set;
import java.util.TreeSet;

public class KaliciPattern {

    private static final String TAG = KaliciPattern.class.getSimpleName();

    public static final String[] DEFAULT = new String[]{
            "XviD",
            "FASTSUB",
            "x264",
            "HDTV"
    };

    private Set<String> patterns;

    private static KaliciPattern INSTANCE = null;

    public static KaliciPattern getInstance() {
        if (INSTANCE == null) {
            INSTANCE = SharedPreferencesUtils.getDownloadPattern(KaliciApplication.getAppContext());
            if (INSTANCE == null) {
                INSTANCE = new KaliciPattern();
            }
        }
        return INSTANCE;
    }

    public Set<String> getPatterns() {
        return patterns;
    }

    public int size() {
        return patterns.size();
    }

    /**
     * Seeds the four DEFAULT patterns; going through add also saves them at once.
     */
    private KaliciPattern() {
        patterns = new TreeSet<String>();
        add(DEFAULT);
    }

    /**
     * TreeSet rejects duplicates, which are logged and skipped, and compares case-sensitively, so
     * "xvid" is added beside "XviD". The set is saved once after the loop even when nothing
     * changed.
     */
    public void add(String... newPatterns) {
        if (patterns == null) {
            patterns = new TreeSet<String>();
        }

        for (String pattern : newPatterns) {
            boolean ret = patterns.add(pattern);
            if (ret) {
                Log.i(TAG, "New pattern added '" + pattern + "'");
            } else {
                Log.w(TAG, "New pattern NOT added '" + pattern + "'");
            }
        }

        SharedPreferencesUtils.set(KaliciApplication.getAppContext(), this);
    }

    /**
     * Saves the set even when the pattern was absent.
     */
    public void remove(String pattern) {
        boolean ret = patterns.remove(pattern);
        if (ret) {
            Log.i(TAG, pattern + " was removed from patterns");
        } else {
            Log.w(TAG, pattern + " was NOT removed from patterns");
        }

        SharedPreferencesUtils.set(KaliciApplication.getAppContext(), this);
    }

}
