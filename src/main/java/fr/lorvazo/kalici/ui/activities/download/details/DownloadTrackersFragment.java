/*
 * Shows the trackers of one download as rows in a card. The host activity must implement
 * DownloadDetailsListener, and it supplies the download each time the fragment resumes. onResume
 * then asks FreeboxDownloadRpc for the trackers, and the listener builds one row plus one divider
 * per tracker, fading the rows in one after another. The loading spinner is shown once the
 * activity is created and is faded out whenever onRetrieved runs with the fragment still attached,
 * even for an empty or null list.
 */
package fr.lorvazo.kalici.ui.activities.download.details;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import fr.lorvazo.kalici.R;
import fr.lorvazo.kalici.api.freebox.FreeboxDownloadRpc;
import fr.lorvazo.kalici.models.freebox.download.Download;
import fr.lorvazo.kalici.models.freebox.download.DownloadTracker;
import fr.lorvazo.kalici.ui.listeners.DownloadDetailsListener;
import fr.lorvazo.kalici.ui.listeners.FbxListener;
import fr.lorvazo.kalici.ui.views.TypefaceSpanCustom;
import fr.lorvazo.kalici.utils.ConvUtils;

import java.util.List;
import java.util.Locale;

public class DownloadTrackersFragment extends Fragment {

    private static final String TAG = DownloadTrackersFragment.class.getSimpleName();

