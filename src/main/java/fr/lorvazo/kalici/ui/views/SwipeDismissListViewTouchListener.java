/*
 * Turns touches on a ListView into swipe-to-dismiss. ACTION_DOWN picks the row under the finger
 * and asks canDismiss(). ACTION_MOVE claims the gesture once it passes the touch slop, mostly
 * sideways, and drags the row. ACTION_UP decides from distance or fling speed whether the row
 * slides out or back. Rows that slide out go through performDismiss(), which queues them in
 * mPendingDismisses. mDismissAnimationRefCount holds the report back until the last running
 * dismiss ends.
 */
package fr.lorvazo.kalici.ui.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Lets the rows of a ListView be dismissed by swiping them sideways. A row swiped past half the
 * list width, or flung, slides out and fades, then its height collapses. Once every running
 * dismiss has ended, the callbacks get all dismissed positions, highest first, and the rows are
 * put back as they were, since the list recycles them. Swipes are ignored while the list scrolls
 * (see makeScrollListener()).
 */
public class SwipeDismissListViewTouchListener implements View.OnTouchListener {

    /**
     * Tells which rows may be swiped away and reports the dismissed ones.
     */
    public interface DismissCallbacks {
        /**
         * Asked on each ACTION_DOWN with the row's adapter position; false leaves the whole
         * gesture to the list.
         */
        boolean canDismiss(int position);

        /**
         * @param reverseSortedPositions the dismissed positions, highest first
         */
        void onDismiss(ListView listView, int[] reverseSortedPositions);
    }

    /**
     * Pixels a finger must move sideways before a swipe starts; also taken off the drag so the row
     * does not jump when the swipe begins.
     */
    private final int mSlop;
    /**
     * Fling speed range in pixels per second, matching computeCurrentVelocity(1000); the floor is
     * sixteen times the platform's scaled minimum.
     */
    private final int mMinFlingVelocity;
    private final int mMaxFlingVelocity;
    /**
     * Duration of the slide-out, slide-back and collapse animations, from config_shortAnimTime.
     */
    private final long mAnimationTime;

    private final ListView mListView;
    private final DismissCallbacks mCallbacks;
    /**
     * Starts at 1, not 0, and is read again from the list on each touch until it is at least 2, so
     * it is picked up once the list has a width.
     */
    private int mViewWidth = 1;

    private final List<PendingDismiss> mPendingDismisses = new ArrayList<PendingDismiss>();
    /**
     * Raised when a slide-out starts and lowered when its collapse ends. Rows are reported only
     * when it falls back to 0, so two rows dismissed in quick succession give one onDismiss() call
     * with both positions.
     */
    private int mDismissAnimationRefCount = 0;

    /**
     * Raw screen coordinates of ACTION_DOWN, which the deltas in MOVE and UP are measured from.
     */
    private float mDownX;
    private float mDownY;
    private boolean mSwiping;
    /**
     * +mSlop for a rightward swipe, -mSlop for a leftward one.
     */
    private int mSwipingSlop;
    /**
     * Non-null only while a dismissable row is being touched; MOVE, UP and CANCEL treat null as a
     * gesture this listener does not own.
     */
    private VelocityTracker mVelocityTracker;
    private int mDownPosition;
    private View mDownView;
    private boolean mPaused;

    public SwipeDismissListViewTouchListener(ListView listView, DismissCallbacks callbacks) {
        ViewConfiguration vc = ViewConfiguration.get(listView.getContext());
        mSlop = vc.getScaledTouchSlop();
        mMinFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
        mMaxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        mAnimationTime = listView.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
        mListView = listView;
        mCallbacks = callbacks;
    }

    /**
     * While disabled, touches are left to the list.
     */
    public void setEnabled(boolean enabled) {
        // Checked only at ACTION_DOWN and ACTION_MOVE, so UP and CANCEL still finish a gesture
        // already under way.
        mPaused = !enabled;
    }

