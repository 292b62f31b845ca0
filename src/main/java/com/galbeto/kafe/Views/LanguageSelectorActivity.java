/*
 * Lets the user choose between two app languages and, on save, reloads the server's base data in
 * that language before switching. Two checkboxes act as a pair: checking one unchecks the other
 * and records the server code in selectedLan. Save calls updateData, which shows a loading dialog,
 * fetches the base data and replaces the lists in the account's BaseDataHolder. Only after that
 * does it store the language preference and apply it. Depending on APP_RESTART from the starting
 * intent, the screen then either just finishes or restarts the app from SplashActivity.
 */
package com.galbeto.kafe.Views;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.galbeto.kafe.CustomView.LoadingDialog;
import com.galbeto.kafe.Helpers.JSONParser;
import com.galbeto.kafe.Helpers.Localization.LocalizationActivity;
import com.galbeto.kafe.Helpers.UserAccount;
import com.galbeto.kafe.Models.BaseDataItem;
import com.galbeto.kafe.R;
import com.galbeto.kafe.Server.ApiService;
import com.galbeto.kafe.SplashActivity;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;

public class LanguageSelectorActivity extends LocalizationActivity {

    /**
     * Intent extra key; when true, the app is restarted from SplashActivity after a successful
     * save.
     */
    public static String APP_RESTART = "APP_RESTART";

    /**
     * Server language code picked by the user, "al" or "en"; stays null until a box is checked
     * after the screen opens.
     */
    private String selectedLan;
    private LoadingDialog loadingDialog;

    private boolean shouldRestart = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_languages);

        // Whether the app should be restarted after the language is saved
        if (getIntent().getExtras() != null){
            shouldRestart = getIntent().getExtras().getBoolean(APP_RESTART, false);
        }

        final CheckBox chbAl = findViewById(R.id.chbAl);
        final CheckBox chbEn = findViewById(R.id.chbEN);

        // The stored preference uses locale codes and falls back to "sq" when nothing has been
        // saved yet.
        String language = UserAccount.getInstance().getSharedPreferences().getString("language", "sq");

        if (language.equals("sq")) {
            chbAl.setChecked(true);
        }

        if (language.equals("en")) {
            chbEn.setChecked(true);
        }

        // Listeners are attached after the initial setChecked calls, so the preselection does not
        // set selectedLan and Save does nothing until the user checks a box. Unchecking the other
        // box fires its listener with isChecked false, which returns without action, so the pair
        // cannot loop.
        chbAl.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    chbEn.setChecked(false);
                    selectedLan = "al";
                }
            }
        });

        chbEn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    chbAl.setChecked(false);
                    selectedLan = "en";
                }
            }
        });

        findViewById(R.id.butSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectedLan != null){
                    updateData(selectedLan);
                }
            }
        });
    }

    public void closeScreenClick(View v){
        finish();
    }

    private void updateData(final String serverLang){
        loadingDialog = new LoadingDialog();
        loadingDialog.show(getSupportFragmentManager(), "Lan");

        ApiService.getInstance().getBaseData(serverLang, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure only removes the dialog, and the stored language and base data
                // stay as they were. The state-loss variant avoids an exception if the activity's
                // state was already saved.
                loadingDialog.dismissAllowingStateLoss();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                if (response.isSuccessful()){
                    // string() reads the whole body and closes it, so this path needs no separate
                    // close.
                    String jsonResponse = response.body().string();

                    try {
                        // Every list is parsed from the same JSON by its key and replaces the
                        // holder's current list. A JSONException from any parse skips the
                        // remaining steps, so the preference and locale are not changed.
                        UserAccount.getInstance().getBaseDataHolder().setIntent(JSONParser.parseBaseData(jsonResponse, "intent"));
                        UserAccount.getInstance().getBaseDataHolder().setStatus(JSONParser.parseBaseData(jsonResponse, "status"));
                        UserAccount.getInstance().getBaseDataHolder().setHairColors(JSONParser.parseBaseData(jsonResponse, "hairColors"));
                        UserAccount.getInstance().getBaseDataHolder().setEyeColors(JSONParser.parseBaseData(jsonResponse, "eyeColors"));
                        UserAccount.getInstance().getBaseDataHolder().setGender(JSONParser.parseBaseData(jsonResponse, "gender"));
                        UserAccount.getInstance().getBaseDataHolder().setSeeking(JSONParser.parseBaseData(jsonResponse, "seeking"));
                        UserAccount.getInstance().getBaseDataHolder().setChildren(JSONParser.parseBaseData(jsonResponse, "children"));
                        UserAccount.getInstance().getBaseDataHolder().setAlcohol(JSONParser.parseBaseData(jsonResponse, "alcohol"));
                        UserAccount.getInstance().getBaseDataHolder().setSmoke(JSONParser.parseBaseData(jsonResponse, "smoke"));
                        UserAccount.getInstance().getBaseDataHolder().setLanguages(JSONParser.parseBaseData(jsonResponse, "languages"));
                        UserAccount.getInstance().getBaseDataHolder().setSubjects(JSONParser.parseBaseData(jsonResponse, "subjects"));

                        ArrayList<BaseDataItem> foods = JSONParser.parseBaseInterests(jsonResponse, "foods");
                        ArrayList<BaseDataItem> travels = JSONParser.parseBaseInterests(jsonResponse, "travels");
                        ArrayList<BaseDataItem> sports = JSONParser.parseBaseInterests(jsonResponse, "sports");
                        ArrayList<BaseDataItem> hobbies = JSONParser.parseBaseInterests(jsonResponse, "hobbies");

                        // The four interest lists go into the holder's interests map under the
                        // same names used to parse them.
                        UserAccount.getInstance().getBaseDataHolder().getInterests().put("foods", foods);
                        UserAccount.getInstance().getBaseDataHolder().getInterests().put("travels", travels);
                        UserAccount.getInstance().getBaseDataHolder().getInterests().put("sports", sports);
                        UserAccount.getInstance().getBaseDataHolder().getInterests().put("hobbies", hobbies);

                        // Preference, locale and navigation change on the UI thread, and only
                        // after all lists were stored.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The server code "al" maps to the locale code "sq"; any other
                                // code is saved as "en".
                                if (serverLang.equals("al")){
                                    // commit() writes synchronously, so the value is stored before
                                    // the screen finishes or the app restarts.
                                    UserAccount.getInstance().getSharedPreferences().edit().putString("language", "sq").commit();
                                    setLanguage("sq");
                                } else {
                                    UserAccount.getInstance().getSharedPreferences().edit().putString("language", "en").commit();
                                    setLanguage("en");
                                }

                                loadingDialog.dismiss();

                                if (!shouldRestart) {
                                    finish();
                                } else {
                                    startActivity(new Intent(LanguageSelectorActivity.this, SplashActivity.class));
                                    // finishAffinity closes every activity of this task, so no
                                    // screen built in the old language remains under the new
                                    // splash screen.
                                    finishAffinity();
                                }
                            }
                        });

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // The body is not read on this path, so the response is closed here.
                    response.close();
                    loadingDialog.dismissAllowingStateLoss();
                }
            }
        });
    }
}
