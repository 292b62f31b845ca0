package com.galbeto.kafe.Utils.BitmapUtils;

/**
 * Glide rounded corners; the corners to round are given by the inherited CornerType.
 */
public class RoundedCornersTransformation extends jp.wasabeef.glide.transformations.RoundedCornersTransformation {

    public RoundedCornersTransformation(int radius, int margin, CornerType cornerType) {
        super(radius, margin, cornerType);
    }
}
