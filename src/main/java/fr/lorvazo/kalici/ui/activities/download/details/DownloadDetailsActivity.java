/*
 * Shows one download task and lets the user pause or resume it, retry it, or remove it with or
 * without its files. The Download arrives as a parcelable extra set by startActivity. While the
 * activity is resumed, a Handler periodically starts RefreshDownloadsService for that download's
 * id. A broadcast receiver for FreeboxRpc.ACTION_RETRIEVE_TORRENT replaces mDownload with the copy
 * it carries and asks DownloadInfoFragment to redraw. Child fragments read the current task
 * through getDownload. onResume registers the error listener, the refresh and the receiver, and
 * onPause undoes all three. A successful delete closes the screen.
 */
package fr.lorvazo.kalici.ui.activities.download.details;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.analytics.HitBuilders;

import de.keyboardsurfer.android.widget.crouton.Configuration;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import fr.lorvazo.kalici.R;
import fr.lorvazo.kalici.api.freebox.FreeboxDownloadRpc;
import fr.lorvazo.kalici.api.freebox.FreeboxRpc;
import fr.lorvazo.kalici.api.tagging.ScreenName;
import fr.lorvazo.kalici.api.tagging.TagManager;
import fr.lorvazo.kalici.models.freebox.FbxAccounts;
import fr.lorvazo.kalici.models.freebox.download.Download;
import fr.lorvazo.kalici.services.RefreshDownloadsService;
import fr.lorvazo.kalici.ui.listeners.DownloadDetailsListener;
import fr.lorvazo.kalici.ui.listeners.FbxListener;
import fr.lorvazo.kalici.ui.listeners.IErrorListener;

