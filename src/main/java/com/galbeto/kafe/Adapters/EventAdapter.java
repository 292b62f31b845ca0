/*
 * Feeds a RecyclerView with event rows from a shared Object list, filling each row with an
 * EventItem's name, description, formatted date, city, logo and liked state. Each row and its save
 * button carry their adapter position as a view tag, so the click handlers can look the event up
 * in the same list. A row click caches the event in the UserAccount singleton and starts
 * EventActivity for a result through the owning fragment. A save-button click passes the event to
 * the OnEventSelected callback. An ad holder type and a settable NativeExpressAdView sit beside
 * the event rows.
 */
package com.galbeto.kafe.Adapters;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.galbeto.kafe.Helpers.UserAccount;
import com.galbeto.kafe.Listeners.OnEventSelected;
import com.galbeto.kafe.Models.EventItem;
import com.galbeto.kafe.Models.FavouriteItem;
import com.galbeto.kafe.R;
import com.galbeto.kafe.Utils.DateUtils;
import com.galbeto.kafe.Views.EventActivity;
import com.google.android.gms.ads.NativeExpressAdView;

import java.util.ArrayList;
import java.util.Map;

public class EventAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {
	/**
	 * Row type codes shared by getItemViewType, onCreateViewHolder and onBindViewHolder, which
	 * switch on them to choose layout, holder class and binding.
	 */
	private static final int EVENT_VIEW_TYPE = 0;
	private static final int AD_VIEW_TYPE = 1;

	/**
	 * Typed as Object so rows of different kinds can share one list; each position bound as an
	 * event is cast to EventItem, so any other object there throws ClassCastException.
	 */
	private ArrayList<Object> mDataset;
	private Fragment fragment;
	private Context context;
	private OnEventSelected onEventSelected;
	private Map<String, FavouriteItem> favouriteItemMap;
	private RecyclerView recyclerView;
	public static class EventViewHolder extends RecyclerView.ViewHolder {
		public TextView tvName;
		public TextView tvDesc;
		public TextView tvDate;
		public TextView tvLocation;
		public ImageView imLogo;
		public ImageButton saveButton;
		public View mView;


		public EventViewHolder(View v) {
			super(v);
			mView = v;
			tvName = v.findViewById(R.id.tvName);
			tvDesc = v.findViewById(R.id.tvDesc);
			tvDate = v.findViewById(R.id.tvDate);
			tvLocation = v.findViewById(R.id.tvLocation);
			imLogo = v.findViewById(R.id.imLogo);
			saveButton = v.findViewById(R.id.butSaveEvent);
		}
	}

	public static class NativeExpressAdViewHolder extends RecyclerView.ViewHolder {
		public NativeExpressAdViewHolder(View v) {
			super(v);
		}
	}

	/**
	 * One ad view serves the adapter; binding moves it into whichever ad container is bound, so it
	 * shows in at most one row at a time.
	 */
	private NativeExpressAdView nativeExpressAdView;

	public EventAdapter(ArrayList<Object> myDataset, Map<String, FavouriteItem> favouriteItemMap,
						OnEventSelected onEventSelected,
						Context context, Fragment fragment) {
		mDataset = myDataset;
		this.context = context;
		this.favouriteItemMap = favouriteItemMap;
		this.fragment = fragment;
		this.onEventSelected = onEventSelected;
	}

