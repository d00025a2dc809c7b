/*
 * Shows the Freebox download feeds as a list, with a panel that invites adding a feed when there
 * are none, and a swipe-to-refresh wrapper. Each resume fetches the feeds through
 * FreeboxDownloadRpc and cross-fades from the progress bar to either the list or the panel. A
 * swipe reloads without the fade, and the refresh action first asks the box to refresh its feeds
 * and then reloads. Tapping a row opens FeedItemsActivity for that feed, and addNewFeed appends
 * the feed the box returns after adding a URL.
 */
package fr.lorvazo.kalici.ui.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.google.android.gms.analytics.HitBuilders;

import fr.lorvazo.kalici.FeedItemsActivity;
import fr.lorvazo.kalici.R;
import fr.lorvazo.kalici.api.freebox.FreeboxDownloadRpc;
import fr.lorvazo.kalici.api.tagging.ScreenName;
import fr.lorvazo.kalici.api.tagging.TagManager;
import fr.lorvazo.kalici.models.freebox.download.DownloadFeed;
import fr.lorvazo.kalici.ui.adapters.FeedAdapter;
import fr.lorvazo.kalici.ui.dialogs.AddFeedDialog;
import fr.lorvazo.kalici.ui.listeners.FbxListener;
import fr.lorvazo.kalici.ui.listeners.RefreshableFragment;

import java.util.List;

public class FeedFragment extends ListFragment implements SwipeRefreshLayout.OnRefreshListener, RefreshableFragment {

    /**
     * Platform short animation time in milliseconds, used for both halves of the cross-fade in
     * retrieveFeeds.
     */
    private int mShortAnimationDuration;

    /**
     * Panel shown instead of the list when the box returns no feeds; a tap on it opens the
     * add-feed dialog.
     */
    private RelativeLayout mEmpty;
    private ProgressBar mProgress;
    private SwipeRefreshLayout mSwipeLayout;
    private FeedAdapter mAdapter;
    private MenuItem mAddFeed;
    /**
     * Hidden while the list is empty and shown once feeds exist; retrieveFeeds and addNewFeed
     * change it from their callbacks.
     */
    private MenuItem mRefresh;

