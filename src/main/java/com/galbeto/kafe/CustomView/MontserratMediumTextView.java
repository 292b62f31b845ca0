/*
 * A text view that draws its text in Montserrat Medium, loaded from the app's assets.
 */
package com.galbeto.kafe.CustomView;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class MontserratMediumTextView extends TextView {
    /**
     * Each constructor sets the font, so the face holds whether the view is created in code or
     * inflated from XML, which uses the two-argument form. Every instance loads its own Typeface.
     */
    public MontserratMediumTextView(Context context) {
        super(context);
        this.setTypeface( Typeface.createFromAsset(context.getAssets(), "fonts/Montserrat-Medium.ttf"));
    }

    public MontserratMediumTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setTypeface( Typeface.createFromAsset(context.getAssets(), "fonts/Montserrat-Medium.ttf"));
    }

    public MontserratMediumTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        this.setTypeface( Typeface.createFromAsset(context.getAssets(), "fonts/Montserrat-Medium.ttf"));
    }
}
