/*
 * Shows a paged two-column grid of users from ApiService and mixes event cards into it at spaced
 * positions. getAllUsers asks for a page, and its OkHttp callback posts the new users onto the
 * main-thread handler. It then sends a message whose handler refills the event pool, inserts at
 * most one event, updates the empty-data text and redraws. The fields page, hasMore and isLoading
 * gate paging, while lastEventPos and eventItemMap carry event placement from one page to the
 * next. Tapping an event toggles its liked flag, may write it to the calendar, and reports the
 * save to the server.
 */
package com.galbeto.kafe.Views.Fragments.FriendListFragments;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galbeto.kafe.Adapters.FriendListRecycleAdapter;
import com.galbeto.kafe.CustomView.ConfirmationDialog;
import com.galbeto.kafe.Helpers.JSONParser;
import com.galbeto.kafe.Helpers.NotifyManger;
import com.galbeto.kafe.Helpers.UIComponentManager;
import com.galbeto.kafe.Helpers.UserAccount;
import com.galbeto.kafe.Listeners.EventSaveListener;
import com.galbeto.kafe.Listeners.EventSyncedListener;
import com.galbeto.kafe.Listeners.LoadMoreListener;
import com.galbeto.kafe.Listeners.OnButtonClicked;
import com.galbeto.kafe.Listeners.OnEventSelected;
import com.galbeto.kafe.Models.EventItem;
import com.galbeto.kafe.Models.User;
import com.galbeto.kafe.R;
import com.galbeto.kafe.Server.ApiService;
import com.galbeto.kafe.Utils.CalendarUtils;
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;

public class AllFriendListFragment extends Fragment {
    private RecyclerView recyclerView;
    private View rootView;

