// Stand-in for the circular seek bar view com.devadvance.circularseekbar.CircularSeekBar,
// written from the app's callers.
package com.devadvance.circularseekbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.brivalor.tritonapp.R;

/**
 * A ring with a progress arc from the top, clockwise, and a pointer with a halo at the progress.
 * Touching the ring moves the progress. Sizes come from the float dp attributes pointer_radius,
 * circle_stroke_width and pointer_halo_border_width.
 */
public class CircularSeekBar extends View
{
    public interface OnCircularSeekBarChangeListener {
        void onProgressChanged(CircularSeekBar circularSeekBar, int progress, boolean fromUser);
    }

    private final float mPointerRadius;
    private final float mCircleStrokeWidth;
    private final float mPointerHaloBorderWidth;
    private int mCircleColor = Color.DKGRAY;
    private int mCircleProgressColor = Color.CYAN;
    private int mPointerColor = Color.CYAN;
    private int mPointerHaloColor = Color.CYAN;
    private int mPointerAlpha = 255;
    private int mPointerAlphaOnTouch = 135;
    private int mMax = 100;
    private int mProgress;
    private boolean mTouched;
    private OnCircularSeekBarChangeListener mListener;
    private final Paint mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPointerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mHaloPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();

    public CircularSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        float scale = getResources().getDisplayMetrics().density;
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircularSeekBar, defStyle, 0);
        mPointerRadius = a.getFloat(R.styleable.CircularSeekBar_pointer_radius, 7f) * scale;
        mCircleStrokeWidth = a.getFloat(R.styleable.CircularSeekBar_circle_stroke_width, 5f) * scale;
        mPointerHaloBorderWidth = a.getFloat(R.styleable.CircularSeekBar_pointer_halo_border_width, 2f) * scale;
        a.recycle();
        initPaints();
    }

    /** Builds the paints from the current colours. */
    private void initPaints() {
        mCirclePaint.setStyle(Paint.Style.STROKE);
        mCirclePaint.setStrokeWidth(mCircleStrokeWidth);
        mCirclePaint.setColor(mCircleColor);
        mProgressPaint.set(mCirclePaint);
        mProgressPaint.setStrokeCap(Paint.Cap.ROUND);
        mProgressPaint.setColor(mCircleProgressColor);
        int alpha = mTouched ? mPointerAlphaOnTouch : mPointerAlpha;
        mPointerPaint.setColor(mPointerColor);
        mPointerPaint.setAlpha(alpha);
        mHaloPaint.setColor(mPointerHaloColor);
        mHaloPaint.setAlpha(alpha / 2);
        invalidate();
    }

    public int getCircleColor() {
        return mCircleColor;
    }

    public int getCircleProgressColor() {
        return mCircleProgressColor;
    }

    public void setCircleProgressColor(int color) {
        mCircleProgressColor = color;
        initPaints();
    }

    public void setPointerColor(int color) {
        mPointerColor = color;
        initPaints();
    }

    public void setPointerHaloColor(int color) {
        mPointerHaloColor = color;
        initPaints();
    }

    public void setPointerAlpha(int alpha) {
        mPointerAlpha = alpha;
        initPaints();
    }

    public void setPointerAlphaOnTouch(int alpha) {
        mPointerAlphaOnTouch = alpha;
        initPaints();
    }

    public void setOnSeekBarChangeListener(OnCircularSeekBarChangeListener listener) {
        mListener = listener;
    }

    public void setMax(int max) {
        mMax = max;
        setProgress(Math.min(mProgress, max));
    }

    public int getProgress() {
        return mProgress;
    }

    public void setProgress(int progress) {
        setProgress(progress, false);
    }

    private void setProgress(int progress, boolean fromUser) {
        progress = Math.max(0, Math.min(progress, mMax));
        if (progress != mProgress) {
            mProgress = progress;
            invalidate();
            if (mListener != null) {
                mListener.onProgressChanged(this, progress, fromUser);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float radius = Math.min(getWidth(), getHeight()) / 2f - mCircleStrokeWidth - mPointerRadius
                - 1.5f * mPointerHaloBorderWidth;
        double angle = mMax > 0 ? 2 * Math.PI * mProgress / mMax : 0;
        float x = (float) (radius * Math.sin(angle));
        float y = (float) (-radius * Math.cos(angle));

        canvas.save();
        canvas.translate(getWidth() / 2f, getHeight() / 2f);
        mRect.set(-radius, -radius, radius, radius);
        canvas.drawCircle(0, 0, radius, mCirclePaint);
        canvas.drawArc(mRect, -90, (float) Math.toDegrees(angle), false, mProgressPaint);
        canvas.drawCircle(x, y, mPointerRadius + mPointerHaloBorderWidth, mHaloPaint);
        canvas.drawCircle(x, y, mPointerRadius, mPointerPaint);
        canvas.restore();
    }

    /**
     * Any touch anywhere in the view moves the progress in this stub, which reads only the angle
     * and ignores the distance from the centre; the library's CircularSeekBar starts a drag only
     * when the press lands on or near the ring.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The angle from the top, clockwise, in [0, 2 pi).
        double angle = Math.atan2(event.getX() - getWidth() / 2f, getHeight() / 2f - event.getY());
        if (angle < 0) {
            angle += 2 * Math.PI;
        }
        setProgress((int) Math.round(angle / (2 * Math.PI) * mMax), true);
        mTouched = event.getAction() != MotionEvent.ACTION_UP && event.getAction() != MotionEvent.ACTION_CANCEL;
        initPaints();
        return true;
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle state = new Bundle();
        state.putParcelable("super", super.onSaveInstanceState());
        state.putInt("max", mMax);
        state.putInt("progress", mProgress);
        state.putIntArray("colors", new int[] {mCircleColor, mCircleProgressColor, mPointerColor,
                mPointerHaloColor, mPointerAlpha, mPointerAlphaOnTouch});
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        Bundle bundle = (Bundle) state;
        super.onRestoreInstanceState(bundle.getParcelable("super"));
        mMax = bundle.getInt("max");
        mProgress = bundle.getInt("progress");
        int[] colors = bundle.getIntArray("colors");
        mCircleColor = colors[0];
        mCircleProgressColor = colors[1];
        mPointerColor = colors[2];
        mPointerHaloColor = colors[3];
        mPointerAlpha = colors[4];
        mPointerAlphaOnTouch = colors[5];
        initPaints();
    }
}
