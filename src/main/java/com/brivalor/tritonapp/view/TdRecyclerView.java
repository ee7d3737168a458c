package com.brivalor.tritonapp.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.ColorInt;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

import com.brivalor.tritonapp.app.TritonApp;

/**
 * Custom {@link android.support.v7.widget.RecyclerView} that implements
 * {@link com.brivalor.tritonapp.view.Skinnable} and can therefore be skinned
 * programmatically or via XML resource.
 */
public class TdRecyclerView extends RecyclerView implements Skinnable {

    /**
     * Stays null when created in edit mode, so every method that uses it assumes the view was not
     * built by a layout editor.
     */
    private SkinnableViewDelegate mSkinnableViewDelegate;

    // --- Constructor -------------------------------------------------------------------------------------------------

    /**
     * Constructor
     *
     * @param context Context
     */
    public TdRecyclerView(Context context) {
        // Chains to the three-argument constructor so skinning setup runs exactly once whichever
        // constructor the inflater picks.
        this(context, null);
    }

    /**
     * Constructor
     *
     * @param context Context
     * @param attrs   AttributeSet
     */
    public TdRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Constructor
     *
     * @param context      Context
     * @param attrs        AttributeSet
     * @param defStyleAttr int
     */
    public TdRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // The delegate and the application cast are skipped in edit mode, where the application
        // context is not a TritonApp.
        if (!isInEditMode()) {
            mSkinnableViewDelegate = new SkinnableViewDelegate(this, attrs, defStyleAttr);
            // Let the application skin this view
            ((TritonApp) context.getApplicationContext()).skin(this);
        }
    }


    // --- RecyclerView ------------------------------------------------------------------------------------------------

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Runs after super so the view is fully attached before the delegate reacts; in edit mode
        // there is no delegate.
        if (mSkinnableViewDelegate != null) {
            mSkinnableViewDelegate.onAttachedToWindow();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        // The delegate is released before super detaches, mirroring the attach order in reverse.
        if (mSkinnableViewDelegate != null) {
            mSkinnableViewDelegate.onViewDetachedFromWindow();
        }
        super.onDetachedFromWindow();
    }


    // --- Skinnable ---------------------------------------------------------------------------------------------------

    @Override
    public Drawable getBackground() {
        return super.getBackground();
    }

    @Override
    public int getBackgroundResource() {
        // Depends on the delegate, so this is only valid outside edit mode.
        return mSkinnableViewDelegate.getBackgroundResource();
    }

    @Override
    public void setBackground(Drawable drawable) {
        // setBackgroundDrawable is a deprecated function of API level 16 which requires a backward compatible approach
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            super.setBackgroundDrawable(drawable);
        else
            super.setBackground(drawable);
    }

    @Override
    public void setBackgroundColor(@ColorInt int color) {
        super.setBackgroundColor(color);
    }

    @Override
    public ColorStateList getForegroundColors() {
        // Not supported
        return null;
    }

    /**
     * RecyclerView has no text or foreground color, so skinning calls for foreground colors are
     * ignored and the getter returns null.
     */
    @Override
    public void setForegroundColor(ColorStateList colors) {
        // Not supported
    }

    @Override
    public void setForegroundColor(@ColorInt int color) {
        // Not supported
    }
}
