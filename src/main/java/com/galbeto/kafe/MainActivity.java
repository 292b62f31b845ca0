/*
 * Builds the app's main screen: four tab fragments in a view pager driven by a bottom bar, with
 * toolbar buttons shown per page and a chats tab that can be opened from a push notification.
 * onCreate runs a fixed chain of startup checks: daily first-launch screen, rating prompt, a new
 * session id, a location upload throttled to once an hour, a version check against Firebase,
 * access token validation and device token sync. Most state is shared through UserAccount's
 * SharedPreferences, under keys such as "lastSignTime", "sessionId", "lastLocUpdatedTime",
 * "deviceToken" and "newDeviceToken". Results of the filter screen, the location permission
 * request and the location settings dialog re-enter through the callbacks at the end.
 */
package com.galbeto.kafe;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.galbeto.kafe.CustomView.BottomBar;
import com.galbeto.kafe.CustomView.ConfirmationDialog;
import com.galbeto.kafe.CustomView.NonSwipeableViewPager;
import com.galbeto.kafe.Helpers.Localization.LocalizationActivity;
import com.galbeto.kafe.Helpers.UIComponentManager;
import com.galbeto.kafe.Helpers.UserAccount;
import com.galbeto.kafe.Listeners.OnButtonClicked;
import com.galbeto.kafe.Listeners.OnLocationReceivedListener;
import com.galbeto.kafe.Models.BottomBarItem;
import com.galbeto.kafe.Server.ApiService;
import com.galbeto.kafe.Utils.AppRater;
import com.galbeto.kafe.Utils.DateUtils;
import com.galbeto.kafe.Views.FilterActivity;
import com.galbeto.kafe.Views.FirstLaunchActivity;
import com.galbeto.kafe.Views.Fragments.CalendarListFragment;
import com.galbeto.kafe.Views.Fragments.ChatsListFragment;
import com.galbeto.kafe.Views.Fragments.FriendListFragment;
import com.galbeto.kafe.Views.Fragments.UserFragment;
import com.galbeto.kafe.Views.SettingsActivity;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class MainActivity extends LocalizationActivity {

    /**
     * Request code for FilterActivity; onActivityResult matches it to refresh the friends list.
     */
    private static final int REQUEST_FILTER = 228;
    /**
     * Request code passed with the fine location permission request.
     */
    private static final int MY_PERMISSIONS_REQUEST = 1230;
    public static final String NOTIFICATION_TYPE = "TYPE";
    /**
     * Static flag, true from onStart until onDestroy of any instance, readable by other classes.
     */
    public static boolean isActivityExist;
    private InterstitialAd mInterstitialAd;
    /**
     * Counts onResume calls; every fifth one may trigger an interstitial ad.
     */
    private int returnToScreenCount = 0;

    /**
     * Page order is fixed by setupFragments: 0 friends, 1 chats, 2 calendar, 3 user. The page
     * position checks in setupNavigation and openTab rely on this order.
     */
    private ArrayList<Fragment> fragments;

    private NonSwipeableViewPager nonSwipeableViewPager;
    private BottomBar.MyAdapter mAdapter;
    private BottomBar bottomBar;

    private CalendarListFragment calendarListFragment;
    private ChatsListFragment chatsListFragment;
    private UserFragment userFragment;
    private FriendListFragment friendListFragment;

    /**
     * Value of the "TYPE" extra from the launching intent, or null when absent; openTab reads it.
     */
    private String pushType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Must run before openTab, which reads the pushType this sets.
        checkForExtras();
        // A non-null bundle means the system recreated this activity. It then starts
        // SplashActivity and finishes every activity in the task, while the setup below still runs
        // on this instance.
        if (savedInstanceState != null) {
            startActivity(new Intent(this, SplashActivity.class));
            finishAffinity();
        }
        UIComponentManager.getInstance().setToolbar(findViewById(R.id.toolbar));
        UIComponentManager.getInstance().setOptionsToolbar(findViewById(R.id.optionsToolbar));
        // The fragment list must exist before setupBottomBar hands it to the adapter and the bar.
        setupFragments();
        setupBottomBar();
        setupNavigation();
        // After setupNavigation, so that the page it opens gets that listener's buttons.
        openTab();
        checkLastSignTime();
        checkRateUs();
        setSessionId();
        initLocation();
        checkNewVersion();
        validateToken();
        checkFCMToken();
    }

    /**
     * Clears the stored user data when no access token is held.
     */
    private void validateToken() {
        if (UserAccount.getInstance().getAccessToken() == null) UserAccount.getInstance().cleanData(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        isActivityExist = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isActivityExist = false;
    }

    /**
     * Guards against an intent with no extras, where getExtras returns null.
     */
    private void checkForExtras() {
        if (getIntent().getExtras() != null) {
            Bundle extras = getIntent().getExtras();
            if (extras.containsKey(NOTIFICATION_TYPE)) {
                pushType = extras.getString(NOTIFICATION_TYPE);
            }
        }
    }

    /**
     * A fresh random id on every onCreate; commit writes it synchronously, so later reads in this
     * launch see it.
     */
    private void setSessionId() {
        String uuid = UUID.randomUUID().toString();
        UserAccount.getInstance().getSharedPreferences().edit().putString("sessionId", uuid).commit();
    }

    private void checkRateUs() {
        AppRater.app_launched(this);
    }

    /**
     * A stored time of 0 (never signed) falls on a different day number from today, so the first
     * launch shows FirstLaunchActivity. After that it shows at most once per day number, because
     * the current time is saved before the activity starts.
     */
    private void checkLastSignTime() {
        long previousSignTime = UserAccount.getInstance().getSharedPreferences().getLong("lastSignTime", 0);
        String lastSignDayNumber = DateUtils.getDayNumber(previousSignTime);
        String currentTodayNumber = DateUtils.getDayNumber(System.currentTimeMillis());
        if (!lastSignDayNumber.equals(currentTodayNumber)) {
            UserAccount.getInstance().getSharedPreferences().edit().putLong("lastSignTime", System.currentTimeMillis()).commit();
            startActivity(new Intent(this, FirstLaunchActivity.class));
        }
    }

    private void setupNavigation() {
        ImageButton filterBut = findViewById(R.id.butFilter);
        ImageButton filterButEvent = findViewById(R.id.butFilterEvents);

        nonSwipeableViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Position 0 is the friends page, whose filter button opens FilterActivity through
                // showSettingsScreenClick.
                if (position == 0) {
                    filterBut.setVisibility(View.VISIBLE);
                } else {
                    filterBut.setVisibility(View.GONE);
                }

                // Leaving the chats page (position 1) while options mode is on turns it off in
                // both the toolbar manager and the chats fragment, so they stay in step.
                if (position != 1 && UIComponentManager.getInstance().isOptionModeEnabled()) {
                    UIComponentManager.getInstance().disableOptionsMode();
                    chatsListFragment.disableOptions();
                }

                // Position 2 is the calendar page, whose event filter button calls
                // showEventFilterClick.
                if (position == 2) {
                    filterButEvent.setVisibility(View.VISIBLE);
                } else {
                    filterButEvent.setVisibility(View.GONE);
                }
            }
            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    private void setupBottomBar() {
        mAdapter = new BottomBar.MyAdapter(getSupportFragmentManager(), fragments);
        nonSwipeableViewPager = findViewById(R.id.content_layout);
        nonSwipeableViewPager.setAdapter(mAdapter);
        // With four pages, a limit of 4 keeps every fragment's page alive, so the direct calls to
        // chatsListFragment and calendarListFragment elsewhere reach fragments that have not been
        // dropped.
        nonSwipeableViewPager.setOffscreenPageLimit(4);
        bottomBar = findViewById(R.id.bottomBar);
        // Items are added in the same order as the fragment list, so tab index i shows fragment i.
        bottomBar.addItem(new BottomBarItem(R.drawable.friends, R.drawable.friends_selected));
        bottomBar.addItem(new BottomBarItem(R.drawable.chats, R.drawable.chats_selected));
        bottomBar.addItem(new BottomBarItem(R.drawable.calendar, R.drawable.calendar_selected));
        bottomBar.addItem(new BottomBarItem(R.drawable.profile, R.drawable.profile_selected));
        bottomBar.addFragments(fragments, getSupportFragmentManager(), R.id.content_layout);
        bottomBar.setViewPager(nonSwipeableViewPager);
        bottomBar.build();
        bottomBar.setStartFragment();
        UIComponentManager.getInstance().setBottomBar(bottomBar);

        // Any page change, to any position, hides the chats fragment's floating buttons.
        nonSwipeableViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                chatsListFragment.hideFabs();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    private void openTab() {
        if (pushType != null) {
            // Likes and mutual pushes open the chats tab. If its view does not exist yet, true
            // goes in as the "open_likes" argument for the fragment to read when created;
            // otherwise its inner tab 1 is selected directly.
            if (pushType.equals("like") || pushType.equals("mutual")) {
                bottomBar.switchTabClick(1);
                if (!chatsListFragment.isViewCreated) {
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("open_likes", true);
                    chatsListFragment.setArguments(bundle);
                } else {
                    chatsListFragment.setCurrentTab(1);
                }
            } else if (pushType.equals("message")) {
                // A "message" push places the chats page at index 1 without setting the likes
                // argument; any other push type leaves the start page in place.
                bottomBar.placeFragment(1);
            }
        }
    }

    private void setupFragments() {
        fragments = new ArrayList<>();
        friendListFragment = new FriendListFragment();
        chatsListFragment = new ChatsListFragment();
        calendarListFragment = new CalendarListFragment();
        userFragment = new UserFragment();
        fragments.add(friendListFragment);
        fragments.add(chatsListFragment);
        fragments.add(calendarListFragment);
        fragments.add(userFragment);
    }

    /**
     * Click handler set from layout XML; it opens SettingsActivity despite its name.
     */
    public void showProfileScreenClick(View view) {
        startActivity(new Intent(this, SettingsActivity.class));
    }

    /**
     * Opens FilterActivity for a result; an OK result refreshes the friends list in
     * onActivityResult.
     */
    public void showSettingsScreenClick(View view) {
        startActivityForResult(new Intent(this, FilterActivity.class), REQUEST_FILTER);
    }

    public void showEventFilterClick(View view) {
        calendarListFragment.showEventFilterScreen();
    }

    /**
     * Turns options mode off in the toolbar manager and the chats fragment together, as the page
     * listener does.
     */
    public void disableOptionMenuClick(View view) {
        UIComponentManager.getInstance().disableOptionsMode();
        chatsListFragment.disableOptions();
    }

    public void deleteChatsClick(View view) {
        UIComponentManager.getInstance().disableOptionsMode();
        chatsListFragment.deleteMessages();
    }

    /**
     * A null location is ignored. OkHttp calls onResponse for any HTTP status, so the update time
     * is saved even on an error reply; only a network failure leaves it unchanged, and
     * initLocation then retries on the next launch.
     */
    public void updateLocation(final Location location) {
        if (location != null) {
            ApiService.getInstance().updateLocation(location, UserAccount.getInstance().getAccessToken(), new Callback() {
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    Log.e("LOC_RESP", response.body().string());

                    UserAccount.getInstance().getSharedPreferences().edit().putLong("lastLocUpdatedTime", System.currentTimeMillis()).commit();

                }

                @Override
                public void onFailure(Call call, IOException e) {

                }
            });

        }
    }

    private void showProgress() {
        ProgressBar loadingProgress = findViewById(R.id.loadingProgress);
        loadingProgress.setVisibility(View.VISIBLE);
    }

    private void hideProgress() {
        ProgressBar loadingProgress = findViewById(R.id.loadingProgress);
        loadingProgress.setVisibility(View.GONE);
    }



    /**
     * Checks only the GPS provider. When it is off, this shows the enable dialog and returns
     * false, and initLocation stops there.
     */
    public boolean locationStatusCheck() {
        final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            buildAlertMessageNoGps();
            return false;
        }
        return true;
    }

    private void buildAlertMessageNoGps() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Not cancelable, so the user must pick a button; "Yes" opens the system location source
        // settings.
        builder.setMessage("Your GPS seems to be disabled, do you want to enable it?")
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * "newDeviceToken" holds the latest token and "deviceToken" the last one the server accepted,
     * defaulting to empty. A new token is sent when one is stored and either none has been
     * accepted yet or it differs from the accepted one.
     */
    public void checkFCMToken() {
        final SharedPreferences sharedPreferences = UserAccount.getInstance().getSharedPreferences();
        final String currentDeviceToken = sharedPreferences.getString("deviceToken", "");
        String deviceToken = sharedPreferences.getString("newDeviceToken", null);
        if (currentDeviceToken.isEmpty() && deviceToken != null) {
            processToken(sharedPreferences, deviceToken);
        } else if (deviceToken != null && !currentDeviceToken.equals(deviceToken)) {
            processToken(sharedPreferences, deviceToken);
        }
    }

    private void processToken(final SharedPreferences sharedPreferences, final String deviceToken) {
        ApiService.getInstance().sendToken(UserAccount.getInstance().getAccessToken(), deviceToken, new Callback() {
            @Override
            public void onResponse(final Call call, final Response response) throws IOException {
                // The accepted token is saved only on a successful response; otherwise
                // checkFCMToken sends it again on the next launch.
                if (response.isSuccessful()) {
                    sharedPreferences.edit().putString("deviceToken", deviceToken).commit();
                }
            }

            @Override
            public void onFailure(final Call call, final IOException e) {

            }
        });
        // Firebase gets the name and token whatever the server answers. setValue replaces the
        // whole users/<userId> node with these two fields.
        final Map<String, Object> devices = new HashMap<>();
        devices.put("name", UserAccount.getInstance().getCurrentUser().getName());
        devices.put("push_token", deviceToken);
        FirebaseDatabase.getInstance().getReference().child("users").child(UserAccount.getInstance().getCurrentUser().getUserId()).setValue(devices);
    }

    /**
     * Runs only when GPS is on and over an hour has passed since the last saved upload. A stored
     * time of 0 always passes. The permission dialog shows only when neither fine nor coarse
     * location is granted.
     */
    private void initLocation() {
        if (locationStatusCheck()) {
            if (System.currentTimeMillis() - UserAccount.getInstance().getSharedPreferences().getLong("lastLocUpdatedTime", 0) > 3600000) { // 1h
                if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    showPermissionDialog();
                } else {
                    // The listener is registered before requestLocation so that the first fix
                    // reaches updateLocation.
                    com.galbeto.kafe.Helpers.LocationManager.getInstance(this).setLocationListener(new OnLocationReceivedListener() {
                        @Override
                        public void onReceived(Location location) {
                            Log.e("LOC_LAT", String.valueOf(location.getLatitude()));
                            Log.e("LOC_LNG", String.valueOf(location.getLongitude()));
                            updateLocation(location);
                        }
                    });
                    com.galbeto.kafe.Helpers.LocationManager.getInstance(this).requestLocation();
                }
            }
        }
    }


    private void requestPermission() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                MY_PERMISSIONS_REQUEST);
    }

    private void checkNewVersion() {
        // Reads version/android once. Firebase returns whole numbers as Long, so the cast works
        // for an integer; a missing or non-numeric value throws and is only printed. With
        // VERSION_CODE 92 and a server value of 93, the update dialog shows.
        FirebaseDatabase.getInstance().getReference().child("version").child("android").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(final DataSnapshot snapshot) {
                try {
                    long server_version = (long) snapshot.getValue();
                    if (BuildConfig.VERSION_CODE < server_version) {
                        showUpdateDialog();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onCancelled(final DatabaseError error) {
                error.toException().printStackTrace();
            }
        });
    }

    private void showPermissionDialog() {
        ConfirmationDialog dialog = new ConfirmationDialog();
        dialog.setTitle(getString(R.string.location_access));
        dialog.setText(getString(R.string.location_permission));
        dialog.setCancelText(getString(R.string.no));
        dialog.setAcceptText(getString(R.string.yes));
        dialog.setIconRes(R.drawable.kafe_logo);
        // The click index i is not checked, so whatever the dialog reports as clicked starts the
        // permission request.
        dialog.setOnButtonClicked(new OnButtonClicked() {
            @Override
            public void onButtonClicked(int i) {
                requestPermission();
            }
        });
        dialog.show(getSupportFragmentManager(), "Show");
    }

    private void showUpdateDialog() {
        ConfirmationDialog dialog = new ConfirmationDialog();
        dialog.setTitle(getString(R.string.update_title));
        dialog.setText(getString(R.string.new_update));
        dialog.setCancelText(getString(R.string.no));
        dialog.setAcceptText(getString(R.string.yes));
        dialog.setIconRes(R.drawable.kafe_logo);
        dialog.setOnButtonClicked(new OnButtonClicked() {
            @Override
            public void onButtonClicked(int i) {
                // Opens the store page for this application id through a market URI.
                Intent goToMarket = new Intent(Intent.ACTION_VIEW)
                        .setData(Uri.parse("market://details?id=" + BuildConfig.APPLICATION_ID));
                startActivity(goToMarket);
            }
        });
        dialog.show(getSupportFragmentManager(), "Show");
    }

    /**
     * Nothing in this class calls setupAd, so mInterstitialAd stays null here and the null check
     * in onResume blocks loadAd.
     */
    private void setupAd() {
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
    }

    private void loadAd() {
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
        // The listener shows the interstitial as soon as it loads.
        mInterstitialAd.setAdListener(new AdListener() {
            public void onAdLoaded() {
                mInterstitialAd.show();
            }

            public void onAdFailedToLoad(int errorCode) {
                // Code to be executed when an ad request fails.
            }

            public void onAdOpened() {
                // Code to be executed when the ad is displayed.
            }

            public void onAdLeftApplication() {
                // Code to be executed when the user has left the app.
            }

            public void onAdClosed() {
                // Code to be executed when the interstitial ad is closed.
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // For example, the 5th, 10th and 15th resumes pass the modulo check; only a user who has
        // not paid gets the ad.
        returnToScreenCount++;
        if (returnToScreenCount != 0 && (returnToScreenCount % 5) == 0) {
            if (!UserAccount.getInstance().getCurrentUser().isPaid() && mInterstitialAd != null) {
                loadAd();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // The request code and grant results are not read. Location setup runs again once fine
        // location is granted, whether by this request or earlier.
        if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            initLocation();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // An accepted filter screen reloads the friends list.
        if (resultCode == RESULT_OK && requestCode == REQUEST_FILTER)
            friendListFragment.refreshData();

        // A successful result of the location settings dialog retries the location setup.
        if (requestCode == com.galbeto.kafe.Helpers.LocationManager.REQUEST_CHECK_SETTINGS && resultCode == RESULT_OK) {
            initLocation();
        }

    }

}
