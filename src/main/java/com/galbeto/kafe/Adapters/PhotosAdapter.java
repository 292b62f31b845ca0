/*
 * Feeds a ViewPager with one photo page for each string in the list: a URI loaded through Glide,
 * or the placeholder when the string is empty. Tapping a non-empty page opens FullPhotoActivity
 * with the whole list and the tapped index. Each page view serves as its own key object, so
 * isViewFromObject and destroyItem work on the same inflated view.
 */
package com.galbeto.kafe.Adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.galbeto.kafe.R;
import com.galbeto.kafe.Views.FullPhotoActivity;

import java.util.ArrayList;

public class PhotosAdapter extends PagerAdapter implements View.OnClickListener {

    private Context mContext;
    private LayoutInflater mLayoutInflater;
    private ArrayList<String> images;


    public PhotosAdapter(Context context, ArrayList<String> images) {
        this.mContext = context;
        // The inflater is fetched once here and reused for every page.
        mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.images = images;
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Identity comparison works because instantiateItem returns the inflated view itself. The
        // cast requires the root of photo_item to be a LinearLayout.
        return view == ((LinearLayout) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View itemView = mLayoutInflater.inflate(R.layout.photo_item, container, false);
        ImageView imageView = itemView.findViewById(R.id.imageView);

        RequestOptions options = new RequestOptions()
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .dontTransform();

        // An empty string marks a slot without a photo. It gets the placeholder, and onClick
        // ignores taps on it.
        if(!images.get(position).isEmpty()) {
            Glide.with(mContext)
                    .asBitmap()
                    .load(Uri.parse(images.get(position)))
                    .apply(options)
                    .into(imageView);
        }else {
            imageView.setImageResource(R.drawable.placeholder);
        }
        // The tag carries the page index to onClick. The explicit addView is needed because
        // inflate was called with attachToRoot false.
        itemView.setTag(position);
        container.addView(itemView);
        itemView.setOnClickListener(this);
        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((LinearLayout) object);
    }

    @Override
    public void onClick(View view) {
        int position = (int) view.getTag();
        if (!images.get(position).isEmpty()) {
            Intent intent = new Intent(mContext, FullPhotoActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Bundle args = new Bundle();
            // The full list is passed with the index, so the full-screen view can start at the
            // tapped photo. Index 2 of a five-item list opens on the third URL.
            args.putStringArrayList("urls", images);
            args.putInt("pos", position);
            intent.putExtras(args);
            mContext.startActivity(intent);
        }
    }
}
