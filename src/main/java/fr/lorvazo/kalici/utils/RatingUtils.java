/*
 * Shows a rating dialog at most once per process. It appears only when the stored launch count is
 * exactly ten and a time for the last added download has been stored. The positive button opens
 * the store app and falls back to the web store page; the negative button only closes the dialog.
 * Each showing is sent as a screen view.
 */
package fr.lorvazo.kalici.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.analytics.HitBuilders;

import fr.lorvazo.kalici.R;
import fr.lorvazo.kalici.api.tagging.ScreenName;
import fr.lorvazo.kalici.api.tagging.TagManager;

/**
 * Asks once to rate the app on the store: at a given launch, if a download has been added.
 */
public class RatingUtils {

    private static final int NB_LAUNCH_BEFORE_RATE = 10;

    /**
     * Static and kept in memory only, so it resets when the process restarts.
     */
    private static boolean sShown = false;

    public static void showRate(final Activity activity) {
        int nbLaunch = SharedPreferencesUtils.get(activity, SharedPreferencesUtils.PreferencesKey.NB_LAUNCH, 0);
        long lastDownloadAdded = SharedPreferencesUtils.get(activity, SharedPreferencesUtils.PreferencesKey.LAST_DOWNLOAD_ADDED, 0L);

        // The check is equality, not at least: at launch nine or eleven nothing shows. A
        // last-download time of zero means none was stored.
        if (sShown || nbLaunch != NB_LAUNCH_BEFORE_RATE || lastDownloadAdded == 0L) {
            return;
        }
        sShown = true;

        new AlertDialog.Builder(activity)
                .setTitle(R.string.rate_title)
                .setMessage(R.string.rate_message)
                .setPositiveButton(R.string.rate_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String packageName = activity.getPackageName();
                        try {
                            // The market scheme needs a store app; without one,
                            // ActivityNotFoundException sends the user to the web page instead.
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                        } catch (ActivityNotFoundException e) {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                        }
                    }
                })
                .setNegativeButton(R.string.rate_later, null)
                .show();

        TagManager.get(ScreenName.RATE).send(new HitBuilders.ScreenViewBuilder().build());
    }
}
