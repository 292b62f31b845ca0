/*
 * Shows nearby events in a RecyclerView, with a debounced search that keeps the nearby filter, and
 * lets the user like or unlike an event. A like flips the event's flag, reports it to the server
 * and, when calendar permission is granted, writes it to the calendar. onCreateView only builds
 * the list, favourites map, adapter and main-thread Handler; the first fetch waits for
 * makeRequest. getEvents clears the shared list, fetches, and fills it on the main thread with the
 * latest answer only, after which a Handler message redraws the list or shows the empty-list text.
 * addAds can insert a native ad view into the same list.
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
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;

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

public class LocalEventsFragment extends Fragment {

    /**
     * The adapter draws from this same instance, so it is changed in place. Its type is Object
     * because addAds puts an ad view in alongside EventItem values.
     */
    private ArrayList<Object> eventItems;
    /**
     * Stored favourites keyed by event id, read from LitePal and handed to the adapter.
     */
    private Map<String, FavouriteItem> favouriteItemMap;
    private EventAdapter adapter;
    /**
     * Request code that onActivityResult answers to; a matching RESULT_OK must carry an EVENT_ID
     * extra.
     */
    public static final int REQUST_EVENT = 1069;
    private Handler handler;
    private RecyclerView recyclerView;
    /**
     * The pending search. It is replaced on each edit, so only the last edit searches, after 1000
     * ms of quiet.
     */
    private Timer timer ;
    // Numbers the requests, so that only the answer to the latest one fills the list.
    private int requests = 0;
    /**
     * Public and not read in this class; the first makeRequest sets it to false.
     */
    public boolean isFirstRequest = true;
    private static final int MY_PERMISSIONS_REQUEST = 1230;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Reuses the all-events layout, which supplies the recyclerView, eSearch and tvNoData ids.
        View view = inflater.inflate(R.layout.fragment_all_events, container, false);
        eventItems = new ArrayList<>();
        favouriteItemMap = new HashMap<>();
        recyclerView = view.findViewById(R.id.recyclerView);
        EditText eSearch = view.findViewById(R.id.eSearch);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(mLayoutManager);
        adapter = new EventAdapter(eventItems, favouriteItemMap, onEventSelected, getActivity(),this);
        recyclerView.setAdapter(adapter);

        // Created here, so it runs on the main looper. Every message redraws: with items it hides
        // the empty text, refreshes the adapter and scrolls to the top; with none it shows the
        // empty text.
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

        // Favourites are read once per view creation.
        loadFavourites();

        eSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Cancels the search scheduled by the previous keystroke; a cancelled Timer can't
                // be reused, so afterTextChanged makes a new one.
                if(timer!=null)
                    timer.cancel();
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Example: typing "park" quickly cancels three timers, so a single search runs
                // 1000 ms after the last key, with "&nearBy=true&search=park".
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // Keeps nearBy=true so a search stays limited to nearby events. Runs on
                        // the Timer thread, so the search is handed to the main thread.
                        handler.post(() -> getEvents("&nearBy=true&search=" + Uri.encode(s.toString())));
                    }
                }, 1000);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
        });
        return view;
    }

    /**
     * Loads nearby events with no search term. It must run after onCreateView, because getEvents
     * uses the adapter and Handler built there, and on the main thread.
     */
    public void makeRequest() {
        getEvents("&nearBy=true");
        isFirstRequest = false;
    }

    /**
     * Puts each stored item under its event id; a repeated id overwrites the earlier entry.
     */
    private void loadFavourites() {
        List<FavouriteItem> items = DataSupport.findAll(FavouriteItem.class);
        for(FavouriteItem item : items){
            favouriteItemMap.put(item.getEventId(), item);
        }
    }

    /**
     * Builds one native ad view, full width and 300 dp high, with the unit id from resources. It
     * starts loading the ad and gives the view to the adapter. Placement depends on the list's
     * current size, so it belongs after events are added.
     */
    private void addAds() {
        NativeExpressAdView adView = new NativeExpressAdView(getActivity().getApplicationContext());
        AdSize adSize = new AdSize(AdSize.FULL_WIDTH, 300);
        // Set the adSize and adUnitId for the NativeExpressAdView.
        adView.setAdSize(adSize);
        adView.setAdUnitId(getString(R.string.ad_id));

        // Create an ad request.
        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
        // Start loading the ad in the background.
        adView.loadAd(adRequestBuilder.build());
        adapter.setNativeExpressAdView(adView);
        // The size grows with each insert, so the loop bound moves. With 8 events, ads go in at 0,
        // 4 and 8, giving ad, e0, e1, e2, ad, e3, e4, e5, ad, e6, e7, and the loop stops at i =
        // 12, past size 11. The same view object fills every slot.
        if(eventItems.size() >= 4){
            for(int i=0 ; i< eventItems.size() ; i+=4){
                eventItems.add(i ,adView);
            }
        }
        else {
            // With 0 to 3 events, one ad goes at the top.
            eventItems.add(0 ,adView);
        }
    }


    /**
     * The list is cleared and redrawn before the request. A failure shows the empty list; a
     * non-2xx reply sends no message.
     */
    public void getEvents(String query) {
        // Calls adapter.notifyDataSetChanged directly, so callers must be on the main thread; the
        // search timer posts to the Handler for that reason.
        final int asked = ++requests;
        eventItems.clear();
        adapter.notifyDataSetChanged();
        ApiService.getInstance().getEvents(UserAccount.getInstance().getAccessToken(), query, new Callback() {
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
                        // Queued after the post above on the same Handler, so the redraw sees the
                        // filled list.
                        handler.sendEmptyMessage(0);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    private boolean checkPermission() {
        // Only WRITE_CALENDAR is checked, although both calendar permissions are requested.
        int result = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_CALENDAR);
        return result == PackageManager.PERMISSION_GRANTED;
    }

    private void requestPermissions() {
        // Uses ActivityCompat with the activity, so the answer goes to the activity's
        // onRequestPermissionsResult, not this fragment's.
        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR}, MY_PERMISSIONS_REQUEST);
    }

    /**
     * Called by the adapter when an event is tapped. The calendar is written only when
     * WRITE_CALENDAR is granted and the event is going from not liked to liked; otherwise
     * permission is requested and the like proceeds without a calendar entry.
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

            // The flag is flipped and redrawn before the server answers. Any server response,
            // whatever its status, triggers notifyEventSaved; a failed call notifies nothing.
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

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Marks each item with the returned EVENT_ID as liked, without notifying other screens.
        // The message after the loop redraws even when nothing matched.
        if (requestCode == REQUST_EVENT && resultCode == Activity.RESULT_OK){
            String id = data.getExtras().getString("EVENT_ID");
            for(EventItem item : (List<EventItem>) (List) eventItems){
                if(item.getId().equals(id)){
                    item.setLiked(true);
                    handler.sendEmptyMessage(0);
                }
            }
            handler.sendEmptyMessage(0);
        }
    }

}
