package com.galbeto.kafe.Views.Fragments.ChatListFragments;

import androidx.recyclerview.widget.RecyclerView;

import com.galbeto.kafe.Adapters.VisitorAdapter;
import com.galbeto.kafe.Helpers.JSONParser;
import com.galbeto.kafe.Models.User;
import com.galbeto.kafe.Models.VisitorItem;
import com.galbeto.kafe.R;
import com.galbeto.kafe.Server.ApiService;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Callback;

import org.json.JSONException;

/**
 * Two lists of profile visits: profiles I visited (MY) and users who visited me (REQUEST). Both
 * are loaded together; the FAB opens a menu that picks the list shown, starting with REQUEST.
 */
public class VisitorsFragment extends TypedListFragment<VisitorsFragment.VisitType, VisitorItem> {

    public enum VisitType {
        MY, REQUEST
    }

    public VisitorsFragment() {
        super(VisitType.class, VisitType.REQUEST, R.layout.fragment_visitors,
                new int[]{R.id.butMyVisits, R.id.butRequestVisits},
                new int[]{R.string.i_visited, R.string.visited_me},
                new int[]{R.drawable.visited_icon, R.drawable.visitors_icon});
    }

    /**
     * Loads both lists. Can be called before the view exists; the lists are shown once it does.
     */
    public void makeRequest() {
        load();
    }

    @Override
    RecyclerView.Adapter<?> createAdapter(ArrayList<VisitorItem> items, VisitType type) {
        VisitorAdapter adapter = new VisitorAdapter(items, getActivity());
        adapter.setVisitType(type);
        return adapter;
    }

    @Override
    void request(VisitType type, Callback callback) {
        if (type == VisitType.MY) {
            ApiService.getInstance().getVisited(callback);
        } else {
            ApiService.getInstance().getVisitors(callback);
        }
    }

    @Override
    List<VisitorItem> parse(String data) throws JSONException {
        List<VisitorItem> visitorItems = new ArrayList<>();
        for (User user : JSONParser.getVisitUsersModels(data)) {
            visitorItems.add(new VisitorItem(user));
        }
        return visitorItems;
    }
}
