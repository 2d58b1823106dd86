/*
 * A LinearLayout panel that reads a slide duration from its XML attributes, loads the fade
 * animation from resources, and holds a listener that hides the panel once an animation ends. A
 * nested saved-state type carries the panel's visibility through a Parcel. It writes the
 * visibility after the superclass state and reads it back in the same order.
 */
package com.zenlavo.nonstop.EDM.music2018;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
    private int duration = 300;
    private boolean animating = false;
    private Animation animation = null;

    /**
     * When the animation finishes, the listener sets the panel to GONE rather than INVISIBLE, so
     * the panel also stops taking up layout space.
     */
    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override public final void onAnimationStart(Animation animation) {}
        @Override public final void onAnimationRepeat(Animation animation) {}
        @Override public final void onAnimationEnd(Animation animation) {
            setVisibility(View.GONE);
        }
    };

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray attributes = context.obtainStyledAttributes(attrs, StyleableResources.Styleable.SlidingPanel, 0, 0);
        // 300 applies when the attribute is absent.
        duration = attributes.getInt(R.styleable.SlidingPanel_slideDuration, 300);
        // Recycling hands the TypedArray back to the system, so no attribute may be read from it
        // after this call.
        attributes.recycle();
        animation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    static class SavedState extends BaseSavedState {
        int visibility;

        private SavedState(Parcel parcel) {
            super(parcel);
            // The int is read after the superclass state because writeToParcel writes it after
            // super's data; if either order changes, the parcel is misread.
            visibility = parcel.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(visibility);
        }

        /**
         * Parcelable needs this static CREATOR to rebuild SavedState objects and arrays from a
         * parcel.
         */
        public static final Creator<SavedState> CREATOR =
                new Creator<SavedState>() {
                    @Override public final SavedState createFromParcel(Parcel parcel) {
                        return new SavedState(parcel);
                    }

                    @Override public final SavedState[] newArray(int count) {
                        return new SavedState[count];
                    }
                };
    }

}
