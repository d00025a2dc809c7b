/*
 * Shows the list of downloads fetched through FreeboxDownloadRpc, with pull-to-refresh, a status
 * filter in the action bar, sort options, a turtle-mode throttling toggle, multi-select contextual
 * actions and a per-row popup. onResume loads the data with retrieveData(true), and a non-empty
 * first result starts a Handler loop that periodically starts RefreshDownloadsService. Local
 * broadcasts of FreeboxRpc.ACTION_RETRIEVE_TORRENTS reach mDownloadsRetrievedReceiver, which is
 * registered in onResume and unregistered in onPause, where the loop is also cancelled. Answers to
 * row and selection actions arrive in mDownloadListener, which replaces the adapter data. The list
 * has one header spacer, so list positions are shifted by getHeaderViewsCount() before the adapter
 * is indexed.
 */
package fr.lorvazo.kalici.ui.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import fr.lorvazo.kalici.R;
import fr.lorvazo.kalici.api.freebox.FreeboxDownloadRpc;
import fr.lorvazo.kalici.api.freebox.FreeboxRpc;
import fr.lorvazo.kalici.api.tagging.ScreenName;
import fr.lorvazo.kalici.api.tagging.TagManager;
import fr.lorvazo.kalici.billing.PremiumUtils;
import fr.lorvazo.kalici.models.freebox.FbxAccounts;
import fr.lorvazo.kalici.models.freebox.download.Download;
import fr.lorvazo.kalici.models.freebox.download.ThrottlingMode;
import fr.lorvazo.kalici.services.RefreshDownloadsService;
import fr.lorvazo.kalici.ui.activities.download.details.DownloadDetailsActivity;
import fr.lorvazo.kalici.ui.adapters.DownloadAdapter;
import fr.lorvazo.kalici.ui.adapters.FilterSpinnerAdapter;
import fr.lorvazo.kalici.ui.listeners.FbxListener;
import fr.lorvazo.kalici.ui.listeners.IErrorListener;
import fr.lorvazo.kalici.ui.listeners.RefreshableFragment;
import fr.lorvazo.kalici.ui.listeners.TurtleModeListener;
import fr.lorvazo.kalici.ui.views.OnPopupItemClickListener;
import fr.lorvazo.kalici.ui.views.Popup;
import fr.lorvazo.kalici.ui.views.PopupItem;
import fr.lorvazo.kalici.utils.SharedPreferencesUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Besides being the pull-to-refresh listener (onRefresh) and a RefreshableFragment (refresh), the
 * fragment is a View.OnClickListener that opens the row popup for R.id.action_button, and an
 * IErrorListener whose callbacks hide the progress indicator. The fragment is passed to the
 * DownloadAdapter constructor together with mDownloadListener.
 */
