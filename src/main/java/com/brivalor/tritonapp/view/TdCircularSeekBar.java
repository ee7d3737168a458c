/*
 * Wraps the third-party circular seek bar so that it takes part in app skinning and draws four
 * short tick marks inside its ring. The constructor reads the library's own pointer radius, ring
 * stroke and halo border attributes in dp and converts them to pixels. It keeps these sizes
 * because it needs them to place the ticks. Each draw pass paints the ticks on a canvas centred on
 * the view, restores the origin, and then lets the base class draw the ring and pointer over them.
 * A skinned foreground colour is spread across the pointer, the halo and the progress arc.
 */
package com.brivalor.tritonapp.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Parcelable;
import android.support.annotation.ColorInt;
import android.util.AttributeSet;

import com.devadvance.circularseekbar.CircularSeekBar;
import com.brivalor.tritonapp.R;
import com.brivalor.tritonapp.app.TritonApp;

public class TdCircularSeekBar extends CircularSeekBar implements Skinnable {
    /**
     * Defaults are in dp and are multiplied by screen density in the constructor, so they apply
     * only when the layout leaves an attribute unset.
     */
    private static final float DEFAULT_CIRCLE_STROKE_WIDTH = 5f;
    private static final float DEFAULT_POINTER_HALO_BORDER_WIDTH = 2f;
    private static final float DEFAULT_POINTER_RADIUS = 7f;

    private final SkinnableViewDelegate mSkinnableViewDelegate;
    private float mPointerRadius;
    private float mCircleStrokeWidth;
    private float mPointerHaloBorderWidth;
    private final Paint mLinePaint;

    public TdCircularSeekBar(final Context context) {
        this(context, null);
    }

    public TdCircularSeekBar(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TdCircularSeekBar(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        mSkinnableViewDelegate = new SkinnableViewDelegate(this, attrs, defStyle);

        // Retrieve styling information
        TypedArray attrArray = getContext().obtainStyledAttributes(attrs, R.styleable.CircularSeekBar, defStyle, 0);
        // If no styled attributes are returned, the three sizes stay at 0 and the tick radius
        // becomes half the width.
        if (attrArray != null) {
            // Example: at density 2 the default pointer radius of 7 becomes 14 px.
            final float DPTOPX_SCALE = getResources().getDisplayMetrics().density;
            mPointerRadius = attrArray.getFloat(R.styleable.CircularSeekBar_pointer_radius, DEFAULT_POINTER_RADIUS) * DPTOPX_SCALE;
            mCircleStrokeWidth = attrArray.getFloat(R.styleable.CircularSeekBar_circle_stroke_width, DEFAULT_CIRCLE_STROKE_WIDTH) * DPTOPX_SCALE;
            mPointerHaloBorderWidth = attrArray.getFloat(R.styleable.CircularSeekBar_pointer_halo_border_width, DEFAULT_POINTER_HALO_BORDER_WIDTH) * DPTOPX_SCALE;
            // Recycled only after all three reads, because a recycled TypedArray must not be read
            // again.
            attrArray.recycle();
        }
        // Initialize the Paint objects
        mLinePaint = new Paint();
        mLinePaint.setAntiAlias(true);
        mLinePaint.setDither(true);
        // This is a fixed 3 px and is not scaled by density, unlike the sizes read above.
        mLinePaint.setStrokeWidth(3f);
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setStrokeJoin(Paint.Join.ROUND);
        mLinePaint.setStrokeCap(Paint.Cap.ROUND);

        // Skinning through the application is skipped in layout previews, where isInEditMode is
        // true.
        if (!isInEditMode()) {
            ((TritonApp)context.getApplicationContext()).skin(this);
        }
    }

    // SkinnableView
    //----------------------------------------------------------------------------------------------
    @Override
    @SuppressWarnings("deprecation")
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The delegate runs after the base attach and before the base detach, so its work always
        // sits inside the window-attached period.
        mSkinnableViewDelegate.onAttachedToWindow();
    }

    @Override
    @SuppressWarnings("deprecation")
     public void onDetachedFromWindow() {
        mSkinnableViewDelegate.onViewDetachedFromWindow();
        super.onDetachedFromWindow();
    }

    // Skinnable
    //----------------------------------------------------------------------------------------------
    @Override
    public Drawable getBackground() {
        return super.getBackground();
    }

    @Override
    public int getBackgroundResource() {
        return mSkinnableViewDelegate.getBackgroundResource();
    }

    @Override
    public void setBackground(final Drawable background) {
        // setBackground exists only from API 16, so older devices fall back to the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            super.setBackgroundDrawable(background);
        } else {
            super.setBackground(background);
        }
    }

    @Override
    public void setBackgroundColor(@ColorInt final int color) {
        super.setBackgroundColor(color);
    }

    @Override
    public ColorStateList getForegroundColors() {
        // The progress arc colour stands for the whole foreground, wrapped as a single-colour
        // state list.
        return ColorStateList.valueOf(getCircleProgressColor());
    }

    @Override
    public void setForegroundColor(final ColorStateList colors) {
        // Only the default colour is kept, so any per-state colours in the list are dropped.
        setForegroundColor(colors.getDefaultColor());
    }

    @Override
    public void setForegroundColor(@ColorInt final int color) {
        setPointerColor(color);
        setPointerHaloColor(color);
        // The pointer is fully opaque at rest and drawn at alpha 135 of 255 while touched.
        setPointerAlpha(255);
        setPointerAlphaOnTouch(135);
        setCircleProgressColor(color);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Ticks are drawn first so that the base ring and pointer paint over them.
        onCustomDraw(canvas);
        super.onDraw(canvas);

    }

    private void onCustomDraw(Canvas canvas) {
        // Moves the origin to the view centre so the ticks can be placed at plus or minus the
        // radius on each axis.
        canvas.translate(getWidth() / 2, getHeight() / 2);

        // define starting radius
        float tickPolygonRadius = ((float) getWidth() / 2) - mCircleStrokeWidth - mPointerRadius - (1.5f *mPointerHaloBorderWidth);

        // draw the four tick marks inside the circle
        mLinePaint.setColor(getCircleColor());
        // Example: width 200 px, stroke 10, pointer 14 and halo 4 give a radius of 100 - 10 - 14 -
        // 6 = 70, and a tick length of 15, so the top tick runs from y = -70 to -55.
        float lineSize = 3 * mCircleStrokeWidth /2;
        canvas.drawLine(0, -tickPolygonRadius, 0, -tickPolygonRadius + lineSize, mLinePaint);//top
        canvas.drawLine(tickPolygonRadius - lineSize, 0, tickPolygonRadius, 0, mLinePaint);//right
        canvas.drawLine(0, tickPolygonRadius - lineSize, 0, tickPolygonRadius, mLinePaint);//bottom
        canvas.drawLine(-tickPolygonRadius, 0, -tickPolygonRadius + lineSize, 0, mLinePaint);//left

        // Undoes the centring so that super.onDraw sees the original canvas origin.
        canvas.translate(-getWidth() / 2, - getHeight() / 2);
    }

    /**
     * Refreshes the view by passing its saved state straight back through the base class's
     * restore.
     */
    public void updateSkin() {
        Parcelable state = onSaveInstanceState();
        onRestoreInstanceState(state);
    }
}
