/*
 * Shows a grid of animated GIFs from GifItem URLs and reports the one tapped. The adapter is
 * itself the click listener for every row: binding stores the row position as the view tag, and
 * onClick reads it back, hands the item's URL to the registered GifPickedListener, and then saves
 * the item.
 */
package com.galbeto.kafe.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.galbeto.kafe.Listeners.GifPickedListener;
import com.galbeto.kafe.Models.GifItem;
import com.galbeto.kafe.R;

import java.util.List;

public class GifAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {

    public static class GifViewHolder extends RecyclerView.ViewHolder {
        public View mView;
        public ImageView imageView;

        public GifViewHolder(View v) {
            super(v);
            mView = v;
            imageView = v.findViewById(R.id.gifView);
        }
    }

    private Context context;
    private List<GifItem> gifItems;
    private GifPickedListener gifPickedListener;

    public GifAdapter(List<GifItem> gifItems, Context context) {

        this.gifItems = gifItems;
        this.context = context;

    }

    // Create new views (invoked by the layout manager)
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.gif_item, parent, false);

        return new GifViewHolder(view);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {

        final GifViewHolder holder = (GifViewHolder)viewHolder;

        // asGif requests an animated GIF resource, so the row plays the animation.
        Glide.with(context)
                .asGif()
                .load(gifItems.get(position).getUrl())
                .into(holder.imageView);

        // The tag is set again on each bind because a recycled view still holds its previous row's
        // position.
        holder.itemView.setTag(position);
        holder.itemView.setOnClickListener(this);

    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return gifItems.size();
    }

    @Override
    public void onClick(View view) {

        final int pos = (int) view.getTag();

        // Taps do nothing until setGifPickedListener is called; after that, the item is saved only
        // once the listener has received its URL.
        if (gifPickedListener != null) {
            final GifItem gifItem = gifItems.get(pos);
            gifPickedListener.onPicked(gifItem.getUrl());
            gifItem.saveGif();
        }
    }

    public void setGifPickedListener(GifPickedListener gifPickedListener) {
        this.gifPickedListener = gifPickedListener;
    }
}
