/*
 * An ImageView that colours its drawable with a colour state list, taken from the tint XML
 * attribute or passed to setTint. The colour is applied as a colour filter with a PorterDuff mode,
 * which is SRC_IN unless setTint changes it. Both constructors load the attribute.
 * drawableStateChanged reapplies the colour for the current drawable state, so states such as
 * pressed or selected can change the tint.
 */
package com.zenlavo.nonstop.EDM.music2018;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
    /**
     * Null means no tint is applied.
     */
    private ColorStateList tintList;
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadAttributes(context, attrs, defStyleAttr);
    }

    private void applyTint() {
        if (tintList != null) {
            // If no state in the list matches, the colour is 0, fully transparent; under SRC_IN
            // this makes the image invisible.
            final int color = tintList.getColorForState(getDrawableState(), 0);
            setColorFilter(color, tintMode);
        }
    }

    private void loadAttributes(Context context, AttributeSet attributeSet, int defStyleAttr) {
        try {
            if (context != null) {
                TintTypedArray tintTypedArray = TintTypedArray.obtainStyledAttributes(context, attributeSet, StyleableResources.Styleable.TintableImageView, defStyleAttr, 0);
                // A resource reference goes through AppCompatResources. A direct colour value has
                // no resource id (0) and is read with getColorStateList instead.
                int tintResourceId = tintTypedArray.getResourceId(R.styleable.TintableImageView_tint, 0);
                if (tintResourceId != 0) {
                    tintList = android.support.v7.content.res.AppCompatResources.getColorStateList(context, tintResourceId);
                } else {
                    tintList = tintTypedArray.getColorStateList(R.styleable.TintableImageView_tint);
                }
                tintTypedArray.recycle();
                applyTint();
            }
        } catch (Resources.NotFoundException e) {}
    }

    public final void setTint(ColorStateList colors, PorterDuff.Mode mode) {
        tintList = colors;
        tintMode = mode;
        // A non-null list is applied at once and invalidate forces a redraw; null clears the
        // filter entirely.
        if (tintList != null) {
            final int color = tintList.getColorForState(getDrawableState(), 0);
            super.setColorFilter(color, tintMode);
            invalidate();
        } else {
            super.clearColorFilter();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Only stateful lists are re-evaluated, because a non-stateful list yields the same colour
        // for every state.
        if (tintList != null && tintList.isStateful()) {
            applyTint();
        }
    }
}
