package com.galbeto.kafe.Utils.BitmapUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

public class BitmapUtils {

    /**
     * Returns a w by h copy of input, scaled to fill it, whose corners are rounded with a radius
     * of radius dp. Each flag tells whether that corner (top left, top right, bottom left,
     * bottom right) is rounded; a corner whose flag is false stays square.
     */
    public static Bitmap getRoundedCornerBitmap(Context context, Bitmap input, int radius, int w, int h,
                                                boolean roundTL, boolean roundTR, boolean roundBL, boolean roundBR) {
        Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final float roundPx = radius * context.getResources().getDisplayMetrics().density;
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Rect rect = new Rect(0, 0, w, h);
        final RectF rectF = new RectF(rect);

        // The mask: a rounded rectangle, with the corners that stay square filled back in.
        paint.setColor(Color.WHITE);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
        if (!roundTL) {
            canvas.drawRect(0, 0, w / 2f, h / 2f, paint);
        }
        if (!roundTR) {
            canvas.drawRect(w / 2f, 0, w, h / 2f, paint);
        }
        if (!roundBL) {
            canvas.drawRect(0, h / 2f, w / 2f, h, paint);
        }
        if (!roundBR) {
            canvas.drawRect(w / 2f, h / 2f, w, h, paint);
        }

        // The picture is kept only where the mask was drawn.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(input, null, rect, paint);

        return output;
    }
}
