/*
 * Fetches downloads once per start and hands the result to the UI by broadcast. Without an id
 * extra it asks for the whole list and sends it through LocalBroadcastManager. With an id it asks
 * for that one download and sends it through a global broadcast limited to this package. Each
 * listener stops the service right after its broadcast.
 */
package fr.lorvazo.kalici.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import fr.lorvazo.kalici.api.freebox.FreeboxDownloadRpc;
import fr.lorvazo.kalici.api.freebox.FreeboxRpc;
import fr.lorvazo.kalici.models.freebox.download.Download;
import fr.lorvazo.kalici.ui.listeners.FbxListener;

import java.util.ArrayList;
import java.util.List;

public class RefreshDownloadsService extends Service {

    private static final String TAG = RefreshDownloadsService.class.getSimpleName();

    /**
     * Key of the optional download id extra; when it is absent the id reads as -1.
     */
    private static final String DOWNLOAD_ID_KEY = "DL_ID";

    private final FbxListener<List<Download>> mDownloadsListener = new FbxListener<List<Download>>() {
        @Override
        public void onRetrieved(List<Download> downloads) {
            Intent intent = new Intent(FreeboxRpc.ACTION_RETRIEVE_TORRENTS);
            // The list must be an ArrayList at runtime, since it is cast to one for the extra.
            intent.putParcelableArrayListExtra(FreeboxRpc.RETRIEVE_TORRENTS, (ArrayList) downloads);

            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
            stopSelf();
        }
    };

    private FbxListener<Download> mDownloadListener = new FbxListener<Download>() {
        @Override
        public void onRetrieved(Download download) {
            // A single download goes through sendBroadcast, limited to this app's own receivers.
            Intent intent = new Intent(FreeboxRpc.ACTION_RETRIEVE_TORRENT);
            intent.setPackage(getPackageName());
            intent.putExtra(FreeboxRpc.RETRIEVE_TORRENT, download);
            sendBroadcast(intent);
            stopSelf();
        }
    };


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // -1 stands for all downloads, so getIntent(context, -1) behaves the same as
        // getIntent(context), and so does a null intent.
        int downloadId = -1;
        if (intent != null && intent.getExtras() != null) {
            downloadId = intent.getExtras().getInt(DOWNLOAD_ID_KEY, -1);
        }
        retrieveData(downloadId);
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Chooses between the single-download request and the list request; each answer comes back in
     * its matching listener.
     */
    public void retrieveData(int downloadId) {
        if (downloadId != -1) {
            FreeboxDownloadRpc.getInstance().get(this, downloadId, mDownloadListener);
        } else {
            FreeboxDownloadRpc.getInstance().gets(this, mDownloadsListener);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public static void startService(Context context) {
        context.startService(getIntent(context));
    }

    /**
     * Intent for a full-list refresh, used by startService.
     */
    public static Intent getIntent(Context context) {
        return new Intent(context, RefreshDownloadsService.class);
    }

    /**
     * Intent for refreshing only downloadId; its answer arrives as ACTION_RETRIEVE_TORRENT.
     */
    public static Intent getIntent(Context context, int downloadId) {
        Intent intent = new Intent(context, RefreshDownloadsService.class);
        intent.putExtra(DOWNLOAD_ID_KEY, downloadId);
        return intent;
    }

}
