/*
 * Returns the shared analytics tracker, optionally setting its screen name first.
 */
package fr.lorvazo.kalici.api.tagging;

import com.google.android.gms.analytics.Tracker;

import fr.lorvazo.kalici.KaliciApplication;

public class TagManager {

    public static Tracker get() {
        return get(null);
    }

    /**
     * A null screen, as from get(), keeps the tracker's previous screen name.
     */
    public static Tracker get(ScreenName screenName) {
        if (screenName != null) {
            KaliciApplication.tracker.setScreenName(screenName.getScreen());
        }

        return KaliciApplication.tracker;
    }
}
