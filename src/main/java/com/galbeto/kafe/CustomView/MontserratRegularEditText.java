/*
 * A plain edit text that shows its text in Montserrat Regular, loaded from the app's assets.
 */
package com.galbeto.kafe.CustomView;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

public class MontserratRegularEditText extends EditText {
    /**
     * All three constructors apply the same font, so fields made in code and fields inflated from
     * XML through the two-argument form match. Each instance loads its own copy.
     */
    public MontserratRegularEditText(Context context) {
        super(context);
        this.setTypeface( Typeface.createFromAsset(context.getAssets(), "fonts/Montserrat-Regular.ttf"));
    }

    public MontserratRegularEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setTypeface( Typeface.createFromAsset(context.getAssets(), "fonts/Montserrat-Regular.ttf"));
    }

    public MontserratRegularEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.setTypeface( Typeface.createFromAsset(context.getAssets(), "fonts/Montserrat-Regular.ttf"));

    }
}
