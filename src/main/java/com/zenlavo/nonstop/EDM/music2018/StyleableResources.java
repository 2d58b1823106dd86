package com.zenlavo.nonstop.EDM.music2018;

/**
 * The attribute arrays of the custom views, whose constructors read them by index.
 */
final class StyleableResources {
    static final class Styleable {
        static final int[] SlidingPanel = R.styleable.SlidingPanel;
        static final int[] TintableImageView = R.styleable.TintableImageView;
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
