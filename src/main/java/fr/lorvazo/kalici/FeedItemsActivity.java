/*
 * Shows the items of one download feed, fetched through FreeboxDownloadRpc, in a list that
 * supports swipe-to-dismiss and pull-to-refresh. The feed id and name arrive as intent extras
 * written by the static startActivity helper. onCreate wires the views and the dismiss callbacks,
 * and onResume loads the data. Every server-side change (dismiss, mark read or unread, download,
 * mark all) goes through the shared mUpdateListener, which calls retrieveData again so the list is
 * rebuilt from a fresh fetch. retrieveData hides read items unless the "show read" menu item is
 * checked, then either fades the list in or shows the empty view.
 */
package fr.lorvazo.kalici;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import fr.lorvazo.kalici.api.freebox.FreeboxDownloadRpc;
import fr.lorvazo.kalici.models.freebox.download.DownloadFeedItem;
import fr.lorvazo.kalici.ui.adapters.FeedItemAdapter;
import fr.lorvazo.kalici.ui.listeners.FbxListener;
import fr.lorvazo.kalici.ui.views.SwipeDismissListViewTouchListener;
import fr.lorvazo.kalici.utils.SharedPreferencesUtils;

import java.util.ArrayList;
import java.util.List;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class FeedItemsActivity extends FragmentActivity implements SwipeRefreshLayout.OnRefreshListener {


    /**
     * Feed intent extra
     */
    private static final String FEED_ID = "feedItem";
    /**
     * These keys must match between startActivity, which writes the extras, and onCreate, which
     * reads them.
     */
    private static final String FEED_NAME = "feedName";

    /**
     * Item actions
     */
    private static final int ACTION_GO_WEBSITE = android.R.id.icon;
    /**
     * Framework ids are reused as view ids for the row buttons, and onClick tells the action apart
     * by comparing v.getId() with these values.
     */
    private static final int ACTION_READ_DOWNLOAD = android.R.id.icon1;
    private static final int ACTION_READ_UNREAD = android.R.id.icon2;

    private ListView mListView;
    private TextView mEmpty;
    private ProgressBar mProgress;

    private FeedItemAdapter mAdapter;
    private int mShortAnimationDuration;
    private SwipeDismissListViewTouchListener mTouchListener;
    /**
     * This is set in onCreateOptionsMenu and may still be null when the first fetch returns;
     * retrieveData treats null as unchecked, so read items are hidden.
     */
    private MenuItem mShowReadItem;
    private SwipeRefreshLayout mSwipeLayout;

    private int mFeedId = -1;
    private String mFeedName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Android requires window features to be requested before setContentView. This one enables
        // the title-bar spinner that is turned on when the feed is deleted.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        CalligraphyConfig.initDefault("");
        setContentView(R.layout.activity_feed_items);

        // init some general things.
        mShortAnimationDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);

        // init views
        mListView = (ListView) findViewById(android.R.id.list);
        mEmpty = (TextView) findViewById(android.R.id.empty);
        mProgress = (ProgressBar) findViewById(android.R.id.progress);
        mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        mSwipeLayout.setOnRefreshListener(this);

        // retrieve extra
        final Intent intent = getIntent();
        // -1 is the "no feed" marker. Without a valid id, mFeedId stays -1, retrieveData does
        // nothing and onRefresh only stops the spinner.
        if (intent != null && intent.getExtras() != null && intent.getExtras().getInt(FEED_ID, -1) != -1) {
            mFeedId = intent.getExtras().getInt(FEED_ID, -1);
            mFeedName = intent.getExtras().getString(FEED_NAME);
        }

        // Configure list view
        mListView.setVisibility(View.GONE);
        // mOnButtonClickListener is a field initializer, and field initializers run before
        // onCreate, so it already exists when it is passed here.
        mAdapter = new FeedItemAdapter(FeedItemsActivity.this, mOnButtonClickListener);
        mListView.setAdapter(mAdapter);
        mTouchListener = new SwipeDismissListViewTouchListener(mListView, new SwipeDismissListViewTouchListener.DismissCallbacks() {
            @Override
            public boolean canDismiss(int position) {
                // Every row can be swiped away.
                return true;
            }

            @Override
            public void onDismiss(ListView listView, int[] reverseSortedPositions) {
                // Positions arrive highest first, so removing one item never shifts the index of a
                // position still to be handled; for [5, 2], item 5 is removed before item 2.
                for (int position : reverseSortedPositions) {
                    // Tuto
                    if (position == 0 && !SharedPreferencesUtils.get(getApplicationContext(), SharedPreferencesUtils.PreferencesKey.FEED_ITEM_DISMISS_TUTO, false)) {
                        SharedPreferencesUtils.set(getApplicationContext(), SharedPreferencesUtils.PreferencesKey.FEED_ITEM_DISMISS_TUTO, true);
                    } else {
                        // The item is dropped from the adapter right away and then marked read on
                        // the server; the update listener refetches the list afterwards.
                        DownloadFeedItem feedItem = mAdapter.getItem(position);
                        mAdapter.remove(feedItem);
                        feedItem.is_read = true;
                        FreeboxDownloadRpc.getInstance().updateFeedItem(FeedItemsActivity.this, feedItem, mUpdateListener);
                    }
                }
                // This is called once after the loop rather than once per removal.
                mAdapter.notifyDataSetChanged();
            }
        });
        mListView.setOnTouchListener(mTouchListener);
        mListView.setOnScrollListener(mTouchListener.makeScrollListener());

        // Configure actionbar
        getActionBar().setTitle(mFeedName);
        // Home is shown as up, and onOptionsItemSelected handles it by calling finish rather than
        // navigating to a parent.
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_feed_items_list, menu);
        mShowReadItem = menu.findItem(R.id.action_show_read);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // up navigation
            finish();
        } else if (item.getItemId() == R.id.action_mark_all_as_read) {
            // mark all as read
            FreeboxDownloadRpc.getInstance().markAllFeedItemAsRead(this, mFeedId, mUpdateListener);
        } else if (item.getItemId() == R.id.action_show_read) {
            // The check state is toggled by hand. While read items are shown, the swipe touch and
            // scroll listeners are removed so items cannot be dismissed. Unchecking restores them,
            // with a new scroll listener made from the same touch listener.
            item.setChecked(!item.isChecked());
            if(item.isChecked()){
                mListView.setOnTouchListener(null);
                mListView.setOnScrollListener(null);
            }
            else{
                mListView.setOnTouchListener(mTouchListener);
                mListView.setOnScrollListener(mTouchListener.makeScrollListener());
            }
            // Refresh list
            retrieveData();
        } else if (item.getItemId() == R.id.action_remove) {
            // The spinner is turned on before the call, and the activity closes only when the
            // server reports success.
            setProgressBarIndeterminateVisibility(true);
            FreeboxDownloadRpc.getInstance().deleteFeed(this, mFeedId, new FbxListener<Boolean>() {
                @Override
                public void onRetrieved(Boolean success) {
                    if(success){
                        finish();
                    }
                }
            });
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        // Data is fetched on every resume, so changes made while the activity was away appear on
        // return.
        retrieveData();
        super.onResume();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is wrapped so Calligraphy can apply its fonts to inflated views.
        super.attachBaseContext(new CalligraphyContextWrapper(newBase));
    }

    /**
     * Fetches the feed's items and rebuilds the adapter, and does nothing when mFeedId is -1. The
     * result is used only while the activity is not finishing, so a response that arrives after
     * finish() does not touch the views.
     */
    private void retrieveData() {
        if (mFeedId != -1) {
            FreeboxDownloadRpc.getInstance().getFeedItems(this, mFeedId, new FbxListener<List<DownloadFeedItem>>() {
                @Override
                public void onRetrieved(List<DownloadFeedItem> feedItems) {
                    if(!FeedItemsActivity.this.isFinishing()){
                        mSwipeLayout.setRefreshing(false);
                        // A null result and an empty result both show the empty view.
                        if (feedItems == null || feedItems.isEmpty()) {
                            showEmptyView();
                        } else {
                            SharedPreferencesUtils.get(getApplicationContext(), SharedPreferencesUtils.PreferencesKey.FEED_ITEM_DISMISS_TUTO, false);

                            // Unless read items are requested, only items with is_read false are
                            // kept; with 3 items of which 1 is read, the adapter gets 2.
                            if (mShowReadItem == null || !mShowReadItem.isChecked()) {
                                List<DownloadFeedItem> filteredItems = new ArrayList<DownloadFeedItem>(feedItems.size());
                                for (DownloadFeedItem item : feedItems) {
                                    if (!item.is_read) {
                                        filteredItems.add(item);
                                    }
                                }
                                mAdapter.setData(filteredItems);
                            } else {
                                mAdapter.setData(feedItems);
                            }
                            // The count is checked after filtering, so if every item is read the
                            // adapter is empty and the empty view shows.
                            if (mAdapter.getCount() > 0) {
                                mEmpty.setVisibility(View.GONE);
                                hideProgress(true);

                                // Fade in
                                if (mListView.getVisibility() == View.GONE) {
                                    mListView.setAlpha(0f);
                                    mListView.setVisibility(View.VISIBLE);
                                    mListView.animate()
                                            .alpha(1f)
                                            .setDuration(mShortAnimationDuration)
                                            .setListener(null);
                                }
                            } else {
                                showEmptyView();
                            }
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onRefresh() {
        // The server is asked to refresh the feed, and the items are then reloaded; the callback
        // in retrieveData stops the refresh spinner.
        if (mFeedId != -1) {
            FreeboxDownloadRpc.getInstance().refreshFeed(FeedItemsActivity.this, mFeedId, new FbxListener<Void>() {
                @Override
                public void onRetrieved(Void result) {
                    retrieveData();
                }
            });
        } else {
            mSwipeLayout.setRefreshing(false);
        }
    }

    private View.OnClickListener mOnButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The row position is read from the button's tag and used to look up the item in the
            // adapter.
            Integer position = (Integer) v.getTag();
            DownloadFeedItem item = mAdapter.getItem(position);
            switch (v.getId()) {
                case ACTION_GO_WEBSITE:
                    String url;
                    // The enclosure URL takes priority. With an empty enclosure and a link set,
                    // the link is opened; with both empty, a toast is shown.
                    if (!TextUtils.isEmpty(item.enclosure_url)) {
                        url = item.enclosure_url;
                    } else {
                        url = item.link;
                    }
                    if (!TextUtils.isEmpty(url)) {
                        try {
                            FeedItemsActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        } catch (ActivityNotFoundException e) {
                            //No browser installed
                        }
                    } else {
                        Toast.makeText(FeedItemsActivity.this, R.string.no_website_found, Toast.LENGTH_SHORT).show();
                    }
                    break;
                case ACTION_READ_DOWNLOAD:
                    // The button is disabled so this row cannot queue the same download again with
                    // another tap.
                    v.setEnabled(false);
                    Crouton.makeText(FeedItemsActivity.this, "\n" + FeedItemsActivity.this.getString(R.string.dl_added) + "\n", Style.INFO).show();
                    FreeboxDownloadRpc.getInstance().downloadFeedItem(FeedItemsActivity.this, item, mUpdateListener);
                    break;
                case ACTION_READ_UNREAD:
                    // The read flag is flipped locally before the whole item is sent, and the
                    // refetch then applies the show-read filter.
                    item.is_read = !item.is_read;
                    FreeboxDownloadRpc.getInstance().updateFeedItem(FeedItemsActivity.this, item, mUpdateListener);
                    break;
            }
        }
    };

    /**
     * All update calls share this listener. It ignores the result value and always refetches.
     */
    private FbxListener<Boolean> mUpdateListener = new FbxListener<Boolean>() {
        @Override
        public void onRetrieved(Boolean result) {
            retrieveData();
        }
    };

    /**
     * Does nothing if the spinner is already gone. With animation, the spinner fades to
     * transparent and is set to GONE only when the fade ends.
     */
    private void hideProgress(boolean withAnimation) {
        if (mProgress.getVisibility() == View.VISIBLE) {
            if (withAnimation) {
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
                mProgress.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Hides the list, fades the empty text in from transparent, then hides the spinner.
     */
    private void showEmptyView() {
        mListView.setVisibility(View.GONE);
        mEmpty.setText(R.string.no_item_unread);
        mEmpty.setAlpha(0f);
        mEmpty.setVisibility(View.VISIBLE);
        mEmpty.animate()
                .alpha(1f)
                .setDuration(mShortAnimationDuration);
        hideProgress(true);
    }

    /**
     * The id and name become the extras that onCreate reads; a feedId of -1 is treated there as no
     * feed.
     */
    public static void startActivity(Context context, int feedId, String name) {
        Intent intent = new Intent(context, FeedItemsActivity.class);
        intent.putExtra(FEED_ID, feedId);
        intent.putExtra(FEED_NAME, name);
        context.startActivity(intent);
    }
}
