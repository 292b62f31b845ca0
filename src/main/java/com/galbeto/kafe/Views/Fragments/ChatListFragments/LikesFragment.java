package com.galbeto.kafe.Views.Fragments.ChatListFragments;

import androidx.recyclerview.widget.RecyclerView;

import com.galbeto.kafe.Adapters.LikesListAdapter;
import com.galbeto.kafe.Helpers.JSONParser;
import com.galbeto.kafe.Models.LikeItem;
import com.galbeto.kafe.Models.User;
import com.galbeto.kafe.R;
import com.galbeto.kafe.Server.ApiService;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Callback;

import org.json.JSONException;

/**
 * Three lists of likes: users I like (MY), mutual likes (MUTUAL) and users who like me
 * (REQUEST). All three are loaded together; the FAB opens a menu that picks the list shown.
 */
public class LikesFragment extends TypedListFragment<LikesFragment.LikeType, LikeItem> {

    public enum LikeType {
        MY, MUTUAL, REQUEST
    }

    public LikesFragment() {
        super(LikeType.class, LikeType.MY, R.layout.fragment_likes,
                new int[]{R.id.butMyLikes, R.id.butMutualLikes, R.id.butRequestLikes},
                new int[]{R.string.my_likes, R.string.mutual_likes, R.string.liked_me},
                new int[]{R.drawable.like_t_icon, R.drawable.like_b_icon, R.drawable.like_f_icon});
    }

    /**
     * Loads all three lists. Can be called before the view exists; the lists are shown once it
     * does.
     */
    public void makeRequests() {
        load();
    }

    @Override
    RecyclerView.Adapter<?> createAdapter(ArrayList<LikeItem> items, LikeType type) {
        LikesListAdapter adapter = new LikesListAdapter(items, getActivity());
        adapter.setLikeType(type);
        return adapter;
    }

    @Override
    void request(LikeType type, Callback callback) {
        ApiService apiService = ApiService.getInstance();
        if (type == LikeType.MY) {
            apiService.getMyLikes(callback);
        } else if (type == LikeType.MUTUAL) {
            apiService.getMutualLikes(callback);
        } else {
            apiService.getRequestLikes(callback);
        }
    }

    @Override
    List<LikeItem> parse(String data) throws JSONException {
        List<LikeItem> likeItems = new ArrayList<>();
        for (User user : JSONParser.getLikedUsersModels(data)) {
            likeItems.add(new LikeItem(user));
        }
        return likeItems;
    }
}
