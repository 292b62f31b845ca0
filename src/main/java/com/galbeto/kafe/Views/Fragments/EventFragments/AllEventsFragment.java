/*
 * Shows the server's events in a RecyclerView with a debounced search box, and lets the user like
 * or unlike an event. A like flips the event's flag, reports it to the server and, when calendar
 * permission is granted, writes the event to the device calendar. onCreateView builds the list and
 * favourites map that EventAdapter draws from, plus a main-thread Handler whose messages either
 * redraw the list or show the empty-list text. getEvents clears the list, asks ApiService for
 * events and refills the list on the main thread. NotifyManger carries like changes to and from
 * other screens; the update listener is added in onCreateView and removed in onDestroyView.
 */
package com.galbeto.kafe.Views.Fragments.EventFragments;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galbeto.kafe.Adapters.EventAdapter;
import com.galbeto.kafe.Helpers.JSONParser;
import com.galbeto.kafe.Helpers.NotifyManger;
import com.galbeto.kafe.Helpers.UserAccount;
import com.galbeto.kafe.Listeners.EventSaveListener;
import com.galbeto.kafe.Listeners.EventUpdateListener;
import com.galbeto.kafe.Listeners.OnEventSelected;
import com.galbeto.kafe.Models.EventItem;
import com.galbeto.kafe.Models.FavouriteItem;
import com.galbeto.kafe.R;
import com.galbeto.kafe.Server.ApiService;
import com.galbeto.kafe.Utils.CalendarUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.litepal.crud.DataSupport;

public class AllEventsFragment extends Fragment {

