/*
 * Produces display names for downloads by stripping the user's pattern strings and separators,
 * when the pattern preference is on. Each result is cached, keyed by the raw name. The enabled
 * flag is read lazily from shared preferences and then kept. Enabling, disabling or reload empty
 * the cache so names are rebuilt under the new setting, and the public methods are synchronized on
 * the class to guard the shared map and flag.
 */
package fr.lorvazo.kalici.utils;

import fr.lorvazo.kalici.KaliciApplication;
import fr.lorvazo.kalici.models.KaliciPattern;
import fr.lorvazo.kalici.models.freebox.download.Download;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Clear names of downloads: when pattern use is on, the name without the user's patterns, with
 * dots and underscores turned into spaces. Names are cached once computed.
 */
public class KaliciClearName {

    private static final Map<String, String> sClearNames = new HashMap<>();

    /**
     * Null means the flag has not yet been read from preferences; isEnabled fills it on first use.
     */
    private static Boolean sEnabled;

    /**
     * Fills the cache for a list of downloads; while the feature is off it does nothing, because
     * get returns early.
     */
    public static synchronized void init(List<Download> downloads) {
        if (downloads == null) {
            return;
        }
        for (Download download : downloads) {
            get(download.name);
        }
    }

    public static synchronized String get(String name) {
        if (name == null || !isEnabled()) {
            return name;
        }
        String clearName = sClearNames.get(name);
        if (clearName == null) {
            clearName = clear(name);
            sClearNames.put(name, clearName);
        }
        return clearName;
    }

    public static synchronized void reload() {
        // Clearing the flag makes the next get reread the preference, and clearing the map drops
        // names built from old patterns.
        sEnabled = null;
        sClearNames.clear();
    }

    public static synchronized void enable() {
        setEnabled(true);
    }

    public static synchronized void disable() {
        setEnabled(false);
    }

    private static void setEnabled(boolean enabled) {
        SharedPreferencesUtils.set(KaliciApplication.getAppContext(), SharedPreferencesUtils.PreferencesKey.USE_PATTERN, enabled);
        sEnabled = enabled;
        sClearNames.clear();
    }

    private static boolean isEnabled() {
        if (sEnabled == null) {
            sEnabled = SharedPreferencesUtils.get(KaliciApplication.getAppContext(), SharedPreferencesUtils.PreferencesKey.USE_PATTERN, false);
        }
        return sEnabled;
    }

    private static String clear(String name) {
        String clearName = name;
        for (String pattern : KaliciPattern.getInstance().getPatterns()) {
            // Pattern.quote makes each pattern a literal string, which is matched regardless of
            // case and removed wherever it occurs: the pattern "x264" turns "Show.X264.mkv" into
            // "Show..mkv".
            clearName = Pattern.compile(Pattern.quote(pattern), Pattern.CASE_INSENSITIVE).matcher(clearName).replaceAll("");
        }
        // Dots and underscores become spaces, and runs of spaces collapse to one, so "Show..mkv"
        // gives "Show mkv".
        clearName = clearName.replace('.', ' ').replace('_', ' ').replaceAll(" +", " ").trim();
        // If stripping leaves nothing, the raw name is kept instead of an empty label.
        return clearName.isEmpty() ? name : clearName;
    }
}