import java.util.List;
import java.util.concurrent.TimeUnit;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Activity showing details of a download task from the freebox. <u>Note: use the {@link #startActivity(android.app.Activity, fr.lorvazo.kalici.models.freebox.download.Download)}</u>
 * method to start it.
 */
public class DownloadDetailsActivity extends FragmentActivity implements DownloadDetailsListener {
    private static final String TAG = DownloadDetailsActivity.class.getSimpleName();

    /**
     * Download to show. You have to pass this one via the {@link #startActivity(android.app.Activity, fr.lorvazo.kalici.models.freebox.download.Download)} method.
     */
    private static final String DOWNLOAD = "fr.lorvazo.kalici.downloadId";

    /**
     * Created with the activity on the main thread, so the refresh runnable also runs there.
     */
    private Handler mRefreshHandler = new Handler();
    /**
     * Starts as the intent's copy and is replaced by each received broadcast. The menu, the RPC
     * calls and getDownload all use the latest value.
     */
    private Download mDownload;
    /**
     * Set only when scheduleRefreshDownloads finds a positive interval. The runnable re-posts
     * itself, so at most one copy is pending at a time.
     */
    private Runnable mRefreshRunnable;
    /**
     * Acts only on intents whose extras contain the RETRIEVE_TORRENT key. Other broadcasts for the
     * action leave mDownload untouched.
     */
    private BroadcastReceiver mDownloadRetrievedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                Bundle bundle = intent.getExtras();
                if (bundle != null && bundle.containsKey(FreeboxRpc.RETRIEVE_TORRENT)) {
                    mDownload = bundle.getParcelable(FreeboxRpc.RETRIEVE_TORRENT);
                    // The info fragment is looked up each time instead of being kept, and the
                    // redraw is skipped when it is absent.
                    DownloadInfoFragment frag = (DownloadInfoFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_infos);
                    if (frag != null) {
                        frag.updateUi();
                    }
                }
            }
        }
    };
    /**
     * The returned list is ignored. Once the task is deleted there is nothing left to show, so the
     * screen closes with the same exit animation as back and home.
     */
    private FbxListener<List<Download>> mDeleteListener = new FbxListener<List<Download>>() {

        @Override
        public void onRetrieved(List<Download> t) {
            finish();
            showExitAnimation();
        }
    };

    /**
     * Both callbacks hop to the UI thread through runOnUiThread, because the Crouton they show
     * touches views and the error may be reported from another thread.
     */
    private IErrorListener mErrorListener = new IErrorListener() {
        @Override
        public void onFatalError(final String message) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    apiFatalError(message);
                }
            });
        }

        @Override
        public void onError(final String message) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    apiError(message);
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CalligraphyConfig.initDefault("");
        setContentView(R.layout.activity_download_detail);

        // Retrieve the download info ..
        if (getIntent() != null) {
            // getParcelableExtra gives null when the extra is missing. The task read here is what
            // addTrackersFragment and the menu rely on.
            mDownload = getIntent().getParcelableExtra(DOWNLOAD);
        }

        addTrackersFragment();

        // Set title in actionbar
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        // A null title leaves the action bar with only the up arrow.
        actionBar.setTitle(null);

        // Tag screen
        TagManager.get(ScreenName.DOWNLOAD_DETAILS).send(new HitBuilders.ScreenViewBuilder().build());
    }

    private void addTrackersFragment() {
        // Only downloads of type "bt" get a trackers panel. Putting the constant first makes a
        // null type compare false rather than throw.
        if ("bt".equals(mDownload.type)) {
            DownloadTrackersFragment trackers = new DownloadTrackersFragment();

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // replace, rather than add, means that when the activity is recreated and onCreate
            // runs again, the new fragment takes the container's place instead of being stacked on
            // a restored one.
            transaction.replace(R.id.fragment_trackers_container, trackers);
            transaction.commit();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply its fonts to every view this activity
        // inflates.
        super.attachBaseContext(new CalligraphyContextWrapper(newBase));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_download_details, menu);

        // Set the stats and resume/pause status ..
        MenuItem startStopItem = menu.findItem(R.id.action_start_stop);

        // The pause/resume item is hidden when the download does not offer it. Otherwise its label
        // and icon follow the download's current state.
        if (mDownload.showResumePause()) {
            startStopItem.setTitle(mDownload.getPauseResumeStatus(this));
            startStopItem.setIcon(mDownload.getPauseResumeStatusABDrawableRes());
        } else {
            startStopItem.setVisible(false);
        }

        // Show retry only when the download allows it
        MenuItem retryItem = menu.findItem(R.id.action_retry);
        retryItem.setVisible(mDownload.showRetry());

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res = true;
        switch (item.getItemId()) {
            case R.id.action_start_stop:
                // The item is updated immediately, and invalidateOptionsMenu makes the system call
                // onCreateOptionsMenu again later, so the menu is rebuilt from whatever state
                // mDownload holds by then. startStop is given no result listener.
                item.setTitle(mDownload.getPauseResumeStatus(this));
                item.setIcon(mDownload.getPauseResumeStatusABDrawableRes());
                // Invalidate menu
                invalidateOptionsMenu();
                mDownload.startStop(this, null, ScreenName.DOWNLOAD_DETAILS);
                break;

            case R.id.action_retry:
                FreeboxDownloadRpc.getInstance().retryDownload(this, mDownload, null, ScreenName.DOWNLOAD_DETAILS);
                break;

            case R.id.action_remove:
                // Periodic refresh is stopped before the confirmation dialog opens, so no refresh
                // request is started while the user decides.
                cancelRefreshDownloads();
                // Show the Remove Downloads dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(DownloadDetailsActivity.this);
                builder.setTitle(R.string.remove_download);
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setMessage(R.string.remove_dl_dialog_desc);
                builder.setNegativeButton(android.R.string.cancel, null);
                // Confirming deletes by id with the files flag false, so only the task is removed.
                // On success, mDeleteListener closes the activity.
                builder.setPositiveButton(R.string.remove, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Delete
                        FreeboxDownloadRpc
                                .getInstance().deleteDownload(DownloadDetailsActivity.this, mDownload.id, false, mDeleteListener, ScreenName.DOWNLOAD_DETAILS);
                    }
                });
                builder.show();
                break;

            case R.id.action_remove_with_local_data:
                // Same flow as plain removal, but the dialog warns that local files go too.
                cancelRefreshDownloads();
                // Show the Remove Downloads and local datas dialog
                AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
                builder2.setTitle(R.string.remove_download_and_files);
                builder2.setIcon(android.R.drawable.ic_dialog_alert);
                builder2.setMessage(R.string.remove_dl_and_files_dialog_desc);
                builder2.setNegativeButton(android.R.string.cancel, null);
                // Here the flag is true, so the downloaded files are deleted along with the task.
                builder2.setPositiveButton(R.string.remove, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Delete with data
                        FreeboxDownloadRpc.getInstance().deleteDownload(DownloadDetailsActivity.this, mDownload.id, true, mDeleteListener, ScreenName.DOWNLOAD_DETAILS);
                    }
                });
                builder2.show();
                break;

            case android.R.id.home:
                finish();
                showExitAnimation();
                break;

            default:
                res = super.onOptionsItemSelected(item);
                break;
        }

        return res;
    }

    @Override
    protected void onResume() {
        // Registration order matches the teardown in onPause: error listener, refresh, then
        // receiver.
        FreeboxRpc.addErrorListener(mErrorListener);
        // Launch refresh downloads in case of new downloads ..
        scheduleRefreshDownloads();
        // Receive notifications
        registerReceiver(mDownloadRetrievedReceiver, new IntentFilter(FreeboxRpc.ACTION_RETRIEVE_TORRENT));
        super.onResume();
    }

    @Override
    protected void onPause() {
        FreeboxRpc.removeErrorListener(mErrorListener);
        cancelRefreshDownloads();
        if (mDownloadRetrievedReceiver != null) {
            unregisterReceiver(mDownloadRetrievedReceiver);
        }
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        showExitAnimation();
    }

    private void showExitAnimation() {
        // Called right after finish or back, so the closing transition uses these animations
        // instead of the default ones.
        overridePendingTransition(R.anim.translate_in_right, R.anim.scale_down);
    }

    @Override
    public Download getDownload() {
        // Lets child fragments, through DownloadDetailsListener, read the latest task, including
        // copies received by broadcast.
        return mDownload;
    }

    /**
     * Schedule the download refresh depending on the current account config who might be local or distant
     */
    private void scheduleRefreshDownloads() {
        // The interval comes from the current account and differs for local and remote access. For
        // example, 5 seconds becomes 5000 ms. With 0 or less nothing is scheduled and the task is
        // never refreshed.
        FbxAccounts.Account currentAccount = FreeboxRpc.getAccounts().getCurrentAccount();
        // Get the right refresh time
        int refreshTimeInSec;
        if (FreeboxRpc.isLocalAccess()) {
            refreshTimeInSec = currentAccount.localUpdateInterval;
        } else {
            refreshTimeInSec = currentAccount.distantUpdateInterval;
        }
        // Schedule the refresh
        final long updateInterval = TimeUnit.SECONDS.toMillis(refreshTimeInSec);
        if (updateInterval > 0) {
            Log.i(TAG, "Schedule refresh every " + refreshTimeInSec + "sec " + (FreeboxRpc.isLocalAccess() ? "in local mode." : "in distant mode."));
            mRefreshRunnable = new Runnable() {
                @Override
                public void run() {
                    startService(RefreshDownloadsService.getIntent(getApplicationContext(), mDownload.id));
                    // Re-posting from inside run keeps the refresh repeating until
                    // cancelRefreshDownloads removes it.
                    mRefreshHandler.postDelayed(this, updateInterval);
                }
            };
            // The first refresh happens after one full interval, not at once.
            mRefreshHandler.postDelayed(mRefreshRunnable, updateInterval);
        }
    }

    private void cancelRefreshDownloads() {
        // Removes the single pending post, which stops the whole chain because only a running
        // instance re-posts.
        mRefreshHandler.removeCallbacks(mRefreshRunnable);
    }

    /**
     * Callback called when an API error occured.
     *
     * @param message to display. A generic error message is shown if null
     */
    public void apiError(String message) {
        // A non-null message is padded with a blank line above and below. A null message falls
        // back to the generic unknown-error text.
        Crouton.makeText(this, message != null ? "\n" + message + "\n" : getString(R.string.err_unknown_error), Style.ALERT).show();
    }

    /**
     * Callback called when an <u>unrecoverable</u> API error occured.
     *
     * @param message to display. A generic error message is shown if null
     */
    public void apiFatalError(String message) {
        // The infinite duration keeps this alert on screen until the user dismisses it, unlike the
        // timed alert used by apiError.
        final Style style = new Style.Builder(Style.ALERT)
                .setConfiguration(new Configuration.Builder().setDuration(Configuration.DURATION_INFINITE).build())
                .build();
        Crouton.makeText(this, message != null ? "\n" + message + "\n" : getString(R.string.err_unknown_error), style).show();
    }

    /**
     * Start activity to show detail of a download.
     *
     * @param context from where the activity is started.
     * @param dl      Download being showed.
     */
    public static void startActivity(Activity context, Download dl) {
        Intent intent = new Intent(context, DownloadDetailsActivity.class);
        // The whole Download is passed as a parcelable under the DOWNLOAD key, which onCreate
        // reads back.
        intent.putExtra(DownloadDetailsActivity.DOWNLOAD, dl);
        try {
            context.startActivity(intent);
            // The opening transition is applied only when startActivity succeeds. If no activity
            // matches, the exception is swallowed and nothing happens.
            context.overridePendingTransition(R.anim.scale_up, R.anim.translate_out_left);
        } catch (ActivityNotFoundException e) {
            // Ignored
        }
    }
}