	// Create new views (invoked by the layout manager)
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		RecyclerView.ViewHolder viewHolder = null;
		View v;
		switch (viewType) {
			case EVENT_VIEW_TYPE:
				v = LayoutInflater.from(parent.getContext())
						.inflate(R.layout.event_item, parent, false);
				viewHolder = new EventViewHolder(v);
				break;
			case AD_VIEW_TYPE:
				v = LayoutInflater.from(parent.getContext())
						.inflate(R.layout.native_ad_container, parent, false);
				viewHolder = new NativeExpressAdViewHolder(v);
				break;
			default:
				break;
		}
		return viewHolder;
	}

	// Replace the contents of a view (invoked by the layout manager)
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		switch(getItemViewType(position)) {
			case AD_VIEW_TYPE:
				if (nativeExpressAdView != null) {
					// Any previous content of the container is removed before the ad view is
					// added.
					ViewGroup adCardView = (ViewGroup) holder.itemView;
					adCardView.removeAllViews();
					// A View can have only one parent, so the ad is detached from its earlier
					// container first; otherwise addView throws IllegalStateException.
					if (nativeExpressAdView.getParent() != null) {
						((ViewGroup) nativeExpressAdView.getParent()).removeView(nativeExpressAdView);
					}
					adCardView.addView(nativeExpressAdView);
				}

				break;
			case EVENT_VIEW_TYPE:
				// - get element from your dataset at this position
				// - replace the contents of the view with that element
				EventViewHolder eventHolder = (EventViewHolder) holder;
				EventItem eventItem = (EventItem) mDataset.get(position);
				eventHolder.tvName.setText(eventItem.getName());
				eventHolder.tvDesc.setText(eventItem.getDescription());
				eventHolder.tvDate.setText(DateUtils.getEventDate(eventItem.getDate()));
				eventHolder.tvLocation.setText(eventItem.getCity());
				// Hides the city line when the city is empty or the literal text "null": "" or
				// "null" gives GONE, "Paris" gives VISIBLE; getCity() must not return null, or
				// isEmpty throws.
				eventHolder.tvLocation.setVisibility(!eventItem.getCity().isEmpty() && eventItem.getCity().equals("null") == false ? View.VISIBLE : View.GONE);
				eventHolder.saveButton.setImageResource(eventItem.isLiked() ? R.drawable.favourite_selected_icon : R.drawable.favourite_unselected_icon);
				// Tags and listeners are set again on every bind because holders are recycled; a
				// stale tag would make a click open or save a different event.
				eventHolder.saveButton.setTag(position);
				eventHolder.saveButton.setOnClickListener(saveEventListener);
				eventHolder.itemView.setTag(position);
				eventHolder.itemView.setOnClickListener(this);
				if (eventItem.getImageUrl() != null && !eventItem.getImageUrl().isEmpty()) {
					Glide.with(context).load(eventItem.getImageUrl()).into(eventHolder.imLogo);
				} else {
					// A recycled row keeps no earlier event's logo.
					Glide.with(context).clear(eventHolder.imLogo);
				}
				break;
			default:
				break;
		}


	}

	/**
	 * Takes effect on the next bind of an ad row; rows already on screen keep whatever they hold.
	 */
	public void setNativeExpressAdView(NativeExpressAdView nativeExpressAdView) {
		this.nativeExpressAdView = nativeExpressAdView;
	}

	@Override
	public int getItemCount() {
		return mDataset.size();
	}

	@Override
	public int getItemViewType(int position) {
		return EVENT_VIEW_TYPE;
	}

	@Override
	public void onClick(View v) {
		// Reads the position stored at bind time and resolves it against the list as it is at
		// click time.
		int position = (int)v.getTag();

		Intent intent = new Intent(context, EventActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("EVENT_ID", ((EventItem) mDataset.get(position)).getId());
		intent.putExtras(bundle);
		// The details screen reads the event from this cache: it gets this list's copy, as shown.
		UserAccount.getInstance().addEvent((EventItem) mDataset.get(position));
		// Started through the fragment so that the fragment's onActivityResult receives the
		// result, under request code 1069.
		fragment.startActivityForResult(intent, 1069);
	}

	private View.OnClickListener saveEventListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Same tag scheme as the row click: the tag set during binding is the index into
			// mDataset.
			int eventPosition = (int) v.getTag();
			EventItem eventItem = (EventItem) mDataset.get(eventPosition);

			onEventSelected.onEventPicked(eventItem);
		}
	};

}