    /**
     * Holds User and EventItem objects in one list; the adapter reads this same instance, so any
     * change shows after a notify.
     */
    private List<Object>  friendItems;
    private SwipyRefreshLayout swipyRefreshLayout;
    private FriendListRecycleAdapter friendListAdapter;
    /**
     * Pool of events still waiting to be placed, keyed by id; each placed event is removed from
     * it.
     */
    private Map<String, EventItem> eventItemMap;
    private int page = 0;
    private Handler handler;
    /**
     * hasMore turns false after a short page and isLoading is true while a request is pending;
     * getAllUsers sends only when both allow it.
     */
    private boolean hasMore = true, isLoading;
    private SharedPreferences sharedPreferences;
    /**
     * Index where the next event card goes; the value 0 also lets loadEvents refill the pool.
     */
    private int lastEventPos = 0;
    private EventSyncedListener syncedListener;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_all_friends, container, false);

        swipyRefreshLayout = rootView.findViewById(R.id.swipyrefreshlayout);
        friendItems = new ArrayList<>();
        friendListAdapter = new FriendListRecycleAdapter(getActivity().getApplicationContext(), getActivity(), friendItems);

        recyclerView = rootView.findViewById(R.id.recyclerView);
        eventItemMap = new HashMap<>();
        sharedPreferences = UserAccount.getInstance().getSharedPreferences();

        final GridLayoutManager manager = new GridLayoutManager(getActivity(), 2);
        // users take one column, any other item spans the full row
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return friendItems.get(position).getClass() == User.class ? 1 : manager.getSpanCount();
            }
        });

        recyclerView.setLayoutManager(manager);
        recyclerView.setAdapter(friendListAdapter);


        // Built in onCreateView on the main thread, so it runs on the main looper; a post and a
        // later message from one callback run in the order they were queued.
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                // Order matters: refill the pool, then place an event in the freshly appended
                // list, then show or hide the empty text, then redraw.
                loadEvents();
                addEventAndAds();
                checkEmptyData();
                friendListAdapter.notifyDataSetChanged();

                return false;
            }
        });

        swipyRefreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(SwipyRefreshLayoutDirection direction) {
                // A top pull resets the event position first, so loadEvents refills the pool
                // before the new first page arrives.
                if (direction == SwipyRefreshLayoutDirection.TOP) {
                    page = 0;
                    lastEventPos = 0;
                    loadEvents();
                    getAllUsers(true, false);
                }
                else if (direction == SwipyRefreshLayoutDirection.BOTTOM) {
                    // A bottom pull asks for the next page; getAllUsers ignores it while loading
                    // or after the last page.
                    getAllUsers(false, false);
                }

            }
        });

        friendListAdapter.setLoadMoreListener(new LoadMoreListener() {
            @Override
            public void loadMore() {

                getAllUsers(false, false);
            }
        });

        friendListAdapter.setOnEventSelected(onEventSelected);

        getAllUsers(true, false);

        // The reference is kept so onDestroyView can remove this same listener; a sync refills the
        // pool only while lastEventPos is 0.
        NotifyManger.getInstance().addEventListener(syncedListener = new EventSyncedListener() {
            @Override
            public void onSynced() {
                loadEvents();
            }
        });
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The listener goes with the view it fills.
        NotifyManger.getInstance().removeEventListener(syncedListener);
    }

    public void loadEvents(){
        // Refills only at the start of the list; putAll brings back events removed by earlier
        // placements and replaces entries that share an id.
        if (lastEventPos == 0)
            eventItemMap.putAll(UserAccount.getInstance().getEventItemMap());
    }

    private OnEventSelected onEventSelected = new OnEventSelected() {
        @Override
        public void onEventPicked(final EventItem eventItem) {

            // The permission check and isLiked come before the toggle, so only an event going from
            // not liked to liked is written to the calendar.
            if (checkPermission()){
                    if (!eventItem.isLiked()) {
                        CalendarUtils.saveEventInCalendar(eventItem, getActivity().getApplicationContext(), new EventSaveListener() {
                            @Override
                            public void onSaved(EventItem eventItem) {
                                friendListAdapter.notifyDataSetChanged();
                            }
                        });
                    }
            }else{
                // The result goes to the activity, because the request is made on getActivity();
                // the toggle and server save below still run.
                requestPermissions();
            }


            // The flag flips at once, before any server answer.
            if (eventItem.isLiked())
                eventItem.setLiked(false);
            else
                eventItem.setLiked(true);

            friendListAdapter.notifyDataSetChanged();

            // A failure is ignored and the flipped flag stays; onResponse notifies listeners on
            // any status code, from OkHttp's thread.
            ApiService.getInstance().saveEvent(UserAccount.getInstance().getAccessToken(), eventItem.getId(), new Callback() {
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

    private static final int MY_PERMISSIONS_REQUEST = 1230;

    private boolean checkPermission(){
        return ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_CALENDAR
        ) == PackageManager.PERMISSION_GRANTED;
    }

    private void requestPermissions(){
        // Asks for both read and write calendar access, while checkPermission tests write only.
        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR}, MY_PERMISSIONS_REQUEST );
    }


    @Override
    public void onResume() {
        super.onResume();

        if (friendListAdapter != null)
            friendListAdapter.notifyDataSetChanged();
    }

    public void addEventAndAds(){

        // Defaults to true until the first event placement stores false.
        boolean isFirstLaunch = sharedPreferences.getBoolean("isFirstLaunch", true);

        EventItem eventItem = null;

        // Picks a random event from the pool; it stays null only when the pool is empty.
        if (eventItemMap.size() > 0){
            Random r = new Random();

            Object[] eventItems = eventItemMap.values().toArray();
            if (eventItemMap.size() > 1){
                eventItem = ((EventItem) eventItems[r.nextInt(eventItems.length)]);
            }else{
                eventItem = ((EventItem) eventItems[0]);
            }
        }

        Random random = new Random();
        // chance is 1..100, so chance <= 60 inserts about 60% of the time. On first launch an insert is
        // always attempted.
        int chance = random.nextInt(100) + 1;


        // Example: list of 1 item, lastEventPos 0, not first launch gives 0 + (1 - 2) = -1 below;
        // the next call resets it to 0.
        if (lastEventPos < 0) lastEventPos = 0;

        // Nothing is placed while the position is past the end, for example position 60 with 42
        // items; later pages grow the list toward it. If chance is above 60 the position stays
        // put, so the next page tries the same spot.
        if (lastEventPos < friendItems.size())
            if (chance <= 60 || isFirstLaunch){
                if (eventItemMap.size() > 0) {
                    // add event
                    if (eventItem != null) {
                        // Outside first launch no event goes at the top: with 20 users the
                        // position jumps to 18 and returns, and the next page (40 items) may place
                        // one at 18.
                        if (!isFirstLaunch && lastEventPos == 0){
                            lastEventPos = lastEventPos + (friendItems.size() - 2);
                            return;
                        }else{
                            // Inserting shifts later users down by one; removing it from the pool
                            // stops the same event being placed again until loadEvents refills.
                            friendItems.add(lastEventPos, eventItem);
                            eventItemMap.remove(eventItem.getId());

                            if (isFirstLaunch)
                                sharedPreferences.edit().putBoolean("isFirstLaunch", false).commit();
                        }
                    }

                    // The step grows with the list. Example: first launch, 20 users, insert at 0
                    // makes 21 (odd), so 0 + 19 = 19; the next page makes 41, insert at 19 makes
                    // 42 (even), so 19 + 41 = 60.
                    if (friendItems.size() %2 == 0)
                        lastEventPos = lastEventPos + (friendItems.size() - 1);
                    else
                        lastEventPos = lastEventPos + (friendItems.size() - 2);
                }

            }

    }

    public void checkEmptyData(){
        // Runs after event placement; an event is placed only into a non-empty list.
        if (friendItems.size() == 0){
            rootView.findViewById(R.id.tvNoData).setVisibility(View.VISIBLE);
        }else{
            rootView.findViewById(R.id.tvNoData).setVisibility(View.GONE);
        }
    }

    /**
     * isNew restarts from page 0 with an empty list. When isFromFilter is set and a page comes
     * back empty, the not-found dialog is shown.
     */
    public void getAllUsers(boolean isNew, final boolean isFromFilter){

        // Clearing and notifying before the request empties the grid at once; resetting isLoading
        // lets this request go out even while an earlier one is pending.
        if (isNew){
            page = 0;
            friendItems.clear();
            friendListAdapter.notifyDataSetChanged();
            hasMore = true;
            isLoading = false;
            swipyRefreshLayout.setRefreshing(true);
        }

        if (hasMore && !isLoading){

            try {

                isLoading = true;

                // The callback runs on OkHttp's thread; page is read when the request is made.
                ApiService.getInstance().getAllUsers(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        disableRefresh();
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // Stopping the spinner before reading the body ends it on every outcome,
                        // parse errors included.
                        disableRefresh();

                        // The body is read before the status check, so error bodies are consumed
                        // too.
                        String jsonResponse = response.body().string();

                        if (response.isSuccessful()){
                            try {
                                List<User> users = JSONParser.getUsersModels(jsonResponse);
                                // The adapter's list changes on the handler's (main) thread.
                                handler.post(() -> friendItems.addAll(users));

                                // 19 or more users move to the next page; 18 or fewer end paging.
                                // Example: 20 users give page 1, while 12 set hasMore false until
                                // a refresh.
                                if (users.size() > 18) {
                                    page = page + 1;
                                } else {
                                    hasMore = false;
                                }

                                // Queued after the post above, so the handler already sees the new
                                // users.
                                handler.sendEmptyMessage(0);
                                // A page has arrived: the day's welcome screen can close.
                                disableFirstLaunchScreen();

                                if (isFromFilter){
                                    if (users.size() == 0){
                                        showNotFoundNotification();
                                    }
                                }

                            }catch (JSONException e){
                                e.printStackTrace();
                            }
                        }else{

                            // A 401 clears stored account data while the fragment is attached;
                            // other errors leave the list as it is.
                            if (response.code() == 401 && getActivity() != null){
                                UserAccount.getInstance().cleanData(getActivity());
                            }

                        }
                    }
                }, page);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void disableFirstLaunchScreen(){
        // Called from the network thread, so the work moves to the UI thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UIComponentManager.getInstance().disableFirstLaunchScreen();
            }
        });
    }

    private void showNotFoundNotification(){
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showNoResultsDialog();
            }
        });
    }

    public void disableRefresh(){
        // Once detached, nothing is reset: isLoading stays true and the spinner is left alone.
        if (getActivity() != null)
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // isLoading is cleared on the UI thread, where getAllUsers checks it.
                    isLoading = false;
                    swipyRefreshLayout.setRefreshing(false);
                }
            });
    }

    public void showNoResultsDialog() {

        // Notification-style dialog whose button does nothing; it is shown under the tag "Show".
        ConfirmationDialog confirmationDialog = new ConfirmationDialog();
        confirmationDialog.setTitle(getString(R.string.not_found));
        confirmationDialog.setText(getString(R.string.not_found_text));
        confirmationDialog.setIconRes(R.drawable.kafe_logo);
        confirmationDialog.setNotification(true);

        confirmationDialog.setOnButtonClicked(new OnButtonClicked() {
            @Override
            public void onButtonClicked(int mode) {

            }
        });

        confirmationDialog.setNotification(true);
        confirmationDialog.show(getFragmentManager(), "Show");

    }
}
