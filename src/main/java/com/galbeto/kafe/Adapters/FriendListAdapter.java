/*
 * Backs a list or grid of users, inflating friend_list_item rows that show avatar, name with
 * birthday date, location, like state and an online marker. Avatars load through Glide:
 * center-cropped, top corners rounded, and blurred when an unpaid viewer is in new-users mode and
 * has no chat with that user. Binding the last position calls the LoadMoreListener, so the owner
 * can append to the shared friendItems list and refresh. Card, like and chat taps send an unpaid
 * viewer in new-users mode to PaymentActivity; otherwise they open the profile, toggle the like
 * and send it to the server, or open a chat.
 */
package com.galbeto.kafe.Adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.CenterInside;
import com.bumptech.glide.request.RequestOptions;
import com.galbeto.kafe.Helpers.UserAccount;
import com.galbeto.kafe.Listeners.LoadMoreListener;
import com.galbeto.kafe.Models.User;
import com.galbeto.kafe.R;
import com.galbeto.kafe.Server.ApiService;
import com.galbeto.kafe.Utils.BitmapUtils.BlurTransformation;
import com.galbeto.kafe.Utils.BitmapUtils.RoundedCornersTransformation;
import com.galbeto.kafe.Views.ChatActivity;
import com.galbeto.kafe.Views.PaymentActivity;
import com.galbeto.kafe.Views.UserProfileActivity;
import com.like.LikeButton;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class FriendListAdapter extends BaseAdapter {
	private ArrayList<User> friendItems;
	private Context mContext;
	/**
	 * Screen width in pixels, read once from the default display when the adapter is built.
	 */
	private float width;
	private LoadMoreListener loadMoreListener;
	/**
	 * Paywall switch: blurring and the PaymentActivity redirects apply only while this is true and
	 * the current user is unpaid.
	 */
	private boolean isNewUsers = false;
	private boolean isPaidUser = false;

	public FriendListAdapter(ArrayList<User> friendItems, Context context) {
		this.friendItems = friendItems;
		mContext = context;
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		width = size.x;
		// Needs a current user already loaded in UserAccount when the adapter is built, since
		// isPaid() is called on it directly.
		isPaidUser = UserAccount.getInstance().getCurrentUser().isPaid();
	}

	@Override
	public int getCount() {
		return friendItems.size();
	}

	@Override
	public User getItem(int position) {
		// Positions past the end give null instead of throwing; getView then skips all binding and
		// returns the row unchanged.
		if(position < friendItems.size())
			return friendItems.get(position);
		else
			return null;
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an id points to another user once the list changes.
		return position;
	}

	static class ViewHolder {
		public ImageView imageView;
		public TextView name;
		public TextView location;
		public LikeButton likeBut;
		public ImageButton chatBut;
		public LinearLayout layoutItemView;
		/**
		 * Index of the user this row shows; set on each bind and read by the card click listener.
		 */
		public int position;
		public View online;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		User friendItem = getItem(position);
		ViewHolder holder;

		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.friend_list_item, parent, false);

			holder = new ViewHolder();
			holder.imageView = convertView.findViewById(R.id.friendAvatar);
			holder.name = convertView.findViewById(R.id.tvName);
			holder.location = convertView.findViewById(R.id.tvLocation);
			holder.likeBut = convertView.findViewById(R.id.butLike);
			holder.chatBut = convertView.findViewById(R.id.butChat);
			holder.layoutItemView = convertView.findViewById(R.id.layoutItemView);

			// Listeners are attached once, when a row is first inflated; they read positions from
			// the holder or tags at click time, so a reused row needs no new listeners.
			holder.likeBut.setOnClickListener(onClickListenerLikeBut);
			holder.chatBut.setOnClickListener(onClickListenerChatBut);
			holder.online = convertView.findViewById(R.id.vOnline);
			convertView.setTag(holder);

			convertView.setOnClickListener(onClickListenerView);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		if (friendItem != null) {
			// holder.position serves the card click, and the button tags serve the button clicks. All
			// three are refreshed on each bind because convertView is reused.
			holder.position = position;
			holder.likeBut.setTag(position);
			holder.chatBut.setTag(position);

			// Name and birthday date are joined by a comma and space.
			holder.name.setText(friendItem.getName() + ", " + friendItem.getBirthdayDate());
			// The separating comma appears only when a city exists: city "Riga" and country
			// "Latvia" give "Riga, Latvia"; an empty city gives just "Latvia".
			holder.location.setText(friendItem.getCity() + (friendItem.getCity().isEmpty() ? "" : ", ") + friendItem.getCountry());

			holder.likeBut.setLiked(friendItem.isLiked());

			// Transformations run in list order: CenterCrop first, then top-corner rounding, then
			// the optional blur on the rounded image.
			List transformations = new LinkedList<>();
			transformations.add(new CenterCrop());
			transformations.add(new RoundedCornersTransformation(16, 0, RoundedCornersTransformation.CornerType.TOP));

			// Unpaid users see new users' photos blurred unless a chat already exists
			if (UserAccount.getInstance().getCurrentUser().isPaid() == false
					&& isNewUsers
					&& UserAccount.getInstance().isChatExists(friendItem.getUserId()) == false) {
				transformations.add(new BlurTransformation(mContext));
			}

			MultiTransformation multi = new MultiTransformation(transformations);
			RequestOptions maskOptions = RequestOptions.bitmapTransform(multi);
			// Users with no profile image get the bundled placeholder drawable, fitted
			// center-inside, without rounding or blur.
			if (friendItem.getProfileImage() == null || friendItem.getProfileImage().isEmpty()) {
				RequestOptions placeholderOption = new RequestOptions();
				placeholderOption.transform(new CenterInside());
				Glide.with(mContext).asDrawable().load(R.drawable.placeholder)
						.apply(placeholderOption)
						.into(holder.imageView);
			} else {
				Glide.with(mContext).load(Uri.parse(friendItem.getProfileImage()))
						.apply(maskOptions)
						.into(holder.imageView);
			}

			// Fires each time the last position is bound, not once per page, so scrolling back to
			// the end can call loadMore again.
			if (isLastPosition(position)) {
				if (loadMoreListener != null)
					loadMoreListener.loadMore();
			}

			// INVISIBLE rather than GONE keeps the location line's space in the layout when both
			// city and country are empty.
			holder.location.setVisibility(friendItem.getCity().isEmpty() && friendItem.getCountry().isEmpty() ? View.INVISIBLE : View.VISIBLE);
			holder.online.setVisibility(!friendItem.isOnline() ? View.GONE : View.VISIBLE);

		}

		return convertView;
	}

	private void setItemWidth(LinearLayout layoutItemView, int position) {
		ViewGroup.LayoutParams params = layoutItemView.getLayoutParams();
		params.width = position % 3 == 0 ? (int)width : params.width;
		layoutItemView.setLayoutParams(params);
	}

	private boolean isLastPosition(int position) {
		return position == friendItems.size()-1;
	}

	/**
	 * Applies to rows bound afterwards; rows already drawn keep their blur until they are bound
	 * again.
	 */
	public void setNewUsers(boolean isNewUsers) {
		this.isNewUsers = isNewUsers;
	}

	View.OnClickListener onClickListenerView = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// The paid check reads UserAccount on each click, so an upgrade takes effect without
			// rebuilding the adapter.
			if (isNewUsers && UserAccount.getInstance().getCurrentUser().isPaid() == false) {
				Intent intent = new Intent(mContext, PaymentActivity.class);
				mContext.startActivity(intent);
				return;
			}
			// The clicked view is the row itself, whose tag is its ViewHolder; holder.position was
			// set at the row's last bind.
			ViewHolder holder = (ViewHolder) view.getTag();
			Intent intent = new Intent(mContext, UserProfileActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("ID", friendItems.get(holder.position).getUserId());
			intent.putExtras(bundle);
			mContext.startActivity(intent);
		}
	};

	View.OnClickListener onClickListenerLikeBut = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (isNewUsers && UserAccount.getInstance().getCurrentUser().isPaid() == false) {
				Intent intent = new Intent(mContext, PaymentActivity.class);
				mContext.startActivity(intent);
				return;
			}
			Animation anim = AnimationUtils.loadAnimation(mContext, R.anim.heart);
			int position = (int) view.getTag();
			LikeButton butLike = (LikeButton) view;
			User friendItem = friendItems.get(position);
			// Model and button are flipped at once, before the server call returns: liked becomes
			// unliked and the reverse.
			if(friendItem.isLiked()) {
				friendItem.setLiked(false);
				butLike.setLiked(false);
			} else {
				friendItem.setLiked(true);
				butLike.setLiked(true);
			}
			butLike.startAnimation(anim);

			ApiService.getInstance().sendLike(UserAccount.getInstance().getAccessToken(), friendItem.getUserId(), new Callback() {
				@Override
				public void onFailure(Call call, IOException e) {
					e.printStackTrace();
				}

				@Override
				public void onResponse(Call call, Response response) throws IOException {
					// OkHttp calls onResponse for any HTTP status and on its own background
					// thread, so saveUser runs off the main thread.
					friendItem.saveUser();
				}
			});
		}
	};

	View.OnClickListener onClickListenerChatBut = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (isNewUsers && UserAccount.getInstance().getCurrentUser().isPaid() == false) {
				Intent intent = new Intent(mContext, PaymentActivity.class);
				mContext.startActivity(intent);
				return;
			}
			// The chat button plays the same heart animation as the like button before the chat
			// opens.
			Animation anim = AnimationUtils.loadAnimation(mContext, R.anim.heart);
			view.startAnimation(anim);
			int position = (int) view.getTag();

			Intent intent = new Intent(mContext, ChatActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("OPPONENT_ID", friendItems.get(position).getUserId());
			intent.putExtras(bundle);
			mContext.startActivity(intent);
		}
	};

	/**
	 * Must be set before the last row is first bound, or that bind requests nothing more.
	 */
	public void setLoadMoreListener(LoadMoreListener loadMoreListener) {
		this.loadMoreListener = loadMoreListener;
	}
}
