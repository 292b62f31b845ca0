package com.galbeto.kafe.Utils.BitmapUtils;

import android.content.Context;

/**
 * Glide blur with the library's default radius and sampling.
 */
public class BlurTransformation extends jp.wasabeef.glide.transformations.BlurTransformation {

    public BlurTransformation(Context context) {
        super();
    }
}
