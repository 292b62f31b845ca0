/*
 * Pages full screen through a list of image URLs, inflating one zoomable photo page per position
 * and removing the page when the pager drops it.
 */
package com.galbeto.kafe.Adapters;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.galbeto.kafe.R;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import java.util.ArrayList;

public class FullPhotosAdapter extends PagerAdapter {

    private LayoutInflater mLayoutInflater;
    private Context mContext;
    private ArrayList<String> images;

    public FullPhotosAdapter(Context context, ArrayList<String> images) {
        this.mContext = context;
        this.mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.images = images;
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // instantiateItem returns the inflated page itself, so an identity check is enough; the
        // cast requires the root of photo_full_item to be a LinearLayout.
        return view == (LinearLayout) o;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        View itemView = mLayoutInflater.inflate(R.layout.photo_full_item, container, false);

        ImageViewTouch imageView = itemView.findViewById(R.id.imageView);
        imageView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);

        // dontTransform, applied last, clears the centerCrop set before it, so the bitmap reaches
        // the zoom view unchanged and FIT_TO_SCREEN alone sizes it.
        RequestOptions options = new RequestOptions()
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .dontTransform();

        // An empty URL shows the placeholder instead of starting a load.
        if (!images.get(position).isEmpty()) {
            Glide.with(mContext)
                    .asBitmap()
                    .load(Uri.parse(images.get(position)))
                    .apply(options)
                    .into(imageView);
        } else {
            imageView.setImageResource(R.drawable.placeholder);
        }

        itemView.setTag(position);
        container.addView(itemView);

        return itemView;

    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Carries the same root-type requirement as isViewFromObject.
        container.removeView((LinearLayout) object);
    }

}
