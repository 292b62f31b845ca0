/*
 * A tab layout that shows pager titles in Montserrat Regular at 12sp. Each constructor loads the
 * typeface from assets. setupWithViewPager lets the base class link the pager, then discards the
 * tabs it made and adds one tab per adapter page, so that each tab's title view can be restyled.
 */
package com.galbeto.kafe.CustomView;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

public class FriendsTabLayout extends TabLayout {

    private Typeface mTypeface ;

    public FriendsTabLayout(Context context) {
        super(context);
        setTypeface();
    }

    public FriendsTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface();

    }

    public FriendsTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setTypeface();
    }

    /**
     * Loads the font file from the app's assets every time an instance is constructed.
     */
    private void setTypeface() {
        mTypeface = Typeface.createFromAsset(getContext().getAssets(),
                "fonts/Montserrat-Regular.ttf");
    }

    @Override
    public void setupWithViewPager(ViewPager viewPager) {
        super.setupWithViewPager(viewPager);
        if (mTypeface != null) {
            // Clears the tabs the base class added, so the loop's tabs are the only ones and child
            // indexes line up with page indexes.
            this.removeAllTabs();
            // The first child holds one view per tab, in the order the tabs are added.
            ViewGroup viewGroup = (ViewGroup) this.getChildAt(0);
            PagerAdapter pagerAdapter = viewPager.getAdapter();
            // Needs an adapter already set on the pager, since its count and titles drive the
            // loop.
            int tabsCount = pagerAdapter.getCount();
            for ( int i = 0; i < tabsCount; i++ )  {
                this.addTab( this.newTab().setText(pagerAdapter.getPageTitle(i)) );
                // the tab title text view is the second child of each tab view
                AppCompatTextView tabTitle = (AppCompatTextView) ((ViewGroup) viewGroup.getChildAt(i)).getChildAt(1);
                tabTitle.setTextSize(12);
                tabTitle.setTypeface(mTypeface, Typeface.NORMAL);
            }


        }
    }



}
