package com.zenlavo.nonstop.EDM.music2018;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

/**
 * Glide configuration.
 */
public class GlideConfiguration implements a {

    /**
     * ARGB_8888 uses four bytes per pixel, so a 100x100 image takes 40,000 bytes.
     */
    @Override
    public final void a(f_2 builder) {
        //Decode images as ARGB_8888.
        builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
}
