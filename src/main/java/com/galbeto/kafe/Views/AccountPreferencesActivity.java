/*
 * Builds its state once from the current user in onCreate. The two pickers work on key-to-label
 * maps, and the chosen keys live in genderKey and intentKey, while two SeekbarRange pairs hold the
 * age and height ranges. Nothing leaves the screen until savePreferencesClick turns these
 * selections into the strings posted to the server, with "" standing for no choice or no limit.
 * The second request is sent from inside the first one's callback, and one loading dialog covers
 * the whole chain.
 */
package com.galbeto.kafe.Views;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.galbeto.kafe.CustomView.ListSelectorDialog;
import com.galbeto.kafe.CustomView.LoadingDialog;
import com.galbeto.kafe.Helpers.BaseDataHolder;
import com.galbeto.kafe.Helpers.Consts;
import com.galbeto.kafe.Helpers.Localization.LocalizationActivity;
import com.galbeto.kafe.Helpers.UserAccount;
import com.galbeto.kafe.Models.BaseDataItem;
import com.galbeto.kafe.Models.User;
import com.galbeto.kafe.R;
import com.galbeto.kafe.Server.ApiService;
import com.galbeto.kafe.Views.HelperViews.SeekbarRange;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Account preferences: who may write to me (gender, intent, age and height range) and the
 * online / searchable settings. Save posts the message preferences, then the account settings,
 * and on success stores them in the current user and closes the screen.
 */
public class AccountPreferencesActivity extends LocalizationActivity {

    // The slider bounds; a range end left at its bound is sent as "" (no limit).
    private static final int MIN_AGE = 18;
    private static final int MAX_AGE = 100;
    private static final int MIN_HEIGHT = 100;
    private static final int MAX_HEIGHT = 250;

    /**
     * The shared current-user object; it is changed in place and saved only after both requests
     * succeed.
     */
    private User user;

    private TextView tvGender, tvIntent, tvAge, tvHeight;
    private SwitchCompat swOnline, swSearchable;

    /**
     * Each map goes from the key sent to the server to its shown label, in insertion order with ""
     * first. The key fields hold the current choice and are posted unchanged.
     */
    private Map<String, String> genderItems, intentItems;
    private String genderKey, intentKey;
    private SeekbarRange age, height;

