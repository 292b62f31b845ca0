/*
 * Shows a list of likes as RecyclerView rows, each with the other user's name, the like time
 * converted from UTC, distance, location, a like-type icon and an avatar loaded through Glide. The
 * adapter's single likeType value drives three things: the icon on every row, whether avatars are
 * blurred, and whether a tap opens the user's profile or TutorialLikeActivity. onBindViewHolder
 * stores each row's position as its view tag, and onClick reads that tag to find the tapped item.
 */
package com.galbeto.kafe.Adapters;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.resource.bitmap.FitCenter;
import com.bumptech.glide.request.RequestOptions;
import com.galbeto.kafe.Helpers.UserAccount;
import com.galbeto.kafe.Models.LikeItem;
import com.galbeto.kafe.Models.User;
import com.galbeto.kafe.R;
import com.galbeto.kafe.Utils.BitmapUtils.BlurTransformation;
import com.galbeto.kafe.Views.Fragments.ChatListFragments.LikesFragment.LikeType;
import com.galbeto.kafe.Views.TutorialLikeActivity;
import com.galbeto.kafe.Views.UserProfileActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

/**
 * One instance serves as the click listener for every row, because each row view carries its own
 * position as its tag.
 */
public class LikesListAdapter extends RecyclerView.Adapter<LikesListAdapter.ViewHolder>
        implements View.OnClickListener {

    private ArrayList<LikeItem> mDataset;
    private Context mContext;
    /**
     * Starts as MY in the constructor. Changing it affects only rows bound afterwards, so rows
     * already on screen keep their old icon and blur until they are bound again.
     */
    private LikeType likeType;

    @Override
    public void onClick(View view) {
        // The tag is the position stored at the row's last bind, and it indexes mDataset directly.
        int position = (int) view.getTag();

        // Paid users can open every profile. Unpaid users can open profiles only from MUTUAL and
        // MY lists, so an unpaid tap on any other type, such as REQUEST, goes to the tutorial.
        // getCurrentUser() must not return null here.
        if(UserAccount.getInstance().getCurrentUser().isPaid() ||
                (likeType == LikeType.MUTUAL || likeType == LikeType.MY)) {
            Intent intent = new Intent(mContext, UserProfileActivity.class);
            Bundle args = new Bundle();
            args.putString("ID", mDataset.get(position).getUser().getUserId());
            intent.putExtras(args);
            // Without a new-task flag, startActivity fails when mContext is not an Activity, for
            // example an application context.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        }else {
            Intent intent = new Intent(mContext, TutorialLikeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        }

    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public TextView tvName;
        public TextView tvLocation;
        public TextView tvDate;
        public TextView tvDistance;
        public ImageView likeTypeView;
        public ImageView avatarView;
        public ImageView flyIcon;
        public ImageView icLoc;
        public View mView;

        /**
         * Views are looked up once for each inflated row, so later binds of a recycled holder skip
         * the view-tree search.
         */
        public ViewHolder(View view) {
            super(view);
            mView = view;
            tvName = mView.findViewById(R.id.tvName);
            tvLocation = mView.findViewById(R.id.tvLocation);
            tvDate = mView.findViewById(R.id.tvDate);
            tvDistance = mView.findViewById(R.id.tvDistance);
            avatarView = mView.findViewById(R.id.tvAvatar);
            likeTypeView = mView.findViewById(R.id.tvLikeType);
            flyIcon = mView.findViewById(R.id.imFly);
            icLoc = mView.findViewById(R.id.icLoc);
        }
    }

    public LikesListAdapter(ArrayList<LikeItem> myDataset, Context context) {
        mDataset = myDataset;
        mContext = context;
        likeType = LikeType.MY;
    }

    @Override
    public LikesListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                                     int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself. The parent is
        // still passed so the layout params from like_item apply.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.like_item, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        User current = mDataset.get(position).getUser();
        holder.tvName.setText(current.getName() + ", " + current.getBirthdayDate());
        // Turns "yyyy-MM-ddTHH:mm:ss.SSSZ" into "yyyy-MM-dd HH:mm:ss.SSS" so the pattern below can
        // parse it. The time is read in UTC, as the trailing Z said, and shown in the device's
        // time zone. getLikeDate must not be null.
        String data = current.getLikeDate().replace("T", " ").replace("Z", "");
        try {
            SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            utc.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date likeDate = utc.parse(data);
            // This formatter uses the device's default time zone, which converts the UTC instant
            // to local time.
            data = new SimpleDateFormat("dd/MM/yyyy HH:mm").format(likeDate);
            holder.tvDate.setText(data);
        } catch (ParseException e) {
            // Clearing the text stops a recycled row from showing the date of the item it
            // displayed before.
            holder.tvDate.setText("");
            e.printStackTrace();
        }

        holder.mView.setTag(position);
        holder.mView.setOnClickListener(this);
        // When the distance is null the text becomes "null km", but the next lines hide it with
        // INVISIBLE, which keeps its space in the layout.
        holder.tvDistance.setText(current.getDistance() + " km");
        // MY maps to like_t_icon and MUTUAL to like_b_icon. Every other type, REQUEST included,
        // falls through to like_f_icon.
        holder.likeTypeView.setImageResource((likeType == LikeType.MY)?
                R.drawable.like_t_icon : (likeType == LikeType.MUTUAL)? R.drawable.like_b_icon : R.drawable.like_f_icon);
        // The separator is always added, so city "A" with an empty country shows "A, ". The city
        // and country getters must not return null.
        holder.tvLocation.setText(current.getCity() + ", " + current.getCountry());
        holder.tvDistance.setVisibility(current.getDistance() != null ? View.VISIBLE : View.INVISIBLE);
        holder.flyIcon.setVisibility(current.getDistance() != null ? View.VISIBLE : View.INVISIBLE);
        // The pin icon and location text are hidden only when both city and country are empty.
        holder.icLoc.setVisibility(current.getCity().isEmpty() && current.getCountry().isEmpty()? View.INVISIBLE : View.VISIBLE);
        holder.tvLocation.setVisibility( current.getCity().isEmpty() && current.getCountry().isEmpty()? View.INVISIBLE : View.VISIBLE);

        // Glide applies a MultiTransformation in list order, so the image is fitted first and the
        // fitted bitmap is then blurred.
        List<Transformation> transformations = new LinkedList<>();
        transformations.add(new FitCenter());
        // Avatars are blurred only in REQUEST lists viewed by an unpaid user. This matches the
        // rows whose taps lead to the tutorial.
        if(!UserAccount.getInstance().getCurrentUser().isPaid() &&
                this.likeType == LikeType.REQUEST) {
            transformations.add(new BlurTransformation(mContext));
        }

        MultiTransformation multi = new MultiTransformation(transformations);
        RequestOptions requestOptionsTransform = RequestOptions.bitmapTransform(multi);

        // A null or empty image falls back to the placeholder with the same transforms, so the
        // placeholder is also blurred in the gated case.
        if(current.getProfileImage() != null && !current.getProfileImage().isEmpty()) {
            Glide.with(mContext)
                    .asBitmap()
                    .load(current.getProfileImage())
                    .apply(requestOptionsTransform)
                    .into(holder.avatarView);
        }else {
            Glide.with(mContext)
                    .asDrawable()
                    .load(R.drawable.placeholder)
                    .apply(requestOptionsTransform)
                    .into(holder.avatarView);
        }
    }

    /**
     * Callers must rebind, for example with notifyDataSetChanged, for already visible rows to
     * reflect the new type.
     */
    public void setLikeType(LikeType likeType) {
        this.likeType = likeType;
    }

    @Override
    public int getItemCount() {
        // The list is held by reference, so changes the caller makes to it show up here once the
        // adapter is notified.
        return mDataset.size();
    }
}
