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

import com.galbeto.kafe.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;

/**
 * A tab with one list per type T of items I. All lists are loaded together; the FAB opens a menu
 * that picks the list shown. Subclasses give the layout, each type's menu button, title and icon
 * (indexed by the type's ordinal), the adapters, the requests and the parser.
 */
abstract class TypedListFragment<T extends Enum<T>, I> extends Fragment {

    private final T[] types;
    private final int layout;
    private final int[] buttons, titles, icons;

    private View view;
    private RecyclerView recyclerView;
    private SwipyRefreshLayout swipyRefreshLayout;
    private TextView tvListTitle;
    private FloatingActionButton fabType;
    private View fabMenu;

    private Map<T, ArrayList<I>> items;
    private Map<T, RecyclerView.Adapter<?>> adapters;
    private T currentType;

    private boolean isFirstRequest = true;
    private int pendingRequests = 0;

    /**
     * Runs on the main thread. A message carries the type's ordinal in arg1 and the loaded list in
     * obj (null when the request failed).
     */
    private Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            T type = types[message.arg1];
            if (message.obj != null) {
                ArrayList<I> list = items.get(type);
                list.clear();
                list.addAll((List<I>) message.obj);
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

    TypedListFragment(Class<T> typeClass, T firstType, int layout, int[] buttons, int[] titles, int[] icons) {
        types = typeClass.getEnumConstants();
        items = new EnumMap<>(typeClass);
        adapters = new EnumMap<>(typeClass);
        for (T type : types) {
            items.put(type, new ArrayList<I>());
        }
        currentType = firstType;
        this.layout = layout;
        this.buttons = buttons;
        this.titles = titles;
        this.icons = icons;
    }

    /**
     * The adapter that shows the list of one type.
     */
    abstract RecyclerView.Adapter<?> createAdapter(ArrayList<I> items, T type);

    /**
     * Requests the list of one type.
     */
    abstract void request(T type, Callback callback);

    /**
     * The list items of an answer. Runs on the OkHttp thread.
     */
    abstract List<I> parse(String data) throws JSONException;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(layout, container, false);

        swipyRefreshLayout = view.findViewById(R.id.swipyrefreshlayout);
        recyclerView = view.findViewById(R.id.recyclerView);
        tvListTitle = view.findViewById(R.id.tvListTitle);
        fabType = view.findViewById(R.id.fabType);
        fabMenu = view.findViewById(R.id.fabMenu);

        for (T type : types) {
            adapters.put(type, createAdapter(items.get(type), type));
            view.findViewById(buttons[type.ordinal()]).setOnClickListener(typeClickListener);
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
                load();
            }
        });

        fabType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fabMenu.setVisibility(fabMenu.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        });

        showType(currentType);
        // A request made before the view existed may still be running.
        swipyRefreshLayout.setRefreshing(pendingRequests > 0);
        return view;
    }

    private View.OnClickListener typeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            for (T type : types) {
                if (v.getId() == buttons[type.ordinal()]) {
                    showType(type);
                }
            }
            hideFAB();
        }
    };

    private void showType(T type) {
        currentType = type;
        recyclerView.setAdapter(adapters.get(type));
        tvListTitle.setText(titles[type.ordinal()]);
        fabType.setImageResource(icons[type.ordinal()]);
        checkEmptyData();
    }

    public boolean isFirstRequest() {
        return isFirstRequest;
    }

    /**
     * Loads every list. Can be called before the view exists; the lists are shown once it does.
     */
    void load() {
        isFirstRequest = false;
        pendingRequests = types.length;
        if (swipyRefreshLayout != null) {
            swipyRefreshLayout.setRefreshing(true);
        }
        for (T type : types) {
            request(type, new ListCallback(type));
        }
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
    private class ListCallback implements Callback {

        private T type;

        ListCallback(T type) {
            this.type = type;
        }

        @Override
        public void onFailure(@NonNull Call call, @NonNull IOException e) {
            handler.obtainMessage(0, type.ordinal(), 0, null).sendToTarget();
        }

        @Override
        public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
            String data = response.body().string();
            List<I> list = null;
            if (response.isSuccessful()) {
                try {
                    list = parse(data);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            handler.obtainMessage(0, type.ordinal(), 0, list).sendToTarget();
        }
    }
}
