/*
 * Feeds a RecyclerView with a mixed list of User profiles, EventItem cards and native-ad slots,
 * choosing each row's layout from the exact class of its element. Profile rows load an avatar
 * through Glide, and blur it when the viewer is unpaid, the profile is recently created and no
 * chat exists yet. Each bind stores the row position in view tags so the shared click listeners
 * can find the element again in mDataset. The owner supplies the load-more callback, the single ad
 * view and the event-save callback through setters.
 */
package com.galbeto.kafe.Adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.CenterInside;
import com.bumptech.glide.request.RequestOptions;
import com.galbeto.kafe.Helpers.UserAccount;
import com.galbeto.kafe.Listeners.LoadMoreListener;
import com.galbeto.kafe.Listeners.OnEventSelected;
import com.galbeto.kafe.Models.EventItem;
import com.galbeto.kafe.Models.User;
import com.galbeto.kafe.R;
import com.galbeto.kafe.Server.ApiService;
import com.galbeto.kafe.Utils.BitmapUtils.BlurTransformation;
import com.galbeto.kafe.Utils.BitmapUtils.RoundedCornersTransformation;
import com.galbeto.kafe.Utils.DateUtils;
import com.galbeto.kafe.Views.ChatActivity;
import com.galbeto.kafe.Views.EventActivity;
import com.galbeto.kafe.Views.PaymentActivity;
import com.galbeto.kafe.Views.UserProfileActivity;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.like.LikeButton;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class FriendListRecycleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Holds the views of one profile row, looked up once at inflation so that binding does not
     * search the layout again.
     */
    public static class FriendViewHolder extends RecyclerView.ViewHolder {
        public View mView;
        public TextView name, location;
        public ImageView imageView;
        public LikeButton likeBut;
        public ImageButton chatBut;
        public View online;
        public LinearLayout layoutItemView;

        public FriendViewHolder(View v) {
            super(v);
            mView = v;
            imageView = v.findViewById(R.id.friendAvatar);
            name = mView.findViewById(R.id.tvName);
            location = mView.findViewById(R.id.tvLocation);
            likeBut = mView.findViewById(R.id.butLike);
            chatBut = mView.findViewById(R.id.butChat);
            layoutItemView = mView.findViewById(R.id.layoutItemView);
            online = mView.findViewById(R.id.vOnline);
        }
    }

    /**
     * View-type codes returned by getItemViewType and switched on when rows are created and bound;
     * the three values must stay distinct.
     */
    private static final int FRIEND_ITEM_TYPE = 0;
    private static final int EVENT_ITEM_TYPE = 1;
    private static final int AD_ITEM_TYPE = 2;

    private Context context;
    private Activity activity;
    /**
     * The caller's list itself, not a copy; elements are read by position on every bind and click,
     * so the caller must notify the adapter after changing it.
     */
    private List<Object> mDataset;
    private LoadMoreListener loadMoreListener;
    /**
     * One ad view shared by every ad row; it stays null until setNativeExpressAdView is called.
     */
    private NativeAppInstallAdView nativeExpressAdView;
    private OnEventSelected onEventSelected;

    private boolean isPaid = false;

    public FriendListRecycleAdapter(Context context, Activity activity, List<Object> myDataset) {
        this.context = context;
        this.mDataset = myDataset;
        this.activity = activity;
        isPaid = UserAccount.getInstance().getCurrentUser().isPaid();
    }

    @Override
    public  int getItemViewType(int position) {
        // Compares exact classes, so a subclass of User or EventItem falls through to the ad type
        // like any other object.
        if (mDataset.get(position).getClass() == User.class) {
            return FRIEND_ITEM_TYPE;
        } else if (mDataset.get(position).getClass() == EventItem.class) {
            return EVENT_ITEM_TYPE;
        } else {
            return AD_ITEM_TYPE;
        }
    }

    // Create new views (invoked by the layout manager)
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

            View view = null;
            RecyclerView.ViewHolder viewHolder = null;
            // A view type outside the three codes leaves viewHolder null.
            switch (viewType) {
                case FRIEND_ITEM_TYPE:

                    view = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.friend_list_item, parent, false);
                    viewHolder = new FriendViewHolder(view);
                    break;
                case EVENT_ITEM_TYPE:

                    view = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.event_item, parent, false);
                    viewHolder = new EventAdapter.EventViewHolder(view);
                    break;
                case AD_ITEM_TYPE:

                    view = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.native_ad_container, parent, false);
                    // Event and ad rows reuse the holder classes of EventAdapter.
                    viewHolder = new EventAdapter.NativeExpressAdViewHolder(view);

                    break;
            }

        return viewHolder;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {

        // Switches on the holder's own type, which matches the element at this position because
        // holders are created from getItemViewType.
        switch (viewHolder.getItemViewType()) {
            case FRIEND_ITEM_TYPE :

                FriendViewHolder holder = (FriendViewHolder)viewHolder;

                final User user = (User) mDataset.get(position);

                // Positions go into tags so the shared listeners can find this row's element; they
                // are set again on each bind because a recycled view still carries its previous
                // row's tag.
                holder.likeBut.setTag(position);
                holder.chatBut.setTag(position);
                holder.itemView.setTag(position);

                holder.name.setText(user.getName() + ", " + user.getBirthdayDate());
                // The comma is added only after a non-empty city: city "" with country "Spain"
                // gives "Spain", while "Lyon" with "France" gives "Lyon, France".
                holder.location.setText(user.getCity() + (user.getCity().isEmpty() ? "" : ", ") + user.getCountry());
                holder.likeBut.setLiked(user.isLiked());

                // Every avatar is center-cropped and has its top corners rounded; a blur is
                // appended as a third step only under the condition below.
                List transformations = new LinkedList();
                transformations.add(new CenterCrop());
                transformations.add(new RoundedCornersTransformation(16, 0, RoundedCornersTransformation.CornerType.TOP));

                // Blurs only when all three hold: the viewer is unpaid, the profile is recently
                // created, and no chat with that user exists yet.
                if (!UserAccount.getInstance().getCurrentUser().isPaid() && user.isRecentlyCreated() && !UserAccount.getInstance().isChatExists(user.getUserId())) {
                    transformations.add(new BlurTransformation(context));
                }

                // MultiTransformation runs the listed steps in list order: crop, then rounding,
                // then the optional blur.
                MultiTransformation<Bitmap> multi = new MultiTransformation<Bitmap>(transformations);

                RequestOptions maskOptions = RequestOptions.bitmapTransform(multi);

                // A null or empty image string falls back to the placeholder drawable, which is
                // only centered inside the view and gets no crop, rounding or blur.
                if (user.getProfileImage() != null && !user.getProfileImage().isEmpty()) {
                    Glide.with(context)
                            .load(Uri.parse(user.getProfileImage()))
                            .apply(maskOptions)
                            .into(holder.imageView);
                } else {
                    RequestOptions options = new RequestOptions();
                    options.transform(new CenterInside());

                    Glide.with(context)
                            .asDrawable()
                            .load(R.drawable.placeholder)
                            .apply(options)
                            .into(holder.imageView);
                }

                holder.chatBut.setOnClickListener(onClickListenerChatBut);
                holder.likeBut.setOnClickListener(onClickListenerLikeBut);
                holder.itemView.setOnClickListener(onClickListenerView);

                // Asks the owner for more items when this row is bound; the callback runs again
                // each time the same row is rebound.
                if (isLastPosition(position)) {

                    if (loadMoreListener != null) {
                        loadMoreListener.loadMore();
                    }

                }

                holder.online.setVisibility(user.isOnline() ? View.VISIBLE : View.GONE);
                // INVISIBLE rather than GONE keeps the row's layout space when both city and
                // country are empty.
                holder.location.setVisibility((user.getCity().isEmpty() && user.getCountry().isEmpty()) ? View.INVISIBLE : View.VISIBLE);

                break;
            case EVENT_ITEM_TYPE:

                EventAdapter.EventViewHolder eventHolder = (EventAdapter.EventViewHolder)viewHolder;
                EventItem eventItem = (EventItem) mDataset.get(position);

                eventHolder.tvName.setText(eventItem.getName());
                eventHolder.tvDesc.setText(eventItem.getDescription());
                eventHolder.tvDate.setText(DateUtils.getEventDate(eventItem.getDate()));
                eventHolder.tvLocation.setText(eventItem.getCity());
                // The city is shown only when it is non-empty and is not the literal text "null".
                eventHolder.tvLocation.setVisibility((!eventItem.getCity().isEmpty() && !eventItem.getCity().equals("null")) ? View.VISIBLE : View.GONE);
                eventHolder.saveButton.setImageResource(eventItem.isLiked() ? R.drawable.favourite_selected_icon : R.drawable.favourite_unselected_icon);

                eventHolder.saveButton.setTag(position);
                eventHolder.saveButton.setOnClickListener(saveEventListener);
                eventHolder.itemView.setTag(position);
                eventHolder.itemView.setOnClickListener(eventClickListener);

                if (eventItem.getImageUrl() != null && !eventItem.getImageUrl().isEmpty()) {
                    Glide.with(context)
                            .load(eventItem.getImageUrl())
                            .into(eventHolder.imLogo);
                } else {
                    // A recycled row keeps no earlier event's picture.
                    Glide.with(context).clear(eventHolder.imLogo);
                }
                break;
            case AD_ITEM_TYPE :

                // With no ad view set, the ad row keeps whatever its inflated container holds.
                if (nativeExpressAdView != null) {

                    ViewGroup viewGroup = (ViewGroup) viewHolder.itemView;
                    // The one ad view is detached from any earlier row before it is added here,
                    // because Android refuses to add a view that still has a parent.
                    viewGroup.removeAllViews();
                    if (nativeExpressAdView.getParent() != null) {
                        ((ViewGroup) nativeExpressAdView.getParent()).removeView(nativeExpressAdView);
                    }
                    viewGroup.addView(nativeExpressAdView);
                }

                break;
        }

    }

    /**
     * True for the row nine places before the end: a list of 30 matches position 21. A list of
     * fewer than nine items gives a negative target, which no position matches.
     */
    private boolean isLastPosition(int pos) {
        return pos == mDataset.size() - 9;
    }

    View.OnClickListener eventClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // The tag holds the position stored when the row was bound.
            final int pos = (int) view.getTag();
            Intent intent = new Intent(context, EventActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("EVENT_ID", ((EventItem)mDataset.get(pos)).getId());
            intent.putExtras(bundle);
            activity.startActivity(intent);

        }

    };

    View.OnClickListener onClickListenerView = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            final int pos = (int) view.getTag();
            User resultItem = (User) mDataset.get(pos);

            // An unpaid viewer is sent to the payment screen for a recently created profile;
            // unlike the blur check, this one does not look at whether a chat exists.
            if (!UserAccount.getInstance().getCurrentUser().isPaid() && resultItem.isRecentlyCreated()) {

                Intent intent = new Intent(context, PaymentActivity.class);
                activity.startActivity(intent);

            } else {

                Intent intent = new Intent(context, UserProfileActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("ID", resultItem.getUserId());
                intent.putExtras(bundle);
                activity.startActivity(intent);

            }

        }
    };

    /**
     * Applies the same payment check, and otherwise toggles the like and posts it to the server.
     */
    View.OnClickListener onClickListenerLikeBut = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            final int pos = (int) view.getTag();
            final User resultItem = (User) mDataset.get(pos);

            if (!UserAccount.getInstance().getCurrentUser().isPaid() && resultItem.isRecentlyCreated()) {

                Intent intent = new Intent(context, PaymentActivity.class);
                activity.startActivity(intent);

            } else {

                Animation animZoom = AnimationUtils.loadAnimation(context, R.anim.heart);
                LikeButton likeButton = (LikeButton) view;

                // Flips the model and the button together before the request, so the row shows the
                // new state at once and keeps it on later binds.
                if (resultItem.isLiked()) {

                    resultItem.setLiked(false);
                    likeButton.setLiked(false);

                } else {

                    resultItem.setLiked(true);
                    likeButton.setLiked(true);

                }

                likeButton.startAnimation(animZoom);
                // Sends the access token and the target's id; only when a response arrives is the
                // user saved, and a failure just prints the stack trace.
                ApiService.getInstance().sendLike(UserAccount.getInstance().getAccessToken(), resultItem.getUserId(), new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {

                        Log.e("RESP", response.body().string());
                        resultItem.saveUser();

                    }
                });

            }

        }
    };

    /**
     * Applies the same payment check, then plays the heart animation on the chat button and opens
     * the chat with the opponent's id.
     */
    View.OnClickListener onClickListenerChatBut = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            final int pos = (int) view.getTag();
            final User resultItem = (User) mDataset.get(pos);

            if (!UserAccount.getInstance().getCurrentUser().isPaid() && resultItem.isRecentlyCreated()) {

                Intent intent = new Intent(context, PaymentActivity.class);
                activity.startActivity(intent);

            } else {

                Animation animZoom = AnimationUtils.loadAnimation(context, R.anim.heart);
                view.startAnimation(animZoom);

                Intent intent = new Intent(context, ChatActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("OPPONENT_ID", resultItem.getUserId());
                intent.putExtras(bundle);
                activity.startActivity(intent);

            }

        }
    };

    private View.OnClickListener saveEventListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            final int pos = (int) v.getTag();
            final EventItem eventItem = (EventItem) mDataset.get(pos);

            // There is no null check here, so setOnEventSelected must be called before any save
            // button can be tapped.
            onEventSelected.onEventPicked(eventItem);

        }
    };

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    /**
     * Called from onBindViewHolder near the end of the list; leaving it null turns paging requests
     * off.
     */
    public void setLoadMoreListener(LoadMoreListener loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }

    public void setNativeExpressAdView(NativeAppInstallAdView nativeExpressAdView) {
        this.nativeExpressAdView = nativeExpressAdView;
    }

    public void setOnEventSelected(OnEventSelected onEventSelected) {
        this.onEventSelected = onEventSelected;
    }
}
