/*
 * Shows profile visitors as RecyclerView rows, each with the user's name, the visit time converted
 * from UTC, distance, location, a visit-type icon and an avatar loaded through Glide. The
 * visitType set by the caller decides the icon, whether avatars are blurred, and whether a tap
 * opens the profile or PaymentActivity. Rows keep their position as their view tag so the shared
 * click listener can find the tapped item.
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
import com.galbeto.kafe.Models.User;
import com.galbeto.kafe.Models.VisitorItem;
import com.galbeto.kafe.R;
import com.galbeto.kafe.Utils.BitmapUtils.BlurTransformation;
import com.galbeto.kafe.Views.Fragments.ChatListFragments.VisitorsFragment.VisitType;
import com.galbeto.kafe.Views.PaymentActivity;
import com.galbeto.kafe.Views.UserProfileActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

public class VisitorAdapter extends RecyclerView.Adapter<VisitorAdapter.ViewHolder>
        implements View.OnClickListener {

    /**
     * The constructor leaves this null until setVisitType is called. While it is null, rows get
     * visitors_icon, nothing is blurred, and taps by unpaid users go to payment.
     */
    private VisitType visitType;
    private ArrayList<VisitorItem> mDataset;
    private Context mContext;

    @Override
    public void onClick(View view) {
        int position = (int) view.getTag();

        // Only paid users or the MY list may open profiles. Every other case, including a null
        // visitType, sends an unpaid user to PaymentActivity.
        if(UserAccount.getInstance().getCurrentUser().isPaid() ||
                visitType == VisitType.MY) {
            Intent intent = new Intent(mContext, UserProfileActivity.class);
            Bundle args = new Bundle();
            args.putString("ID", mDataset.get(position).getUser().getUserId());
            intent.putExtras(args);
            // This flag lets startActivity succeed when mContext is not an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        }else {
            Intent intent = new Intent(mContext, PaymentActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        }

    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public TextView tvName;
        public TextView tvLocation;
        public TextView tvDate;
        public TextView tvDistance;
        public ImageView visitorTypeImage;
        public ImageView avatarView;
        public ImageView flyIcon;
        public ImageView icLoc;
        public View mView;

        /**
         * The views are looked up once when a row is inflated, and recycled holders reuse them on
         * each bind.
         */
        public ViewHolder(View view) {
            super(view);
            mView = view;
            tvName = mView.findViewById(R.id.tvName);
            tvLocation = mView.findViewById(R.id.tvLocation);
            tvDate = mView.findViewById(R.id.tvDate);
            tvDistance = mView.findViewById(R.id.tvDistance);
            avatarView = mView.findViewById(R.id.tvAvatar);
            visitorTypeImage = mView.findViewById(R.id.visitTypeImage);
            flyIcon = mView.findViewById(R.id.imFly);
            icLoc = mView.findViewById(R.id.icLoc);
        }
    }

    public void setVisitType(VisitType visitType) {
        this.visitType = visitType;
    }

    /**
     * The list is kept by reference, so the caller owns it and must notify the adapter after
     * changing it.
     */
    public VisitorAdapter(ArrayList<VisitorItem> myDataset, Context context) {
        mDataset = myDataset;
        mContext = context;
    }

    @Override
    public VisitorAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                            int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself. The parent only supplies
        // the layout params.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.visitor_item, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        User visitor = mDataset.get(position).getUser();
        holder.tvName.setText(visitor.getName() + ", " + visitor.getBirthdayDate());

        // Removes the T and Z so "yyyy-MM-ddTHH:mm:ss.SSSZ" matches the pattern below. The result
        // is read in UTC, as the Z said, and shown in the device's time zone. getViewDate must not
        // be null.
        String data = visitor.getViewDate().replace("T", " ").replace("Z", "");
        try {
            SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            utc.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date visitDate = utc.parse(data);
            // This second formatter uses the device's default zone, so the UTC instant is shown as
            // local time.
            data = new SimpleDateFormat("dd/MM/yyyy HH:mm").format(visitDate);
            holder.tvDate.setText(data);
        } catch (ParseException e) {
            // The date is blanked on failure so a recycled row doesn't keep an older visit's date.
            // Unlike the likes list, the exception is swallowed without a trace.
            holder.tvDate.setText("");
        }

        holder.mView.setTag(position);
        holder.mView.setOnClickListener(this);
        // A null distance yields "null km", which the visibility check below hides with INVISIBLE,
        // keeping its space.
        holder.tvDistance.setText(visitor.getDistance() + " km");
        // The comma is added only after a non-empty city: city "A" with country "B" gives "A, B",
        // and an empty city gives just "B". A city with an empty country still ends in ", ". City
        // and country must not be null.
        holder.tvLocation.setText(visitor.getCity() + (visitor.getCity().isEmpty()? "" : ", ") + visitor.getCountry());
        // MY shows visited_icon. REQUEST, any other value and null all show visitors_icon.
        holder.visitorTypeImage.setImageResource(visitType == VisitType.MY?
                R.drawable.visited_icon : R.drawable.visitors_icon);
        holder.tvDistance.setVisibility(visitor.getDistance() != null ? View.VISIBLE : View.INVISIBLE);
        holder.flyIcon.setVisibility(visitor.getDistance() != null ? View.VISIBLE : View.INVISIBLE);
        // The pin and text are hidden only when both city and country are empty.
        holder.icLoc.setVisibility(visitor.getCity().isEmpty() && visitor.getCountry().isEmpty()? View.INVISIBLE : View.VISIBLE);
        holder.tvLocation.setVisibility( visitor.getCity().isEmpty() && visitor.getCountry().isEmpty()? View.INVISIBLE : View.VISIBLE);

        List<Transformation> transformations = new LinkedList<>();
        transformations.add(new FitCenter());
        // Blur is added after FitCenter, so the fitted image is the one blurred. This happens only
        // for unpaid users in REQUEST lists.
        if(!UserAccount.getInstance().getCurrentUser().isPaid() &&
                this.visitType == VisitType.REQUEST) {
            transformations.add(new BlurTransformation(mContext));
        }


        MultiTransformation multi = new MultiTransformation(transformations);
        RequestOptions requestOptionsTransform = RequestOptions.bitmapTransform(multi);

        // A null or empty URL falls back to the placeholder, which goes through the same
        // transforms and so is blurred in the gated case too.
        if(visitor.getProfileImage() != null && !visitor.getProfileImage().isEmpty()) {
            Glide.with(mContext)
                    .asBitmap()
                    .load(visitor.getProfileImage())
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

    @Override
    public int getItemCount() {
        return mDataset.size();
    }
}
