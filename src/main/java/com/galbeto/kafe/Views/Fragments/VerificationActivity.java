/*
 * Handles a link that carries an email and an activation code: it sends both to the server for
 * verification and then routes the user. onCreate shows the splash layout and calls verifyEmail
 * only when the link has an email parameter; otherwise the screen stays on the splash. On success
 * the returned profile is parsed, interest data is loaded and a new FilterQuery is saved before
 * BasicActivity opens; every other outcome goes to SignInMainActivity. Each path calls
 * finishAffinity, so the user cannot go back to the earlier screens.
 */
package com.galbeto.kafe.Views.Fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.galbeto.kafe.Helpers.BaseDataHolder;
import com.galbeto.kafe.Helpers.JSONParser;
import com.galbeto.kafe.Helpers.Localization.LocalizationActivity;
import com.galbeto.kafe.Models.FilterQuery;
import com.galbeto.kafe.R;
import com.galbeto.kafe.Server.ApiService;
import com.galbeto.kafe.Views.BasicActivity;
import com.galbeto.kafe.Views.SignInMainActivity;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;

public class VerificationActivity extends LocalizationActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        Uri deepLink = getIntent().getData();
        // getQueryParameter throws on an opaque URI, so the isHierarchical check must come first;
        // a missing activation code is passed on as null.
        if(deepLink != null && deepLink.isHierarchical() && deepLink.getQueryParameter("email") != null){
            verifyEmail(deepLink.getQueryParameter("email"), deepLink.getQueryParameter("activationCode"));
        }
    }

    private void verifyEmail(String login, String code) {
        ApiService.getInstance().verifyEmail(login, code, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Without an answer the user goes back to sign-in, as on a refused code.
                startActivity(new Intent(VerificationActivity.this, SignInMainActivity.class));
                finishAffinity();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read before the status is checked and can only be read once.
                final String jsonData = response.body().string();
                if (response.isSuccessful()) {
                    try {
                        // The profile is parsed first, then the interests are loaded and the query
                        // saved, so the main screen opens with that data in place.
                        JSONParser.parseUserModel(jsonData);
                        BaseDataHolder.getInstance().loadInterests();
                        FilterQuery query = new FilterQuery();
                        query.saveQuery();
                        Intent intent = new Intent(VerificationActivity.this, BasicActivity.class);
                        VerificationActivity.this.startActivity(intent);
                        VerificationActivity.this.finishAffinity();
                    } catch (JSONException e) {
                        // A successful reply that cannot be parsed is handled like a refused code.
                        e.printStackTrace();
                        startActivity(new Intent(VerificationActivity.this, SignInMainActivity.class));
                        finishAffinity();
                    }
                } else {
                    // Any non-success status, such as a wrong or expired code, sends the user back
                    // to sign-in.
                    Intent intent = new Intent(VerificationActivity.this, SignInMainActivity.class);
                    startActivity(intent);
                    finishAffinity();
                    VerificationActivity.this.finish();
                }

            }
        });
    }

}