    /**
     * Set in onAttach from the host activity and read in onResume to get the download to show.
     */
    DownloadDetailsListener mCallback;
    private Download mDl;
    private FreeboxDownloadRpc mFbxDlRpc;
    private LinearLayout mCard;
    private ProgressBar mSpinner;
    /**
     * System animation lengths in milliseconds, read in onCreate: the long one fades in tracker
     * rows and the short one fades out the spinner.
     */
    private int mLongAnimationDuration;
    private int mShortAnimationDuration;
    /**
     * Medium Roboto face loaded from the app assets and applied to the value part of each row's
     * text.
     */
    private Typeface mMedium;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        mFbxDlRpc = FreeboxDownloadRpc.getInstance();
        mLongAnimationDuration = getResources().getInteger(android.R.integer.config_longAnimTime);
        mShortAnimationDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);
        mMedium = Typeface.createFromAsset(getResources().getAssets(), "fonts/Roboto-Medium.ttf");
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the root's layout params from the XML are not applied;
        // mCard and mSpinner are kept for the listener and hideSpinner.
        View view = inflater.inflate(R.layout.fragment_download_trackers, null);
        mCard = (LinearLayout) view.findViewById(R.id.card1);
        mSpinner = (ProgressBar) view.findViewById(R.id.loading_spinner);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The spinner stays visible until hideSpinner runs from the tracker listener.
        mSpinner.setVisibility(View.VISIBLE);
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        // Reads the download again on every resume and refetches, so returning to the screen
        // refreshes the list; mDl must be set before getDownloadTrackers reads its id.
        mDl = mCallback.getDownload();
        getDownloadTrackers();
        super.onResume();
    }
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            mCallback = (DownloadDetailsListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement DownloadDetailsListener");
        }
    }

    /**
     * Requests the trackers for mDl, and the answer comes back through mDownloadTrackersListener,
     * so mDl must already be set, as onResume does first.
     */
    public void getDownloadTrackers() {
        mFbxDlRpc.getDownloadTrackers(getActivity(), mDl.id, mDownloadTrackersListener);
    }

    private FbxListener<List<DownloadTracker>> mDownloadTrackersListener = new FbxListener<List<DownloadTracker>>() {
        @Override
        public void onRetrieved(List<DownloadTracker> downloadTrackers) {
            // The answer can arrive after the view is destroyed or the fragment is detached, and
            // the row building needs both the view and the activity, so it stops here.
            if (getView() == null | getActivity() == null) return;
            if (downloadTrackers != null && !downloadTrackers.isEmpty()) {
                // Each earlier load added two children per tracker, a row and a divider, after the
                // card's first two children. Removing everything from index 2 on keeps those two
                // and avoids doubled rows on a refetch: with 3 trackers shown before, the card has
                // 8 children and 6 are removed.
                if (mCard.getChildCount() > 2) {
                    mCard.removeViews(2, mCard.getChildCount() - 2);
                }
                hideSpinner();
                for (int i = 0; i < downloadTrackers.size(); i++) {
                    DownloadTracker downloadTracker = downloadTrackers.get(i);
                    // Inflate item
                    View view = View.inflate(getActivity(), R.layout.trackers_list_item, null);
                    // Get textViews
                    TextView name = (TextView) view.findViewById(R.id.tracker_name);
                    TextView line1 = (TextView) view.findViewById(android.R.id.text1);
                    TextView line2 = (TextView) view.findViewById(android.R.id.text2);

                    name.setText(downloadTracker.announce);

                    String seedsLabel = getString(R.string.seeds);
                    String leechersLabel = getString(R.string.leechers);
                    // Builds two lines of label plus count, then styles only what follows each
                    // label. Example: with a 5-character label and 12 seeders, dl has 9
                    // characters, so the first span runs from 5 to 9 and covers the space, the
                    // count and the newline. The second span starts after the first line plus the
                    // leechers label and runs to the end.
                    String dl = seedsLabel + " " + downloadTracker.nseeders + "\n";
                    String ul = leechersLabel + " " + downloadTracker.nleechers;
                    SpannableString spanString = new SpannableString(dl + ul);

                    // Uppercases the whole text in the device locale before any span is set, since
                    // a new SpannableString starts with no spans.
                    spanString = new SpannableString(spanString.toString().toUpperCase(Locale.getDefault()));
                    int dlStart = seedsLabel.length();
                    int dlEnd = dl.length();
                    int ulStart = dl.length() + leechersLabel.length();
                    int ulEnd = spanString.length();

                    spanString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.grey_aa)), dlStart , dlEnd, 0);
                    spanString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.grey_aa)), ulStart , ulEnd, 0);

                    spanString.setSpan(new TypefaceSpanCustom(mMedium), dlStart, dlEnd, 0);
                    spanString.setSpan(new TypefaceSpanCustom(mMedium), ulStart, ulEnd, 0);

                    line1.setText(spanString, TextView.BufferType.SPANNABLE);

                    // Same pattern for the status line and the enabled flag, which is shown as the
                    // yes or no string.
                    String statusLabel = getString(R.string.status);
                    String activeLabel = getString(R.string.active);
                    dl = statusLabel + " " + downloadTracker.status + "\n";
                    ul = activeLabel + " " + (downloadTracker.isEnabled ? getString(R.string.yes) : getString(R.string.no));
                    spanString = new SpannableString(dl + ul);

                    spanString = new SpannableString(spanString.toString().toUpperCase(Locale.getDefault()));
                    dlStart = statusLabel.length();
                    dlEnd = dl.length();
                    ulStart = dl.length() + activeLabel.length();
                    ulEnd = spanString.length();

                    spanString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.grey_aa)), dlStart , dlEnd, 0);
                    spanString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.grey_aa)), ulStart , ulEnd, 0);

                    spanString.setSpan(new TypefaceSpanCustom(mMedium), dlStart, dlEnd, 0);
                    spanString.setSpan(new TypefaceSpanCustom(mMedium), ulStart, ulEnd, 0);

                    line2.setText(spanString, TextView.BufferType.SPANNABLE);

                    // Anim
                    view.setAlpha(0f);

                    // Add view to container
                    view.setTag(downloadTracker);
                    // Each row keeps its tracker as its tag and starts fully transparent, so it
                    // can fade in once added to the card.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    mCard.addView(view, params);

                    // Delays grow by 30 ms per index, so the fifth row (i = 4) starts fading 120
                    // ms after the first.
                    view.animate().alpha(1f)
                            .setStartDelay(i * 30)
                            .setDuration(mLongAnimationDuration);

                    // Add divider
                    View v = new View(getActivity());
                    // A divider of 1 dp, converted to pixels, follows every row, including the
                    // last.
                    LinearLayout.LayoutParams paramsDivider = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ConvUtils.dpToPx(1));
                    v.setBackgroundColor(getResources().getColor(R.color.grey_2b));
                    mCard.addView(v, paramsDivider);
                }
            } else {
                // A null or empty answer only removes the spinner, and rows from an earlier load
                // stay in the card.
                hideSpinner();
            }
        }
    };

    /**
     * Fades the spinner to transparent, then sets it GONE once the fade ends so it no longer takes
     * layout space.
     */
    private void hideSpinner() {
        mSpinner.animate().alpha(0f)
                .setDuration(mShortAnimationDuration)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mSpinner.setVisibility(View.GONE);
                    }
                });
    }
}
