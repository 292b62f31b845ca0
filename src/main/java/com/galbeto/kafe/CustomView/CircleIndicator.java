package com.galbeto.kafe.CustomView;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Page dots under a ViewPager, from the circleindicator library.
 */
public class CircleIndicator extends me.relex.circleindicator.CircleIndicator {

    public CircleIndicator(Context context) {
        super(context);
    }

    public CircleIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
