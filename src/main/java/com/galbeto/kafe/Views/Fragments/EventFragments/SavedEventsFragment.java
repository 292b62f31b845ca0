/*
 * Shows the user's saved events, fetched with liked=true, and keeps that list in step as likes
 * change here and on other screens, with a debounced search limited to saved events. onCreateView
 * builds the shared list and favourites map for EventAdapter, plus a main-thread Handler whose
 * messages redraw the list or show the empty-list text. It also registers a NotifyManger save
 * listener that drops unliked events and appends newly liked ones; onDestroyView removes that
 * listener. The first fetch waits for makeRequest. Unliking here removes the row at once and
 * reports the change through notifyEventsUpdated.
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

public class SavedEventsFragment extends Fragment {

    /**
     * The adapter draws from this same instance, so it is changed in place. Only EventItem values
     * are put in, which the loops rely on when casting to List<EventItem>.
     */
    private ArrayList<Object> eventItems;
    /**
     * Stored favourites keyed by event id, re-read after each successful fetch.
     */
    private Map<String, FavouriteItem> favouriteItemMap;
    private EventAdapter adapter;
    private Handler handler;
    /**
     * Request code that onActivityResult answers to; a matching RESULT_OK must carry an EVENT_ID
     * extra.
     */
    public static final int REQUST_EVENT = 1069;
    private RecyclerView recyclerView;
    /**
     * The pending search, replaced on each edit so that only the last edit searches.
     */
    private Timer timer ;
    // Numbers the requests, so that only the answer to the latest one fills the list.
    private int requests = 0;
    /**
     * Kept so onDestroyView removes the same instance it added.
     */
    private EventSaveListener saveListener;
    /**
     * Public and not read in this class; the first makeRequest sets it to false.
     */
    public boolean isFirstRequest = true;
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
        adapter = new EventAdapter(eventItems, favouriteItemMap, onEventSelected, getActivity(),this);
        recyclerView.setAdapter(adapter);

        // Created here, so it runs on the main looper. Every message redraws: with items it hides
        // the empty text, refreshes the adapter and scrolls to the top; with none it shows the
        // empty text.
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(@NonNull Message msg) {
                if (eventItems.size() > 0) {
                    view.findViewById(R.id.tvNoData).setVisibility(View.GONE);
                    adapter.notifyDataSetChanged();
                    if (eventItems.size() > 0)
                        recyclerView.scrollToPosition(0);
                } else {
                    view.findViewById(R.id.tvNoData).setVisibility(View.VISIBLE);
                }
                return false;
            }
        });

        loadFavourites();

        eSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Cancels the previously scheduled search; a cancelled Timer can't be reused, so
                // afterTextChanged makes a new one.
                if (timer != null)
                    timer.cancel();
            }

            @Override
            public void afterTextChanged(Editable s) {
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // Keeps liked=true so a search only covers saved events. Runs on the Timer
                        // thread after 1000 ms without typing, so it is handed to the main thread.
                        handler.post(() -> getEvents("&liked=true&search=" + Uri.encode(s.toString())));
                    }
                }, 1000);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
        });


        // An unliked event is removed and the list redrawn. A liked event is appended only if no
        // listed item has its id; if one does, the method returns with no redraw. Example: a
        // notice that event 7 was liked adds it once at the end, and a second notice for 7 changes
        // nothing. The redraw then scrolls to the top, not to the new row.
        NotifyManger.getInstance().addSaveEventListener(saveListener = new EventSaveListener() {
            @Override
            public void onSaved(EventItem eventItem) {
                EventItem itemToRemove = null;
                if(!eventItem.isLiked()){
                    itemToRemove = eventItem;
                }

                if(itemToRemove != null){
                    // ArrayList.remove matches with equals(), which EventItem bases on the id.
                    eventItems.remove(itemToRemove);
                    handler.sendEmptyMessage(0);
                }else {
                    for(EventItem item : (List<EventItem>) (List) eventItems){
                        if(item.getId().equals(eventItem.getId())){
                            return;
                        }
                    }
                    eventItems.add(eventItem);
                    handler.sendEmptyMessage(0);
                }
            }
        });



        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The listener goes with the view it updates.
        NotifyManger.getInstance().removeSaveEventListener(saveListener);
    }

    /**
     * Loads saved events with no search term. It must run on the main thread after onCreateView,
     * because getEvents uses the adapter and Handler built there.
     */
    public void makeRequest() {
        getEvents("&liked=true");
        isFirstRequest = false;
    }

    /**
     * Puts each stored item under its event id. Entries are added or overwritten, never dropped,
     * so ids removed from the database stay in the map.
     */
    private void loadFavourites() {
        List<FavouriteItem> items = DataSupport.findAll(FavouriteItem.class);
        for (FavouriteItem item : items) {
            favouriteItemMap.put(item.getEventId(), item);
        }
    }


    /**
     * Clears and redraws before the request. A failure shows the empty list; a non-2xx reply sends
     * no message.
     */
    public void getEvents(String query) {
        // Clears the list and notifies the adapter directly, so the call must come from the main
        // thread; the search timer posts to the Handler for that reason.
        final int asked = ++requests;
        eventItems.clear();
        adapter.notifyDataSetChanged();
        ApiService.getInstance().getEvents(UserAccount.getInstance().getAccessToken(), query,new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // The list was cleared above, so this message shows the empty-list text.
                handler.sendEmptyMessage(0);
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Runs on the OkHttp callback thread. The body is read before the status check, so
                // it is consumed either way.
                String mResponse = response.body().string();
                if(response.isSuccessful()){
                    try {
                        List<EventItem> events = JSONParser.parseEvents(mResponse);
                        // The adapter's list and map change on the main thread, the list with the
                        // latest answer only.
                        handler.post(() -> {
                            if (asked == requests) eventItems.addAll(events);
                            // Favourites are re-read on every successful answer, even one too old
                            // to fill the list.
                            loadFavourites();
                        });
                        // Every parsed event goes to UserAccount, whether or not this answer is
                        // the latest.
                        for(EventItem eventItem : events){
                            UserAccount.getInstance().addEvent(eventItem);
                        }
                        NotifyManger.getInstance().notifyEventsSynced();
                        // Queued after the post above on the same Handler, so the redraw sees the
                        // filled list and reloaded map.
                        handler.sendEmptyMessage(0);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Called by the adapter when an event is tapped. The calendar is written only when
     * WRITE_CALENDAR is granted and the event is going from not liked to liked; otherwise
     * permission is requested and the toggle proceeds without a calendar entry.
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

            // The flag is flipped and redrawn before the server answers.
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
                    // This screen reports through notifyEventsUpdated rather than
                    // notifyEventSaved, on any response whatever its status; a failed call reports
                    // nothing.
                    NotifyManger.getInstance().notifyEventsUpdated(eventItem);
                }
            });


            // Only an event that is now unliked leaves the list, at once, without waiting for the
            // server. The remove matches with equals, as in the save listener.
            if(!eventItem.isLiked()) {
                eventItems.remove(eventItem);
                handler.sendEmptyMessage(0);
            }
        }
    };

    private boolean checkPermission() {
        // Only WRITE_CALENDAR is checked, although both calendar permissions are requested.
        int result = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_CALENDAR);
        return result == PackageManager.PERMISSION_GRANTED;
    }
    private void requestPermissions() {
        // Uses ActivityCompat with the activity, so the answer reaches the activity's
        // onRequestPermissionsResult, not this fragment's.
        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR}, MY_PERMISSIONS_REQUEST);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Marks each item with the returned EVENT_ID as liked and sends one redraw per match; no
        // match means no redraw and no notice to other screens.
        if (requestCode == REQUST_EVENT && resultCode == Activity.RESULT_OK){
            String id = data.getExtras().getString("EVENT_ID");
            for(EventItem item : (List<EventItem>) (List) eventItems){
                if(item.getId().equals(id)){
                    item.setLiked(true);
                    handler.sendEmptyMessage(0);
                }
            }
        }
    }
}
