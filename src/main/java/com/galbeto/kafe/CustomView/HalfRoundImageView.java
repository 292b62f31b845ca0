/*
 * An image view that paints a rounded-corner copy of its bitmap over the normally drawn image.
 * After the base draw, it takes the drawable's bitmap and makes a mutable ARGB_8888 copy. It then
 * asks BitmapUtils.getRoundedCornerBitmap for a version sized to the view and draws that at the
 * top-left corner.
 */
package com.galbeto.kafe.CustomView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.galbeto.kafe.Utils.BitmapUtils.BitmapUtils;

public class HalfRoundImageView extends AppCompatImageView {
    public HalfRoundImageView(Context context) {
        super(context);
    }

    public HalfRoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HalfRoundImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // get the drawable
        Drawable myDrawable = getDrawable();
        // Nothing to round until an image has been set, e.g. while it is still loading.
        if (myDrawable == null) return;

        // get the bitmap from the drawable
        Bitmap bitmap = ((BitmapDrawable) myDrawable).getBitmap();

        // The drawable must be a BitmapDrawable for the cast above to work. The rounding is done
        // on the new mutable copy, so the bitmap held by the drawable is left as it is.
        bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);

        // The view's current size, so the rounded bitmap is drawn to cover the view from its
        // origin.
        int w = getWidth(), h = getHeight();
        Bitmap roundBitmap = BitmapUtils.getRoundedCornerBitmap(getContext(), bitmap, 10, w, h, true, true,true,true);
        canvas.drawBitmap(roundBitmap, 0, 0, null);


    }
}
