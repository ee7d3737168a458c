/*
 * Skinnable number picker that paints its selection divider and virtual-button pressed background
 * with one foreground color. The constructor reads the pressed color and divider thickness from
 * the style, builds a stroked rectangle drawable for the divider, then registers with the skin
 * manager. Each foreground color set stores that color and writes freshly colored drawables into
 * the superclass's private divider and pressed-drawable fields by reflection, so the superclass
 * draws the custom drawables only once a foreground color has been set. A nested EditText subclass
 * drops focus when the keyboard's done action is sent.
 */
package com.brivalor.tritonapp.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Build;
import android.support.annotation.ColorInt;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.brivalor.tritonapp.R;
import com.brivalor.tritonapp.app.TritonApp;

import java.lang.reflect.Field;

import net.simonvt.numberpicker.NumberPicker;

/**
 * Skinnable NumberPicker.
 * <p>
 * The selection divider and the virtual buttons pressed background are
 * replaced by drawables using the foreground color, injected into the
 * NumberPicker by reflection.
 * </p>
 */
public class TdNumberPicker extends NumberPicker implements Skinnable {
    private SkinnableViewDelegate mSkinnableViewDelegate;
    private int mVirtualButtonPressedColor;
    private Drawable mSelectionDivider;
    private int mSelectionDividerHeight;

    public TdNumberPicker(Context context) {
        this(context, null);
    }

    public TdNumberPicker(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.numberPickerStyle);
    }

    public TdNumberPicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Number picker attributes
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.NumberPicker, defStyle, 0);
        if (typedArray != null) {
            // The pressed background is read as a color, not a drawable, and is 0 when the style
            // omits it; it serves as the foreground color until a skin or caller sets one.
            mVirtualButtonPressedColor = typedArray.getColor(R.styleable.NumberPicker_virtualButtonPressedDrawable, 0);
            // Divider thickness in pixels, 1 if the style omits it; it becomes the stroke width of
            // the divider's rectangle.
            mSelectionDividerHeight = typedArray.getDimensionPixelSize(R.styleable.NumberPicker_selectionDividerHeight, 1);
            typedArray.recycle();
        }

        // One divider drawable is kept for the view's life; each color change recolors its paint
        // rather than building a new one.
        mSelectionDivider = new ShapeDrawable(new RectShape());
        ((ShapeDrawable) mSelectionDivider).getPaint().setStrokeWidth(mSelectionDividerHeight);
        ((ShapeDrawable) mSelectionDivider).getPaint().setStyle(Paint.Style.STROKE);

        mSkinnableViewDelegate = new SkinnableViewDelegate(this, attrs, 0);

        // Register to skin manager
        if (!isInEditMode()) {
            TritonApp app = (TritonApp) context.getApplicationContext();
            app.skin(this);
        }
    }

    /**
     * Called only from setForegroundColor(int). Fields are looked up on NumberPicker.class because
     * getDeclaredFields lists only fields declared by that class, not inherited ones. A field that
     * is absent keeps its original drawable, and a failed write is swallowed, so the scan still
     * continues to the other field.
     */
    private void internalUpdateCustomParams() {
        ((ShapeDrawable) mSelectionDivider).getPaint().setColor(mVirtualButtonPressedColor);
        Drawable virtualButtonPressedDrawable = new ColorDrawable(mVirtualButtonPressedColor);

        boolean dividerSet = false;
        boolean pressedDrawableSet = false;
        Field[] pickerFields = NumberPicker.class.getDeclaredFields();
        for (Field pf : pickerFields) {
            if (pf.getName().equals("mSelectionDivider") && !dividerSet) {
                pf.setAccessible(true);
                try {
                    pf.set(this, mSelectionDivider);
                } catch (Exception e) {
                }
                dividerSet = true;
            } else if (pf.getName().equals("mVirtualButtonPressedDrawable") && !pressedDrawableSet) {
                pf.setAccessible(true);
                try {
                    pf.set(this, virtualButtonPressedDrawable);
                } catch (Exception e) {
                }
                pressedDrawableSet = true;
            }

            if (dividerSet && pressedDrawableSet) {
                break;
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mSkinnableViewDelegate.onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {
        mSkinnableViewDelegate.onViewDetachedFromWindow();
        super.onDetachedFromWindow();
    }

    // ==================== Background and foreground color related methods
    // ==================== //
    @Override
    public Drawable getBackground() {
        return super.getBackground();
    }

    @Override
    public int getBackgroundResource() {
        return mSkinnableViewDelegate.getBackgroundResource();
    }

    @Override
    @SuppressWarnings("deprecation")
    public void setBackground(Drawable background) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            super.setBackgroundDrawable(background);
        } else {
            super.setBackground(background);
        }
    }

    @Override
    public void setBackgroundColor(@ColorInt int backgroundColor) {
        super.setBackgroundColor(backgroundColor);
    }

    @Override
    public ColorStateList getForegroundColors() {
        // Returns the pressed color as a stateless list, so no per-state colors are reported.
        return ColorStateList.valueOf(mVirtualButtonPressedColor);
    }

    @Override
    public void setForegroundColor(ColorStateList foregroundColor) {
        // Only the list's default color is used; a null list throws on this call.
        setForegroundColor(foregroundColor.getDefaultColor());
    }

    @Override
    public void setForegroundColor(@ColorInt int foregroundColor) {
        mVirtualButtonPressedColor = foregroundColor;
        internalUpdateCustomParams();
    }

    public static class CustomEditText extends android.widget.EditText {

        public CustomEditText(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        public void onEditorAction(int actionCode) {
            super.onEditorAction(actionCode);
            if (actionCode == EditorInfo.IME_ACTION_DONE) {
                // Focus is cleared only for the done action, and only after the superclass has
                // handled it; other actions keep focus.
                clearFocus();
            }
        }
    }
}
