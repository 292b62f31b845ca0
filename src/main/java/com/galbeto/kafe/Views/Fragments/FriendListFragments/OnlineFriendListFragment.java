/*
 * Lists online users in a grid and pages more in from ApiService as the user scrolls or swipes.
 * onCreateView must run first, because it builds the shared list, adapter, handler and refresh
 * layout that every other method uses. makeRequest and swipe-to-refresh start from page 0, and the
 * adapter's load-more hook asks for the next page. The network callback parses the JSON and hands
 * the users to the main-thread handler, which adds them, redraws the grid and toggles the
 * empty-state label. disableRefresh clears the loading flag and the spinner after each reply or
 * failure.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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

public class OnlineFriendListFragment extends Fragment {
    private View view;
    private GridView gridView;

    //This is our list
    private ArrayList<User> items;
    private FriendListAdapter friendListAdapter;

    private SwipyRefreshLayout swipyRefreshLayout;
    private Handler handler;
    /**
     * Zero-based page index sent with each request; reset on refresh and advanced only after a
     * large enough page arrives.
     */
    private int page = 0;

    //Our flag for loading more items
    private boolean hasMore = true;
    /**
     * Set when a request starts and cleared only by disableRefresh on the UI thread, so calls made
     * while a reply is pending return early.
     */
    private boolean isLoading;
    /**
     * makeRequest clears this after starting the first load; nothing in this class reads it.
     */
    public boolean isFirstRequest = true; // this variable help us to check if we have made requst or not

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_list_friends, container, false);

        //init views
        swipyRefreshLayout = view.findViewById(R.id.swipyrefreshlayout);
        gridView = view.findViewById(R.id.friendListView);
        items = new ArrayList<>();
        friendListAdapter = new FriendListAdapter(items, getActivity());
        gridView.setAdapter(friendListAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });
        // Built without a Looper, the handler binds to the thread running onCreateView, so its
        // callback and posted runnables run there.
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
                page = 0;
                getOnlineUsers(true);
            }
        });
        // getOnlineUsers(false) keeps the current items and page, so each call appends the next
        // page unless paging has ended or a request is pending.
        friendListAdapter.setLoadMoreListener(new LoadMoreListener() {
            @Override
            public void loadMore() {
                getOnlineUsers(false);
            }
        });
        return view;
    }

    public void makeRequest() {
        // The spinner is turned on by hand here, because a load started in code is not a user
        // swipe.
        swipyRefreshLayout.setRefreshing(true);
        getOnlineUsers(true);

        isFirstRequest = false;
    }


    public void checkEmptyData() {
        if (items.size() == 0) {
            view.findViewById(R.id.tvNoData).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.tvNoData).setVisibility(View.GONE);
        }
    }

    /**
     * To get online users
     *
     * @param refresh true is used to clear data set, if we're doing first time request or refresh data on swipe to refresh
     */
    public void getOnlineUsers(boolean refresh) {
        // A refresh also clears isLoading, so it can start a new request even while an earlier one
        // is pending.
        if (refresh) {
            // clean data set
            page = 0;
            items.clear();
            hasMore = true;
            isLoading = false;
        }

        // Once a short page has set hasMore to false, load-more calls stop here until a refresh
        // resets it.
        if (!hasMore) {
            return;
        }
        if (isLoading)
            return;
        try {
            isLoading = true;
            ApiService.getInstance().getOnlineUsers(new Callback() {
                @Override
                public void onFailure(@NonNull Call call, @NonNull IOException e) {
                    disableRefresh();
                }

                @Override
                public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                    disableRefresh();
                    // disableRefresh runs before the body is read and parsed, so the spinner stops
                    // even if parsing throws.
                    String data = response.body().string();
                    try {
                        List<User> userModels = JSONParser.getUsersModels(data);
                        // The adapter's list changes on the handler's (main) thread.
                        handler.post(() -> items.addAll(userModels));
                        // Example: 19 users advance page from 0 to 1 and allow another load; 18 or
                        // fewer end paging.
                        if (userModels.size() > 18) {
                            // increase page
                            page++;
                        } else {
                            // no need to load more since data is complete
                            hasMore = false;
                        }
                        // The handler redraws on the main thread, after the items are added.
                        handler.sendEmptyMessage(0);
                    } catch (JSONException e) {
                        // No items are added and no redraw message is sent, so the grid keeps its
                        // previous contents.
                        e.printStackTrace();
                    }
                }
            }, page);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void disableRefresh() {
        // Skips the UI work when the fragment is no longer attached to an activity.
        if (getActivity() == null) {
            return;

        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                isLoading = false;
                swipyRefreshLayout.setRefreshing(false);
            }
        });
    }
}
