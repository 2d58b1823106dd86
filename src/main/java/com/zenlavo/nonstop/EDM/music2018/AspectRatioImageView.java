/*
 * ImageView that can size itself from its drawable's intrinsic proportions. The constructor reads
 * the adjust flags, an optional ancestor id and two ratio factors once, from XML attributes.
 * onMeasure first subtracts padding from the offered size and may cap that size by a fraction of
 * the named ancestor's size. It then passes exact specs to ImageView's own measuring. With no
 * drawable, no adjust flag, or a non-positive intrinsic size, measuring is left to ImageView
 * unchanged.
 */
package com.zenlavo.nonstop.EDM.music2018;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final boolean adjustWidth;
    private final boolean adjustHeight;
    private final int ratioViewId;
    private final double ratioWidth;
    private final double ratioHeight;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        final TypedArray attributes = context.obtainStyledAttributes(attrs, StyleableResources.Styleable.AspectRatioImageView, defStyle, 0);
        // The adjust attribute is a bit set: 1 adjusts width, 2 adjusts height, 3 both. The default 0
        // leaves the drawable unscaled.
        adjustWidth  = (attributes.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x01) == 0x01;
        adjustHeight = (attributes.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x02) == 0x02;
        ratioViewId  = attributes.getResourceId(R.styleable.AspectRatioImageView_ratioViewId, View.NO_ID);
        // Both factors default to 1, and onMeasure skips the ancestor lookup when both are 1, so
        // an id alone has no effect.
        ratioWidth   = attributes.getFloat(R.styleable.AspectRatioImageView_ratioWidth, 1f);
        ratioHeight  = attributes.getFloat(R.styleable.AspectRatioImageView_ratioHeight, 1f);
        attributes.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        final int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
        double parentWidth = widthSpecSize;
        double parentHeight = heightSpecSize;

        final int horizontalPadding = getPaddingLeft() + getPaddingRight();
        final int verticalPadding = getPaddingTop() + getPaddingBottom();
        parentWidth -= horizontalPadding;
        parentHeight -= verticalPadding;

        if (ratioViewId != View.NO_ID && (ratioWidth != 1 || ratioHeight != 1)) {
            View parent = getParent() instanceof View ? (View)getParent() : null;
            // Walks up through View ancestors until one has ratioViewId; if none matches, parent
            // ends as null and no cap applies.
            while (parent != null) {
                if (parent.getId() == ratioViewId) {
                    break;
                } else {
                    parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
                }
            }
            if (parent != null) {
                ViewGroup.LayoutParams layoutParams = parent.getLayoutParams();
                if (layoutParams != null) {
                    // A positive layout width is a fixed size and is used directly. MATCH_PARENT
                    // and WRAP_CONTENT are negative, so the ancestor's last measured size is used
                    // instead. For example, a 600-pixel layout height with ratioHeight 0.5 and 20
                    // pixels of vertical padding gives 280.
                    double ratioParentWidth = layoutParams.width > 0 ?
                                layoutParams.width * ratioWidth - horizontalPadding
                            : parent.getMeasuredWidth() * ratioWidth - horizontalPadding;
                    double ratioParentHeight = layoutParams.height > 0 ?
                                layoutParams.height * ratioHeight - verticalPadding
                            : parent.getMeasuredHeight() * ratioHeight - verticalPadding;

                    // These caps only ever shrink the available size, and a result of zero or
                    // less, such as from an ancestor not yet measured, is ignored.
                    if (ratioParentHeight > 0 && parentHeight > ratioParentHeight)
                        parentHeight = ratioParentHeight;

                    if (ratioParentWidth > 0 && parentWidth > ratioParentWidth)
                        parentWidth = ratioParentWidth;
                }
            }
        }

        final Drawable drawable = getDrawable();
        if (drawable == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            // Scales by the smaller of the two fits so the result stays inside both limits. For
            // example, 400 by 300 available for a 200 by 100 drawable gives factors 2 and 3, so
            // coef is 2 and the size is 400 by 200, plus padding.
            if (adjustWidth && adjustHeight) {
                final double desiredWidth = drawable.getIntrinsicWidth();
                final double desiredHeight = drawable.getIntrinsicHeight();

                if (desiredWidth > 0 && desiredHeight > 0) {
                    final double xCoef = Math.abs(parentWidth / desiredWidth);
                    final double yCoef = Math.abs(parentHeight / desiredHeight);
                    final double coef = Math.min(xCoef, yCoef);
                    // Adding 0.5 before the int cast rounds to the nearest pixel instead of
                    // truncating.
                    final int finalWidthSpec = MeasureSpec.makeMeasureSpec((int)(desiredWidth * coef + 0.5d) + horizontalPadding, MeasureSpec.EXACTLY);
                    final int finalHeightSpec = MeasureSpec.makeMeasureSpec((int)(desiredHeight * coef + 0.5d) + verticalPadding, MeasureSpec.EXACTLY);
                    super.onMeasure(finalWidthSpec, finalHeightSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustWidth) {
                final double desiredWidth = drawable.getIntrinsicWidth();

                if (desiredWidth > 0) {
                    final double desiredHeight = drawable.getIntrinsicHeight();
                    final int finalHeightSpec = MeasureSpec.makeMeasureSpec((int) (parentWidth * desiredHeight / desiredWidth + 0.5) + verticalPadding, MeasureSpec.EXACTLY);
                    super.onMeasure(widthMeasureSpec, finalHeightSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustHeight) {
                final double desiredHeight = drawable.getIntrinsicHeight();

                if (desiredHeight > 0) {
                    final double desiredWidth = drawable.getIntrinsicWidth();
                    final int finalWidthSpec = MeasureSpec.makeMeasureSpec((int)(desiredWidth * parentHeight / desiredHeight + 0.5) + horizontalPadding, MeasureSpec.EXACTLY);
                    super.onMeasure(finalWidthSpec, heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
    }
}
