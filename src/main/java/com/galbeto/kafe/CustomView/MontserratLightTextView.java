/*
 * An AppCompat text view that draws its text in Montserrat Light, loaded from the app's assets.
 */
package com.galbeto.kafe.CustomView;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class MontserratLightTextView extends AppCompatTextView {
    /**
     * The font is set in every constructor, so code-built and XML-inflated views look the same;
     * the two-argument form serves inflation. Each instance creates its own Typeface from the
     * file.
     */
    public MontserratLightTextView(Context context) {
        super(context);
        this.setTypeface( Typeface.createFromAsset(context.getAssets(), "fonts/Montserrat-Light.ttf"));
    }

    public MontserratLightTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setTypeface( Typeface.createFromAsset(context.getAssets(), "fonts/Montserrat-Light.ttf"));
    }

    public MontserratLightTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        this.setTypeface( Typeface.createFromAsset(context.getAssets(), "fonts/Montserrat-Light.ttf"));
    }
}
