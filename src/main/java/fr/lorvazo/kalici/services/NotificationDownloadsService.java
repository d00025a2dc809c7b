/*
 * Keeps an ongoing foreground notification about active downloads while the box is reached
 * locally. scheduleNotificationDownloads posts a self-reposting Runnable on a static Handler that
 * starts this service every updateInterval. Each start calls retrieveData, and mDownloadListener
 * compares the fresh list with the previous one in the static sDownloadingItems, notifies
 * downloads that reached seeding or done, and redraws the notification. leaveService ends the
 * chain and the service when nothing is downloading, local access is gone, or three errors arrive
 * with no success between them. Static state outlives each service instance, so the saved list
 * survives a stop and restart within the same process.
 */
package fr.lorvazo.kalici.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import fr.lorvazo.kalici.R;
import fr.lorvazo.kalici.api.freebox.FreeboxDownloadRpc;
import fr.lorvazo.kalici.api.freebox.FreeboxRpc;
import fr.lorvazo.kalici.models.freebox.FbxAccounts;
import fr.lorvazo.kalici.models.freebox.download.Download;
import fr.lorvazo.kalici.ui.listeners.FbxListener;
import fr.lorvazo.kalici.ui.listeners.IErrorListener;
import fr.lorvazo.kalici.utils.ConvUtils;
import fr.lorvazo.kalici.utils.NotificationUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Service utilisé pour afficher l'ongoing notification
 */
public class NotificationDownloadsService extends Service {

    private static final String TAG = NotificationDownloadsService.class.getSimpleName();
    /**
     * Number of errors, with no success in between, after which the service stops.
     */
    private static final int NB_ERROR_BEFORE_SHUTDOWN = 3;
    /**
     * 5 seconds between refreshes by default, against 5 minutes for LONG_UPDATE_INTERVAL.
     */
    private static final long DEFAULT_UPDATE_INTERVAL = TimeUnit.SECONDS.toMillis(5);
    private static final long LONG_UPDATE_INTERVAL = TimeUnit.MINUTES.toMillis(5);
    /**
     * Read by the Runnable at each repost, so a change takes effect at the next tick. At
     * LONG_UPDATE_INTERVAL the service also stays alive when no item is downloading.
     */
    private static long updateInterval = DEFAULT_UPDATE_INTERVAL;

    /**
     * Only one refresh chain runs, because scheduling removes the previous Runnable before
     * replacing this reference.
     */
    private static Runnable mRefreshRunnable;
    /**
     * Items that were downloading at the last answer, kept between ticks to spot the ones that
     * finished since.
     */
    private static ArrayList<Download> sDownloadingItems = new ArrayList<Download>();
    /**
     * Created without a Looper argument, so it posts to the Looper of the thread that first
     * initialises this class.
     */
    private static final Handler mRefreshHandler = new Handler();
    /**
     * Held per instance, so a new service instance starts again at zero errors.
     */
    private int nbError = 0;

    private final FbxListener<List<Download>> mDownloadListener = new FbxListener<List<Download>>() {
        @Override
        public void onRetrieved(List<Download> downloads) {
            // Any answer, even a null list, counts as success and clears the error streak.
            nbError = 0;
            // With remote access the else branch ends the service instead of updating the
            // notification.
            if (FreeboxRpc.isLocalAccess()) {
                Log.i(TAG, getResources().getQuantityString(
                        R.plurals.nb_dl_items, sDownloadingItems.size(), sDownloadingItems.size()));

                // On a null answer the previous list is kept as is.
                if (downloads != null) {
                    // Détecte si un téléchargement est passé en seeding ou en done
                    for (Download dl : sDownloadingItems) {
                        for (Download newDl : downloads) {
                            // Old and new entries are matched by id. Each previously downloading
                            // item whose new status is SEEDING or DONE gets its own completion
                            // notification. That happens only once, because the item is not saved
                            // again below.
                            if (dl.id == newDl.id) {
                                if (newDl.getStatus() == Download.DownloadStatus.SEEDING || newDl.getStatus() == Download.DownloadStatus.DONE) {
                                    Log.i(TAG, "Show a new notification for '" + newDl.name + "'");
                                    NotificationUtils.showDownloadNotif(getApplicationContext(), newDl);
                                }
                            }
                        }
                    }

                    // Cleared only after the comparison above, which needs the old list.
                    sDownloadingItems.clear();

                    // Enregistre uniquement les downloading items
                    for (Download download : downloads) {
                        // Only DOWNLOADING entries are kept, so items in any other status drop out
                        // of tracking.
                        if (download.getStatus() == Download.DownloadStatus.DOWNLOADING) {
                            sDownloadingItems.add(download);
                        }
                    }

                }

                // While updateInterval is at its default, an empty list stops the service and its
                // chain. The notification is then hidden by cancelRefreshDownloads.
                if (sDownloadingItems.isEmpty() && updateInterval != LONG_UPDATE_INTERVAL) {
                    Log.i(TAG, "No downloading items, stopSelf");
                    leaveService();
                    return;
                }

                Log.i(TAG, "New saved downloading items : " + sDownloadingItems.size());
                String speed = null;

                // One line per download, made of rxPct divided by 100, "% : " and the clear name.
                String[] events = new String[sDownloadingItems.size()];

                for (int i = 0; i < sDownloadingItems.size(); i++) {
                    Download dl = sDownloadingItems.get(i);
                    events[i] = dl.rxPct / 100 + "% : " + dl.getClearName();
                }

                // Display ongoing notification
                if (sDownloadingItems.size() == 1) {
                    // Speed is shown only when exactly one item is downloading. With several
                    // items, speed stays null and the account name becomes the content text
                    // instead.
                    Pair<String, String> speedPair = ConvUtils.getHumanSizeSpeed(sDownloadingItems.get(0).rxRate);
                    speed = speedPair.first + " " + speedPair.second;

                }

                // stopForeground(true) in onDestroy removes this notification.
                startForeground(NotificationUtils.DOWNLOADS_NOTIF_ID, NotificationUtils.getNotificationService(NotificationDownloadsService.this,
                        getResources().getQuantityString(R.plurals.nb_dl_items, sDownloadingItems.size(), sDownloadingItems.size()),
                        TextUtils.isEmpty(speed) ? FreeboxRpc.getAccounts().getCurrentAccount().name : speed, events));
            } else {
                Log.i(TAG, "No local access anymore, stop notification service");
                leaveService();
            }
        }


    };
    private IErrorListener mErrorListener = new IErrorListener() {
        @Override
        public void onFatalError(String message) {
            // A fatal error is counted like any other error instead of stopping the service at
            // once.
            onError(message);
        }

        @Override
        public void onError(String message) {
            nbError++;
            // The third error in a row stops the service. For example, error, error, success,
            // error leaves nbError at 1.
            if (nbError >= NB_ERROR_BEFORE_SHUTDOWN) {
                Log.i(TAG, "Too many errors, shutdown service");
                leaveService();
            }
        }
    };

