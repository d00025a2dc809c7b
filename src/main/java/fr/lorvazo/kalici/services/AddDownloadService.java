/*
 * Adds a download on the box in the background. addDownload packs the source and destination paths
 * into an Intent and starts the service. onHandleIntent, which IntentService runs on its worker
 * thread, reads the paths back and calls FreeboxDownloadRpc.addDownload. When the add succeeds,
 * the destination is recorded for the current account, a ticker is shown, the periodic download
 * notification is scheduled and the time of the add is stored.
 */
package fr.lorvazo.kalici.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import fr.lorvazo.kalici.api.freebox.FreeboxDownloadRpc;
import fr.lorvazo.kalici.api.freebox.FreeboxRpc;
import fr.lorvazo.kalici.ui.listeners.AddDownloadListener;
import fr.lorvazo.kalici.utils.NotificationUtils;
import fr.lorvazo.kalici.utils.SharedPreferencesUtils;

public class AddDownloadService extends IntentService {

    private static final String TAG = AddDownloadService.class.getSimpleName();
    /**
     * Extra keys shared by addDownload and onHandleIntent; both must use the same constants.
     */
    private static final String DL_FILE_PATH = "fr.lorvazo.kalici.DL_FILE_PATH";
    private static final String DL_DEST_PATH = "fr.lorvazo.kalici.DL_DEST_PATH";

    public AddDownloadService() {
        super(AddDownloadService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // An intent without extras, or with either path null or empty, is dropped without any
        // request or log.
        if (intent.getExtras() == null) {
            return;
        }
        final String downloadFilePath = intent.getExtras().getString(DL_FILE_PATH);
        final String downloadDestPath = intent.getExtras().getString(DL_DEST_PATH);

        if (TextUtils.isEmpty(downloadFilePath) || TextUtils.isEmpty(downloadDestPath)) {
            return;
        }
        Log.i(TAG, "Download file " + downloadFilePath + " to " + downloadDestPath);

        FreeboxDownloadRpc.getInstance().addDownload(this, downloadFilePath, downloadDestPath, new AddDownloadListener() {
            @Override
            public void onAdded() {
                // Adds the destination to the current account's locations, then writes the account
                // list back with save.
                FreeboxRpc.getAccounts().getCurrentAccount().addLocation(downloadDestPath);
                FreeboxRpc.getAccounts().save(getApplicationContext());

                NotificationUtils.showTickerOnNewDownload(AddDownloadService.this);
                // Starts the repeating refresh that keeps the ongoing downloads notification
                // current.
                NotificationDownloadsService.scheduleNotificationDownloads(AddDownloadService.this);
				// Stores the current time in milliseconds under LAST_DOWNLOAD_ADDED.
				SharedPreferencesUtils.set(getApplicationContext(),
						SharedPreferencesUtils.PreferencesKey.LAST_DOWNLOAD_ADDED, System.currentTimeMillis());
            }
        });

    }

    public static void addDownload(Context context, String downloadFilePath, String downloadDestinationPath) {
        Intent intent = new Intent(context, AddDownloadService.class);
        intent.putExtra(DL_FILE_PATH, downloadFilePath);
        intent.putExtra(DL_DEST_PATH, downloadDestinationPath);
        context.startService(intent);
    }

}
