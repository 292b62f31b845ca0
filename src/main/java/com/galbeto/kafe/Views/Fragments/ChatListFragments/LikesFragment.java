package com.galbeto.kafe.Views.Fragments.ChatListFragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galbeto.kafe.Adapters.LikesListAdapter;
import com.galbeto.kafe.Helpers.JSONParser;
import com.galbeto.kafe.Models.LikeItem;
import com.galbeto.kafe.Models.User;
import com.galbeto.kafe.R;
import com.galbeto.kafe.Server.ApiService;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;

/**
 * Three lists of likes: users I like (MY), mutual likes (MUTUAL) and users who like me
 * (REQUEST). All three are loaded together; the FAB opens a menu that picks the list shown.
 */
public class LikesFragment extends Fragment {

    public enum LikeType {
        MY, MUTUAL, REQUEST
    }

    private View view;
    private RecyclerView recyclerView;
    private SwipyRefreshLayout swipyRefreshLayout;
    private TextView tvListTitle;
    private FloatingActionButton fabType;
    private View fabMenu;

    private Map<LikeType, ArrayList<LikeItem>> items = new EnumMap<>(LikeType.class);
    private Map<LikeType, LikesListAdapter> adapters = new EnumMap<>(LikeType.class);
    private LikeType currentType = LikeType.MY;

    private boolean isFirstRequest = true;
    private int pendingRequests = 0;

    /**
     * Runs on the main thread. A message carries the type in arg1 and the loaded list in obj (null
     * when the request failed).
     */
    private Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            LikeType type = LikeType.values()[message.arg1];
            if (message.obj != null) {
                ArrayList<LikeItem> list = items.get(type);
                list.clear();
                list.addAll((ArrayList<LikeItem>) message.obj);
                if (adapters.get(type) != null) {
                    adapters.get(type).notifyDataSetChanged();
                }
            }
            pendingRequests--;
            if (pendingRequests <= 0 && swipyRefreshLayout != null) {
                swipyRefreshLayout.setRefreshing(false);
            }
            checkEmptyData();
            return false;
        }
    });

    public LikesFragment() {
        for (LikeType type : LikeType.values()) {
            items.put(type, new ArrayList<LikeItem>());
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_likes, container, false);

        swipyRefreshLayout = view.findViewById(R.id.swipyrefreshlayout);
        recyclerView = view.findViewById(R.id.recyclerView);
        tvListTitle = view.findViewById(R.id.tvListTitle);
        fabType = view.findViewById(R.id.fabType);
        fabMenu = view.findViewById(R.id.fabMenu);

        for (LikeType type : LikeType.values()) {
            LikesListAdapter adapter = new LikesListAdapter(items.get(type), getActivity());
            adapter.setLikeType(type);
            adapters.put(type, adapter);
        }

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(),
                linearLayoutManager.getOrientation());
        dividerItemDecoration.setDrawable(ContextCompat.getDrawable(getContext(), R.drawable.list_divider));
        recyclerView.addItemDecoration(dividerItemDecoration);

        swipyRefreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(SwipyRefreshLayoutDirection direction) {
                makeRequests();
            }
        });

        fabType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fabMenu.setVisibility(fabMenu.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        });
        view.findViewById(R.id.butMyLikes).setOnClickListener(typeClickListener);
        view.findViewById(R.id.butMutualLikes).setOnClickListener(typeClickListener);
        view.findViewById(R.id.butRequestLikes).setOnClickListener(typeClickListener);

        showType(currentType);
        // A request made before the view existed may still be running.
        swipyRefreshLayout.setRefreshing(pendingRequests > 0);
        return view;
    }

    private View.OnClickListener typeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int viewId = v.getId();
            if (viewId == R.id.butMyLikes) {
                showType(LikeType.MY);
            } else if (viewId == R.id.butMutualLikes) {
                showType(LikeType.MUTUAL);
            } else if (viewId == R.id.butRequestLikes) {
                showType(LikeType.REQUEST);
            }
            hideFAB();
        }
    };

    private void showType(LikeType type) {
        currentType = type;
        recyclerView.setAdapter(adapters.get(type));
        switch (type) {
            case MY:
                tvListTitle.setText(R.string.my_likes);
                fabType.setImageResource(R.drawable.like_t_icon);
                break;
            case MUTUAL:
                tvListTitle.setText(R.string.mutual_likes);
                fabType.setImageResource(R.drawable.like_b_icon);
                break;
            case REQUEST:
                tvListTitle.setText(R.string.liked_me);
                fabType.setImageResource(R.drawable.like_f_icon);
                break;
        }
        checkEmptyData();
    }

    public boolean isFirstRequest() {
        return isFirstRequest;
    }

    /**
     * Loads all three lists. Can be called before the view exists; the lists are shown once it
     * does.
     */
    public void makeRequests() {
        isFirstRequest = false;
        pendingRequests = LikeType.values().length;
        if (swipyRefreshLayout != null) {
            swipyRefreshLayout.setRefreshing(true);
        }
        ApiService apiService = ApiService.getInstance();
        apiService.getMyLikes(new LikesCallback(LikeType.MY));
        apiService.getMutualLikes(new LikesCallback(LikeType.MUTUAL));
        apiService.getRequestLikes(new LikesCallback(LikeType.REQUEST));
    }

    /**
     * Closes the FAB menu; the FAB itself stays.
     */
    public void hideFAB() {
        if (fabMenu != null) {
            fabMenu.setVisibility(View.GONE);
        }
    }

    private void checkEmptyData() {
        if (view == null) {
            return;
        }
        view.findViewById(R.id.tvNoData).setVisibility(items.get(currentType).isEmpty() && pendingRequests <= 0
                ? View.VISIBLE : View.GONE);
    }

    /**
     * Parses one list on the OkHttp thread and hands it to the handler.
     */
    private class LikesCallback implements Callback {

        private LikeType type;

        LikesCallback(LikeType type) {
            this.type = type;
        }

        @Override
        public void onFailure(@NonNull Call call, @NonNull IOException e) {
            handler.obtainMessage(0, type.ordinal(), 0, null).sendToTarget();
        }

        @Override
        public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
            String data = response.body().string();
            ArrayList<LikeItem> likeItems = null;
            if (response.isSuccessful()) {
                try {
                    likeItems = new ArrayList<>();
                    for (User user : JSONParser.getLikedUsersModels(data)) {
                        likeItems.add(new LikeItem(user));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    likeItems = null;
                }
            }
            handler.obtainMessage(0, type.ordinal(), 0, likeItems).sendToTarget();
        }
    }
}
