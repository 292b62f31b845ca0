/*
 * Builds a row of equal-width image tabs, each with a small hidden red dot badge, and switches a
 * NonSwipeableViewPager when a tab is tapped. Callers add BottomBarItem entries, call build once,
 * attach the pager with setViewPager, then select the first tab with setStartFragment. Each tab's
 * index is stored as its button tag and also indexes the parallel drawable, button and badge lists
 * and the pager page, so item order must match the pager's page order. MyAdapter supplies pages
 * from a fixed fragment list.
 */
package com.galbeto.kafe.CustomView;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.galbeto.kafe.Models.BottomBarItem;
import com.galbeto.kafe.R;

import java.util.ArrayList;
import java.util.List;

public class BottomBar extends LinearLayout implements View.OnClickListener{
    private LinearLayout barLayout;
    private ArrayList<BottomBarItem> bottomBarItems;
    /**
     * Parallel to bottomBarItems: index i holds tab i's normal and selected images.
     */
    private ArrayList<Drawable> originButtonDrawables;
    private ArrayList<Drawable> selectedButtonDrawables;
    private ArrayList<LinearLayout> notifyIcons;
    private ArrayList<ImageButton> imageButtons;
    private ArrayList<Fragment> fragments;
    private NonSwipeableViewPager viewPager;
    private Fragment lastFragment;
    private FragmentManager fragmentManager;
    private int contentLayoutId;
    private static final int IMAGE_PADDING = 0;

    public BottomBar(Context context) {
        super(context);
        init();
    }

    public BottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BottomBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Inflates the layout into this view and creates the empty lists; all three constructors end
     * here.
     */
    public void init() {
        inflate(getContext(), R.layout.bottom_bar, this);
        barLayout = findViewById(R.id.bottomBarLayout);
        bottomBarItems = new ArrayList<>();
        originButtonDrawables = new ArrayList<>();
        selectedButtonDrawables = new ArrayList<>();
        notifyIcons = new ArrayList<>();
        imageButtons = new ArrayList<>();
    }

    public void addItem(BottomBarItem item) {
        bottomBarItems.add(item);
    }

    public void addFragments(ArrayList<Fragment> fragments, FragmentManager manager, int resId){
        this.fragments = fragments;
        this.fragmentManager = manager;
        this.contentLayoutId = resId;
    }

    public void build(){
        // Each pass appends to every list, so calling build twice adds a second set of tabs with
        // repeated tags.
        for(int i = 0; i< bottomBarItems.size(); i++){
            BottomBarItem item = bottomBarItems.get(i);
            // 8dp converted to pixels for the badge size; at a density of 2.0 this is 16px, and
            // the int cast drops any fraction.
            float dotSizePx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
            // Weight 1/n gives each of n tabs an equal share, for example 0.25 each with four
            // items.
            LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1f/bottomBarItems.size());
            LayoutParams buttonParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1);
            FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams((int)dotSizePx, (int)dotSizePx, Gravity.RIGHT | Gravity.TOP);
            // Margins here are raw pixels, not dp, so the badge offset changes with screen
            // density.
            iconParams.setMargins(0, 24, 48, 0);
            Drawable image = ContextCompat.getDrawable(getContext(), item.getImage());
            Drawable selectedImage = ContextCompat.getDrawable(getContext(), item.getSelectedImage());
            originButtonDrawables.add(image);
            selectedButtonDrawables.add(selectedImage);
            FrameLayout buttonFrameLayout = new FrameLayout(getContext());
            buttonFrameLayout.setLayoutParams(layoutParams);
            LinearLayout notifyIcon = new LinearLayout(getContext());
            notifyIcon.setBackgroundResource(R.drawable.red_round_backround);
            notifyIcon.setVisibility(GONE);
            ImageButton imageButton = new ImageButton(getContext());
            imageButton.setImageDrawable(image);
            imageButton.setLayoutParams(buttonParams);
            imageButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            imageButton.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.transparent));
            imageButton.setPadding(IMAGE_PADDING, IMAGE_PADDING, IMAGE_PADDING, IMAGE_PADDING);
            // The tag is the tab index, read back in onClick and used as the pager position.
            imageButton.setTag(i);
            imageButton.setOnClickListener(this);
            buttonFrameLayout.addView(imageButton);
            buttonFrameLayout.addView(notifyIcon, iconParams);
            barLayout.addView(buttonFrameLayout);
            imageButtons.add(imageButton);
            notifyIcons.add(notifyIcon);
        }
    }

    public void setViewPager(NonSwipeableViewPager pager){
        this.viewPager = pager;
    }

    public void setStartFragment(){
        // Needs build to have run with at least one item and the pager to be set, since the
        // simulated click moves the pager.
        imageButtons.get(0).performClick();
    }

    public void placeFragment(int tag){
        viewPager.setCurrentItem(tag, true);
    }

    public void switchTabClick(int tag){
        imageButtons.get(tag).performClick();
    }

    public void showNotifyIcon(int index){
        // Indexes past the end are ignored: with four badges, index 4 does nothing, while a
        // negative index still reaches get and throws.
        if(index <= notifyIcons.size() -1)
            notifyIcons.get(index).setVisibility(View.VISIBLE);
    }

    public void hideNotifyIcon(int index){
        if(index <= notifyIcons.size() -1)
            notifyIcons.get(index).setVisibility(View.GONE);
    }


    @Override
    public void onClick(View view) {
        ImageButton button = (ImageButton) view;
        for(ImageButton imageButton: imageButtons){
            // The tapped tab gets its selected image and background and every other tab is reset,
            // so only one tab shows as selected.
            if((int)button.getTag() == (int)imageButton.getTag()){
                button.setImageDrawable(selectedButtonDrawables.get((int)button.getTag()));
                button.setBackgroundResource(R.drawable.selected_button_bg);
            }
            else{
                imageButton.setImageDrawable(originButtonDrawables.get((int)imageButton.getTag()));
                imageButton.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.transparent));
            }
        }
        // Smooth-scrolls the pager to the page whose position equals the tapped tab's index.
        placeFragment((int)button.getTag());
    }

    /**
     * Serves pages straight from the given list, so getItem returns those exact fragment instances
     * and the page count follows the list size.
     */
    public static class MyAdapter extends FragmentPagerAdapter {

        private List<Fragment> fragments;

        public MyAdapter(FragmentManager fm, List<Fragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }
    }
}
