/*
 * A text view that draws its text in Montserrat Bold, loaded from the app's assets.
 */
package com.galbeto.kafe.CustomView;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class MontserratBoldTextView extends TextView {
    /**
     * All three constructors set the font, so it applies whether the view is made in code or
     * inflated from XML, where the two-argument form is used. Each instance loads its own Typeface
     * from the asset file.
     */
    public MontserratBoldTextView(Context context) {
        super(context);
        this.setTypeface( Typeface.createFromAsset(context.getAssets(), "fonts/Montserrat-Bold.ttf"));
    }

    public MontserratBoldTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setTypeface( Typeface.createFromAsset(context.getAssets(), "fonts/Montserrat-Bold.ttf"));
    }

    public MontserratBoldTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        this.setTypeface( Typeface.createFromAsset(context.getAssets(), "fonts/Montserrat-Bold.ttf"));

    }
}
