/*
 * An AppCompat edit text that shows typed and hint text in Montserrat Light, loaded from the app's
 * assets.
 */
package com.galbeto.kafe.CustomView;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

public class MontserratLightEditText extends AppCompatEditText {
    /**
     * All three constructors apply the font, so it holds whether the field is made in code or
     * inflated from XML through the two-argument form. Each instance reads the asset file again.
     */
    public MontserratLightEditText(Context context) {
        super(context);
        this.setTypeface( Typeface.createFromAsset(context.getAssets(), "fonts/Montserrat-Light.ttf"));
    }

    public MontserratLightEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setTypeface( Typeface.createFromAsset(context.getAssets(), "fonts/Montserrat-Light.ttf"));
    }

    public MontserratLightEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.setTypeface( Typeface.createFromAsset(context.getAssets(), "fonts/Montserrat-Light.ttf"));

    }
}
