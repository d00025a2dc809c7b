/*
 * Lists the disk partitions reported by the box and hands a tapped partition to the host activity.
 * The host must implement BreadcrumbListener. Each resume clears its breadcrumb, shows its bottom
 * block and reloads the partitions through FreeboxFileRpc, then cross-fades from the progress bar
 * to the list. refresh reloads the same way.
 */
package fr.lorvazo.kalici.ui.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.google.android.gms.analytics.HitBuilders;

import fr.lorvazo.kalici.R;
import fr.lorvazo.kalici.api.freebox.FreeboxFileRpc;
import fr.lorvazo.kalici.api.tagging.ScreenName;
import fr.lorvazo.kalici.api.tagging.TagManager;
import fr.lorvazo.kalici.models.freebox.DiskPartition;
import fr.lorvazo.kalici.ui.adapters.PartDiskAdapter;
import fr.lorvazo.kalici.ui.listeners.BreadcrumbListener;
import fr.lorvazo.kalici.ui.listeners.FbxListener;
import fr.lorvazo.kalici.ui.listeners.RefreshableFragment;

import java.util.ArrayList;

public class PartDiskFragment extends ListFragment implements RefreshableFragment {

    private PartDiskAdapter mAdapter;
    private BreadcrumbListener mCallback;
    private ProgressBar mProgress;
    /**
     * Platform short animation time in milliseconds, used by both fades in retrieveData.
     */
    protected long mShortAnimationDuration;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        mShortAnimationDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_part_disk, null);
        mProgress = (ProgressBar) view.findViewById(android.R.id.progress);
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails at attach time with a message naming the host if it does not implement the
        // listener, rather than later on first use.
        try {
            mCallback = (BreadcrumbListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement BreadcrumbListener");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Hidden until the first response, so only the progress bar shows while loading.
        getListView().setVisibility(View.GONE);
        mAdapter = new PartDiskAdapter(getActivity());
        setListAdapter(mAdapter);
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        retrieveData();
        mCallback.updateBreadcrumb(null);
        mCallback.showBottomBlock();

        // send google analytics
        TagManager.get(ScreenName.DISK).send(
                new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Hands the partition at the tapped row to the host.
        mCallback.onDiskPartitionSelected(mAdapter.getItem(position));
        super.onListItemClick(l, v, position, id);
    }

    private void retrieveData() {

        FreeboxFileRpc.getInstance().getPartitions(getActivity(), new FbxListener<ArrayList<DiskPartition>>() {
            @Override
            public void onRetrieved(ArrayList<DiskPartition> partitions) {

                // The response is asynchronous; if the fragment has lost its view or activity by
                // then, nothing is touched.
                if (getView() == null || getActivity() == null)
                    return;

                // A null adapter leaves the list as it was, but the fade still runs.
                if (mAdapter != null)
                    mAdapter.setData(partitions);

                // cross fade effect
                getListView().setAlpha(0f);
                // Alpha goes to 0 before visibility so the list fades in from transparent; on a
                // refresh the visible list blanks and fades in again.
                getListView().setVisibility(View.VISIBLE);

                getListView().animate()
                        .alpha(1f)
                        .setDuration(mShortAnimationDuration)
                        .setListener(null);

                // The progress bar is set GONE only when its fade ends; on later refreshes it is
                // already gone and stays so.
                mProgress.animate()
                        .alpha(0f)
                        .setDuration(mShortAnimationDuration)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                mProgress.setVisibility(View.GONE);
                            }
                        });
            }
        });
    }

    @Override
    public void refresh() {
        // Reloads without showing the progress bar again.
        retrieveData();
    }
}
