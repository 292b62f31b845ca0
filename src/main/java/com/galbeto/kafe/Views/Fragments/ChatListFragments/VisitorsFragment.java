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

import com.galbeto.kafe.Adapters.VisitorAdapter;
import com.galbeto.kafe.Helpers.JSONParser;
import com.galbeto.kafe.Models.User;
import com.galbeto.kafe.Models.VisitorItem;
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
 * Two lists of profile visits: profiles I visited (MY) and users who visited me (REQUEST). Both
 * are loaded together; the FAB opens a menu that picks the list shown.
 */
public class VisitorsFragment extends Fragment {

    public enum VisitType {
        MY, REQUEST
    }

    private View view;
    private RecyclerView recyclerView;
    private SwipyRefreshLayout swipyRefreshLayout;
    private TextView tvListTitle;
    private FloatingActionButton fabType;
    private View fabMenu;

    private Map<VisitType, ArrayList<VisitorItem>> items = new EnumMap<>(VisitType.class);
    private Map<VisitType, VisitorAdapter> adapters = new EnumMap<>(VisitType.class);
    private VisitType currentType = VisitType.REQUEST;

    private boolean isFirstRequest = true;
    private int pendingRequests = 0;

    /**
     * Runs on the main thread. A message carries the type in arg1 and the loaded list in obj (null
     * when the request failed).
     */
    private Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            VisitType type = VisitType.values()[message.arg1];
            if (message.obj != null) {
                ArrayList<VisitorItem> list = items.get(type);
                list.clear();
                list.addAll((ArrayList<VisitorItem>) message.obj);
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

    public VisitorsFragment() {
        for (VisitType type : VisitType.values()) {
            items.put(type, new ArrayList<VisitorItem>());
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_visitors, container, false);

        swipyRefreshLayout = view.findViewById(R.id.swipyrefreshlayout);
        recyclerView = view.findViewById(R.id.recyclerView);
        tvListTitle = view.findViewById(R.id.tvListTitle);
        fabType = view.findViewById(R.id.fabType);
        fabMenu = view.findViewById(R.id.fabMenu);

        for (VisitType type : VisitType.values()) {
            VisitorAdapter adapter = new VisitorAdapter(items.get(type), getActivity());
            adapter.setVisitType(type);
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
                makeRequest();
            }
        });

        fabType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fabMenu.setVisibility(fabMenu.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        });
        view.findViewById(R.id.butMyVisits).setOnClickListener(typeClickListener);
        view.findViewById(R.id.butRequestVisits).setOnClickListener(typeClickListener);

        showType(currentType);
        // A request made before the view existed may still be running.
        swipyRefreshLayout.setRefreshing(pendingRequests > 0);
        return view;
    }

    private View.OnClickListener typeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showType(v.getId() == R.id.butMyVisits ? VisitType.MY : VisitType.REQUEST);
            hideFAB();
        }
    };

    private void showType(VisitType type) {
        currentType = type;
        recyclerView.setAdapter(adapters.get(type));
        if (type == VisitType.MY) {
            tvListTitle.setText(R.string.i_visited);
            fabType.setImageResource(R.drawable.visited_icon);
        } else {
            tvListTitle.setText(R.string.visited_me);
            fabType.setImageResource(R.drawable.visitors_icon);
        }
        checkEmptyData();
    }

    public boolean isFirstRequest() {
        return isFirstRequest;
    }

    /**
     * Loads both lists. Can be called before the view exists; the lists are shown once it does.
     */
    public void makeRequest() {
        isFirstRequest = false;
        pendingRequests = VisitType.values().length;
        if (swipyRefreshLayout != null) {
            swipyRefreshLayout.setRefreshing(true);
        }
        ApiService apiService = ApiService.getInstance();
        apiService.getVisited(new VisitorsCallback(VisitType.MY));
        apiService.getVisitors(new VisitorsCallback(VisitType.REQUEST));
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
    private class VisitorsCallback implements Callback {

        private VisitType type;

        VisitorsCallback(VisitType type) {
            this.type = type;
        }

        @Override
        public void onFailure(@NonNull Call call, @NonNull IOException e) {
            handler.obtainMessage(0, type.ordinal(), 0, null).sendToTarget();
        }

        @Override
        public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
            String data = response.body().string();
            ArrayList<VisitorItem> visitorItems = null;
            if (response.isSuccessful()) {
                try {
                    visitorItems = new ArrayList<>();
                    for (User user : JSONParser.getVisitUsersModels(data)) {
                        visitorItems.add(new VisitorItem(user));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    visitorItems = null;
                }
            }
            handler.obtainMessage(0, type.ordinal(), 0, visitorItems).sendToTarget();
        }
    }
}
