/*
 * Lists newly joined users in a GridView, a page at a time, through FriendListAdapter in its
 * new-users mode. makeRequest starts the first request; later pages come from the adapter's
 * load-more callback, and any pull reloads from page 0. Each OkHttp answer stops the spinner,
 * posts the parsed users to a main-thread handler and then sends it a message to redraw. hasMore
 * and isLoading decide whether getNewUsers sends anything.
 */
package com.galbeto.kafe.Views.Fragments.FriendListFragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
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

public class NewOnlineFriendListFragment extends Fragment {


    private GridView gridView;
    private View rootView;

    private ArrayList<User> friendItems;
    private SwipyRefreshLayout swipyRefreshLayout;
    private FriendListAdapter friendListAdapter;

    private int page = 0;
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
        // Puts the shared adapter into its new-users mode before it is attached to the grid.
        friendListAdapter.setNewUsers(true);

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
                checkEmptyData();                return false;
            }
        });

        swipyRefreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(SwipyRefreshLayoutDirection direction) {
                // The direction is ignored, so pulling from either edge reloads from the first
                // page.
                page = 0;
                getNewUsers(true);
            }
        });

        friendListAdapter.setLoadMoreListener(new LoadMoreListener() {
            @Override
            public void loadMore() {
                getNewUsers(false);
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
        getNewUsers(true);
        isFirstRequest = false;
    }

    public void checkEmptyData(){
        if (friendItems.size() == 0){
            rootView.findViewById(R.id.tvNoData).setVisibility(View.VISIBLE);
        }else{
            rootView.findViewById(R.id.tvNoData).setVisibility(View.GONE);
        }
    }

    public void getNewUsers(boolean isNew){

        // Clearing isLoading lets this request go out even while an earlier one is pending, and
        // both answers are appended.
        if (isNew){
            page = 0;
            friendItems.clear();
            hasMore = true;
            isLoading = false;

        }

        // A load-more while a request is pending or after the last page does nothing.
        if (hasMore && !isLoading){

            try {

                isLoading = true;

                ApiService.getInstance().getNewUsers(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        disableRefresh();
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // Stopping the spinner first ends it on every outcome, parse errors
                        // included.
                        disableRefresh();

                        String jsonResponse = response.body().string();

                        // Logs the whole body at error level under the tag "Response".
                        Log.e("Response", jsonResponse);
                        // Any status code is parsed; JSON that fails to parse is only printed,
                        // leaving list and page unchanged.
                        try {
                            List<User> users = JSONParser.getUsersModels(jsonResponse);
                            // The adapter's list changes on the handler's (main) thread.
                            handler.post(() -> friendItems.addAll(users));

                            // 19 or more users advance the page; 18 or fewer set hasMore false
                            // until a refresh.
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
