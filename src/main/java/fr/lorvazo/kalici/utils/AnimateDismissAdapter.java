package fr.lorvazo.kalici.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Wraps a list's adapter to dismiss rows with an animation: the rows on screen fade out and
 * collapse, then the callback is told which positions to remove from the data.
 * The animation acts on the list's views, so it works whether the list shows this adapter or the
 * wrapped one.
 */
public class AnimateDismissAdapter extends BaseAdapter {

    /**
     * Called once the rows are collapsed. The positions are sorted from high to low, so removing
     * them in that order keeps the lower ones valid.
     */
    public interface OnDismissCallback {
        void onDismiss(AbsListView listView, int[] reverseSortedPositions);
    }

    private final BaseAdapter mDecoratedAdapter;
    private final OnDismissCallback mCallback;
    private AbsListView mAbsListView;

    public AnimateDismissAdapter(BaseAdapter baseAdapter, OnDismissCallback callback) {
        mDecoratedAdapter = baseAdapter;
        mCallback = callback;
    }

    public void setAbsListView(AbsListView listView) {
        mAbsListView = listView;
    }

    /**
     * Animates the dismissal of the rows at these positions. Rows off screen have nothing to
     * animate and are dismissed with the others at the end.
     */
    public void animateDismiss(Collection<Integer> positions) {
        final List<Integer> positionsCopy = new ArrayList<>(positions);

        final List<View> views = new ArrayList<>();
        int firstVisiblePosition = mAbsListView.getFirstVisiblePosition();
        for (int position : positionsCopy) {
            View view = mAbsListView.getChildAt(position - firstVisiblePosition);
            if (view != null) {
                views.add(view);
            }
        }

        if (views.isEmpty()) {
            invokeCallback(positionsCopy);
            return;
        }

        long duration = mAbsListView.getResources().getInteger(android.R.integer.config_shortAnimTime);
        final int[] heights = new int[views.size()];
        List<Animator> animators = new ArrayList<>();
        for (int i = 0; i < views.size(); i++) {
            heights[i] = views.get(i).getLayoutParams().height;
            animators.add(createCollapseAnimator(views.get(i)));
        }

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(animators);
        animatorSet.setDuration(duration);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                invokeCallback(positionsCopy);

                // The collapsed views are recycled for other rows: give them back their look
                for (int i = 0; i < views.size(); i++) {
                    View view = views.get(i);
                    view.setAlpha(1f);
                    ViewGroup.LayoutParams params = view.getLayoutParams();
                    params.height = heights[i];
                    view.setLayoutParams(params);
                }
            }
        });
        animatorSet.start();
    }

    /**
     * Fades the view out and shrinks it to 1 pixel (a list measures a row of height 0 at its full
     * height).
     */
    private Animator createCollapseAnimator(final View view) {
        ValueAnimator heightAnimator = ValueAnimator.ofInt(view.getHeight(), 1);
        heightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                ViewGroup.LayoutParams params = view.getLayoutParams();
                params.height = (Integer) animation.getAnimatedValue();
                view.setLayoutParams(params);
            }
        });

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(heightAnimator, ObjectAnimator.ofFloat(view, View.ALPHA, 1f, 0f));
        return animatorSet;
    }

    private void invokeCallback(List<Integer> positions) {
        int[] reverseSortedPositions = new int[positions.size()];
        Collections.sort(positions, Collections.reverseOrder());
        for (int i = 0; i < positions.size(); i++) {
            reverseSortedPositions[i] = positions.get(i);
        }
        mCallback.onDismiss(mAbsListView, reverseSortedPositions);
    }

    /*********************************************
     * The wrapped adapter's data
     *********************************************/

    @Override
    public int getCount() {
        return mDecoratedAdapter.getCount();
    }

    @Override
    public Object getItem(int position) {
        return mDecoratedAdapter.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return mDecoratedAdapter.getItemId(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return mDecoratedAdapter.getView(position, convertView, parent);
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        mDecoratedAdapter.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        mDecoratedAdapter.unregisterDataSetObserver(observer);
    }
}
