/*
 * Shows the intent choices from the base data as tappable rows, then sends the collected profile
 * to the server. Each row stores its index as a tag, and onClick keeps one highlighted row with
 * its text in selectedIntent. showAboutActivity requires a choice, while the skip handler sends
 * without one. Both call setupProfile, which builds a field map from the current user, starts any
 * pending image upload, then updates the profile; on success it saves local state and opens
 * MainActivity. OkHttp callbacks arrive off the main thread, so their toasts go through
 * runOnUiThread.
 */
package com.galbeto.kafe.Views;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galbeto.kafe.CustomView.LoadingDialog;
import com.galbeto.kafe.Helpers.BaseDataHolder;
import com.galbeto.kafe.Helpers.JSONParser;
import com.galbeto.kafe.Helpers.Localization.LocalizationActivity;
import com.galbeto.kafe.Helpers.UserAccount;
import com.galbeto.kafe.MainActivity;
import com.galbeto.kafe.Models.BaseDataItem;
import com.galbeto.kafe.Models.FilterQuery;
import com.galbeto.kafe.R;
import com.galbeto.kafe.Server.ApiService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;

public class BasicIntentActivity extends LocalizationActivity implements View.OnClickListener{
    private LinearLayout answersHolder;
    private ArrayList<String> intentNames;
    private String selectedIntent;
    /**
     * Created anew each time setupProfile runs; dismissLoadingDialog closes the latest one.
     */
    private LoadingDialog loadingDialog;
    /**
     * Row highlighted most recently; it is reset when another row is tapped.
     */
    private View lastView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_basic_intent);
        answersHolder = findViewById(R.id.answerContentView);
        addAnswers();
    }

    private void addAnswers(){
        intentNames = new ArrayList<>();
        // Rows follow the order of the base data intent list, and the index tag maps a row back to
        // this list.
        for (BaseDataItem item: UserAccount.getInstance().getBaseDataHolder().getIntent() ) {
            intentNames.add(item.getParamValue());
        }

        for (int i = 0; i < intentNames.size(); i++ ) {

            View answerItem = getLayoutInflater().inflate(R.layout.answer_item, null);
            LinearLayout ll = answerItem.findViewById(R.id.layoutContent);
            ((TextView)answerItem.findViewById(R.id.contentName)).setText(intentNames.get(i));
            // The tag is the index into intentNames that onClick reads back.
            ll.setTag(i);
            ll.setOnClickListener(this);
            answersHolder.addView(answerItem);
        }
    }

    public void showAboutActivity(View view){
        if (selectedIntent != null){
            setupProfile();
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.pls_fill_all_fields), Toast.LENGTH_SHORT).show();
        }
    }

    public void showMainScreenSkipClick(View view) {
        setupProfile();
    }

    /**
     * Gender, seeking, birthday and name are always sent, and the other fields only when set.
     * Status and intent go through BaseDataHolder.getItemKey with their category name, while eye
     * and hair colour are sent as stored.
     */
    private void setupProfile(){
        UserAccount ua = UserAccount.getInstance();
        Map<String, String> queryMap = new HashMap<>();
        queryMap.put("gender", ua.getCurrentUser().getGender());
        queryMap.put("seeking", ua.getCurrentUser().getSeeking());
        queryMap.put("birthdayDate", ua.getCurrentUser().getBirthdayDate());
        queryMap.put("name", ua.getCurrentUser().getName());
        // Height is sent only when present and not "0", and it must parse as an int. It is
        // re-serialised, so "0175" goes out as "175".
        if (ua.getCurrentUser().getHeight() != null && !ua.getCurrentUser().getHeight().isEmpty()  && !ua.getCurrentUser().getHeight().equals("0"))
           queryMap.put("height", String.valueOf(Integer.parseInt(ua.getCurrentUser().getHeight())));
        if (selectedIntent != null && !selectedIntent.isEmpty())
            queryMap.put("intent", BaseDataHolder.getItemKey(selectedIntent != null ? selectedIntent : "", "intent"));
        if (ua.getCurrentUser().getStatus() != null && !ua.getCurrentUser().getStatus().isEmpty())
            queryMap.put("status", BaseDataHolder.getItemKey(ua.getCurrentUser().getStatus(), "status"));
        if (ua.getCurrentUser().getEyesColor() != null && !ua.getCurrentUser().getEyesColor().isEmpty())
            queryMap.put("eyesColor", ua.getCurrentUser().getEyesColor());
        if (ua.getCurrentUser().getHairColor() != null && !ua.getCurrentUser().getHairColor().isEmpty())
            queryMap.put("hairColor", ua.getCurrentUser().getHairColor());


        showLoadingDialog();

        // The upload uses the file set by BasicActivity. Its callbacks are empty, so the profile
        // update below starts at once and does not wait for the upload.
        if (UserAccount.getInstance().getTempImageUrl() != null) {
            ApiService.getInstance().uploadImage("0", UserAccount.getInstance().getTempImageUrl(), UserAccount.getInstance().getAccessToken(), new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {

                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {

                }
            });
        }
        ApiService.getInstance().updateProfile(queryMap, UserAccount.getInstance().getAccessToken(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                // Dismissal uses dismissAllowingStateLoss, since the reply may arrive after the
                // activity has saved its state.
                dismissLoadingDialog();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), "Something went wrong", Toast.LENGTH_SHORT).show();
                    }
                });

                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                dismissLoadingDialog();

                // On success the server profile is parsed, and a JSON error is only logged. Then
                // the intent key is stored on the local user row, a fresh FilterQuery is saved and
                // the account is marked signed. Finally finishAffinity clears the screens behind
                // MainActivity.
                if (response.isSuccessful()){
                    String response_str = response.body().string();
                    try {
                        JSONParser.parseUserProfile(response_str);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    UserAccount.getInstance().getCurrentUser().setIntent(BaseDataHolder.getItemKey(selectedIntent != null ? selectedIntent : "", "intent"));
                    UserAccount.getInstance().getCurrentUser().updateAll("id = ?", UserAccount.getInstance().getId());
                    FilterQuery filterQuery = new FilterQuery();
                    filterQuery.saveQuery();
                    UserAccount.getInstance().setSigned(true);
                    startActivity(new Intent(BasicIntentActivity.this, MainActivity.class));
                    finishAffinity();
                } else {
                    // Closing the unread response releases its connection.
                    response.close();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), "Something went wrong", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    private void showLoadingDialog(){
        loadingDialog = new LoadingDialog();
        loadingDialog.show(getSupportFragmentManager(), "Diag");
    }

    private void dismissLoadingDialog(){
        if (loadingDialog != null)
            loadingDialog.dismissAllowingStateLoss();
    }


    /**
     * Clears the previous row's highlight, reads the index tag set in addAnswers to pick the
     * intent text, and highlights the tapped row.
     */
    @Override
    public void onClick(View v) {
        if (lastView != null)
            lastView.setBackgroundResource(R.drawable.basic_button_unselected);
        Integer index = (Integer) v.getTag();
        selectedIntent = intentNames.get(index);
        v.setBackgroundResource(R.drawable.basic_button_selected);
        lastView = v;
    }
}