    @Override
    public void onCreate() {
        // Registered here and removed in onDestroy, so the global listener list does not keep a
        // stopped service.
        FreeboxRpc.addErrorListener(mErrorListener);
    }

    @Override
    public void onDestroy() {
        FreeboxRpc.removeErrorListener(mErrorListener);
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start, including each tick of the refresh chain, triggers one fetch of the full
        // download list.
        retrieveData();

        return super.onStartCommand(intent, flags, startId);

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void retrieveData() {
        // The answer arrives in mDownloadListener.
        FreeboxDownloadRpc.getInstance().gets(this, mDownloadListener);
    }

    private void leaveService() {
        // The chain is removed before stopSelf; otherwise the next tick would start the service
        // again. This also hides the download notification.
        cancelRefreshDownloads(this);
        stopSelf();
    }

    @Deprecated
    public static void startService(Context context) {
        context.startService(getIntent(context));
    }

    public static Intent getIntent(Context context) {
        return new Intent(context, NotificationDownloadsService.class);
    }

    /**
     * Does nothing when the context is null, there is no current account, the account has
     * localShowNotif off, or access is remote. In those cases a chain already running is left as
     * it is. The first start comes after one updateInterval, not at once.
     */
    public static void scheduleNotificationDownloads(final Context context) {
        if (context == null) {
            return;
        }
        FbxAccounts accounts = FreeboxRpc.getAccounts();
        if (accounts != null && accounts.getCurrentAccount() != null) {
            FbxAccounts.Account currentAccount = accounts.getCurrentAccount();
            if (currentAccount != null) {
                if (currentAccount.localShowNotif) {
                    if (FreeboxRpc.isLocalAccess()) {
                        Log.i(TAG, "Schedule refresh every " + TimeUnit.SECONDS.convert(updateInterval, TimeUnit.MILLISECONDS) + "sec");
                        // The runnable starts the service and then reposts itself, so ticks
                        // continue until cancelRefreshDownloads removes it. A chain already
                        // running is removed first, so only one runs.
                        mRefreshHandler.removeCallbacks(mRefreshRunnable);
                        mRefreshRunnable = new Runnable() {
                            @Override
                            public void run() {
                                // The captured context is used for every later tick, so it is held
                                // as long as the chain runs.
                                context.startService(NotificationDownloadsService.getIntent(context));
                                mRefreshHandler.postDelayed(mRefreshRunnable, updateInterval);
                            }
                        };
                        mRefreshHandler.postDelayed(mRefreshRunnable, updateInterval);
                    } else {
                        Log.i(TAG, "Don't start refresh for download notification on distant access");
                    }
                } else {
                    Log.i(TAG, "Don't start refresh for download notification, option is off");
                }

            }
        }
    }

    /**
     * With a null context nothing happens, not even removal of the chain. Otherwise it hides the
     * download notification and drops the pending tick.
     */
    public static void cancelRefreshDownloads(Context ctx) {
        if (ctx != null) {
            NotificationUtils.hideDownloadNotif(ctx);
            mRefreshHandler.removeCallbacks(mRefreshRunnable);
        }
    }

}
