/*
 * Builds the app's notifications: a one-shot ticker when a download is added, one per finished
 * download, and an ongoing inbox-style notification. That last one is returned by
 * getNotificationService for the caller to post. Every notification opens MainActivity through the
 * same pending intent. A new ticker replaces the previous one because they share a fixed id.
 */
package fr.lorvazo.kalici.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import fr.lorvazo.kalici.R;
import fr.lorvazo.kalici.models.freebox.download.Download;
import fr.lorvazo.kalici.ui.activities.MainActivity;

/**
 * Notifications: a new download, a finished download and the ongoing downloads.
 */
public class NotificationUtils {

    /**
     * Id of the ongoing notification, the one NotificationDownloadsService shows in the foreground.
     */
    public static final int DOWNLOADS_NOTIF_ID = 667;
    /**
     * A second new-download ticker reuses this id and replaces the first instead of stacking.
     */
    private static final int NEW_DOWNLOAD_NOTIF_ID = 668;

    public static void showTickerOnNewDownload(Context context) {
        Notification notification = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_downloading)
                .setTicker(context.getString(R.string.dl_added))
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.dl_added))
                .setContentIntent(getMainIntent(context))
                .setAutoCancel(true)
                .build();
        getManager(context).notify(NEW_DOWNLOAD_NOTIF_ID, notification);
    }

    public static void showDownloadNotif(Context context, Download dl) {
        Notification notification = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_finished_done)
                .setTicker(dl.getClearName())
                .setContentTitle(context.getString(R.string.dl_finished))
                .setContentText(dl.getClearName())
                .setContentIntent(getMainIntent(context))
                .setAutoCancel(true)
                .build();
        // Keyed by the download's id, so each finished download keeps its own notification and a
        // repeat for the same download replaces it.
        getManager(context).notify(dl.id, notification);
    }

    /**
     * The notification is returned, not posted here. The lines fill the expanded inbox view, and
     * setOngoing keeps the user from swiping it away.
     */
    public static Notification getNotificationService(Context context, String title, String text, String[] lines) {
        NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle().setBigContentTitle(title);
        for (String line : lines) {
            style.addLine(line);
        }
        return new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_downloading)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(style)
                .setContentIntent(getMainIntent(context))
                .setOngoing(true)
                .build();
    }

    public static void hideDownloadNotif(Context context) {
        // Removes only a notification posted under DOWNLOADS_NOTIF_ID.
        getManager(context).cancel(DOWNLOADS_NOTIF_ID);
    }

    private static PendingIntent getMainIntent(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every call share one pending intent,
        // updated in place instead of created anew.
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static NotificationManager getManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