    /**
     * The adapter draws from this same instance, so the list is changed in place with clear and
     * addAll, never replaced. Only EventItem values are put in here, which is what lets the loops
     * cast it to List<EventItem>.
     */
    private ArrayList<Object> eventItems;
    /**
     * Stored favourites keyed by event id, read from the local LitePal database by loadFavourites
     * and handed to the adapter.
     */
    private Map<String , FavouriteItem> favouriteItemMap;
    private EventAdapter adapter;
    /**
     * Request code that onActivityResult answers to; a matching RESULT_OK must carry an EVENT_ID
     * extra.
     */
    public static final int REQUST_EVENT = 1069;
    /**
     * Created in onCreateView, so it runs on the main looper; background callbacks send it
     * messages to get a redraw.
     */
    private Handler handler;
    private RecyclerView recyclerView;
    /**
     * The pending search. Each edit cancels it and schedules a new one, so only the last edit
     * searches, after 1000 ms of quiet.
     */
    private Timer timer ;
    private EventUpdateListener updateListener;
    // Numbers the requests, so that only the answer to the latest one fills the list.
    private int requests = 0;
    /**
     * Request code for the calendar permission prompt; nothing in this class reads the answer.
     */
    private static final int MY_PERMISSIONS_REQUEST = 1230;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_all_events, container, false);
        eventItems = new ArrayList<>();
        favouriteItemMap = new HashMap<>();
        recyclerView = view.findViewById(R.id.recyclerView);
        EditText eSearch = view.findViewById(R.id.eSearch);
        LinearLayoutManager mLayoutManager =new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(mLayoutManager);
        adapter = new EventAdapter(eventItems,favouriteItemMap,onEventSelected,getActivity(),this);
        recyclerView.setAdapter(adapter);
        // Every message redraws, whatever its what. With items it hides the empty text, refreshes
        // the adapter and scrolls to the top; with none it shows the empty text. Returning false
        // lets the Handler's own handleMessage run, which does nothing for a plain Handler.
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(@NonNull Message msg) {
                if(eventItems.size() > 0 ) {
                    view.findViewById(R.id.tvNoData).setVisibility(View.GONE);
                    adapter.notifyDataSetChanged();
                    if(eventItems.size() > 0 )
                        recyclerView.scrollToPosition(0);
                }else {
                    view.findViewById(R.id.tvNoData).setVisibility(View.VISIBLE);
                }

                return false;
            }
        });
        // First load, with an empty query; later searches pass "&search=" plus the typed text
        // instead.
        getEvents("");
        eSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Cancels the search scheduled by the previous keystroke. A cancelled Timer can't
                // be reused, which is why afterTextChanged makes a new one.
                if(timer!=null)
                    timer.cancel();
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Example: typing "jazz" quickly schedules four timers, and each is cancelled by
                // the next key, so one search for "jazz" runs 1000 ms after the last key.
                // Uri.encode escapes spaces and symbols so they stay inside the search parameter.
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // Runs on the Timer's background thread, so the search is handed to the
                        // main thread, where the list is changed.
                        handler.post(() -> getEvents("&search=" + Uri.encode(s.toString())));
                    }
                }, 1000);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
        });

        // The listener is kept in a field so onDestroyView can remove the same instance. Each
        // listed item with the updated event's id is marked not liked, and a redraw message is
        // sent once per match; no match means no redraw.
        NotifyManger.getInstance().addUpdateEventListener(updateListener = new EventUpdateListener() {
            @Override
            public void onUpdated(EventItem eventItem) {
                for(EventItem item : (List<EventItem>) (List) eventItems){
                    if(item.getId().equals(eventItem.getId())) {
                        item.setLiked(false);
                        handler.sendEmptyMessage(0);
                    }
                }
            }
        });


        // Favourites are read only here, once per view creation.
        loadFavourites();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The listener goes with the view it updates.
        NotifyManger.getInstance().removeUpdateEventListener(updateListener);
    }

    /**
     * Puts each stored item under its event id. A later item with the same id overwrites an
     * earlier one, and keys already in the map stay.
     */
    private void loadFavourites() {
        List<FavouriteItem> items = DataSupport.findAll(FavouriteItem.class);
        for(FavouriteItem item : items){
            favouriteItemMap.put(item.getEventId(), item);
        }
    }

    /**
     * Each call takes a new number in requests and empties the list at once, so the screen is
     * blank until an answer arrives. Example: searches 3 and 4 overlap and 3 answers last; its
     * post sees asked 3 != requests 4 and adds nothing. A failed call or a non-2xx reply sends no
     * redraw message.
     */
    public void getEvents(String query) {
        final int asked = ++requests;
        eventItems.clear();
        notifyDataChanged();
        ApiService.getInstance().getEvents(UserAccount.getInstance().getAccessToken(), query,new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Runs on the OkHttp callback thread. The body is read before the status check, so
                // it is consumed in both cases.
                String mResponse = response.body().string();
                if(response.isSuccessful()){
                    try {
                        List<EventItem> events = JSONParser.parseEvents(mResponse);
                        // The adapter's list changes on the main thread, with the latest answer only.
                        handler.post(() -> {
                            if (asked == requests) eventItems.addAll(events);
                        });
                        // Every parsed event goes to UserAccount, even from an answer too old to
                        // fill the list.
                        for(EventItem eventItem : events){
                            UserAccount.getInstance().addEvent(eventItem);
                        }
                        NotifyManger.getInstance().notifyEventsSynced();
                        // Queued on the same Handler after the post above, so the redraw runs
                        // after addAll has filled the list.
                        handler.sendEmptyMessage(0);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }
        });
    }

    /**
     * Refreshes the adapter on the UI thread, and does nothing while the fragment has no activity.
     */
    private void notifyDataChanged() {
        if(getActivity()!= null){
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Called by the adapter when an event is tapped to like or unlike it. The calendar is written
     * only when WRITE_CALENDAR is granted and the event is going from not liked to liked. Without
     * the permission, the permission is requested and the like still goes through, but this tap
     * makes no calendar entry.
     */
    private OnEventSelected onEventSelected = new OnEventSelected() {
        @Override
        public void onEventPicked(EventItem eventItem) {
            if(checkPermission()){
                if(!eventItem.isLiked()) {
                    CalendarUtils.saveEventInCalendar(eventItem, getActivity().getApplicationContext(), new EventSaveListener() {
                        @Override
                        public void onSaved(EventItem eventItem) {
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
            }else{
                requestPermissions();
            }

            // The flag is flipped and redrawn before the server answers, so the list shows the new
            // state at once. Any server response, whatever its status, triggers notifyEventSaved;
            // a failed call notifies nothing.
            if(eventItem.isLiked())
                eventItem.setLiked(false);
            else
                eventItem.setLiked(true);

            adapter.notifyDataSetChanged();

            ApiService.getInstance().saveEvent(UserAccount.getInstance().getAccessToken(), eventItem.getId(),new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                }
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    NotifyManger.getInstance().notifyEventSaved(eventItem);
                }
            });
        }
    };

    /**
     * Only WRITE_CALENDAR is checked, although both calendar permissions are requested.
     */
    private boolean checkPermission() {
        int result = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_CALENDAR);
        return result == PackageManager.PERMISSION_GRANTED;
    }
    /**
     * Goes through ActivityCompat with the activity, so the answer arrives at the activity's
     * onRequestPermissionsResult, not this fragment's.
     */
    private void requestPermissions() {
        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR}, MY_PERMISSIONS_REQUEST);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Marks each listed item with the returned EVENT_ID as liked, tells other screens through
        // notifyEventSaved, and sends one redraw per match.
        if (requestCode == REQUST_EVENT && resultCode == Activity.RESULT_OK){
            String id = data.getExtras().getString("EVENT_ID");
            for(EventItem item : (List<EventItem>) (List) eventItems){
                if(item.getId().equals(id)){
                    item.setLiked(true);
                    NotifyManger.getInstance().notifyEventSaved(item);
                    handler.sendEmptyMessage(0);
                }
            }
        }
    }
}