    /**
     * A scroll listener for the same list, which turns swiping off while the user scrolls it.
     */
    public AbsListView.OnScrollListener makeScrollListener() {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // Only finger-driven scrolling pauses swiping; SCROLL_STATE_FLING and
                // SCROLL_STATE_IDLE turn it back on.
                setEnabled(scrollState != AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        };
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (mViewWidth < 2) {
            mViewWidth = mListView.getWidth();
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                if (mPaused) {
                    return false;
                }
                findDownView(event);
                if (mDownView != null) {
                    mDownX = event.getRawX();
                    mDownY = event.getRawY();
                    // INVALID_POSITION when the list cannot map the child to a position.
                    mDownPosition = mListView.getPositionForView(mDownView);
                    // The tracker is created only for a row that may be dismissed; otherwise the
                    // rest of the gesture is ignored.
                    if (mDownPosition != AbsListView.INVALID_POSITION && mCallbacks.canDismiss(mDownPosition)) {
                        mVelocityTracker = VelocityTracker.obtain();
                        mVelocityTracker.addMovement(event);
                    } else {
                        mDownView = null;
                    }
                }
                // The list still handles the press (selection, clicks).
                return false;
            }

            case MotionEvent.ACTION_CANCEL: {
                if (mVelocityTracker == null) {
                    break;
                }
                if (mDownView != null && mSwiping) {
                    // Only a row that was actually dragged needs to slide back.
                    slideBack(mDownView);
                }
                resetTouch();
                break;
            }

            case MotionEvent.ACTION_UP: {
                if (mVelocityTracker == null) {
                    break;
                }
                float deltaX = event.getRawX() - mDownX;
                mVelocityTracker.addMovement(event);
                // Units of 1000 give pixels per second, the same units as the fling range.
                mVelocityTracker.computeCurrentVelocity(1000);
                float velocityX = mVelocityTracker.getXVelocity();
                float absVelocityX = Math.abs(velocityX);
                float absVelocityY = Math.abs(mVelocityTracker.getYVelocity());
                boolean dismiss = false;
                boolean dismissRight = false;
                // A drag beyond half the width dismisses whatever the speed: with a width of 1080,
                // more than 540 pixels either way.
                if (Math.abs(deltaX) > mViewWidth / 2 && mSwiping) {
                    dismiss = true;
                    dismissRight = deltaX > 0;
                } else if (mMinFlingVelocity <= absVelocityX && absVelocityX <= mMaxFlingVelocity
                        && absVelocityY < absVelocityX && mSwiping) {
                    // A fling counts only in the direction the row was dragged.
                    dismiss = (velocityX < 0) == (deltaX < 0);
                    dismissRight = velocityX > 0;
                }
                // mDownPosition may have been cleared by a dismiss that ended during this gesture;
                // then the row slides back instead.
                if (dismiss && mDownPosition != AbsListView.INVALID_POSITION) {
                    // Captured into finals because resetTouch() below clears the fields before the
                    // animation ends.
                    final View downView = mDownView;
                    final int downPosition = mDownPosition;
                    // Raised now, not when the collapse starts, so a collapse ending during this
                    // slide-out does not report early.
                    ++mDismissAnimationRefCount;
                    downView.animate()
                            .translationX(dismissRight ? mViewWidth : -mViewWidth)
                            .alpha(0)
                            .setDuration(mAnimationTime)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    // Clears the listener so later animations on this row view do
                                    // not call performDismiss() again.
                                    downView.animate().setListener(null);
                                    performDismiss(downView, downPosition);
                                }
                            });
                } else if (mDownView != null) {
                    slideBack(mDownView);
                }
                resetTouch();
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                // Pausing mid-gesture stops the row following the finger; UP or CANCEL still
                // settles it.
                if (mVelocityTracker == null || mPaused) {
                    break;
                }
                mVelocityTracker.addMovement(event);
                float deltaX = event.getRawX() - mDownX;
                float deltaY = event.getRawY() - mDownY;
                // With a slop of 16, a move of dx 30, dy 10 starts a swipe (10 < 15); dx 30, dy 20
                // does not.
                if (!mSwiping && Math.abs(deltaX) > mSlop && Math.abs(deltaY) < Math.abs(deltaX) / 2) {
                    mSwiping = true;
                    mSwipingSlop = (deltaX > 0 ? mSlop : -mSlop);
                    // Stops the list's parents taking the gesture over once it is a swipe.
                    mListView.requestDisallowInterceptTouchEvent(true);
                    // The list must drop the press it started, or the row would stay pressed or
                    // be clicked.
                    MotionEvent cancelEvent = MotionEvent.obtain(event);
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                    mListView.onTouchEvent(cancelEvent);
                    cancelEvent.recycle();
                }
                if (mSwiping) {
                    // For example, a slop of 16 and a drag of 100 pixels to the right put the row
                    // at 84.
                    mDownView.setTranslationX(deltaX - mSwipingSlop);
                    // The row fades out linearly by half the width: with a width of 1000, a
                    // 250-pixel drag gives alpha 0.5, and 500 or more gives 0.
                    mDownView.setAlpha(Math.max(0f, Math.min(1f, 1f - 2f * Math.abs(deltaX) / mViewWidth)));
                    // Consumed so the list does not scroll or click while a row is dragged.
                    return true;
                }
                break;
            }
        }
        return false;
    }

    /**
     * Finds the list child under the touch, if any.
     */
    private void findDownView(MotionEvent event) {
        mDownView = null;
        Rect rect = new Rect();
        int[] listViewCoords = new int[2];
        mListView.getLocationOnScreen(listViewCoords);
        // Converts raw screen coordinates to the list's own, the space children's hit rectangles
        // are given in.
        int x = (int) event.getRawX() - listViewCoords[0];
        int y = (int) event.getRawY() - listViewCoords[1];
        for (int i = 0; i < mListView.getChildCount(); i++) {
            View child = mListView.getChildAt(i);
            child.getHitRect(rect);
            // The first child containing the point wins; a touch on a gap between children leaves
            // mDownView null.
            if (rect.contains(x, y)) {
                mDownView = child;
                break;
            }
        }
    }

    private void slideBack(View view) {
        // setListener(null) stops this animation's end from running a dismiss listener left on the
        // view.
        view.animate()
                .translationX(0)
                .alpha(1)
                .setDuration(mAnimationTime)
                .setListener(null);
    }

    /**
     * Ends a gesture without changing mPaused or any dismiss already running.
     */
    private void resetTouch() {
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
        }
        mVelocityTracker = null;
        mDownX = 0;
        mDownY = 0;
        mDownView = null;
        mDownPosition = AbsListView.INVALID_POSITION;
        mSwiping = false;
    }

    private static class PendingDismiss {
        final int position;
        final View view;
        /**
         * The layout-param height, which may be WRAP_CONTENT or MATCH_PARENT, so restoring it
         * gives back the row's sizing rule and not a fixed pixel height.
         */
        final int layoutHeight;

        PendingDismiss(int position, View view, int layoutHeight) {
            this.position = position;
            this.view = view;
            this.layoutHeight = layoutHeight;
        }
    }

    /**
     * Collapses the row's height, then, when no other dismiss is running, reports every pending
     * position and restores the rows.
     */
    private void performDismiss(final View dismissView, int dismissPosition) {
        final ViewGroup.LayoutParams lp = dismissView.getLayoutParams();
        // The pixel height the collapse starts from, unlike the layout-param height saved above.
        final int originalHeight = dismissView.getHeight();
        mPendingDismisses.add(new PendingDismiss(dismissPosition, dismissView, lp.height));

        ValueAnimator animator = ValueAnimator.ofInt(originalHeight, 1).setDuration(mAnimationTime);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                --mDismissAnimationRefCount;
                // Another dismiss is still sliding or collapsing; the last one to end reports them
                // all.
                if (mDismissAnimationRefCount > 0) {
                    return;
                }
                Collections.sort(mPendingDismisses, new Comparator<PendingDismiss>() {
                    @Override
                    public int compare(PendingDismiss lhs, PendingDismiss rhs) {
                        // Descending order: positions 2 and 5 become 5, 2, so removing them in
                        // that order leaves 2 still pointing at the same item.
                        return rhs.position - lhs.position;
                    }
                });
                int[] dismissPositions = new int[mPendingDismisses.size()];
                for (int i = 0; i < dismissPositions.length; i++) {
                    dismissPositions[i] = mPendingDismisses.get(i).position;
                }
                mCallbacks.onDismiss(mListView, dismissPositions);

                // A touch started before the callback points at a position that may be gone.
                mDownPosition = AbsListView.INVALID_POSITION;

                // Puts alpha, translation and height back on every collapsed row, since the list
                // may reuse these views for other items.
                for (PendingDismiss pending : mPendingDismisses) {
                    pending.view.setAlpha(1f);
                    pending.view.setTranslationX(0);
                    ViewGroup.LayoutParams params = pending.view.getLayoutParams();
                    params.height = pending.layoutHeight;
                    pending.view.setLayoutParams(params);
                }
                // Emptied so the next batch reports only its own rows.
                mPendingDismisses.clear();
            }
        });
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // Setting the layout params each frame requests a layout, so the rows below move
                // up as this one shrinks.
                lp.height = (Integer) valueAnimator.getAnimatedValue();
                dismissView.setLayoutParams(lp);
            }
        });
        animator.start();
    }
}
