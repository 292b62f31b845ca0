/*
 * Shows the current user's blocked users, lets them be selected and unblocked, and opens a user's
 * profile when tapped. Server data is parsed into User models and copied into the list the adapter
 * was built on. A message to the handler then refreshes the empty-state views and the list.
 * Unblocking sends the selected ids to the server. On success each user is marked unblocked and
 * saved locally, their blocked-room entries are removed in Firebase Realtime Database, and the
 * list is fetched again.
 */
package com.galbeto.kafe.Views;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.galbeto.kafe.Adapters.BlockedUserAdapter;
import com.galbeto.kafe.Helpers.JSONParser;
import com.galbeto.kafe.Helpers.Localization.LocalizationActivity;
import com.galbeto.kafe.Helpers.UserAccount;
import com.galbeto.kafe.Models.User;
import com.galbeto.kafe.R;
import com.galbeto.kafe.Server.ApiService;
import com.google.firebase.database.FirebaseDatabase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;

public class BlockUsersActivity extends LocalizationActivity {

    /**
     * The adapter was given this instance, so the list is refilled in place with clear and addAll
     * and is never reassigned.
     */
    private List<User> users;
    private BlockedUserAdapter blockedUserAdapter;

    private ListView listView;
    private CheckBox selectAllCheckbox;
    private Handler handler;

    private LinearLayout selectAllLayout;
    private LinearLayout unblockBut;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_blocked_users);

        selectAllLayout = findViewById(R.id.layoutSelectAll);
        unblockBut = findViewById(R.id.butUnblock);

        //Init local variables
        this.users = new ArrayList<>();
        blockedUserAdapter = new BlockedUserAdapter(this.users, getApplicationContext());

        //prepare listview
        listView = findViewById(R.id.listView);
        listView.setAdapter(blockedUserAdapter);
        selectAllCheckbox = findViewById(R.id.chbSelectAll);

        // This handler is created in onCreate, so it runs on the main thread. The message contents
        // are ignored and any message triggers a refresh. An empty list hides the select-all and
        // unblock controls, while a non-empty list only hides the no-data text.
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {

                if (users.size() == 0){
                    findViewById(R.id.tvNoData).setVisibility(View.VISIBLE);
                    selectAllLayout.setVisibility(View.GONE);
                    unblockBut.setVisibility(View.GONE);

                }else {
                    findViewById(R.id.tvNoData).setVisibility(View.GONE);
                }
                blockedUserAdapter.notifyDataSetChanged();


                // Returning false lets the Handler's own handleMessage run as well.
                return false;
            }
        });

        //Add listeners
        selectAllCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // compoundButton.isChecked() gives the same state as the isChecked argument.
                if (compoundButton.isChecked()) {
                    blockedUserAdapter.selectAll();
                } else {
                    blockedUserAdapter.deselectAll();
                }

            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The position indexes straight into users, which is the list the adapter shows,
                // so the two stay in the same order.
                User user = users.get(position);

                Intent intent = new Intent(BlockUsersActivity.this, UserProfileActivity.class);

                Bundle bundle = new Bundle();
                // The profile screen receives the user id under the key "ID".
                bundle.putString("ID", user.getUserId());

                intent.putExtras(bundle);

                startActivity(intent);

            }
        });

        //Get data
        getBlockedUsers();
    }

    private void getBlockedUsers(){
        ApiService.getInstance().getBlockedUsers(
                UserAccount.getInstance().getAccessToken(),
                new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {

                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // The body is read before the status is checked, and string() consumes the
                        // whole body.
                        String jsonString = response.body().string();
                        if (response.isSuccessful()) {
                            try {

                                // Runs on the OkHttp callback thread, so the list the adapter
                                // reads is changed on the UI thread, where the handler redraws.
                                List<User> users = JSONParser.getBlockedUsersModels(jsonString);
                                runOnUiThread(() -> {
                                    BlockUsersActivity.this.users.clear();
                                    BlockUsersActivity.this.users.addAll(users);
                                    // The message code 0 carries no meaning, since the handler
                                    // only uses the message as a signal to redraw.
                                    handler.sendEmptyMessage(0);
                                });

                            } catch (JSONException e) {
                                // If parsing fails, the list keeps its previous contents and the
                                // error is only logged.
                                e.printStackTrace();
                            }
                        } else {
                            // A main-looper Handler is needed because Toast must be shown from the
                            // UI thread, not the callback thread.
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getApplicationContext(), "Unable to load data", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                });
    }

    public void unblockUsersClick(View view){

        final List<User> selectedUsers = blockedUserAdapter.getSelectedUsers();
        // Keys are indexed form names, so two selected users A and B give ids[0]=A and ids[1]=B.
        // If nothing is selected, an empty map is sent.
        Map<String, String> ids = new HashMap<>();

        for (int i = 0; i < selectedUsers.size(); i++) {
            ids.put("ids[" + i + "]", selectedUsers.get(i).getUserId());
        }

        //Send unblock request
        ApiService.getInstance().unblockUsers(
                ids,
                UserAccount.getInstance().getAccessToken(),
                new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {

                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // isSuccessful reads only the status code, so checking it after closing
                        // the body still works.
                        response.close();
                        //Update
                        if (response.isSuccessful()) {

                            // This local list hides the outer ids map and collects the plain user
                            // ids for the Firebase update.
                            List<String> ids = new ArrayList<>();
                            //Mark selected as unblocked
                            for (User user:selectedUsers) {
                                user.setBlocked(false);
                                // saveUser runs on the OkHttp callback thread, not the UI thread.
                                user.saveUser();

                                ids.add(user.getUserId());
                            }
                            unblockUsersOnFirebase(ids);
                            // Fetching again refills the shared list, so the unblocked users
                            // disappear from view.
                            getBlockedUsers();
                        }
                    }
                });
        // This toast is shown as soon as the request is queued, before any response arrives.
        Toast.makeText(getApplicationContext(), "Unblocked", Toast.LENGTH_SHORT).show();

    }

    // Removes the blocked-room entries of the given users
    private void unblockUsersOnFirebase(List<String> ids) {
        // Each entry targets blockedRooms/{own id}/{other id}. A null value makes updateChildren
        // delete that node, and all deletions go in a single multi-path update.
        String id = UserAccount.getInstance().getId();
        Map<String, Object> updates = new HashMap<>();

        for (String otherId : ids) {
            updates.put("blockedRooms/" + id + "/" + otherId, null);
        }

        // The result of the update is not observed here.
        FirebaseDatabase.getInstance().getReference().updateChildren(updates);
    }

    public void closeScreenClick(View view){
        finish();
    }
}
