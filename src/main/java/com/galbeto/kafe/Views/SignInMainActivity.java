/*
 * The entry sign-in screen: it shows four intro pages in a ViewPager with a circle indicator and
 * prepares the Facebook login button. It also fetches base data, meaning lookup lists and interest
 * groups, into UserAccount's BaseDataHolder while a loading dialog is shown. Facebook sign-in is
 * allowed only after that fetch has answered. The Facebook token is then exchanged through
 * postFBLogin, whose reply is parsed into the current user, and the user is sent to BasicActivity
 * or MainActivity. Email sign-in goes to SignInEmailActivity. Once base data is parsed, a missing
 * language preference opens LanguageSelectorActivity.
 */
package com.galbeto.kafe.Views;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.galbeto.kafe.CustomView.CircleIndicator;
import com.galbeto.kafe.CustomView.LanguagePicker;
import com.galbeto.kafe.CustomView.LoadingDialog;
import com.galbeto.kafe.Fragments.SignIn.IntroFragment;
import com.galbeto.kafe.Helpers.BaseDataHolder;
import com.galbeto.kafe.Helpers.JSONParser;
import com.galbeto.kafe.Helpers.Localization.LocalizationActivity;
import com.galbeto.kafe.Helpers.UserAccount;
import com.galbeto.kafe.Listeners.OnButtonClicked;
import com.galbeto.kafe.MainActivity;
import com.galbeto.kafe.Models.BaseDataItem;
import com.galbeto.kafe.Models.FilterQuery;
import com.galbeto.kafe.R;
import com.galbeto.kafe.Server.ApiService;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;

public class SignInMainActivity extends LocalizationActivity {

    /**
     * Each array has four entries, and index i belongs to intro page i.
     */
    private String[] tutHeader, tutText;
    /**
     * Receives the results forwarded in onActivityResult and passes them to the callback
     * registered on loginButton.
     */
    private CallbackManager callbackManager;
    private LoginButton loginButton;
    /**
     * Gates Facebook sign-in in signInFBClick and is set in loadBaseData's response callback.
     */
    private boolean baseDataLoaded = false;
    /**
     * Holds only the most recent dialog created by showLoadingDialog, which is the one
     * dismissLoadingDialog closes.
     */
    private LoadingDialog loadingDialog;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    /**
     * The layout must be set first, because setupSignView and setupFBSign look up views in it.
     * loadBaseData then shows its dialog and starts the request. Each call re-inflates the screen
     * and fetches base data again.
     */
    public void init() {
        setContentView(R.layout.activity_signin_main);
        setupSignView();
        setupFBSign();
        loadBaseData();
    }


    /**
     * Starts the Facebook flow by calling performClick on the SDK LoginButton, as if that button
     * had been tapped.
     */
    public void signInFBClick(View v) {
        // baseDataLoaded becomes true on any getBaseData response, before parsing. A failed
        // request leaves it false.
        if (baseDataLoaded)
            loginButton.performClick();
        else
            Toast.makeText(getApplicationContext(), "Basic data wasn't loaded, please wait a bit or restart app!", Toast.LENGTH_LONG).show();

    }

    public void signInEmailClick(View v) {
        startActivity(new Intent(this, SignInEmailActivity.class));
    }

