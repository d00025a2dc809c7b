package fr.lorvazo.kalici.ui.views;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Animates the height of a view, from its height when the animation is made to the target height in
 * pixels. The height stays at the target once the animation ends.
 */
public class ResizeAnimation extends Animation {

    private final View mView;
    private final int mTargetHeight;
    private final int mStartHeight;

    public ResizeAnimation(View view, int targetHeight) {
        mView = view;
        mTargetHeight = targetHeight;
        // A fixed height in the layout params (e.g. 0 set just before showing) is the start;
        // otherwise (MATCH_PARENT, WRAP_CONTENT) the measured height is.
        ViewGroup.LayoutParams params = view.getLayoutParams();
        mStartHeight = params.height >= 0 ? params.height : view.getHeight();
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        mView.getLayoutParams().height = (int) (mStartHeight + (mTargetHeight - mStartHeight) * interpolatedTime);
        mView.requestLayout();
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
