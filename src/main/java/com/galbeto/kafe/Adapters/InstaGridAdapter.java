/*
 * Shows image URLs as a grid of small thumbnails and opens a full-screen viewer on tap. Each bind
 * tags its row with the row position. The shared click listener sends the whole URL list plus that
 * position to FullPhotoActivity, so the viewer can start at the tapped photo.
 */
package com.galbeto.kafe.Adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;
import com.galbeto.kafe.R;
import com.galbeto.kafe.Views.FullPhotoActivity;

import java.util.ArrayList;
import java.util.List;

public class InstaGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public View mView;
        public ImageView imImage;

        public ViewHolder(View v) {
            super(v);
            mView = v;
            imImage = mView.findViewById(R.id.instaImageView);
        }
    }

    private List<String> mDataset;
    private Context context;

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            final int pos = (int) view.getTag();

            Intent intent = new Intent(context, FullPhotoActivity.class);
            Bundle bundle = new Bundle();
            // The cast requires the list given to the constructor to be an ArrayList; any other
            // List type throws ClassCastException here.
            bundle.putStringArrayList("urls", (ArrayList<String>)mDataset);
            bundle.putInt("pos", pos);
            intent.putExtras(bundle);
            // The adapter holds a plain Context that need not be an Activity, and starting an
            // activity from such a context requires FLAG_ACTIVITY_NEW_TASK.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);

        }
    };

    public InstaGridAdapter(List<String> myDataset, Context context) {
        this.mDataset = myDataset;
        this.context = context;
    }

    @Override
    public  int getItemViewType(int position) {
        // Every row uses the same single type.
        return 0;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.insta_image_item, parent, false);

        return new ViewHolder(view);

    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        RequestOptions myOptions = new RequestOptions();
        // Glide decodes each thumbnail at 100 by 100 pixels instead of the full image size.
        myOptions.override(100, 100);

        RequestBuilder<Drawable> thumbnail = Glide.with(context).load(mDataset.get(position)).apply(myOptions);

        ViewHolder viewHolder = (ViewHolder)holder;
        thumbnail.into(viewHolder.imImage);

        // The tag is set again on each bind so a recycled row reports its current position.
        viewHolder.mView.setTag(position);
        viewHolder.mView.setOnClickListener(onClickListener);

    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }
}