public class DownloadsFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, RefreshableFragment,
        View.OnClickListener, IErrorListener {
    private static final String TAG = DownloadsFragment.class.getSimpleName();

    /**
     * Bundle key under which onSaveInstanceState stores the selected filter index and
     * onActivityCreated reads it back.
     */
    private static final String STATE_SELECTED_NAVIGATION_ITEM = "fr.lorvazo.kalici.STATE_SELECTED_NAVIGATION_ITEM";

    /**
     * Item ids given to PopupItem instances and matched by the switch in showActionsPopup; the ids
     * only need to be distinct from one another.
     */
    private static final int ACTION_RESUME = 0;
    private static final int ACTION_RETRY = 1;
    private static final int ACTION_REMOVE_DL = 2;
    private static final int ACTION_REMOVE_FILES = 3;
    private static final int ACTION_DESTINATION = 4;
    private static final int ACTION_DETAILS = 5;

    private ImageView mActionButton;
    private ListView mListView;
    private ProgressBar mProgress;
    private TextView mEmpty;
    private MenuItem mTurtleModeButton;
    private DownloadAdapter mAdapter;
    /**
     * Local view of the throttling state: the turtle menu item flips it, showTurtleMode picks the
     * icon from it, and updateTurtleMode sends SLOW when it is true and NORMAL otherwise.
     */
    private boolean mTurtleMode;
    private MenuItem mRefreshButton;
    private SwipeRefreshLayout mSwipeLayout;
    /**
     * Created when the field is initialised, so it posts to the looper of the thread that
     * constructs the fragment; the refresh runnables run there.
     */
    private Handler mRefreshHandler = new Handler();
    /**
     * The runnable of the current refresh loop; cancelRefreshDownloads removes only the runnable
     * held in this field.
     */
    private Runnable mRefreshRunnable;
    /**
     * Duration in milliseconds of the fades for the list, the empty view and the progress bar,
     * read in onCreate from config_shortAnimTime.
     */
    private int mShortAnimationDuration;
    private MenuItem mSortButton;

    private ActionBar.OnNavigationListener mNavCallback;
    private ArrayAdapter<Download.DownloadStatus> mSpinnerAdapter;
    /**
     * Position in the status filter list; onActivityCreated defaults it to the last entry, saved
     * state overrides that, and the navigation callback updates it on each selection.
     */
    private int mCurrentSelectedNavigationItem;
    private boolean mNaviFirstHit = true;

    /**
     * Create a new instance of DownloadsFragment.
     */
    public static DownloadsFragment newInstance() {
        DownloadsFragment f = new DownloadsFragment();
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Without this flag the framework would not call onCreateOptionsMenu, onPrepareOptionsMenu
        // or onOptionsItemSelected for this fragment.
        setHasOptionsMenu(true);
        mShortAnimationDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null parent means the layout parameters declared on the root element
        // are not resolved against the container.
        View root = inflater.inflate(R.layout.fragment_downloads, null);

        // Views
        mListView = (ListView) root.findViewById(android.R.id.list);
        // The list, progress bar and empty text use the platform ids android.R.id.list, progress
        // and empty.
        mProgress = (ProgressBar) root.findViewById(android.R.id.progress);
        mEmpty = (TextView) root.findViewById(android.R.id.empty);

        // Pull to refresh
        mSwipeLayout = (SwipeRefreshLayout) root.findViewById(R.id.swipe_container);
        mSwipeLayout.setColorSchemeColors(getResources().getIntArray(R.array.progress_colors));
        // A swipe calls onRefresh, which reloads with firstLaunch false, so a second refresh loop
        // is never started.
        mSwipeLayout.setOnRefreshListener(this);

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The list stays hidden until the first non-empty load fades it in from retrieveData.
        mListView.setVisibility(View.GONE);
        mAdapter = new DownloadAdapter(getActivity(), mDownloadListener, this);

        // Add some space on the top and bottom of listview: one View each, neither selectable
        mListView.addHeaderView(newSpacer(), null, false);
        // Header and footer are added before setAdapter, which older platform versions require;
        // the one header is why every position below subtracts getHeaderViewsCount().
        mListView.addFooterView(newSpacer(), null, false);

        mListView.setAdapter(mAdapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list position is turned into an adapter index: position 1 becomes index 0.
                // The header at 0 gives -1 and the footer at count+1 gives count, and both fail
                // the range check.
                int realPosition = position - mListView.getHeaderViewsCount();
                if (realPosition >= 0 && realPosition < mAdapter.getCount()) {
                    Download dl = mAdapter.getItem(realPosition);
                    // Opens the detail screen for the tapped download and then logs a UX click
                    // event.
                    DownloadDetailsActivity.startActivity(getActivity(), dl);

                    TagManager.get(ScreenName.DOWNLOAD).send(new HitBuilders.EventBuilder()
                            .setCategory("UX").setAction("click")
                            .setLabel("Download details")
                            .build());
                }
            }
        });

        // Enable pull to refresh only if listview is at the top
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {}

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Offset of the first visible child's top edge; it is 0 when the list has no
                // children, so an empty list can still be pulled.
                int topRowVerticalPosition = (mListView == null || mListView.getChildCount() == 0) ? 0 : mListView
                        .getChildAt(0).getTop();
                // Refresh is enabled only when the very top is shown: with the first row visible
                // but scrolled by 10 px the top is -10 and the swipe is disabled.
                mSwipeLayout.setEnabled(firstVisibleItem == 0 && topRowVerticalPosition >= 0);
            }
        });

        // A long press starts an action mode in which several rows can be checked, and the
        // listener below drives it.
        mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        mListView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Returning false tells the framework that the menu was not changed here;
                // visibility is updated in onItemCheckedStateChanged instead.
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Re-enables the pull-to-refresh that onCreateActionMode turned off for the
                // duration of the selection.
                mSwipeLayout.setEnabled(true);
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.cab_download, menu);
                // Swiping is blocked while rows are being selected.
                mSwipeLayout.setEnabled(false);
                return true;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, final MenuItem item) {
                // This stays false for the remove placeholder and for an empty selection, and the
                // framework then treats the click as unhandled.
                boolean performAction = false;

                if (item.getItemId() == R.id.action_remove_choice) {
                    // Do nothing, just a placeholder, action is in sub menu
                } else {
                    final List<Download> files = new ArrayList<>();
                    SparseBooleanArray checkedItemPositions = mListView.getCheckedItemPositions();
                    // Walks every list position, header and footer included, and shifts each
                    // checked one by the header count: checked positions 1 and 3 become adapter
                    // items 0 and 2.
                    for (int i = 0; i < mListView.getCount(); i++) {
                        if (checkedItemPositions.get(i)) {
                            int realPosition = i - mListView.getHeaderViewsCount();
                            files.add(mAdapter.getItem(realPosition));
                        }
                    }

                    if (!files.isEmpty()) {
                        performAction = true;

                        // Both removal choices go through a confirmation dialog; files and item
                        // are captured, so the dialog acts on the selection made at click time
                        // even after the action mode has ended.
                        if (item.getItemId() == R.id.action_remove
                                || item.getItemId() == R.id.action_remove_with_local_data) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            // The dialog title and message depend on whether the local data is
                            // removed too.
                            builder.setTitle(item.getItemId() == R.id.action_remove ? R.string.remove_download
                                    : R.string.remove_download_and_files);
                            builder.setIcon(android.R.drawable.ic_dialog_alert);
                            builder.setMessage(item.getItemId() == R.id.action_remove ? R.string.remove_dl_dialog_desc
                                    : R.string.remove_dl_and_files_dialog_desc);
                            builder.setNegativeButton(android.R.string.cancel, null);
                            builder.setPositiveButton(R.string.remove, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // One deleteDownload call per selected download: the boolean
                                    // flag is false for action_remove and true for
                                    // action_remove_with_local_data, and each answer goes to
                                    // mDownloadListener.
                                    for (Download download : files) {
                                        switch (item.getItemId()) {
                                        case R.id.action_remove:
                                            FreeboxDownloadRpc.getInstance().deleteDownload(getActivity(), download.id,
                                                    false, mDownloadListener, ScreenName.DOWNLOAD);
                                            break;
                                        case R.id.action_remove_with_local_data:
                                            FreeboxDownloadRpc.getInstance().deleteDownload(getActivity(), download.id,
                                                    true, mDownloadListener, ScreenName.DOWNLOAD);
                                            break;
                                        }
                                    }
                                }
                            });
                            builder.show();
                        } else {
                            // Other actions run at once for each download: retry goes through the
                            // RPC singleton, while resume and pause call the Download itself and
                            // send one analytics event per download.
                            for (Download download : files) {
                                switch (item.getItemId()) {
                                case R.id.action_retry:
                                    FreeboxDownloadRpc.getInstance().retryDownload(getActivity(), download,
                                            mDownloadListener, ScreenName.DOWNLOAD);
                                    break;
                                case R.id.action_resume:
                                    download.resume(getActivity(), mDownloadListener);

                                    TagManager.get(ScreenName.DOWNLOAD).send(new HitBuilders.EventBuilder()
                                            .setCategory("UX")
                                            .setAction("click").setLabel("Resume").build());
                                    break;
                                case R.id.action_pause:
                                    download.pause(getActivity(), mDownloadListener);

                                    TagManager.get(ScreenName.DOWNLOAD).send(new HitBuilders.EventBuilder()
                                            .setCategory("UX")
                                            .setAction("click").setLabel("Pause")
                                            .build());
                                    break;
                                }
                            }
                        }
                        // The action mode ends as soon as the dialog is shown or the actions have
                        // been sent; an open dialog keeps working because it holds its own copy of
                        // the selection.
                        mode.finish();
                    }
                }
                return performAction;
            }

            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                // Update selected items header title
                int checkedCount = mListView.getCheckedItemCount();
                // When the count drops to zero the previous title is left as it is.
                if (checkedCount > 0) {
                    mode.setTitle("" + checkedCount);
                }
                // Each flag is OR-ed over the selection, so an action is offered as soon as any
                // one selected download allows it.
                boolean showRetry = false;
                boolean showResume = false;
                boolean showPause = false;

                // Show actions according to selected items
                SparseBooleanArray checkedItemPositions = mListView.getCheckedItemPositions();
                // Iterates the entries of the sparse array, which can still hold positions that
                // have been unchecked; valueAt filters those out.
                for (int i = 0; i < checkedItemPositions.size(); ++i) {
                    if (checkedItemPositions.valueAt(i)) {
                        // The key is a list position, so the header offset is removed before the
                        // adapter is indexed.
                        int pos = checkedItemPositions.keyAt(i) - mListView.getHeaderViewsCount();
                        if (pos >= 0 && pos < mAdapter.getCount()) {
                            Download item = mAdapter.getItem(pos);

                            if (item.showRetry()) {
                                showRetry = true;
                            }
                            if (item.showResume()) {
                                showResume = true;
                            }
                            if (item.showPause()) {
                                showPause = true;
                            }
                        }
                    }
                }
                // Only retry, resume and pause are toggled; the other contextual items keep the
                // visibility they were inflated with.
                mode.getMenu().findItem(R.id.action_retry).setVisible(showRetry);
                mode.getMenu().findItem(R.id.action_resume).setVisible(showResume);
                mode.getMenu().findItem(R.id.action_pause).setVisible(showPause);
            }
        });

        // List navigation mode puts the status spinner in place of the hidden title.
        getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
        getActivity().getActionBar().setDisplayShowTitleEnabled(false);
        getActivity().getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);

        // Set up the dropdown list navigation in the action bar.
        final List<Download.DownloadStatus> filterDlStatus = Download.DownloadStatus.getDownloadStatusFilter();
        mSpinnerAdapter = new FilterSpinnerAdapter(getActivity(), filterDlStatus);
        mSpinnerAdapter.setDropDownViewResource(R.layout.filter_spinner_dropdown_item);
        // Defaults to the last filter entry: with five statuses the index starts at 4.
        mCurrentSelectedNavigationItem = filterDlStatus.size() - 1;

        // Set up the dropdown list navigation click listener.
        mNavCallback = new ActionBar.OnNavigationListener() {

            @Override
            public boolean onNavigationItemSelected(int itemPosition, long itemId) {
                Log.w(TAG, "onNavigationItemSelected");

                // Stored so that onPrepareOptionsMenu can reselect the same entry when it
                // reinstalls the navigation callbacks.
                mCurrentSelectedNavigationItem = itemPosition;

                // The adapter is filtered by the localised label of the chosen status;
                // Filter.filter works asynchronously and reports the resulting row count to
                // onFilterComplete.
                mAdapter.getFilter().filter(getString(filterDlStatus.get(itemPosition).getResName()),
                        new Filter.FilterListener() {
                            @Override
                            public void onFilterComplete(int count) {
                                // An empty filter result is only logged; the empty view is not
                                // shown for it.
                                if (count == 0) {
                                    Log.w(TAG, "showEmptyView in onFilterComplete");
                                }
                            }
                        });
                return true;
            }
        };
        // A saved index replaces the default chosen above.
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_SELECTED_NAVIGATION_ITEM)) {
            mCurrentSelectedNavigationItem = savedInstanceState.getInt(STATE_SELECTED_NAVIGATION_ITEM);
        }

        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Builds a non-selectable spacer with the dark app background and a height of
     * card_margin_half; it uses AbsListView.LayoutParams because list children need that type.
     */
    private View newSpacer() {
        View emptyView = new View(getContext());
        emptyView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.app_bg_dark));
        emptyView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                getResources().getDimensionPixelSize(R.dimen.card_margin_half)));
        return emptyView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_downloads_list, menu);

        // These items stay null until this runs, and onPrepareOptionsMenu dereferences all three
        // of them.
        mRefreshButton = menu.findItem(R.id.action_refresh);
        mTurtleModeButton = menu.findItem(R.id.action_turtle_mode);
        mSortButton = menu.findItem(R.id.action_sort);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Passes the current flag back in, so only the turtle icon is refreshed.
        showTurtleMode(mTurtleMode);

        // The cast assumes the host is MainActivity, which also provides the drawer state.
        MainActivity activity = (MainActivity) getActivity();
        boolean isDrawerOpen = activity.isDrawerOpen();
        // With the drawer closed the list navigation, the selected filter and the premium state of
        // the sort menu are applied again; with it open the three action items are only hidden.
        if (!isDrawerOpen) {
            activity.getActionBar().setDisplayShowTitleEnabled(false);
            activity.getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
            activity.getActionBar().setListNavigationCallbacks(mSpinnerAdapter, mNavCallback);
            // Reselects the stored index so the spinner shows the current filter after the
            // navigation setup is reinstalled.
            activity.getActionBar().setSelectedNavigationItem(mCurrentSelectedNavigationItem);

            boolean isPremiumUser = PremiumUtils.isQuickPremiumUser(getActivity());

            mSortButton.setIcon(isPremiumUser ? R.drawable.ic_ab_sort : R.drawable.ic_ab_sort_locked);

            SubMenu sbMenu = mSortButton.getSubMenu();
            // Starts at index 1, so the first sort entry is never gated; for a user without
            // premium the others are disabled and given the premium icon, and for a premium user
            // their icon is cleared.
            for (int i = 1; i < sbMenu.size(); i++) {
                MenuItem item = sbMenu.getItem(i);
                if (!isPremiumUser) {
                    item.setEnabled(false);
                    item.setIcon(R.drawable.ic_menu_premium_small);
                } else {
                    item.setIcon(null);
                }
            }
        }

        mRefreshButton.setVisible(!isDrawerOpen);
        mTurtleModeButton.setVisible(!isDrawerOpen);
        mSortButton.setVisible(!isDrawerOpen);
    }

    @Override
    @SuppressLint("NewApi")
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_refresh) {
            refresh();
        } else if (item.getItemId() == R.id.action_turtle_mode) {
            // The flag is flipped first, then the menu is invalidated so onPrepareOptionsMenu
            // redraws the icon, and only then is the new mode sent to the box.
            mTurtleMode = !mTurtleMode;
            getActivity().invalidateOptionsMenu();
            updateTurtleMode();

            // The text is padded with a newline above and below inside the Crouton.
            Crouton.showText(getActivity(), "\n"
                    + getString(mTurtleMode ? R.string.turtle_mode_on : R.string.turtle_mode_off) + "\n", Style.INFO);
            // The event value is 1 when turtle mode has just been turned on and 0 when it has been
            // turned off.
            TagManager.get(ScreenName.DOWNLOAD).send(new HitBuilders.EventBuilder()
                    .setCategory("UX").setAction("click")
                    .setLabel("Turtle mode")
                    .setValue(mTurtleMode ? 1 : 0)
                    .build());
        } else if (item.getItemId() == R.id.action_sort_name) {
            sort(Download.Order.NAME);
        } else if (item.getItemId() == R.id.action_sort_date) {
            sort(Download.Order.CREATED);
        } else if (item.getItemId() == R.id.action_sort_size) {
            sort(Download.Order.SIZE);
        } else if (item.getItemId() == R.id.action_sort_progress) {
            sort(Download.Order.PROGRESS);
        } else if (item.getItemId() == R.id.action_sort_dl_speed) {
            sort(Download.Order.DL_SPEED);
        } else if (item.getItemId() == R.id.action_sort_up_speed) {
            sort(Download.Order.UP_SPEED);
        }
        // Returns false for every item, including the ones handled above.
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();

        // firstLaunch true: a non-empty answer that arrives while the fragment is resumed starts
        // the periodic refresh loop.
        retrieveData(true);

        // Register downloads refresh receiver
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mDownloadsRetrievedReceiver,
                new IntentFilter(FreeboxRpc.ACTION_RETRIEVE_TORRENTS));

        // Analytics
        TagManager.get(ScreenName.DOWNLOAD).send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onPause() {
        // The loop is stopped before the receiver is unregistered, so nothing new is started while
        // the fragment is paused.
        cancelRefreshDownloads();
        Crouton.cancelAllCroutons();

        // Unregister downloads refresh receiver
        if (mDownloadsRetrievedReceiver != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mDownloadsRetrievedReceiver);
        }
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Serialize the current navigation
        FragmentActivity activity = getActivity();
        if (activity != null) {
            outState.putInt(STATE_SELECTED_NAVIGATION_ITEM, activity.getActionBar().getSelectedNavigationIndex());
        }
    }

    /**
     * Asks the RPC singleton for the whole download list; firstLaunch is true only from onResume,
     * and only then does a successful load schedule the refresh loop.
     */
    private void retrieveData(final boolean firstLaunch) {
        FreeboxDownloadRpc.getInstance().gets(getActivity(), new FbxListener<List<Download>>() {
            @Override
            public void onRetrieved(List<Download> downloads) {
                // The answer can arrive after the view has been destroyed or the fragment
                // detached, and in that case it is dropped.
                if (getView() != null && getActivity() != null) {
                    if ((downloads != null) && !downloads.isEmpty()) {
                        mAdapter.setData(downloads);
                        mEmpty.setVisibility(View.GONE);
                        // Stops the swipe spinner and fades out the initial progress bar.
                        hideProgress(true);

                        // If view is hidden, show it
                        if (mListView.getVisibility() == View.GONE) {
                            // Fade in animation of the listview
                            mListView.setAlpha(0f);
                            mListView.setVisibility(View.VISIBLE);
                            mListView.animate().alpha(1f).setDuration(mShortAnimationDuration).setListener(null);

                            // Both branches schedule on a first launch: after a pause and resume
                            // the list is already visible, so the else branch starts the loop
                            // again.
                            if (firstLaunch) {
                                scheduleRefreshDownloads();
                            }
                        } else if (firstLaunch) {
                            // else, just schedule the next refresh
                            scheduleRefreshDownloads();
                        }
                    } else {
                        // A null or empty answer empties the list, shows the empty view and offers
                        // the tutorial; no refresh loop is scheduled in this case.
                        Log.w(TAG, "showEmptyView in retrieveData");
                        hideProgress(true);
                        // Rows of an earlier load must not stay under the empty view
                        mAdapter.setData(downloads);
                        showEmptyView();
                        showDownloadTuto();
                    }
                }
            }
        });
    }

    /**
     * Sets the no-download text and fades it in from fully transparent; calling hideProgress again
     * is harmless because it only acts on a visible progress bar.
     */
    private void showEmptyView() {
        mEmpty.setText(R.string.no_download);
        mEmpty.setAlpha(0f);
        mEmpty.setVisibility(View.VISIBLE);
        mEmpty.animate().alpha(1f).setDuration(mShortAnimationDuration);
        hideProgress(true);
    }

    /**
     * Does nothing once detached; otherwise it stops the swipe indicator and hides the progress
     * bar, either at the end of a fade or at once.
     */
    private void hideProgress(boolean withFade) {
        if (getActivity() != null) {
            if (mSwipeLayout != null) {
                mSwipeLayout.setRefreshing(false);
            }
            if ((mProgress != null) && (mProgress.getVisibility() == View.VISIBLE)) {
                if (withFade) {
                    mProgress.animate().alpha(0f).setDuration(mShortAnimationDuration)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    mProgress.setVisibility(View.GONE);
                                }
                            });
                } else {
                    mProgress.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * The adapter is null before onActivityCreated, so a sort chosen that early is ignored.
     */
    private void sort(Download.Order order) {
        if (mAdapter != null) {
            mAdapter.setSort(order);
        }
    }

    /**
     * The RPC answer is handled by mTurtleModeListener, which invalidates the options menu.
     */
    public void updateTurtleMode() {
        FreeboxDownloadRpc.getInstance().updateThrottlingMode(getActivity(),
                mTurtleMode ? ThrottlingMode.SLOW : ThrottlingMode.NORMAL, mTurtleModeListener);
    }

    /**
     * Schedule a periodic refresh of the downloads with the interval defined in the current account settings.
     */
    private void scheduleRefreshDownloads() {
        Activity activity = getActivity();

        // Only while resumed: a first load that answers after onPause starts no loop, and the
        // next onResume schedules one again.
        if (activity != null && isResumed()) {
            // The interval comes from the current account and depends on whether access is local
            // or distant.
            FbxAccounts.Account currAccount = FreeboxRpc.getAccounts().getCurrentAccount();

            int refreshTimeInSec;
            if (FreeboxRpc.isLocalAccess()) {
                refreshTimeInSec = currAccount.localUpdateInterval;
            } else {
                refreshTimeInSec = currAccount.distantUpdateInterval;
            }

            // Seconds are converted to milliseconds: an interval of 5 gives 5000 ms, and an
            // interval of 0 or less gives no loop.
            final long updateInterval = TimeUnit.SECONDS.toMillis(refreshTimeInSec);

            if (updateInterval > 0) {
                Log.i(TAG, "Schedule refresh every " + refreshTimeInSec + "sec "
                        + (FreeboxRpc.isLocalAccess() ? "in local mode." : "in distant mode."));
                // The runnable starts RefreshDownloadsService and then posts itself again, giving
                // a fixed period; the results come back through the broadcast receiver.
                mRefreshRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // Once the fragment is no longer added the runnable does not repost
                        // itself, which ends the loop even without a cancel.
                        if (isAdded()) {
                            getContext().startService(RefreshDownloadsService.getIntent(getContext()));
                            mRefreshHandler.postDelayed(this, updateInterval);
                        }
                    }
                };
                // The first refresh comes one full interval later, because retrieveData has just
                // loaded the data.
                mRefreshHandler.postDelayed(mRefreshRunnable, updateInterval);
            }
        }
    }

    private void cancelRefreshDownloads() {
        Activity activity = getActivity();

        if (activity != null) {
            // Removes the pending run of the current loop; when there is no activity the call is
            // skipped.
            mRefreshHandler.removeCallbacks(mRefreshRunnable);
        }
    }

    /**
     * Receives the answers to delete, retry, resume and pause requests: it stops the swipe
     * indicator and replaces the adapter data with the list it is given, leaving the empty view
     * alone.
     */
    private FbxListener<List<Download>> mDownloadListener = new FbxListener<List<Download>>() {
        @Override
        public void onRetrieved(List<Download> torrents) {
            mSwipeLayout.setRefreshing(false);
            // Update adapter
            if (mAdapter != null) {
                mAdapter.setData(torrents);
            }
        }
    };

    /**
     * A non-empty list replaces the adapter data and hides the empty view, and an empty one
     * empties it and shows the empty view and tutorial. Without a list, the ERROR extra is reported
     * as a plain error. Otherwise the ERRORFATAL extra is passed on, even when it is null.
     */
    private BroadcastReceiver mDownloadsRetrievedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                // Logs the wall-clock time at which each broadcast arrives.
                Log.i(TAG, "Refresh service received at " + new Date());

                Bundle extras = intent.getExtras();
                if (extras != null) {
                    ArrayList<Download> downloads = null;
                    // A missing key leaves downloads null, which sends the broadcast down the
                    // error path.
                    if (extras.containsKey(FreeboxRpc.RETRIEVE_TORRENTS)) {
                        downloads = extras.getParcelableArrayList(FreeboxRpc.RETRIEVE_TORRENTS);
                    }

                    if (downloads != null) {
                        if (downloads.isEmpty()) {
                            Log.w(TAG, "showEmptyView in onReceive");
                            mAdapter.setData(downloads);
                            showEmptyView();
                            showDownloadTuto();
                        } else {
                            // Update adapter
                            if (mAdapter != null) {
                                mAdapter.setData(downloads);
                            }
                            // Hides an empty view that an earlier empty result may have shown.
                            mEmpty.setVisibility(View.GONE);
                        }
                    } else {
                        String mess = (String) extras.get("fr.lorvazo.kalici.ERROR");
                        if (mess != null) {
                            apiError(mess);
                        } else {
                            mess = (String) extras.get("fr.lorvazo.kalici.ERRORFATAL");
                            apiFatalError(mess);
                        }
                    }
                }
            }
        }
    };

    /**
     * On the answer to a throttling change the options menu is invalidated; the icon is redrawn
     * from mTurtleMode, and the altSpeedEnabled argument is not read here.
     */
    private TurtleModeListener mTurtleModeListener = new TurtleModeListener() {
        @Override
        public void turtleMode(boolean altSpeedEnabled) {
            Activity activity = getActivity();
            if (activity != null) {
                // Update turtle button state
                getActivity().invalidateOptionsMenu();
            }
        }
    };

    /**
     * Created on first use and reused, with its items rebuilt on each display.
     */
    private Popup mActionsPopup;

    /**
     * Forwards to the host MainActivity; the error is dropped when the fragment is detached.
     */
    private void apiFatalError(String error) {
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.apiFatalError(error);
        }
    }

    /**
     * Same forwarding as apiFatalError, for non-fatal errors.
     */
    private void apiError(String error) {
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.apiError(error);
        }
    }

    /**
     * Stores the flag and swaps the action bar icon; before the menu exists only the flag changes.
     */
    @SuppressLint("NewApi")
    private void showTurtleMode(boolean altSpeedEnabled) {
        mTurtleMode = altSpeedEnabled;

        if (mTurtleModeButton != null) {
            // Update turtle icon in actionbar
            if (mTurtleMode) {
                mTurtleModeButton.setIcon(R.drawable.ic_menu_turtle_on);
            } else {
                mTurtleModeButton.setIcon(R.drawable.ic_menu_turtle_off);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Only the row action button opens the popup, and its tag carries the row's adapter
        // position.
        if (v.getId() == R.id.action_button) {
            showActionsPopup(v);
        }
    }

    /**
     * The tag is cast to Integer and used directly as the adapter index, without the header offset
     * that list positions need. The popup gets the two removal entries, and its listener switches
     * on the item id.
     */
    private void showActionsPopup(View v) {
        if (mActionsPopup == null) {
            mActionsPopup = new Popup(getActivity());
        }

        mActionsPopup.clearItems();
        Download dl = mAdapter.getItem((Integer) v.getTag());

        PopupItem removeDlItem = new PopupItem(ACTION_REMOVE_DL, getActivity().getString(R.string.remove_download));
        removeDlItem.setIconRes(R.drawable.ic_dl_popup_del);
        mActionsPopup.addItem(removeDlItem);

        PopupItem removeFilesItem = new PopupItem(ACTION_REMOVE_FILES, getActivity().getString(R.string.remove_download_and_files));
        removeFilesItem.setIconRes(R.drawable.ic_dl_popup_del_files);
        mActionsPopup.addItem(removeFilesItem);

        mActionsPopup.setOnItemClickListener(new OnPopupItemClickListener() {
            @Override
            public void onItemClick(int position, PopupItem item) {
                // A click that arrives after the fragment has been detached does nothing.
                final FragmentActivity activity = DownloadsFragment.this.getActivity();
                if (activity != null) {
                    switch (item.getItemId()) {
                    // Each removal asks for confirmation first; the boolean flag is false to keep
                    // the local data and true to delete it as well.
                    case ACTION_REMOVE_DL: {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(R.string.remove_download);
                        builder.setIcon(android.R.drawable.ic_dialog_alert);
                        builder.setMessage(R.string.remove_dl_dialog_desc);
                        builder.setNegativeButton(android.R.string.cancel, null);
                        builder.setPositiveButton(R.string.remove, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                FreeboxDownloadRpc.getInstance().deleteDownload(getActivity(), dl.id, false,
                                        mDownloadListener, ScreenName.DOWNLOAD);
                            }
                        });
                        builder.show();
                    }
                        break;
                    case ACTION_REMOVE_FILES:
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(R.string.remove_download_and_files);
                        builder.setIcon(android.R.drawable.ic_dialog_alert);
                        builder.setMessage(R.string.remove_dl_and_files_dialog_desc);
                        builder.setNegativeButton(android.R.string.cancel, null);
                        builder.setPositiveButton(R.string.remove, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                FreeboxDownloadRpc.getInstance().deleteDownload(getActivity(), dl.id, true,
                                        mDownloadListener, ScreenName.DOWNLOAD);
                            }
                        });
                        builder.show();
                        break;
                    case ACTION_RESUME:
                        dl.startStop(DownloadsFragment.this.getActivity(), mDownloadListener, ScreenName.DOWNLOAD);
                        break;
                    case ACTION_RETRY:
                        FreeboxDownloadRpc.getInstance().retryDownload(DownloadsFragment.this.getActivity(), dl,
                                mDownloadListener, ScreenName.DOWNLOAD);
                        break;
                    case ACTION_DESTINATION:
                        // Open
                        MainActivity.startActivityBrowser(DownloadsFragment.this.getActivity(),
                                dl.getClearDownloadDir());
                        break;
                    case ACTION_DETAILS:
                        // Open
                        DownloadDetailsActivity.startActivity(getActivity(), dl);
                        break;
                    }
                }
            }
        });
        // Shown anchored to the tapped button and given the same row position.
        mActionsPopup.show(v, (Integer) v.getTag());
    }

    /**
     * The tutorial is shown until the reading flag is stored, which happens only when the user
     * taps it and the slide-up animation ends.
     */
    private void showDownloadTuto() {
        boolean tutoIsRead = SharedPreferencesUtils.get(getActivity(),
                SharedPreferencesUtils.PreferencesKey.DL_TUTO_IS_READ, false);

        if (!tutoIsRead) {
            final View tuto = getView().findViewById(R.id.tuto_container);
            final Animation animMoveUp =
                    AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.move_up_from_top);
            animMoveUp.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    tuto.setVisibility(View.GONE);
                    SharedPreferencesUtils.set(getActivity(), SharedPreferencesUtils.PreferencesKey.DL_TUTO_IS_READ,
                            true);
                }
            });

            Animation animMoveDown =
                    AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.move_down_from_top);
            // The slide-down starts 100 ms after the view is made visible.
            animMoveDown.setStartOffset(100);

            tuto.setVisibility(View.VISIBLE);
            tuto.setAnimation(animMoveDown);
            // A tap slides the tutorial up, and the end listener then hides it and records it as
            // read.
            tuto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tuto.startAnimation(animMoveUp);
                }
            });
        }
    }

    /**
     * On pull to refresh
     */
    @Override
    public void onRefresh() {
        // firstLaunch false, so a manual refresh never starts an additional loop.
        retrieveData(false);
    }

    @Override
    public void refresh() {
        // Same reload as a pull, used when the host asks the fragment to refresh.
        retrieveData(false);
    }

    @Override
    public void onError(String error) {
        // A plain error only hides the progress and leaves the refresh loop running.
        hideProgress(true);
    }

    @Override
    public void onFatalError(String error) {
        hideProgress(true);
        // A fatal error also stops the refresh loop; the next onResume loads and schedules again.
        cancelRefreshDownloads();
    }
}
