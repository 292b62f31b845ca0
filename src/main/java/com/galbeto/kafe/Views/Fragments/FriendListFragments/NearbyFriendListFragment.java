/*
 * Lists nearby users in a GridView, a page at a time, through FriendListAdapter. No request goes
 * out when the view is built; makeRequest starts the first one. Later pages come from the
 * adapter's load-more callback, and any pull restarts from page 0. Network callbacks post new
 * users to a main-thread handler and then send it a message to redraw. A refresh counter lets
 * answers to superseded requests be dropped.
 */
package com.galbeto.kafe.Views.Fragments.FriendListFragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.fragment.app.Fragment;

import com.galbeto.kafe.Adapters.FriendListAdapter;
import com.galbeto.kafe.Helpers.JSONParser;
import com.galbeto.kafe.Listeners.LoadMoreListener;
import com.galbeto.kafe.Models.User;
import com.galbeto.kafe.R;
import com.galbeto.kafe.Server.ApiService;
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;

public class NearbyFriendListFragment extends Fragment {

    private GridView gridView;
    private View rootView;

    private ArrayList<User> friendItems;
    private SwipyRefreshLayout swipyRefreshLayout;
    private FriendListAdapter friendListAdapter;

    private int page = 0;
    // Counts refreshes, so that an answer asked for before the latest one is dropped.
    private int refreshes = 0;
    private Handler handler;
    private boolean hasMore = true, isLoading;

    /**
     * Public flag, set false by makeRequest; nothing in this class reads it.
     */
    public boolean isFirstRequest = true;



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_list_friends, container, false);

        swipyRefreshLayout = rootView.findViewById(R.id.swipyrefreshlayout);
        gridView = rootView.findViewById(R.id.friendListView);
        friendItems = new ArrayList<>();
        friendListAdapter = new FriendListAdapter(friendItems, getActivity());

        gridView.setAdapter(friendListAdapter);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });


        // Runs after the posted addAll, because both go through the same main-looper queue in
        // order.
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                friendListAdapter.notifyDataSetChanged();
                checkEmptyData();
                return false;
            }
        });

        swipyRefreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(SwipyRefreshLayoutDirection direction) {
                // The direction is ignored, so pulling from either edge reloads from the first
                // page.
                page = 0;
                getNearbyUsers(true);
            }
        });

        friendListAdapter.setLoadMoreListener(new LoadMoreListener() {
            @Override
            public void loadMore() {
                getNearbyUsers(false);
            }
        });

        return rootView;
    }




    /**
     * Needs onCreateView to have run, since it uses the refresh layout; it shows the spinner
     * itself before the first request.
     */
    public void makeRequest(){
        swipyRefreshLayout.setRefreshing(true);
        getNearbyUsers(true);
        isFirstRequest = false;
    }

    public void checkEmptyData(){
        if (friendItems.size() == 0){
            rootView.findViewById(R.id.tvNoData).setVisibility(View.VISIBLE);
        }else{
            rootView.findViewById(R.id.tvNoData).setVisibility(View.GONE);
        }
    }


    public void getNearbyUsers(boolean isNew){

        if (isNew){
            page = 0;
            friendItems.clear();
            hasMore = true;
            isLoading = false;
            // Clearing isLoading lets this request go out while an older one is pending; the count
            // bump marks that older answer as stale.
            refreshes++;
        }
        // Captured so each callback can tell whether a newer refresh has started since it was
        // sent.
        final int asked = refreshes;

        if (hasMore && !isLoading){

            try {

                isLoading = true;

                ApiService.getInstance().getNearbyUsers(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // A stale failure leaves the spinner to the newer request.
                        if (asked == refreshes) disableRefresh();
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        if (asked != refreshes) {
                            // Example: refresh A (count 1), then refresh B (count 2); A's answer
                            // sees 1 ≠ 2 and is dropped. Closing it releases the connection, since
                            // its body is never read.
                            response.close();
                            return;
                        }
                        disableRefresh();

                        String jsonResponse = response.body().string();

                        // No status check here: any body is parsed, and JSON that fails to parse
                        // is only printed, leaving list and page as they were.
                        try {
                            List<User> users = JSONParser.getUsersModels(jsonResponse);
                            // The adapter's list changes on the handler's (main) thread.
                            handler.post(() -> friendItems.addAll(users));

                            // 19 or more users advance the page; 18 or fewer stop paging until a
                            // refresh.
                            if (users.size() > 18) {
                                page = page + 1;
                            } else {
                                hasMore = false;
                            }

                            handler.sendEmptyMessage(0);
                        }catch (JSONException e){
                            e.printStackTrace();
                        }

                    }
                }, page);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void disableRefresh(){
        // Once detached, isLoading stays true, so later load-more calls are ignored.
        if (getActivity() != null)
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                isLoading = false;
                swipyRefreshLayout.setRefreshing(false);
            }
        });
    }
}
