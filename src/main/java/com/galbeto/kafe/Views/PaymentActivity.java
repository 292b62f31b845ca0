/*
 * Shows the premium offer screen: a pager of three feature pages with a circle indicator, the
 * prices of three subscription items, and buttons that start a purchase through BillingService. A
 * second route grants premium for watching a rewarded video. showFreePremiumDialog asks first,
 * button 1 loads the ad, the listener shows it once loaded, and the reward runs setFreeTrial. That
 * step fetches the server time, adds one day, sends the result to the server as the expiry and
 * then marks the current user paid. The loading dialog field is shared by setFreeTrial and the
 * network callbacks that dismiss it.
 */
package com.galbeto.kafe.Views;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.galbeto.kafe.CustomView.CircleIndicator;
import com.galbeto.kafe.CustomView.ConfirmationDialog;
import com.galbeto.kafe.CustomView.LoadingDialog;
import com.galbeto.kafe.Helpers.Localization.LocalizationActivity;
import com.galbeto.kafe.Helpers.UserAccount;
import com.galbeto.kafe.Listeners.OnButtonClicked;
import com.galbeto.kafe.R;
import com.galbeto.kafe.Server.ApiService;
import com.galbeto.kafe.Services.BillingService;
import com.galbeto.kafe.Utils.DateUtils;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentActivity extends LocalizationActivity {

    private RewardedVideoAd mAd;
    private LoadingDialog loadingDialog;
    /**
     * Pages in display order; the pager adapter serves these exact instances.
     */
    private ArrayList<PaymentSubFragment> paymentSubFragments;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_payment);
        paymentSubFragments = new ArrayList<>();

        // Image and header are set on each page before the adapter adds it, since the page reads
        // them only when its view is created.
        PaymentSubFragment paymentSubFragment = new PaymentSubFragment();
        paymentSubFragment.setImage(R.drawable.one);
        paymentSubFragment.setHeaderText(getString(R.string.browse_without_interference));

        PaymentSubFragment paymentSubFragment2 = new PaymentSubFragment();
        paymentSubFragment2.setImage(R.drawable.payment_block_like);
        paymentSubFragment2.setHeaderText(getString(R.string.payment_see_like));

        PaymentSubFragment paymentSubFragment3 = new PaymentSubFragment();
        paymentSubFragment3.setImage(R.drawable.payment_block_limit_user);
        paymentSubFragment3.setHeaderText(getString(R.string.payment_block_limit_user));

        paymentSubFragments.add(paymentSubFragment);
        paymentSubFragments.add(paymentSubFragment2);
        paymentSubFragments.add(paymentSubFragment3);

        ViewPager viewPager = findViewById(R.id.viewPager);
        CircleIndicator circleIndicator = findViewById(R.id.circleIndicator);

        PaymentPagerAdapter paymentPagerAdapter = new PaymentPagerAdapter(getSupportFragmentManager(), paymentSubFragments);
        viewPager.setAdapter(paymentPagerAdapter);
        circleIndicator.setViewPager(viewPager);

        setPrices();
    }

    private void setPrices(){
        TextView monthText = findViewById(R.id.tvMonth);
        TextView threeMonthText = findViewById(R.id.tvThreeMonth);
        TextView yearText = findViewById(R.id.tvYear);

        // The item ids "1month", "3months" and "1year" are the same strings the purchase handlers
        // pass, so each price label matches its button.
        monthText.setText(BillingService.getInstance(getApplicationContext()).getPriceForItem("1month"));
        threeMonthText.setText(BillingService.getInstance(getApplicationContext()).getPriceForItem("3months"));
        yearText.setText(BillingService.getInstance(getApplicationContext()).getPriceForItem("1year"));
    }

    private void initVideoAds(){
        // Must run before loadRewardedVideoAd, which uses mAd without a null check.
        mAd = MobileAds.getRewardedVideoAdInstance(this);
        mAd.setRewardedVideoAdListener(rewardedVideoAdListener);
    }

    private void loadRewardedVideoAd() {
        mAd.loadAd("ca-app-pub-0000000000000000/0000000000", new AdRequest.Builder().build());
    }

    private RewardedVideoAdListener rewardedVideoAdListener = new RewardedVideoAdListener() {
        @Override
        public void onRewardedVideoAdLoaded() {
            // The ad plays as soon as it has loaded, so the user's single confirmation in the
            // dialog leads straight to playback.
            mAd.show();
        }

        @Override
        public void onRewardedVideoAdOpened() {

        }

        @Override
        public void onRewardedVideoStarted() {

        }

        @Override
        public void onRewardedVideoAdClosed() {
        }

        @Override
        public void onRewarded(RewardItem rewardItem) {
            // Premium is granted on the reward event, not when the video closes or completes.
            setFreeTrial();
        }

        @Override
        public void onRewardedVideoAdLeftApplication() {

        }

        @Override
        public void onRewardedVideoAdFailedToLoad(int i) {
            // Goes through showToast, which posts to the UI thread.
            showToast("Sorry, video currently unavailable!");
        }

        @Override
        public void onRewardedVideoCompleted() {
        }
    };

    private void showFreePremiumDialog(){
        ConfirmationDialog confirmationDialog = new ConfirmationDialog();
        confirmationDialog.setTitle(getString(R.string.free_premium_title));
        confirmationDialog.setText(getString(R.string.free_premium_text));
        confirmationDialog.setIconRes(R.drawable.kafe_logo);
        confirmationDialog.setOnButtonClicked(new OnButtonClicked() {
            @Override
            public void onButtonClicked(int id) {

                // Only button id 1 loads the video; any other id does nothing here.
                if (id == 1){
                    showToast("Loading video. Please wait...");
                    loadRewardedVideoAd();
                }
            }
        });

        confirmationDialog.show(getSupportFragmentManager(), "Show");
    }

    public void purchaseItemMonthClick(View v){
        // This screen only passes itself and the item id; the purchase flow is handled inside
        // BillingService.
        BillingService.getInstance(getApplicationContext()).purchaseItem(PaymentActivity.this, "1month");
    }

    public void purchaseItemThreeMonthClick(View v){
        BillingService.getInstance(getApplicationContext()).purchaseItem(PaymentActivity.this, "3months");
    }

    public void purchaseItemYearlyClick(View v){
        BillingService.getInstance(getApplicationContext()).purchaseItem(PaymentActivity.this, "1year");
    }

    public void closeScreenClick(View v){
        finish();
    }

    private void setFreeTrial(){
        showLoadingDialog();
        fetchServerTime(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                dismissLoadingDialog();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read before the status check, so it is consumed on both paths.
                String jsonResponse = response.body().string();
                if (response.isSuccessful()){
                    try {
                        String eventDate = new JSONObject(jsonResponse).getString("date");
                        // The start is the server's date, not the device clock. Example: a server
                        // date at 14:00 on the 31st of a month gives an expiry at 14:00 on the 1st
                        // of the next month, because Calendar.add with DATE rolls over month and
                        // year ends.
                        long eventDateInMilis = DateUtils.getEventDateInMillis(eventDate);

                        Calendar calendar = Calendar.getInstance();
                        calendar.setTimeInMillis(eventDateInMilis);
                        calendar.add(Calendar.DATE, 1);
                        sendPaymentData(calendar.getTimeInMillis());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    dismissLoadingDialog();
                }
            }
        });
    }

    private void sendPaymentData(long premiumExpTime){
        ApiService.getInstance().sendPayToken(UserAccount.getInstance().getAccessToken(),
                "video", "video", String.valueOf(premiumExpTime), new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        dismissLoadingDialog();
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // The dialog is removed before the status check, so it closes whether or
                        // not the server accepted the data.
                        dismissLoadingDialog();
                        // Reading the body consumes and closes the response even though its
                        // content is unused.
                        response.body().string();
                        if (response.isSuccessful()){
                            // The local paid flag is set and saved only after the server accepted
                            // the expiry.
                            UserAccount.getInstance().getCurrentUser().setPaid(true);
                            UserAccount.getInstance().getCurrentUser().saveUser();

                            showToast("Premium received!");
                        }
                    }
                });
    }

    /**
     * Serves the prebuilt pages by position; FragmentPagerAdapter calls getItem only when it has
     * no fragment for that position yet.
     */
    private class PaymentPagerAdapter extends FragmentPagerAdapter{

        ArrayList<PaymentSubFragment> fragments;

        public PaymentPagerAdapter(FragmentManager fm, ArrayList<PaymentSubFragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }
    }

    /**
     * Lets the network and ad callbacks, which may run off the main thread, show a toast.
     */
    private void showToast(final String text){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void fetchServerTime(Callback callback){
        ApiService.getInstance().getServerTime(callback);
    }

    private void showLoadingDialog(){
        // Each call creates a new dialog and replaces the field, so dismissLoadingDialog reaches
        // only the latest one.
        loadingDialog = new LoadingDialog();
        loadingDialog.show(getSupportFragmentManager(), "Diag");
    }

    private void dismissLoadingDialog(){
        // Null only if no loading dialog has been shown on this screen yet.
        if (loadingDialog != null){
            loadingDialog.dismissAllowingStateLoss();
        }
    }
}