    public static FeedFragment newInstance() {
        FeedFragment f = new FeedFragment();
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        mShortAnimationDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_feed, null);
        mProgress = (ProgressBar) v.findViewById(android.R.id.progress);
        mEmpty = (RelativeLayout) v.findViewById(R.id.add_rss);
        mEmpty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddRssDialog();
            }
        });

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mSwipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        mSwipeLayout.setColorSchemeColors(getResources().getIntArray(R.array.progress_colors));

        mSwipeLayout.setOnRefreshListener(this);
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_feed, menu);
        mAddFeed = menu.findItem(R.id.action_add);
        mRefresh = menu.findItem(R.id.action_refresh);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The host must be MainActivity; while its drawer is open both actions are hidden.
        MainActivity activity = (MainActivity) getActivity();
        boolean drawerOpen = activity.isDrawerOpen();
        mAddFeed.setVisible(!drawerOpen);
        mRefresh.setVisible(!drawerOpen);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Returning true marks the item handled; unknown ids fall through to false so other menu
        // handlers can take them.
        switch (item.getItemId()) {
            case R.id.action_refresh:
                refresh();
                return true;
            case R.id.action_add:
                showAddRssDialog();
            return true;
        }
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Both views start hidden so only the progress bar shows until the first response makes
        // one of them visible.
        getListView().setVisibility(View.GONE);
        mEmpty.setVisibility(View.GONE);

        mAdapter = new FeedAdapter(getActivity(), android.R.id.text1);
        setListAdapter(mAdapter);

        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Offset of the first child's top from the list's top, with an empty list counted
                // as 0; for example, first item 0 with top -12 means that row is partly scrolled
                // off.
                int topRowVerticalPosition = (getListView() == null || getListView().getChildCount() == 0) ? 0 : getListView().getChildAt(0).getTop();
                // Swipe refresh is allowed only at the very top, so a downward drag in the middle
                // of the list scrolls instead of refreshing; with a top of -12 it stays disabled.
                mSwipeLayout.setEnabled(firstVisibleItem == 0 && topRowVerticalPosition >= 0);
            }
        });

        setHasOptionsMenu(true);
        getActivity().getActionBar().setTitle(R.string.feeds);
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Opens the items screen for the feed at that row, passing its id and title.
        DownloadFeed feed = mAdapter.getItem(position);
        FeedItemsActivity.startActivity(getActivity(), feed.id, feed.title);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, with the cross-fade from the progress bar.
        retrieveFeeds(true);

        // send google analytics
        TagManager.get(ScreenName.FEED).send(
                new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Fetches the feed list and shows either the list or the empty panel; crossfade is true when
     * called from onResume and false from a swipe or the refresh action.
     */
    public void retrieveFeeds(final boolean crossfade) {
        FreeboxDownloadRpc.getInstance().getFeeds(getActivity(), new FbxListener<List<DownloadFeed>>() {
            @Override
            public void onRetrieved(List<DownloadFeed> feedList) {
                // The response is asynchronous; if the fragment has lost its view or activity by
                // then, nothing is touched.
                if (getView() == null || getActivity() == null)
                    return;

                if (mSwipeLayout != null) {
                    mSwipeLayout.setRefreshing(false);
                }

                View visibleOne;
                // A null list and an empty one are both treated as having no feeds.
                if (feedList == null || feedList.isEmpty()) {
                    visibleOne = mEmpty;
                    mRefresh.setVisible(false);

                    getListView().setVisibility(View.GONE);
                } else {
                    visibleOne = getListView();
                    mAdapter.setData(feedList);
                    mRefresh.setVisible(true);

                    mEmpty.setVisibility(View.GONE);
                }

                // Without crossfade, the other view is hidden and the shown one made visible at
                // once. The progress bar stays as it was.
                if (crossfade) {
                    // Alpha is set to 0 before the view is made visible, so it does not flash at
                    // full opacity before fading in.
                    visibleOne.setAlpha(0f);
                    visibleOne.setVisibility(View.VISIBLE);

                    visibleOne.animate()
                            .alpha(1f)
                            .setDuration(mShortAnimationDuration)
                            .setListener(null);

                    // The progress bar fades out over the same duration and is set GONE only when
                    // its fade ends, so it stops taking layout space.
                    mProgress.animate()
                            .alpha(0f)
                            .setDuration(mShortAnimationDuration)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    mProgress.setVisibility(View.GONE);
                                }
                            });
                } else {
                    visibleOne.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Asks the box to add a feed for url and appends the returned feed to the adapter without
     * reloading the whole list.
     */
    public void addNewFeed(String url) {

        FreeboxDownloadRpc.getInstance().
                addFeed(getActivity(), url, new FbxListener<DownloadFeed>() {
                    @Override
                    public void onRetrieved(DownloadFeed downloadFeed) {
                        mAdapter.add(downloadFeed);
                        // The first feed replaces the add-feed panel with the list.
                        mEmpty.setVisibility(View.GONE);
                        getListView().setVisibility(View.VISIBLE);
                        mRefresh.setVisible(true);

                        // Send google analytics
                        TagManager.get(ScreenName.FEED).send(new HitBuilders.EventBuilder()
                                .setCategory("api")
                                .setAction("click")
                                .setLabel("Add Feed")
                                .build());
                    }
                });
    }

    private void showAddRssDialog() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        AddFeedDialog dialog = new AddFeedDialog();
        dialog.show(fm, AddFeedDialog.class.getSimpleName());
    }

    @Override
    public void onRefresh() {
        retrieveFeeds(false);
    }

    @Override
    public void refresh() {
        // Asks the box to refresh its feeds first, then reloads the list once that call reports
        // back.
        FreeboxDownloadRpc.getInstance().refreshFeeds(getActivity(), new FbxListener<Void>() {
            @Override
            public void onRetrieved(Void aVoid) {
                retrieveFeeds(false);
            }
        });
    }
}
