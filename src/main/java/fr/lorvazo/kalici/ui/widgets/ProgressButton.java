/*
 * Draws a round progress ring with its own Canvas code: init() sets default colours and text size,
 * the setters store values and request a redraw, and onDraw() recomputes the geometry on each draw
 * from the view size minus padding. The ring fits the smaller side, centred, and its inside holds
 * a drawable scaled down to fit, or otherwise the text centred on both axes. The two Paints and
 * the bounds rectangle are reused on each draw.
 */
package fr.lorvazo.kalici.ui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import fr.lorvazo.kalici.R;

/**
 * Round progress indicator: a ring in the background colour, filled clockwise from the top in the
 * progress colour up to the progress (0 to 100). Its centre shows the drawable when one is set,
 * otherwise the text.
 */
public class ProgressButton extends View {

    /**
     * Progress is a percentage; the arc sweeps 360 degrees at this value.
     */
    private static final int MAX_PROGRESS = 100;

    private int mProgress;
    private int mBgColor;
    private int mProgressColor;
    private int mTextColor;
    private String mText = "";
    private Drawable mDrawable;

    private final Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRingBounds = new RectF();

    public ProgressButton(Context context) {
        super(context);
        init();
    }

    public ProgressButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ProgressButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Shared by all constructors; the setters below can replace each colour.
     */
    private void init() {
        mBgColor = getResources().getColor(R.color.progress_bg);
        mProgressColor = getResources().getColor(R.color.progress_dl);
        mTextColor = getResources().getColor(android.R.color.white);
        // STROKE makes drawOval() and drawArc() draw a ring, not a filled disc.
        mRingPaint.setStyle(Paint.Style.STROKE);
        // CENTER makes the x given to drawText() the middle of the text.
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        // 12sp converted to pixels, so the text follows the user's font scale.
        mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
                getResources().getDisplayMetrics()));
    }

    public void setProgress(int progress) {
        // Clamped to 0..100: 150 draws as 100, -5 as 0.
        mProgress = Math.max(0, Math.min(progress, MAX_PROGRESS));
        invalidate();
    }

    /**
     * A null drawable shows the text instead.
     */
    public void setDrawable(Drawable drawable) {
        mDrawable = drawable;
        invalidate();
    }

    public void setText(String text) {
        mText = text;
        invalidate();
    }

    public void setTextColor(int color) {
        mTextColor = color;
        invalidate();
    }

    public void setBgColor(int color) {
        mBgColor = color;
        invalidate();
    }

    public void setProgressColor(int color) {
        mProgressColor = color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int left = getPaddingLeft();
        int top = getPaddingTop();
        int width = getWidth() - left - getPaddingRight();
        int height = getHeight() - top - getPaddingBottom();
        // The ring fits the smaller side of the content area.
        float size = Math.min(width, height);
        // Nothing is drawn before layout or when the padding leaves no room.
        if (size <= 0) {
            return;
        }
        float cx = left + width / 2f;
        float cy = top + height / 2f;

        // The ring is a tenth of the diameter thick, and drawn inside the view.
        float stroke = Math.max(size / 10f, 1f);
        // The stroke is centred on the radius, so the ring's outer edge touches the content area:
        // with size 100, the stroke is 10 and the radius 45, reaching 50 from the centre.
        float radius = (size - stroke) / 2f;
        mRingBounds.set(cx - radius, cy - radius, cx + radius, cy + radius);
        mRingPaint.setStrokeWidth(stroke);

        mRingPaint.setColor(mBgColor);
        // The full background ring is drawn first, so the progress arc covers it.
        canvas.drawOval(mRingBounds, mRingPaint);
        if (mProgress > 0) {
            mRingPaint.setColor(mProgressColor);
            // -90 degrees is the top; sweeps are clockwise, so progress 25 fills 90 degrees, a
            // quarter of the ring.
            canvas.drawArc(mRingBounds, -90, 360f * mProgress / MAX_PROGRESS, false, mRingPaint);
        }

        if (mDrawable != null) {
            // Drawn at its own size, shrunk to fit inside the ring when larger.
            float inner = 2 * (radius - stroke / 2f);
            // A drawable with no intrinsic size (such as a colour) fills the inner circle's
            // diameter.
            int dw = mDrawable.getIntrinsicWidth() > 0 ? mDrawable.getIntrinsicWidth() : (int) inner;
            int dh = mDrawable.getIntrinsicHeight() > 0 ? mDrawable.getIntrinsicHeight() : (int) inner;
            // Never enlarged: a 120×60 drawable in an inner diameter of 80 scales by 0.667 to
            // 80×40, while a 40×40 one stays 40×40.
            float scale = Math.min(1f, inner / Math.max(dw, dh));
            int hw = (int) (dw * scale / 2);
            int hh = (int) (dh * scale / 2);
            mDrawable.setBounds((int) cx - hw, (int) cy - hh, (int) cx + hw, (int) cy + hh);
            mDrawable.draw(canvas);
        } else if (mText != null && !mText.isEmpty()) {
            mTextPaint.setColor(mTextColor);
            // Ascent is negative, so this puts the middle of the text's height on the centre line.
            float baseline = cy - (mTextPaint.descent() + mTextPaint.ascent()) / 2f;
            canvas.drawText(mText, cx, baseline, mTextPaint);
        }
    }
}