    private void setupFBSign() {
        // The manager is created before the callback is registered, and before any result can
        // reach onActivityResult.
        callbackManager = CallbackManager.Factory.create();

        loginButton = findViewById(R.id.login_button);
        // These permissions are requested from Facebook when the login dialog opens.
        loginButton.setReadPermissions("email", "public_profile", "user_hometown", "user_birthday");
        loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // Only the token string is passed on. A cancel is ignored and an error is only
                // printed.
                loginWithFBToken(loginResult.getAccessToken().getToken());


            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException exception) {
                exception.printStackTrace();
            }
        });


    }

    private void setupSignView() {
        // The strings are read from resources at this point, so they follow the locale in effect
        // when init runs.
        tutHeader = new String[]{getResources().getString(R.string.splash_text_photo_header_a), getResources().getString(R.string.splash_text_photo_header_b), getResources().getString(R.string.splash_text_photo_header_c), getResources().getString(R.string.splash_text_photo_header_d)};
        tutText = new String[]{getResources().getString(R.string.splash_text_photo_content_a), getResources().getString(R.string.splash_text_photo_content_b), getResources().getString(R.string.splash_text_photo_content_c), getResources().getString(R.string.splash_text_photo_content_d)};


        // LinkMovementMethod makes links in the terms text respond to taps.
        TextView tvTerms = findViewById(R.id.tvTerms);
        tvTerms.setMovementMethod(LinkMovementMethod.getInstance());


        // A new intro page needs an image, a header and a body at the same index, plus an entry in
        // both string arrays.
        ArrayList<IntroFragment> introFragmentArrayList = new ArrayList<>();
        IntroFragment fragment1 = new IntroFragment();
        IntroFragment fragment2 = new IntroFragment();
        IntroFragment fragment3 = new IntroFragment();
        IntroFragment fragment4 = new IntroFragment();
        fragment1.setImage(R.drawable.photo_splash_a);
        fragment2.setImage(R.drawable.photo_splash_b);
        fragment3.setImage(R.drawable.photo_splash_c);
        fragment4.setImage(R.drawable.photo_splash_d);

        fragment1.setHeaderText(tutHeader[0]);
        fragment2.setHeaderText(tutHeader[1]);
        fragment3.setHeaderText(tutHeader[2]);
        fragment4.setHeaderText(tutHeader[3]);

        fragment1.setBodyText(tutText[0]);
        fragment2.setBodyText(tutText[1]);
        fragment3.setBodyText(tutText[2]);
        fragment4.setBodyText(tutText[3]);


        introFragmentArrayList.add(fragment1);
        introFragmentArrayList.add(fragment2);
        introFragmentArrayList.add(fragment3);
        introFragmentArrayList.add(fragment4);


        ViewPager viewPager = findViewById(R.id.introViewPager);
        CircleIndicator indicator = findViewById(R.id.circleIndicator);
        IntroPagerAdapter adapter = new IntroPagerAdapter(getSupportFragmentManager(), introFragmentArrayList);
        viewPager.setAdapter(adapter);
        // The indicator is bound after the adapter is set, so it sees the page count of four.
        indicator.setViewPager(viewPager);


        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }

    /**
     * The surrounding catch compiles because postFBLogin declares IOException.
     */
    private void loginWithFBToken(final String token) {


        try {


            ApiService.getInstance().postFBLogin(token, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.e("Error", e.getMessage());

                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        // The body is read once into a string, which is then logged and parsed.
                        String responseBody = response.body().string();
                        Log.e("RESP", responseBody);
                        // This fills the current user that the getNewUser check below reads.
                        JSONParser.parseUserModel(responseBody);

                        BaseDataHolder.getInstance().loadInterests();
                        // New users from Facebook go to BasicActivity, as in
                        // the email flow. The filter query is saved first.
                        if (UserAccount.getInstance().getCurrentUser().getNewUser()) {
                            //new user
                            new FilterQuery().saveQuery();
                            startActivity(new Intent(SignInMainActivity.this, BasicActivity.class));


                        } else {
                            // Returning users get online and searchable turned on before
                            // MainActivity is opened.
                            setDefPreferences(
                                    new Callback() {
                                        @Override
                                        public void onFailure(Call call, IOException e) {
                                            // Not signed in yet: back to the sign-in screen to try again.
                                            startActivity(new Intent(SignInMainActivity.this, SignInMainActivity.class));
                                        }

                                        @Override
                                        public void onResponse(Call call, Response response) throws IOException {
                                            // The filter query is saved before MainActivity
                                            // starts, and the signed flag is set right after the
                                            // start.
                                            new FilterQuery().saveQuery();
                                            startActivity(new Intent(SignInMainActivity.this, MainActivity.class));
                                            UserAccount.getInstance().setSigned(true);


                                        }
                                    }


                            );

                        }
                        // This runs as soon as the branch above has started its activity or sent
                        // the settings request, not when that request answers.
                        finish();


                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends online=true and searchable=true with the current access token. The caller's callback
     * receives the result.
     */
    private void setDefPreferences(Callback callback) {
        ApiService.getInstance().updateAccountSettings("online", "true", "searchable", "true", UserAccount.getInstance().getAccessToken(), callback);

    }

    /**
     * Serves the four prebuilt IntroFragment instances from a fixed list. getItem returns the
     * stored instance for its position, and getCount returns the list size.
     */
    private class IntroPagerAdapter extends FragmentPagerAdapter {
        ArrayList<IntroFragment> introFragmentArrayList;

        public IntroPagerAdapter(FragmentManager manager, ArrayList<IntroFragment> introFragmentArrayList) {
            super(manager);
            this.introFragmentArrayList = introFragmentArrayList;
        }

        @Override
        public Fragment getItem(int position) {
            return introFragmentArrayList.get(position);
        }

        @Override
        public int getCount() {

            return introFragmentArrayList.size();
        }
    }

    private void loadBaseData() {
        showLoadingDialog();
        // The stored "language" maps to the server code: "sq", or no value since that defaults to
        // "sq", gives "al", and any other value gives "en".
        String lang = UserAccount.getInstance().getSharedPreferences().getString("language", "sq").equals("sq") ? "al" : "en";
        ApiService.getInstance().getBaseData(lang, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                dismissLoadingDialog();

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The flag is set before the body is read or parsed.
                baseDataLoaded = true;
                dismissLoadingDialog();
                String responseBody = response.body().string();
                Log.e("RES", responseBody);
                try {
                    // Each key fills one lookup list in the holder. A JSONException at any key
                    // skips the remaining keys and the language check below.
                    UserAccount.getInstance().getBaseDataHolder().setIntent(JSONParser.parseBaseData(responseBody, "intent"));
                    UserAccount.getInstance().getBaseDataHolder().setStatus(JSONParser.parseBaseData(responseBody, "status"));
                    UserAccount.getInstance().getBaseDataHolder().setHairColors(JSONParser.parseBaseData(responseBody, "hairColors"));
                    UserAccount.getInstance().getBaseDataHolder().setEyeColors(JSONParser.parseBaseData(responseBody, "eyeColors"));
                    UserAccount.getInstance().getBaseDataHolder().setGender(JSONParser.parseBaseData(responseBody, "gender"));
                    UserAccount.getInstance().getBaseDataHolder().setSeeking(JSONParser.parseBaseData(responseBody, "seeking"));
                    UserAccount.getInstance().getBaseDataHolder().setChildren(JSONParser.parseBaseData(responseBody, "children"));
                    UserAccount.getInstance().getBaseDataHolder().setAlcohol(JSONParser.parseBaseData(responseBody, "alcohol"));
                    UserAccount.getInstance().getBaseDataHolder().setSmoke(JSONParser.parseBaseData(responseBody, "smoke"));
                    UserAccount.getInstance().getBaseDataHolder().setLanguages(JSONParser.parseBaseData(responseBody, "languages"));
                    UserAccount.getInstance().getBaseDataHolder().setSubjects(JSONParser.parseBaseData(responseBody, "subjects"));
                    // The four interest groups are parsed separately and stored in the holder's
                    // interest map under the same key names.
                    ArrayList<BaseDataItem> foods = JSONParser.parseBaseInterests(responseBody, "foods");
                    ArrayList<BaseDataItem> travels = JSONParser.parseBaseInterests(responseBody, "travels");
                    ArrayList<BaseDataItem> sports = JSONParser.parseBaseInterests(responseBody, "sports");
                    ArrayList<BaseDataItem> hobbies = JSONParser.parseBaseInterests(responseBody, "hobbies");
                    UserAccount.getInstance().getBaseDataHolder().getInterests().put("foods", foods);
                    UserAccount.getInstance().getBaseDataHolder().getInterests().put("travels", travels);
                    UserAccount.getInstance().getBaseDataHolder().getInterests().put("sports", sports);
                    UserAccount.getInstance().getBaseDataHolder().getInterests().put("hobbies", hobbies);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The default here is "", unlike the "sq" default used above. A
                            // missing preference still loads "al" data, and only then opens the
                            // selector with APP_RESTART set.
                            if (UserAccount.getInstance().getSharedPreferences().getString("language", "").isEmpty()) {
                                Intent intent = new Intent(SignInMainActivity.this, LanguageSelectorActivity.class);
                                Bundle b = new Bundle();
                                b.putBoolean(LanguageSelectorActivity.APP_RESTART, true);
                                intent.putExtras(b);
                                startActivity(intent);

                            }

                        }


                    });


                } catch (JSONException e) {
                    e.printStackTrace();

                }
            }
        });
    }

    private boolean checkLanguage() {
        if (UserAccount.getInstance().getSharedPreferences().getString("language", "").isEmpty()) {
            showLocalePicker();
            return false;
        }
        return true;
    }

    private void showLocalePicker() {
        final SharedPreferences sharedPreferences = UserAccount.getInstance().getSharedPreferences();
        LanguagePicker picker = new LanguagePicker();
        picker.setOnButtonClicked(new OnButtonClicked() {
            @Override
            public void onButtonClicked(int index) {

                String locale = "en";
                if (index == 0) {
                    locale = "en";
                } else {
                    locale = "al";
                }
                sharedPreferences.edit().putString("language", locale).commit();

                setLocale(locale.equals("al")?"sq_":"en");

            }
        });
        picker.show(getSupportFragmentManager(), "Loc");

    }

    public void setLocale(String lang) {
        Toast.makeText(getApplicationContext(),lang,Toast.LENGTH_SHORT).show();
        Locale locale = new Locale(lang);
        Resources resources = getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        Configuration conf = resources.getConfiguration();
        conf.locale = locale;
        resources.updateConfiguration(conf, dm);

        init();

    }

    /**
     * Each call creates a new dialog and replaces the stored one.
     */
    private void showLoadingDialog() {
        loadingDialog = new LoadingDialog();
        loadingDialog.show(getSupportFragmentManager(), "Diag");
    }

    /**
     * dismissAllowingStateLoss lets the dismissal go through even after the activity's state has
     * been saved.
     */
    private void dismissLoadingDialog() {
        if (loadingDialog != null)
            loadingDialog.dismissAllowingStateLoss();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The Facebook login result reaches the registered callback only through this forwarding.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

}
