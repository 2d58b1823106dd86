/*
 * Builds the custom views on a Robolectric activity, giving each the attribute values a layout
 * would, then checks what they compute. The checks cover the measured size derived from the
 * drawable's 200 by 100 ratio, the colour filter chosen for the view's state, the panel's
 * visibility after its slide animation ends, and the bitmap limits recorded from a canvas.
 */
package com.zenlavo.nonstop.EDM.music2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {
    /**
     * One set-up activity supplies every view's context, and the window test also uses it to hold
     * its view.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private AttributeSet attrs(int attr, String value) {
        return Robolectric.buildAttributeSet().addAttribute(attr, value).build();
    }

    private AspectRatioImageView measured(String adjust, int width, int height) {
        return measured(new AspectRatioImageView(activity, attrs(R.attr.adjust, adjust)), width, height);
    }

    private static AspectRatioImageView measured(AspectRatioImageView view, int width, int height) {
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        // Both specs are EXACTLY, so any size other than the one given comes from the view's own
        // adjustment to the 2:1 drawable.
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        return view;
    }

    @Test
    public void aspectRatioImageViewMeasuresToItsDrawablesRatio() {
        // Adjusting height from width 300 gives 300 / 2 = 150, replacing the exact 40.
        AspectRatioImageView byWidth = measured("adjustWidth", 300, 40);
        assertEquals(300, byWidth.getMeasuredWidth());
        assertEquals(150, byWidth.getMeasuredHeight());

        // Adjusting width from height 50 gives 50 * 2 = 100, replacing the exact 40.
        AspectRatioImageView byHeight = measured("adjustHeight", 40, 50);
        assertEquals(100, byHeight.getMeasuredWidth());
        assertEquals(50, byHeight.getMeasuredHeight());

        // With both flags in a 300 by 300 box, the fitted result is 300 by 150, the largest 2:1
        // size that fits.
        AspectRatioImageView fitted = measured("adjustWidth|adjustHeight", 300, 300);
        assertEquals(300, fitted.getMeasuredWidth());
        assertEquals(150, fitted.getMeasuredHeight());
    }

    @Test
    public void aspectRatioImageViewInAWindowWithNoRatioAncestorIsNotCapped() {
        // ratioViewId points at android:id/empty, which nothing in the window carries, so the 0.5
        // ratioWidth has no view to apply against and the width stays at 300.
        AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "adjustWidth").addAttribute(R.attr.ratioViewId, "@android:id/empty")
                .addAttribute(R.attr.ratioWidth, "0.5").build());
        activity.setContentView(view);
        measured(view, 300, 40);
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void tintableImageViewTintsForItsState() {
        TintableImageView view = new TintableImageView(activity, attrs(R.attr.tint, "#ff00ff00"));
        // A plain colour tint becomes an SRC_IN filter of that colour.
        assertEquals(new PorterDuffColorFilter(0xff00ff00, PorterDuff.Mode.SRC_IN), view.getColorFilter());

        ColorStateList states = new ColorStateList(
                new int[][] {{android.R.attr.state_pressed}, {}}, new int[] {0xffff0000, 0xff0000ff});
        // The state list picks red when pressed and blue otherwise, and the filter follows the
        // view's current drawable state.
        view.setTint(states, PorterDuff.Mode.SRC_IN);
        assertEquals(new PorterDuffColorFilter(0xff0000ff, PorterDuff.Mode.SRC_IN), view.getColorFilter());
        view.setPressed(true);
        assertEquals(new PorterDuffColorFilter(0xffff0000, PorterDuff.Mode.SRC_IN), view.getColorFilter());
    }

    @Test
    public void slidingPanelIsHiddenWhenItsAnimationEnds() {
        SlidingPanel panel = new SlidingPanel(activity, attrs(R.attr.slideDuration, "500"));
        // Calling the listener directly with null skips running the animation; the end callback
        // alone hides the panel.
        panel.animationListener.onAnimationEnd(null);
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void maxTextureSizeLinearLayoutRecordsTheLimitsOnce() {
        MaxTextureSizeLinearLayout layout = new MaxTextureSizeLinearLayout(activity, null);
        // The anonymous canvas claims hardware acceleration and reports the limits 4096 by 8192.
        layout.onDraw(new Canvas() {
            @Override public boolean isHardwareAccelerated() { return true; }
            @Override public int getMaximumBitmapWidth() { return 4096; }
            @Override public int getMaximumBitmapHeight() { return 8192; }
        });
        // BitmapLimits holds the values in static fields, so they outlive the layout.
        assertEquals(4096, BitmapLimits.maxWidth);
        assertEquals(8192, BitmapLimits.maxHeight);
        // After recording the limits the layout turns drawing off, so onDraw does not run again.
        assertTrue(layout.willNotDraw());
    }
}
