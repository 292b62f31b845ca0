/*
 * Pages through onboarding screens, inflating one layout per IntroItem and showing that item's
 * drawable resource in it.
 */
package com.galbeto.kafe.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;

import com.galbeto.kafe.Models.IntroItem;
import com.galbeto.kafe.R;

import java.util.ArrayList;

public class IntroAdapter extends PagerAdapter {

    private Context mContext;
    /**
     * Replaced by the list passed to the constructor, which is kept as given and not copied.
     */
    ArrayList<IntroItem> onBoardItems = new ArrayList<>();

    public IntroAdapter(Context context, ArrayList<IntroItem> onBoardItems) {
        this.mContext = context;
        this.onBoardItems = onBoardItems;
    }

    @Override
    public int getCount() {
        return onBoardItems.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        LayoutInflater inflater = LayoutInflater.from(mContext);

        ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.intro_tutorial_item, container, false);

        IntroItem item = onBoardItems.get(position);

        ImageView onboard = layout.findViewById(R.id.imOnboard);
        onboard.setImageResource(item.getResId());

        container.addView(layout);

        return layout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The cast requires the root of intro_tutorial_item to be a LinearLayout.
        container.removeView((LinearLayout) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page layout itself, so an identity check is enough.
        return view == object;
    }
}
