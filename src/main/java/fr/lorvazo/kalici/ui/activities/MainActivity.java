/*
 * Hosts the app's main screen. A navigation drawer swaps top-level fragments into content_frame,
 * and a file browser walks folders on the remote device. Browser navigation is a stack of FileInfo
 * entries in mDestinations: openFolder, onDiskPartitionSelected, the back key, the up arrow and
 * breadcrumb taps push or trim it, showBrowserFragment opens its top entry, and updateBreadcrumb
 * redraws it. Startup waits for FreeboxRpc.init, whose callback either sends the user to log in or
 * picks the first fragment, optionally from launch extras. While the drawer is open, a static
 * handler polls transfer rates every 1.5 s and the action bar lists accounts. Dialog
 * confirmations, API errors, purchase results and the move/destination bottom bar all report back
 * to this activity.
 */
package fr.lorvazo.kalici.ui.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ExpandableListView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import fr.lorvazo.kalici.R;
import fr.lorvazo.kalici.api.freebox.FreeboxConnectionRpc;
import fr.lorvazo.kalici.api.freebox.FreeboxDownloadRpc;
import fr.lorvazo.kalici.api.freebox.FreeboxFileRpc;
import fr.lorvazo.kalici.api.freebox.FreeboxLoginRpc;
import fr.lorvazo.kalici.api.freebox.FreeboxRpc;
import fr.lorvazo.kalici.api.tagging.TagManager;
import fr.lorvazo.kalici.billing.PremiumUtils;
import fr.lorvazo.kalici.models.KaliciPattern;
import fr.lorvazo.kalici.models.NavDrawerModel;
import fr.lorvazo.kalici.models.freebox.ConnectionConfig;
import fr.lorvazo.kalici.models.freebox.DiskPartition;
import fr.lorvazo.kalici.models.freebox.FbxAccounts;
import fr.lorvazo.kalici.models.freebox.download.Download;
import fr.lorvazo.kalici.models.freebox.download.DownloadConfig;
import fr.lorvazo.kalici.models.freebox.download.DownloadFeed;
import fr.lorvazo.kalici.models.freebox.download.DownloadStat;
import fr.lorvazo.kalici.models.freebox.files.FileInfo;
import fr.lorvazo.kalici.models.freebox.files.TaskInfo;
import fr.lorvazo.kalici.ui.activities.settings.SettingsActivity;
import fr.lorvazo.kalici.ui.adapters.AccountSpinnerAdapter;
import fr.lorvazo.kalici.ui.adapters.NavigationDrawerAdapter;
import fr.lorvazo.kalici.ui.dialogs.AddFeedDialog;
import fr.lorvazo.kalici.ui.dialogs.CreateDirDialog;
import fr.lorvazo.kalici.ui.dialogs.DistantAccessDialog;
import fr.lorvazo.kalici.ui.dialogs.RenameFileDialog;
import fr.lorvazo.kalici.ui.listeners.BreadcrumbListener;
import fr.lorvazo.kalici.ui.listeners.FbxListener;
import fr.lorvazo.kalici.ui.listeners.IErrorListener;
import fr.lorvazo.kalici.ui.listeners.InitFbxListener;
import fr.lorvazo.kalici.ui.listeners.NoticeDialogV4Listener;
import fr.lorvazo.kalici.ui.listeners.RefreshableFragment;
import fr.lorvazo.kalici.ui.views.ResizeAnimation;
import fr.lorvazo.kalici.utils.ConvUtils;
import fr.lorvazo.kalici.utils.CryptoUtils;
import fr.lorvazo.kalici.utils.RatingUtils;
import fr.lorvazo.kalici.utils.SharedPreferencesUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class MainActivity extends FragmentActivity implements NoticeDialogV4Listener, BreadcrumbListener {
    protected static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Bundle key under which onSaveInstanceState stores mCurrentPosition, so onCreate can restore
     * the selected drawer entry.
     */
    private static final String MENU_ITEM_SELECTED = "fr.example.kalici.MENU_ITEM_SELECTED";
    /**
     * Launch extra whose presence hides the navigation drawer and makes Home finish the activity;
     * the only value the init callback acts on is "Browser".
     */
    private static final String EXTRA_FRAGMENT = "fr.example.kalici.EXTRA_FRAGMENT";
    /**
     * Launch extra holding a slash-separated absolute folder path, which the init callback splits
     * into breadcrumb entries.
     */
    private static final String EXTRA_DESTINATION = "fr.example.kalici.EXTRA_DESTINATION";
    /**
     * Optional string-resource id shown as an info crouton at startup; when the extra is absent,
     * -1 means no message.
     */
    private static final String MSG_ID = "fr.example.kalici.MSG_ID";
    /**
     * Static, so the stat poller reaches it from any instance; each onCreate replaces it with a
     * Handler on that thread's looper, and mStatChecker reschedules itself through it.
     */
    public static Handler mHandler;
    private MenuItem mAddAccount;
    /**
     * Accounts shown in the action-bar spinner, fetched again each time the drawer opens;
     * mAccountsCallback indexes into this list and treats its last position as the add-account
     * entry.
     */
    private List<FbxAccounts.Account> mAccounts;
    /**
     * Drawer adapter whose groups are the fixed menu titles; its children start empty until
     * retrievePartitions adds partitions under group 1.
     */
    private NavigationDrawerAdapter mAdapter;
    private DrawerLayout mDrawerLayout;
    private ExpandableListView mDrawerList;
    private View mMainContent;
    private RelativeLayout mNavDrawer;
    private RelativeLayout mBreadcrumbCont;
    private LinearLayout mBreadCrumb;
    private ImageView mBackButton;
    private CharSequence mTitle;
    private String[] mMenuTitles;
    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * Fragment currently in content_frame. selectItem and showBrowserFragment set it; the back
     * key, error relay, dialog helpers and refresh read it to decide what to do or forward.
     */
    private Fragment mFragment;
    /**
     * Drawer group index of the shown top-level fragment; it is saved across recreation and
     * doubles as the fragment tag in selectItem.
     */
    private int mCurrentPosition;
    private Intent mIntent;
    /**
     * True when launched with EXTRA_FRAGMENT; mDrawerToggle is then never built, so every use of
     * it is guarded by this flag.
     */
    private boolean mIsNavDrawerHidden;
    /**
     * Last positively confirmed dialog, kept so renameFile, createDir and addNewFeed can read its
     * input.
     */
    private DialogFragment mDialog;
    /**
     * Browser navigation stack: index 0 is the root folder or partition, and the last entry is the
     * folder on screen.
     */
    private ArrayList<FileInfo> mDestinations = new ArrayList<>();
    private TextView mDlValue;
    private TextView mDlUnit;
    private TextView mSdUnit;
    private TextView mSdValue;
    /**
     * Fixed-size view of mMenuTitles used as drawer group headers; retrievePartitions looks up
     * header 1 here.
     */
    private List<String> mListDataHeader;

    /**
     * Bottom-bar mode; NONE makes showBottomBlock do nothing, and the bar's click handler resets
     * the mode to NONE after acting.
     */
    public BrowserFragment.BrowserMode mMode = BrowserFragment.BrowserMode.NONE;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CalligraphyConfig.initDefault(null);
        setContentView(R.layout.activity_main);

        if (savedInstanceState != null) {
            // Restores the drawer position; on a first launch it stays 0, so group 0 is selected
            // once init completes.
            mCurrentPosition = savedInstanceState.getInt(MENU_ITEM_SELECTED);
        }
        mIntent = getIntent();
        mMainContent = findViewById(R.id.main_content);
        mMenuTitles = getResources().getStringArray(R.array.menu_items);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mNavDrawer = (RelativeLayout) findViewById(R.id.left_drawer);
        mDrawerList = (ExpandableListView) findViewById(R.id.nav_drawer);
        mDlValue = (TextView) findViewById(R.id.receive_value);
        mDlUnit = (TextView) findViewById(R.id.receive_unit);
        mSdValue = (TextView) findViewById(R.id.seeding_value);
        mSdUnit = (TextView) findViewById(R.id.seeding_unit);

        mBreadcrumbCont = (RelativeLayout) findViewById(R.id.breadcrumbCont_ref);
        mBreadCrumb = (LinearLayout) mBreadcrumbCont.findViewById(R.id.breadcrumb);
        mBackButton = (ImageView) mBreadcrumbCont.findViewById(R.id.back_button);
        // The on-screen back arrow acts only while the browser is showing and pops one folder,
        // exactly like the hardware back key.
        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mFragment instanceof BrowserFragment) {
                    onBrowserFragmentUp();
                }
            }
        });

        // Swallows touches so they don't reach the views below
        View.OnTouchListener touchListener = new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        };

        findViewById(R.id.bottom_block).setOnTouchListener(touchListener);
        findViewById(R.id.premium_info).setOnTouchListener(touchListener);

        mListDataHeader = Arrays.asList(mMenuTitles);
        // Starts with no children; partition rows arrive asynchronously through
        // retrievePartitions.
        HashMap<String, List<NavDrawerModel>> listChildData = new HashMap<>();
        mAdapter = new NavigationDrawerAdapter(this, mListDataHeader, listChildData);
        mDrawerList.setAdapter(mAdapter);

        // Set the list's click listener
        DrawerItemClickListener listener = new DrawerItemClickListener();
        mDrawerList.setOnChildClickListener(listener);
        mDrawerList.setOnGroupClickListener(listener);

        // Any EXTRA_FRAGMENT value, not only "Browser", hides the drawer, so such launches behave
        // as a child screen whose Home button finishes.
        mIsNavDrawerHidden = mIntent != null
                && mIntent.getExtras() != null
                && mIntent.getExtras().getString(EXTRA_FRAGMENT) != null;

        if (mIsNavDrawerHidden) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        } else {
            // The toggle ties the drawer to the action bar. Opening swaps the title for an account
            // spinner, starts rate polling and refreshes the premium banner; closing restores the
            // title and stops polling.
            mDrawerToggle = new ActionBarDrawerToggle(
                    this,                                      /* host Activity */
                    mDrawerLayout,                             /* DrawerLayout object */
                    R.drawable.ic_drawer,                      /* nav drawer image to replace 'Up' caret */
                    R.string.app_name,  /* "open drawer" description for accessibility */
                    R.string.app_name  /* "close drawer" description for accessibility */
            ) {
                @Override
                @SuppressLint("NewApi")
                public void onDrawerClosed(View view) {
                    getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
                    getActionBar().setDisplayShowTitleEnabled(true);
                    invalidateOptionsMenu();

                    // Polling also ends itself when it sees the drawer closed, but stopping here
                    // resets the rate labels at once.
                    stopRepeatingDlStat();
                }

                @Override
                @SuppressLint("NewApi")
                public void onDrawerOpened(View drawerView) {
                    getActionBar().setDisplayShowTitleEnabled(false);
                    getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
                    // Fetched again on every open rather than held from a previous open, so the
                    // spinner reflects the current account list.
                    mAccounts = FreeboxRpc.getAccounts().getAccounts(MainActivity.this, true);
                    ArrayAdapter<FbxAccounts.Account> spinnerAdapter = new AccountSpinnerAdapter(
                            MainActivity.this,
                            mAccounts
                    );
                    spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                    getActionBar().setListNavigationCallbacks(spinnerAdapter, mAccountsCallback);
                    // Preselects the active account; if this fires mAccountsCallback, the position
                    // equals the current one and no switch happens.
                    getActionBar().setSelectedNavigationItem(FreeboxRpc.getAccounts().getCurrentAccountPosition());

                    invalidateOptionsMenu();
                    // Runs the first stat fetch immediately; later fetches repeat every 1.5 s
                    // until the drawer closes.
                    startRepeatingDlStat();
                    showPremiumInfo();
                }
            };
            mDrawerLayout.setDrawerListener(mDrawerToggle);
        }


        if (mIntent != null) {
            // -1 is the default when MSG_ID is absent; startActivity only puts the extra for ids
            // above zero.
            int msgId = mIntent.getIntExtra(MSG_ID, -1);
            if (msgId != -1) {
                // The message is padded with line breaks, the same padding used by every crouton
                // in this class.
                Crouton.makeText(this, "\n" + getString(msgId) + "\n", Style.INFO).show();
            }
        }

        mHandler = new Handler();
        // Startup continues in mInitListener once initialisation reports whether an account
        // exists; no fragment is shown before that callback.
        FreeboxRpc.init(getApplicationContext(), mInitListener);

        int nbLaunch = SharedPreferencesUtils.get(getApplicationContext(), SharedPreferencesUtils.PreferencesKey.NB_LAUNCH, 0);
        // Counts launches in preferences: a stored 4 becomes 5, and the 0 default makes the first
        // launch store 1.
        SharedPreferencesUtils.set(getApplicationContext(), SharedPreferencesUtils.PreferencesKey.NB_LAUNCH, ++nbLaunch);

        // Home is enabled in both modes; onOptionsItemSelected decides whether it toggles the
        // drawer or finishes.
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);
    }

    /**
     * Chooses the first screen once FreeboxRpc.init completes; with no stored account, it hands
     * over to LoginActivity and closes this activity.
     */
    private InitFbxListener mInitListener = new InitFbxListener() {
        @Override
        public void onInit(boolean hasOneAccount) {
            if (!hasOneAccount) {
                Log.i(TAG, "No account registered");
                LoginActivity.startActivityNewAccount(MainActivity.this);
                finish();
            } else {
                // Fragment work is moved onto the UI thread because this callback may arrive on
                // another thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mIntent != null && mIntent.getExtras() != null && mIntent.getExtras().getString(EXTRA_FRAGMENT) != null) {
                            String fragmentToShow = mIntent.getExtras().getString(EXTRA_FRAGMENT);

                            if ("Browser".equals(fragmentToShow)) {
                                String destination = mIntent.getExtras().getString(EXTRA_DESTINATION);
                                if (!TextUtils.isEmpty(destination)) {
                                    String globalPath = "";
                                    // Drops the leading slash and splits the rest, so
                                    // "/Disk/Movies" gives ["Disk", "Movies"]; a trailing slash
                                    // adds no empty segment because split discards trailing empty
                                    // strings.
                                    String[] paths = destination.substring(1).split("/");
                                    for (int i = 0; i < paths.length; i++) {
                                        String path = paths[i];
                                        // Each entry gets the cumulative path, "/Disk" and then
                                        // "/Disk/Movies", encoded with CryptoUtils.encode, so the
                                        // breadcrumb can jump back to any level.
                                        globalPath += "/" + path;
                                        FileInfo fileInfo = new FileInfo();
                                        fileInfo.name = path;
                                        fileInfo.path = CryptoUtils.encode(globalPath);
                                        mDestinations.add(fileInfo);
                                    }
                                    // Opens the deepest folder, which is the last entry pushed.
                                    showBrowserFragment(null, false);
                                } else {
                                    // With no path given, the screen acts as a folder picker: the
                                    // destination bottom bar is shown over the partitions list,
                                    // and the chosen path is returned through setResult.
                                    showBottomBlock(BrowserFragment.BrowserMode.DEST);
                                    selectItem(NavigationDrawerAdapter.NAV_PART_DISK_POS);
                                }
                            } else {
                                // Any other fragment name falls back to the saved drawer position.
                                selectItem(mCurrentPosition);
                            }
                        } else {
                            selectItem(mCurrentPosition);
                        }
                    }
                });
            }
        }
    };

    /**
     * Last connection config fetched by showDistantAccessDialog; onDialogPositiveClick flips its
     * remoteAccess flag and sends it back, so it is only set after that fetch.
     */
    protected ConnectionConfig mConfig;

    /**
     * Shows the premium banner in the drawer only for premium users and, for them, sends five
     * analytics events describing how premium features are configured.
     */
    private void showPremiumInfo() {
        boolean isPremiumUser = PremiumUtils.isQuickPremiumUser(this);
        TextView premiumInfo = (TextView) findViewById(R.id.premium_info);
        premiumInfo.setVisibility(isPremiumUser ? View.VISIBLE : View.GONE);
        if (isPremiumUser) {
            FbxAccounts.Account account = SharedPreferencesUtils.getAccount(this).getCurrentAccount();
            KaliciPattern dlPattern = SharedPreferencesUtils.getDownloadPattern(this);

            // Reports the number of stored download patterns, or 0 when none are saved.
            TagManager.get(null).send(new HitBuilders.EventBuilder()
                    .setCategory("Premium")
                    .setAction("Account")
                    .setLabel("Download patterns")
                    .setValue(dlPattern != null ? dlPattern.size() : 0)
                    .build());

            TagManager.get(null).send(new HitBuilders.EventBuilder()
                    .setCategory("Premium")
                    .setAction("Account")
                    .setLabel("Recent locations")
                    .setValue(account.getNbRecentLocation())
                    .build());

            // Booleans are sent as event values 1 or 0; the local-download notification flag
            // defaults to true and the pattern flag to false.
            TagManager.get(null).send(new HitBuilders.EventBuilder()
                    .setCategory("Premium")
                    .setAction("Account")
                    .setLabel("Show notification")
                    .setValue(SharedPreferencesUtils.get(getApplicationContext(), SharedPreferencesUtils.PreferencesKey.show_download_local, true) ? 1 : 0)
                    .build());

            TagManager.get(null).send(new HitBuilders.EventBuilder()
                    .setCategory("Premium")
                    .setAction("Account")
                    .setLabel("Use Pattern")
                    .setValue(SharedPreferencesUtils.get(this, SharedPreferencesUtils.PreferencesKey.USE_PATTERN, false) ? 1 : 0)
                    .build());

            // -1 is used when no sort was saved; Download.Order.getOrder maps the id to an order
            // whose name becomes the event label.
            int downloadSortId = SharedPreferencesUtils.get(this, SharedPreferencesUtils.PreferencesKey.DL_SORT_ID, -1);
            Download.Order order = Download.Order.getOrder(downloadSortId);
            boolean reverseOrder = SharedPreferencesUtils.get(this, SharedPreferencesUtils.PreferencesKey.IS_REVERSE_DL_SORT, false);

            TagManager.get(null).send(new HitBuilders.EventBuilder()
                    .setCategory("Premium")
                    .setAction("Sorting")
                    .setLabel(order.name())
                    .setValue(reverseOrder ? 1 : 0)
                    .build());
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps every base context in CalligraphyContextWrapper, so views inflated in this
        // activity go through that library's font handling.
        super.attachBaseContext(new CalligraphyContextWrapper(newBase));
    }

    /**
     * Requests permissions, then fetches the connection config without waiting on the first call.
     * Only when remote access is off does it show DistantAccessDialog; that dialog's confirmation
     * is handled in onDialogPositiveClick using the saved mConfig.
     */
    public void showDistantAccessDialog() {
        FreeboxLoginRpc.getInstance().requestPerms(this);

        FreeboxConnectionRpc.getInstance().getConfig(this, new FbxListener<ConnectionConfig>() {
            @Override
            public void onRetrieved(ConnectionConfig config) {
                mConfig = config;

                if (!config.remoteAccess) {
                    FragmentManager fm = getSupportFragmentManager();
                    DistantAccessDialog dialog = new DistantAccessDialog();
                    dialog.show(fm, DistantAccessDialog.class.getSimpleName());
                } else {
                    Crouton.makeText(MainActivity.this, "Already activated", Style.ALERT).show();
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_general_settings, menu);
        return true;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (!mIsNavDrawerHidden) {
            // Sync the toggle state after onRestoreInstanceState has occurred.
            mDrawerToggle.syncState();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggls
        if (!mIsNavDrawerHidden) {
            mDrawerToggle.onConfigurationChanged(newConfig);
        }
    }

    /* Called whenever we call invalidateOptionsMenu() */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        isDrawerOpen();
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the account spinner in list navigation. The current account is ignored, the last
     * entry starts adding an account, and any other entry becomes the current account. Closing the
     * drawers afterwards triggers onDrawerClosed, which restores standard navigation and stops
     * polling.
     */
    private ActionBar.OnNavigationListener mAccountsCallback = new ActionBar.OnNavigationListener() {
        @Override
        public boolean onNavigationItemSelected(int itemPosition, long itemId) {
            boolean consume;
            if (itemPosition == FreeboxRpc.getAccounts().getCurrentAccountPosition()) {
                consume = false;
            } else if (itemPosition == mAccounts.size() - 1) {
                LoginActivity.startActivityNewAccount(MainActivity.this);
                mDrawerLayout.closeDrawers();
                consume = true;
            } else {
                FreeboxRpc.changeCurrentAccount(MainActivity.this, mAccounts.get(itemPosition));
                mDrawerLayout.closeDrawers();
                consume = true;
            }
            return consume;
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar home/up action should open or close the drawer.
        if (item.getItemId() == android.R.id.home) {
            // Without a drawer, Home closes the screen; otherwise it toggles the drawer. The Home
            // case still falls through to super, whose return value is used.
            if (mIsNavDrawerHidden) {
                finish();
            } else {
                if (isDrawerOpen()) {
                    mDrawerLayout.closeDrawer(mNavDrawer);
                } else {
                    mDrawerLayout.openDrawer(mNavDrawer);
                }
            }
        } else if (item.getItemId() == R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Inside the browser, back climbs one folder instead of leaving; from the top folder it
        // returns to the partitions list.
        if (mFragment instanceof BrowserFragment) {
            onBrowserFragmentBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    private void onBrowserFragmentBackPressed() {
        // Expects the stack to hold the shown folder. Popping it reopens the new top with the
        // slide-right animation: [Disk, Movies] becomes [Disk] and Disk is shown, while [Disk]
        // becomes empty and the partitions list is selected.
        mDestinations.remove(mDestinations.size() - 1);
        if (!mDestinations.isEmpty()) {
            showBrowserFragment(null, true);
        } else {
            selectItem(NavigationDrawerAdapter.NAV_PART_DISK_POS);
        }
    }

    private void onBrowserFragmentBreadcrumb(FileInfo fileInfo) {
        // Tapping the current, last crumb does nothing. Otherwise everything after the tapped
        // entry is cut through a subList view, which removes it from mDestinations itself: [Disk,
        // Movies, Series] with Disk tapped keeps [Disk]. If the entry is not found, indexOf gives
        // -1, subList(0, size) clears everything, and the partitions list is shown.
        if (!mDestinations.get(mDestinations.size() - 1).equals(fileInfo)) {
            int indexOf = mDestinations.indexOf(fileInfo);
            List<FileInfo> subList = mDestinations.subList(indexOf + 1, mDestinations.size());
            subList.clear();

            if (!mDestinations.isEmpty()) {
                showBrowserFragment(null, true);
            } else {
                selectItem(NavigationDrawerAdapter.NAV_PART_DISK_POS);
            }
        }
    }

    private void onBrowserFragmentUp() {
        // Up and back share one path, so the arrow and the key always land on the same folder.
        onBrowserFragmentBackPressed();
    }

    @Override
    protected void onResume() {
        // Error callbacks are registered only between onResume and onPause, so API errors raised
        // while paused are not shown by this activity.
        FreeboxRpc.addErrorListener(mErrorListener);
        RatingUtils.showRate(this);
        super.onResume();
    }

    @Override
    protected void onPause() {
        FreeboxRpc.removeErrorListener(mErrorListener);
        // Polling must stop here because the drawer can stay open while paused, and mStatChecker
        // would otherwise keep rescheduling itself.
        stopRepeatingDlStat();
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult => requestCode:" + requestCode + ", resultCode;" + resultCode + ", data:" + data);

        // 1001 is the request code used by purchasePremium, so only purchase-flow results are
        // handled.
        if (requestCode == 1001) {
            // RESPONSE_CODE defaults to -1 when missing. With RESULT_OK, a negative code shows no
            // message at all, 0 means success, and positive codes show the in-app error.
            int responseCode = data.getIntExtra("RESPONSE_CODE", -1);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            data.getStringExtra("INAPP_DATA_SIGNATURE");
            Log.w(TAG, "data => resultCode:" + resultCode + ", responseCode:" + responseCode);
            try {
                if (resultCode == Activity.RESULT_OK) {
                    if (responseCode == 0) {
                        if (purchaseData != null) {
                            // A successful purchase must carry purchase JSON with a productId;
                            // malformed JSON or a missing key throws JSONException, and the error
                            // is shown instead.
                            JSONObject jo = new JSONObject(purchaseData);
                            String sku = jo.getString("productId");
                            Log.d(TAG, "You have bought the " + sku + ". Excellent choice, adventurer!");
                            Crouton.makeText(this, "\n" + getString(R.string.premium_user) + "\n", Style.INFO).show();
                            // Marks the user as premium by storing an HMAC-SHA1 of
                            // PremiumUtils.MSG under the $_$ preference key.
                            String hash = CryptoUtils.hmacSHA1("HMAC_KEY_PLACEHOLDER", PremiumUtils.MSG);
                            SharedPreferencesUtils.set(getApplicationContext(), SharedPreferencesUtils.PreferencesKey.$_$, hash);
                        } else {
                            Crouton.makeText(this, "\n" + getString(R.string.inapp_error) + "\n", Style.ALERT).show();
                        }
                    } else if (responseCode > 0) {
                        Crouton.makeText(this, "\n" + getString(R.string.inapp_error) + "\n", Style.ALERT).show();
                    }
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    // A cancelled purchase is reported with the same error message as a failed
                    // one.
                    Crouton.makeText(this, "\n" + getString(R.string.inapp_error) + "\n", Style.ALERT).show();
                }
            } catch (JSONException e) {
                Crouton.makeText(this, "\n" + getString(R.string.inapp_error) + "\n", Style.ALERT).show();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only the drawer position survives recreation; the browser stack in mDestinations is not
        // saved.
        outState.putInt(MENU_ITEM_SELECTED, mCurrentPosition);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Reads the live drawer state; mStatChecker and the Home handler depend on it.
     */
    public boolean isDrawerOpen() {
        return mDrawerLayout.isDrawerOpen(mNavDrawer);
    }

    private class DrawerItemClickListener implements ExpandableListView.OnChildClickListener, ExpandableListView.OnGroupClickListener {

        @Override
        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
            // Returning false leaves child clicks unconsumed; partition children are not routed to
            // selectItem here.
            return false;
        }

        @Override
        public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
            // Re-tapping the shown entry only closes the drawer, so its fragment is not swapped
            // again.
            if (mCurrentPosition == groupPosition) {
                mDrawerLayout.closeDrawer(mNavDrawer);
            } else {
                selectItem(groupPosition);
            }
            // Returning true consumes group clicks, so tapping a header never expands or collapses
            // it; group 1 is expanded programmatically by retrievePartitions.
            return true;
        }
    }

    /**
     * Swaps fragments in the main content view
     */
    public void selectItem(final int position) {
        // The whole swap runs through runTillSucceededWithoutIllegalStateException on the current
        // thread's looper. The first attempt is synchronous; an IllegalStateException reposts it
        // until it succeeds or the activity is finishing or destroyed.
        runTillSucceededWithoutIllegalStateException(MainActivity.this, new Handler(Looper.myLooper()), new Runnable() {
            @Override
            public void run() {
                MainActivity.this.findViewById(R.id.content_frame).setBackgroundResource(R.color.app_bg);
                // Leaving the browser collapses the breadcrumb; hideBreadcrumb also empties
                // mDestinations, but only if the breadcrumb was visible.
                hideBreadcrumb();
                boolean showPopBackStackAnimation = false;
                FragmentManager fragmentManager = getSupportFragmentManager();
                // Fragments are tagged with their position, so one already in the manager is
                // reused instead of recreated.
                Fragment oldFragment = fragmentManager.findFragmentByTag(String.valueOf(position));
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                if (oldFragment == null) {
                    // An unlisted position leaves mFragment as it was, so the previous fragment is
                    // shown again while the title still comes from mMenuTitles.
                    switch (position) {
                        case NavigationDrawerAdapter.NAV_DL_POS:
                            mFragment = DownloadsFragment.newInstance();
                            break;
                        case NavigationDrawerAdapter.NAV_PART_DISK_POS:
                            // Returning from the browser to the partitions list uses the
                            // slide-right animation, so it looks like a back step.
                            showPopBackStackAnimation = mFragment instanceof BrowserFragment;
                            mFragment = new PartDiskFragment();
                            break;
                        case NavigationDrawerAdapter.NAV_FEED_POS:
                            mFragment = FeedFragment.newInstance();
                            break;
                        case NavigationDrawerAdapter.NAV_PREMIUM_POS:
                            mFragment = new PremiumFragment();
                            break;
                        case NavigationDrawerAdapter.NAV_DEBUG_POS:
                            mFragment = new DebugFragment();
                            break;
                        case NavigationDrawerAdapter.NAV_STATE_POS:
                            mFragment = new FreeboxStateFragment();
                            break;
                    }
                } else {
                    mFragment = oldFragment;
                }

                // An already added fragment is only shown; otherwise it replaces whatever is in
                // content_frame, including an untagged browser fragment.
                if (mFragment.isAdded()) {
                    transaction.show(mFragment);
                } else {
                    if (showPopBackStackAnimation) {
                        transaction.setCustomAnimations(R.anim.translate_in_right, R.anim.translate_out_right);
                    }
                    transaction.replace(R.id.content_frame, mFragment, String.valueOf(position));
                }
                // commitAllowingStateLoss does not throw when state was already saved; in that
                // case the swap is simply not part of the saved state.
                transaction.commitAllowingStateLoss();


                mDrawerList.setItemChecked(position, true);

                mCurrentPosition = position;
                // The title comes from the menu array, so position must be a valid index into
                // R.array.menu_items.
                setTitle(mMenuTitles[position]);
                mDrawerLayout.closeDrawer(mNavDrawer);
            }
        });
    }

    @Override
    public void updateBreadcrumb(final String currentPath) {
        // Rebuilds one TextView per stack entry on every call; an empty stack hides the bar
        // instead.
        if (!mDestinations.isEmpty()) {
            mBreadCrumb.removeAllViews();
            for (int i = 0; i < mDestinations.size(); i++) {
                final FileInfo fileInfo = mDestinations.get(i);

                TextView view = (TextView) View.inflate(this, R.layout.browser_breadcrumb_item, null);
                view.setMovementMethod(LinkMovementMethod.getInstance()); // necessary to click on spannables
                // Every crumb after the first starts with " > ", giving "Disk" and then " >
                // Movies".
                SpannableString s = new SpannableString(((i == 0) ? "" : " > ") + fileInfo.name);

                if (i != 0) {
                    // Greys characters 0 to 2, the space and the arrow, leaving the name in the
                    // default colour.
                    s.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.grey_55)), 0, 2, 0);
                }

                // all but last
                if (i != mDestinations.size() - 1) {
                    // The clickable span starts after the 3-character prefix (at 0 for the first
                    // crumb), so only the name is tappable and jumps to that level via
                    // onBrowserFragmentBreadcrumb; fileInfo is captured separately on each loop
                    // pass.
                    s.setSpan(new ClickableSpan() {

                        @Override
                        public void onClick(View view) {
                            onBrowserFragmentBreadcrumb(fileInfo);
                        }

                        @Override
                        public void updateDrawState(TextPaint drawState) {
                            // Replaces the link styling entirely; only the background colour is
                            // set on the paint.
                            drawState.bgColor = getResources().getColor(R.color.browser_header);
                        }
                    }, (i == 0) ? 0 : 3, s.length(), 0);
                }

                view.setText(s, TextView.BufferType.SPANNABLE);

                if (mDestinations.size() > 1 && i == mDestinations.size() - 1) {
                    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    mBreadCrumb.addView(view, params);
                } else {
                    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);

                    mBreadCrumb.addView(view, params);
                }
            }

            if (mBreadCrumb.getParent() instanceof HorizontalScrollView) {
                final HorizontalScrollView parent = (HorizontalScrollView) mBreadCrumb.getParent();
                // Scrolls after layout via post so the deepest crumb is in view; scrolling
                // immediately would use the old width.
                parent.post(new Runnable() {
                    @Override
                    public void run() {
                        parent.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
                    }
                });
            }

            if (mBreadcrumbCont.getVisibility() == View.GONE) {
                // The bar is set to zero height before becoming visible, then grown to 48 dp over
                // 150 ms after a 50 ms delay. This only happens when it was GONE, so repeated
                // updates do not re-animate.
                mBreadcrumbCont.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 0));
                mBreadcrumbCont.setVisibility(View.VISIBLE);

                ResizeAnimation resize = new ResizeAnimation(mBreadcrumbCont, ConvUtils.dpToPx(48));
                resize.setDuration(150);
                resize.setInterpolator(new AccelerateDecelerateInterpolator());
                resize.setStartOffset(50);
                mBreadcrumbCont.startAnimation(resize);
            }
        } else {
            hideBreadcrumb();
        }
    }

    private void hideBreadcrumb() {
        // Does nothing when the bar is already GONE, which also leaves mDestinations untouched;
        // otherwise it clears the stack and crumbs and shrinks the bar to 0 before hiding it.
        if (mBreadcrumbCont.getVisibility() != View.GONE) {
            mDestinations.clear();
            mBreadCrumb.removeAllViews();

            ResizeAnimation resize = new ResizeAnimation(mBreadcrumbCont, 0);
            resize.setDuration(150);
            resize.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The bar becomes GONE only after the shrink ends; updateBreadcrumb tests for
                    // GONE to decide whether to animate in again.
                    mBreadcrumbCont.setVisibility(View.GONE);
                }
            });
            mBreadcrumbCont.startAnimation(resize);
        }
    }

    @Override
    public void openFolder(FileInfo fileInfo) {
        // Pushes the folder and opens it with the forward slide; the breadcrumb shows it once
        // updateBreadcrumb runs.
        mDestinations.add(fileInfo);
        showBrowserFragment(null, false);
    }

    @Override
    public void onDiskPartitionSelected(DiskPartition diskPart) {
        // A partition becomes the stack's root entry, named by its label; the fragment itself is
        // built from the partition rather than from the path.
        FileInfo fileInfo = new FileInfo();
        fileInfo.path = diskPart.path;
        fileInfo.name = diskPart.label;
        mDestinations.add(fileInfo);
        showBrowserFragment(diskPart, false);
    }

    @Override
    public String getCurrentDirName() {
        // Returns an empty string when no folder is open; showBottomBlock uses that to show the
        // choose-a-folder prompt and hide its buttons.
        return !mDestinations.isEmpty() ? mDestinations.get(mDestinations.size() - 1).name : "";
    }

    public String getCurrentDirPath() {
        // Path of the shown folder as stored in FileInfo.path (encoded for entries built from
        // EXTRA_DESTINATION); used as the move target and as the returned destination.
        return !mDestinations.isEmpty() ? mDestinations.get(mDestinations.size() - 1).path : "";
    }

    @Override
    public List<FileInfo> getSelectedItems() {
        return mBrowserSelectedItems;
    }

    @Override
    public void setSelectedItems(List<FileInfo> items) {
        // Stores the caller's list reference as is.
        mBrowserSelectedItems = items;
    }

    private List<FileInfo> mBrowserSelectedItems;

    /**
     * Always creates a new BrowserFragment with no tag and no back stack. pop picks the
     * slide-right pair used for going up; otherwise slide-left is used for going deeper. With no
     * partition it opens the top of mDestinations, which must not be empty.
     */
    public void showBrowserFragment(DiskPartition diskPart, boolean pop) {
        // Create the fragment
        FragmentManager fragmentManager = getSupportFragmentManager();

        if (diskPart != null) {
            mFragment = BrowserFragment.newInstance(diskPart);
        } else {
            String destination = mDestinations.get(mDestinations.size() - 1).path;
            mFragment = BrowserFragment.newInstance(destination);
        }

        // Insert the fragment by replacing any existing fragment
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (pop) {
            transaction.setCustomAnimations(R.anim.translate_in_right, R.anim.translate_out_right);
        } else {
            transaction.setCustomAnimations(R.anim.translate_in_left, R.anim.translate_out_left);
        }
        transaction.replace(R.id.content_frame, mFragment).commitAllowingStateLoss();
    }

    @Override
    public void setTitle(CharSequence title) {
        mTitle = title;
        getActionBar().setTitle(mTitle);
    }

    /**
     * Relays API errors to the UI. Nothing is done once the activity is finishing; otherwise the
     * error is shown here on the UI thread, then forwarded to the current fragment if it also
     * listens.
     */
    private IErrorListener mErrorListener = new IErrorListener() {
        @Override
        public void onFatalError(final String msg) {
            if (!MainActivity.this.isFinishing()) {
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        apiFatalError(msg);
                        // mFragment is read when the runnable runs, so the fragment on screen at
                        // that moment receives the error.
                        if (mFragment instanceof IErrorListener) {
                            ((IErrorListener) mFragment).onFatalError(msg);
                        }
                    }
                });
            }
        }

        @Override
        public void onError(final String msg) {
            if (!MainActivity.this.isFinishing()) {
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        apiError(msg);
                        if (mFragment instanceof IErrorListener) {
                            ((IErrorListener) mFragment).onError(msg);
                        }
                    }
                });
            }
        }
    };

    /**
     * A null message falls back to the unknown-error string on screen, while the analytics label
     * receives the raw msg, which may be null.
     */
    public void apiError(String msg) {
        Crouton.makeText(this, msg != null ?
                "\n" + msg + "\n" :
                "\n" + getString(R.string.err_unknown_error) + "\n", Style.ALERT).show();

        TagManager.get(null).send(new HitBuilders.EventBuilder()
                .setCategory("error")
                .setAction("api")
                .setLabel(msg)
                .build());
    }

    public void apiFatalError(String msg) {
        // Fatal errors use an alert that stays until tapped; the tap refreshes the current
        // fragment when it is refreshable and hides the alert.
        Style style = new Style.Builder(Style.ALERT)
                .setConfiguration(new de.keyboardsurfer.android.widget.crouton.Configuration.Builder()
                        .setDuration(de.keyboardsurfer.android.widget.crouton.Configuration.DURATION_INFINITE).build())
                .build();

        final Crouton crouton = Crouton.makeText(this, msg != null ?
                "\n" + msg + "\n" :
                "\n" + getString(R.string.err_unknown_error) + "\n", style);

        crouton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                refreshFragment();
                Crouton.hide(crouton);
            }
        }).show();

        TagManager.get(null).send(new HitBuilders.EventBuilder()
                .setCategory("error")
                .setAction("fatal api")
                .setLabel(msg)
                .build());
    }

    // Implements NoticeDialogV4Listener

    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        // Kept in mDialog so the helpers can read its fields; each helper casts mFragment, so the
        // matching fragment must be showing.
        mDialog = dialog;

        if (mDialog instanceof CreateDirDialog) {
            createDir();
        } else if (mDialog instanceof RenameFileDialog) {
            renameFile();
        } else if (mDialog instanceof AddFeedDialog) {
            addNewFeed();
        } else if (mDialog instanceof DistantAccessDialog) {
            // Enables remote access on the config fetched by showDistantAccessDialog, the only
            // code in this class that shows this dialog, and sends it back with a null listener.
            Crouton.makeText(this, "Activate", Style.ALERT).show();
            mConfig.remoteAccess = true;
            FreeboxConnectionRpc.getInstance().updateConfig(this, mConfig, null);
        }
    }

    /**
     * Requires the browser to be showing: mFragment is cast to BrowserFragment and mDialog to
     * RenameFileDialog.
     */
    public void renameFile() {
        ((BrowserFragment) mFragment).renameFile(((RenameFileDialog) mDialog).getPath(), ((RenameFileDialog) mDialog).getNewName());
    }

    /**
     * Same contract as renameFile, with a CreateDirDialog supplying the folder name.
     */
    public void createDir() {
        ((BrowserFragment) mFragment).createDir(((CreateDirDialog) mDialog).getDirName());
    }

    /**
     * Requires FeedFragment to be on screen; the new feed value comes from AddFeedDialog.
     */
    public void addNewFeed() {
        ((FeedFragment) mFragment).addNewFeed(((AddFeedDialog) mDialog).getValue());
    }

    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {

    }

    public void updateFreeboxConfig(DownloadConfig config) {

    }

    /**
     * Sums unread counts over all feeds: feeds with 2 and 3 unread give "5 feeds unread"; an empty
     * list shows nothing.
     */
    public void retrieveFeeds() {
        FreeboxDownloadRpc.getInstance().getFeeds(this, new FbxListener<List<DownloadFeed>>() {
            @Override
            public void onRetrieved(List<DownloadFeed> results) {
                int nbUnread = 0;
                if (!results.isEmpty()) {
                    for (DownloadFeed dlFeed : results) {
                        nbUnread += dlFeed.nb_unread;
                    }
                    Toast.makeText(MainActivity.this, nbUnread + " feeds unread", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    public void retrievePartitions() {
        // Turns each partition into a drawer child under header 1, then expands that group with
        // animation.
        FreeboxFileRpc.getInstance().getPartitions(this, new FbxListener<ArrayList<DiskPartition>>() {
            @Override
            public void onRetrieved(ArrayList<DiskPartition> results) {
                List<NavDrawerModel> partDisk = new ArrayList<>();
                for (DiskPartition diskPart : results) {
                    partDisk.add(new NavDrawerModel(diskPart));
                }
                mAdapter.addChildToGroup(mListDataHeader.get(1), partDisk);
                mDrawerList.expandGroup(1, true);
            }
        });
    }

    // Refreshes the UP/DL stats while the drawer stays open
    private Runnable mStatChecker = new Runnable() {
        @Override
        public void run() {
            // Each tick fires one asynchronous stat request without waiting for the previous
            // answer.
            retrieveDlStat();
            if (isDrawerOpen()) {
                // Reschedules itself every 1.5 s only while the drawer is open, so a missed close
                // event still ends polling on the next tick.
                mHandler.postDelayed(mStatChecker, 1500L);
            } else {
                stopRepeatingDlStat();
            }
        }
    };

    public void startRepeatingDlStat() {
        Log.i(TAG, "Start repeating download for UP/DL stats");
        // The first tick runs at once on the caller's thread; later ticks run on mHandler.
        mStatChecker.run();
    }

    void stopRepeatingDlStat() {
        // Only the values reset to "--"; the unit labels keep their last text.
        mDlValue.setText("--");
        mSdValue.setText("--");

        Log.i(TAG, "Stop repeating download for UP/DL stats");
        // Removes pending ticks; a tick already running can still reschedule if the drawer is open
        // at that moment.
        mHandler.removeCallbacks(mStatChecker);
    }

    private void refreshFragment() {
        if (mFragment instanceof RefreshableFragment) {
            ((RefreshableFragment) mFragment).refresh();
        }
    }

    public void retrieveDlStat() {
        FreeboxDownloadRpc.getInstance().getStat(this, new FbxListener<DownloadStat>() {
            @Override
            public void onRetrieved(DownloadStat stat) {
                // Each rate is split into a display value and a unit by
                // ConvUtils.getHumanSizeSpeed; rx feeds the receive labels and tx the seeding
                // ones.
                Pair<String, String> dlSpeed = ConvUtils.getHumanSizeSpeed(stat.rxRate);
                mDlValue.setText(dlSpeed.first);
                mDlUnit.setText(dlSpeed.second);

                Pair<String, String> sdSpeed = ConvUtils.getHumanSizeSpeed(stat.txRate);
                mSdValue.setText(sdSpeed.first);
                mSdUnit.setText(sdSpeed.second);

                // The same response also carries the unread RSS count, which is pushed to the
                // drawer adapter.
                mAdapter.updateNbUnreadRssItem(stat.nbRssItemsUnread);
            }
        });
    }

    public void purchasePremium() {
        PendingIntent pendingIntent;
        try {
            // The purchase flow runs through startIntentSenderForResult with request code 1001,
            // whose result onActivityResult handles; a null intent is only logged.
            pendingIntent = PremiumUtils.getPremiumPendingIntent(this);
            if (pendingIntent != null) {
                startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(),
                        Integer.valueOf(0), Integer.valueOf(0),
                        Integer.valueOf(0));
            } else {
                Log.w(TAG, "Can't purchasePremium, the product must be already purchased. (pendingIntent is null)");
            }
        } catch (IntentSender.SendIntentException e) {
        }
    }

    @Override
    public void showBottomBlock(BrowserFragment.BrowserMode mode) {
        // Sets the mode first, because the no-argument overload reads mMode.
        mMode = mode;
        showBottomBlock();
    }

    @Override
    public void showBottomBlock() {
        // Refreshes the bottom bar for MOVE or DEST; NONE leaves it untouched.
        if (mMode != BrowserFragment.BrowserMode.NONE) {
            final View moveContainer = MainActivity.this.findViewById(R.id.bottom_block_cont);
            final TextView line1TV = (TextView) moveContainer.findViewById(R.id.line1);
            final TextView line2TV = (TextView) moveContainer.findViewById(R.id.line2);
            final ImageView moveCancelBtn = (ImageView) moveContainer.findViewById(R.id.cancel);
            final ImageView moveOkBtn = (ImageView) moveContainer.findViewById(R.id.validate);
            final List<FileInfo> files = getSelectedItems();

            String line1 = "", line2 = "";

            final String dirName = getCurrentDirName();
            switch (mMode) {
                case MOVE:
                    // line1 names the single selected item or gives a count; with no selection it
                    // stays empty, and the view keeps its previous text.
                    if (files.size() == 1) {
                        line1 = getString(R.string.move_item, files.get(0).name);
                    } else if (files.size() > 1) {
                        line1 = getString(R.string.move_items, files.size());
                    }

                    // Without an open folder, for example on the partitions list, the user is
                    // asked to pick one and both buttons are hidden; once inside a folder, they
                    // appear.
                    if (TextUtils.isEmpty(dirName)) {
                        line2 = "<b>" + getString(R.string.browser_mode_dest_desc) + "</b>";
                        moveCancelBtn.setVisibility(View.GONE);
                        moveOkBtn.setVisibility(View.GONE);
                    } else {
                        line2 = "<b>" + getString(R.string.move_item_destination, dirName) + "</b>";
                        moveCancelBtn.setVisibility(View.VISIBLE);
                        moveOkBtn.setVisibility(View.VISIBLE);
                    }
                    break;
                case DEST:
                    line1 = getString(R.string.destination);
                    if (TextUtils.isEmpty(dirName)) {
                        line2 = "<b>" + getString(R.string.browser_mode_dest_desc) + "</b>";
                        moveCancelBtn.setVisibility(View.GONE);
                        moveOkBtn.setVisibility(View.GONE);
                    } else {
                        line2 = "<b>" + getCurrentDirName() + "</b>";
                        moveCancelBtn.setVisibility(View.VISIBLE);
                        moveOkBtn.setVisibility(View.VISIBLE);
                    }
                    break;
            }
            // Both strings go through Html.fromHtml so the <b> wrapping renders bold; empty
            // strings leave the current text in place.
            if (!TextUtils.isEmpty(line1)) {
                line1TV.setText(Html.fromHtml(line1));
            }
            if (!TextUtils.isEmpty(line2)) {
                line2TV.setText(Html.fromHtml(line2));
            }
            // Only a hidden bar slides up and gets new listeners; while it is visible, calls just
            // update the text and button visibility.
            if (moveContainer.getVisibility() == View.GONE) {
                final Animation animMoveUp = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.move_up);
                final Animation animMoveDown = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.move_down);
                final View.OnClickListener moveBtnListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Listeners are detached at the first tap, so a second tap during the
                        // slide-down cannot repeat the move or finish twice.
                        moveCancelBtn.setOnClickListener(null);
                        moveOkBtn.setOnClickListener(null);
                        switch (mMode) {
                            case MOVE:
                                moveContainer.setAnimation(animMoveDown);
                                moveContainer.setVisibility(View.GONE);
                                if (view.getId() == R.id.validate) {
                                    // Moves the selected files into the shown folder with the
                                    // "overwrite" mode string; cancel only hides the bar.
                                    FreeboxFileRpc.getInstance().move(MainActivity.this, files, getCurrentDirPath(), "overwrite", new FbxListener<TaskInfo>() {
                                        @Override
                                        public void onRetrieved(TaskInfo taskInfo) {
                                            // The count is read from getSelectedItems when the
                                            // move answer arrives, not from the files list
                                            // captured at tap time.
                                            Crouton.showText(MainActivity.this,
                                                    "\n" + getResources().getQuantityString(R.plurals.x_items_moved, getSelectedItems().size(), getSelectedItems().size()) + "\n",
                                                    Style.INFO);
                                            refreshFragment();
                                        }
                                    });
                                }
                                break;
                            case DEST:

                                // Answers the caller of startActivityBrowser(activity,
                                // requestCode): validate returns the shown path in the
                                // "destination" extra, and cancel returns RESULT_CANCELED; either
                                // way the activity finishes.
                                Intent data = new Intent();
                                if (view.getId() == R.id.validate) {
                                    data.putExtra("destination", getCurrentDirPath());
                                    setResult(RESULT_OK, data);
                                } else if (view.getId() == R.id.cancel) {
                                    setResult(RESULT_CANCELED, data);
                                }
                                finish();
                                break;
                        }
                        // Resetting to NONE makes later showBottomBlock calls do nothing until a
                        // new mode is set.
                        mMode = BrowserFragment.BrowserMode.NONE;
                    }
                };

                animMoveUp.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Buttons become clickable only after the slide-up ends, so taps during
                        // the animation do nothing.
                        moveCancelBtn.setOnClickListener(moveBtnListener);
                        moveOkBtn.setOnClickListener(moveBtnListener);
                    }
                });
                moveContainer.setVisibility(View.VISIBLE);
                moveContainer.setAnimation(animMoveUp);
            }
        }
    }

    /**
     * A null activity counts as finished; isDestroyed exists only from API 17, so older devices
     * rely on isFinishing alone.
     */
    @TargetApi(17)
    public static boolean isActivityFinishingOrDestroyed(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return true;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
                && activity.isDestroyed()) {
            return true;
        } else {
            return false;
        }
    }

    // Retries the runnable on the handler as long as it throws an IllegalStateException
    private static void runTillSucceededWithoutIllegalStateException(@NonNull final Activity activity,
                                                                     @NonNull final Handler handler,
                                                                     @NonNull final Runnable runnable) {
        // On IllegalStateException the wrapper reposts itself, retrying on each handler pass until
        // it succeeds or the activity is finishing or destroyed; other exceptions propagate.
        Runnable innerRunnable = new Runnable() {
            @Override
            public void run() {
                if (!isActivityFinishingOrDestroyed(activity)) {
                    try {
                        runnable.run();
                    } catch (IllegalStateException e) {
                        handler.post(this);
                    }
                }
            }
        };
        // The first attempt is synchronous; only retries are posted to the handler.
        innerRunnable.run();
    }

    public static void startActivity(Context context) {
        // Passes -1, which adds no message extra.
        startActivityWithMessage(context, -1);
    }

    public static void startActivity(Context context, int flag, int msgId) {
        Intent intent = new Intent(context, MainActivity.class);
        // Only positive ids are stored, so 0 and -1 both mean no message; a flag of -1 keeps the
        // default intent flags.
        if (msgId > 0) {
            intent.putExtra(MSG_ID, msgId);
        }
        if (flag > -1) {
            intent.setFlags(flag);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
        }
    }

    public static void startActivityWithMessage(Context context, int msgId) {
        MainActivity.startActivity(context, -1, msgId);
    }

    /**
     * Opens the browser as a folder picker: without EXTRA_DESTINATION the init callback shows the
     * partitions list in DEST mode, and the chosen path returns in the "destination" extra.
     */
    public static void startActivityBrowser(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, MainActivity.class);
        intent.putExtra(EXTRA_FRAGMENT, "Browser");
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Opens the browser directly at destination, which must be an absolute path because its first
     * character is dropped before splitting; it starts in a new task with startActivity, so no
     * result comes back.
     */
    public static void startActivityBrowser(Activity activity, String destination) {
        Intent intent = new Intent(activity, MainActivity.class);
        intent.putExtra(EXTRA_FRAGMENT, "Browser");
        intent.putExtra(EXTRA_DESTINATION, destination);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

}
