package com.zenlavo.nonstop.EDM.music2018;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * {@link LinearLayout} subclass which, on its first draw, stores the canvas's
 * maximum bitmap size in the {@link BitmapLimits} static variables when hardware
 * accelerated (API level 14 and up), then stops drawing.
 */

public class MaxTextureSizeLinearLayout extends LinearLayout {

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs){
        super(context, attrs);
        // Without this, LinearLayout skips onDraw and the limits would never be read.
        this.setWillNotDraw(false);
    }

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        this.setWillNotDraw(false);
    }

    @Override
    public void onDraw(Canvas canvas){
        super.onDraw(canvas);
        // isHardwareAccelerated and the maximum bitmap size getters need API level 14.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
            if(canvas.isHardwareAccelerated()){
                BitmapLimits.maxWidth = canvas.getMaximumBitmapWidth();
                BitmapLimits.maxHeight = canvas.getMaximumBitmapHeight();
            }
        }
        // Drawing stops after the first pass, even when the limits were not read.
        this.setWillNotDraw(true);
    }
}