    /**
     * Holds the last dialog shown, which is the one dismissLoadingDialog closes.
     */
    private LoadingDialog loadingDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_preferences);

        user = UserAccount.getInstance().getCurrentUser();

        tvGender = findViewById(R.id.tvGender);
        tvIntent = findViewById(R.id.tvIntent);
        tvAge = findViewById(R.id.tvAge);
        tvHeight = findViewById(R.id.tvHeight);
        swOnline = findViewById(R.id.swOnline);
        swSearchable = findViewById(R.id.swSearchable);

        setupPickers();
        setupSeekBars();

        swOnline.setChecked(user.isOnline());
        // Searchable is read from the shared preferences, and it defaults to true when it was
        // never saved. Online comes from the user object.
        swSearchable.setChecked(UserAccount.getInstance().getSharedPreferences().getBoolean(Consts.SEARCHABLE, true));
    }

    /**
     * Both pickers start with an "anyone" entry whose key is "", then the base data entries.
     */
    private void setupPickers() {
        genderItems = toMap(BaseDataHolder.getInstance().getGender(), getString(R.string.profile_anyone));
        intentItems = toMap(BaseDataHolder.getInstance().getIntent(), getString(R.string.profile_any_intent));

        // A null stored preference becomes "", which the maps label as "anyone".
        genderKey = valueOrEmpty(user.getmPrefGender());
        intentKey = valueOrEmpty(user.getmPrefIntent());

        // A stored key missing from the base data shows the "anyone" label, but genderKey keeps
        // that key, and the key is posted as it is unless the user picks again.
        tvGender.setText(genderItems.containsKey(genderKey) ? genderItems.get(genderKey) : genderItems.get(""));
        tvIntent.setText(intentItems.containsKey(intentKey) ? intentItems.get(intentKey) : intentItems.get(""));
    }

    private Map<String, String> toMap(List<BaseDataItem> items, String anyLabel) {
        Map<String, String> map = new LinkedHashMap<>();
        // Put first, so the "anyone" entry heads the list. If a paramName repeats, the later label
        // replaces the earlier one and the entry keeps its first position.
        map.put("", anyLabel);
        for (BaseDataItem item : items) {
            map.put(item.getParamName(), item.getParamValue());
        }
        return map;
    }

    private void setupSeekBars() {
        // A stored end that is null or empty starts at the slider bound. For example, with no
        // start age the range begins at 18.
        age = new SeekbarRange(findViewById(R.id.sStartAge), findViewById(R.id.sEndAge), tvAge,
                parseOr(user.getmPrefStartAge(), MIN_AGE), parseOr(user.getmPrefEndAge(), MAX_AGE), "");
        height = new SeekbarRange(findViewById(R.id.sStartHeight), findViewById(R.id.sEndHeight), tvHeight,
                parseOr(user.getmPrefStartHeight(), MIN_HEIGHT), parseOr(user.getmPrefEndHeight(), MAX_HEIGHT), " cm");
    }

    private static String valueOrEmpty(String value) {
        return value != null ? value : "";
    }

    private static int parseOr(String value, int unset) {
        // Non-numeric text would throw NumberFormatException, because parseInt is not guarded.
        return value != null && !value.isEmpty() ? Integer.parseInt(value) : unset;
    }

    private static String limitOrEmpty(int value, int bound) {
        // For example, an age end of 100 gives "" and 45 gives "45". A limit sent as "" comes back
        // through parseOr as the bound.
        return value == bound ? "" : String.valueOf(value);
    }

    public void pickGenderClick(View view) {
        new ListSelectorDialog().show(getSupportFragmentManager(), genderItems, new ListSelectorDialog.listSelectorInterface() {
            @Override
            public void selectedItem(String key, String value) {
                // Only the screen's state changes here; nothing is sent before save.
                genderKey = key;
                tvGender.setText(value);
            }

            @Override
            public void selectorCanceled() {

            }
        });
    }

    public void pickIntentClick(View view) {
        new ListSelectorDialog().show(getSupportFragmentManager(), intentItems, new ListSelectorDialog.listSelectorInterface() {
            @Override
            public void selectedItem(String key, String value) {
                intentKey = key;
                tvIntent.setText(value);
            }

            @Override
            public void selectorCanceled() {

            }
        });
    }

    public void savePreferencesClick(View view) {
        final String token = UserAccount.getInstance().getAccessToken();
        // The switch states are read now, into finals, so that the callbacks use the values from
        // the moment save was pressed.
        final boolean online = swOnline.isChecked();
        final boolean searchable = swSearchable.isChecked();

        final Map<String, String> preferences = new HashMap<>();
        preferences.put(Consts.GENDER, genderKey);
        preferences.put(Consts.INTENT, intentKey);
        preferences.put(Consts.START_AGE, limitOrEmpty(age.getStart(), MIN_AGE));
        preferences.put(Consts.END_AGE, limitOrEmpty(age.getEnd(), MAX_AGE));
        preferences.put(Consts.START_HEIGHT, limitOrEmpty(height.getStart(), MIN_HEIGHT));
        preferences.put(Consts.END_HEIGHT, limitOrEmpty(height.getEnd(), MAX_HEIGHT));

        // Every path that ends below, whether it fails or finishes, dismisses this dialog.
        showLoadingDialog();

        ApiService.getInstance().updateMessageSettings(preferences, token, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                dismissLoadingDialog();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is never read, so the response is closed at once; its status is still
                // available afterwards.
                response.close();
                // If this request fails, the account settings are not sent, nothing is stored
                // locally and the screen stays open.
                if (!response.isSuccessful()) {
                    dismissLoadingDialog();
                    return;
                }

                // The online and searchable flags go as "true" or "false".
                ApiService.getInstance().updateAccountSettings(Consts.ONLINE, String.valueOf(online),
                        Consts.SEARCHABLE, String.valueOf(searchable), token, new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        e.printStackTrace();
                        dismissLoadingDialog();
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        response.close();
                        dismissLoadingDialog();
                        if (response.isSuccessful()) {
                            // The values come from the map that was sent, so the local copy
                            // matches what the server got, including "" for no limit.
                            user.setmPrefGender(preferences.get(Consts.GENDER));
                            user.setmPrefIntent(preferences.get(Consts.INTENT));
                            user.setmPrefStartAge(preferences.get(Consts.START_AGE));
                            user.setmPrefEndAge(preferences.get(Consts.END_AGE));
                            user.setmPrefStartHeight(preferences.get(Consts.START_HEIGHT));
                            user.setmPrefEndHeight(preferences.get(Consts.END_HEIGHT));
                            user.setOnline(online);
                            user.saveUser();
                            // The searchable flag lives in the preferences and not on User, which
                            // is where onCreate reads it back.
                            UserAccount.getInstance().getSharedPreferences().edit()
                                    .putBoolean(Consts.SEARCHABLE, searchable).apply();
                            finish();
                        }
                    }
                });
            }
        });
    }

    private void showLoadingDialog() {
        loadingDialog = new LoadingDialog();
        // A new dialog is made on each call, replacing the one in the field.
        loadingDialog.show(getSupportFragmentManager(), "Diag");
    }

    private void dismissLoadingDialog() {
        // Null until save has been pressed once. dismissAllowingStateLoss does not throw if the
        // activity's state was already saved.
        if (loadingDialog != null) {
            loadingDialog.dismissAllowingStateLoss();
        }
    }

    /**
     * Closes without sending anything, so changes to the pickers and sliders are dropped.
     */
    public void closeScreenClick(View view) {
        finish();
    }
}
