/*
 * A text view that draws its text in Montserrat Regular, loaded from the app's assets.
 */
package com.galbeto.kafe.CustomView;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class MontserratRegularTextView extends TextView {
    /**
     * The font is set in each constructor, so it applies to views built in code and to those
     * inflated from XML through the two-argument form. Every instance loads its own Typeface.
     */
    public MontserratRegularTextView(Context context) {
        super(context);
        this.setTypeface( Typeface.createFromAsset(context.getAssets(), "fonts/Montserrat-Regular.ttf"));
    }

    public MontserratRegularTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setTypeface( Typeface.createFromAsset(context.getAssets(), "fonts/Montserrat-Regular.ttf"));
    }

    public MontserratRegularTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.setTypeface( Typeface.createFromAsset(context.getAssets(), "fonts/Montserrat-Regular.ttf"));

    }
}
