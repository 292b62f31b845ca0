/*
 * Keeps one billing handler for the app, turning subscription purchases into a paid account. A
 * purchase callback or a restored history check calls savePurchaseInDB. That method works out an
 * expiry time from the SKU, writes a record to the Firebase "pay_info" list and sends the same
 * data to the backend. When the backend returns success, the current user is marked paid and every
 * registered SubscribeListener is told. Restoring history also loads store price details into
 * plans, and getPriceForItem prefers those over built-in fallback prices.
 */
package com.galbeto.kafe.Services;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.PurchaseInfo;
import com.anjlab.android.iab.v3.PurchaseState;
import com.anjlab.android.iab.v3.SkuDetails;
import com.galbeto.kafe.Helpers.UserAccount;
import com.galbeto.kafe.Listeners.SubscribeListener;
import com.galbeto.kafe.R;
import com.galbeto.kafe.Server.ApiService;
import com.google.firebase.database.FirebaseDatabase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class BillingService implements BillingProcessor.IBillingHandler {

    /**
     * Subscription SKU ids, also the case labels in savePurchaseInDB that pick the term length.
     */
    public static final String ITEM_SKU_MONTH = "1month";
    public static final String ITEM_SKU_THREE_MONTH = "3months";
    public static final String ITEM_SKU_YEARLY = "1year";


    private Context mContext;
    private BillingProcessor billingProcessor;
    private boolean isAvailable;
    /**
     * Set to true as soon as savePurchaseInDB starts, before the backend confirms, and never set
     * back to false in this class.
     */
    private boolean subscriptionActive= false;
    private List<SubscribeListener> subscribeListeners;

    /**
     * Store details keyed by productId. The map stays empty until loadPlansDetails gets a response
     * after history restore.
     */
    private Map<String, SkuDetails> plans;

    private static BillingService ourInstance;

    /**
     * Passing this as the handler routes every purchase, restore and error callback of the
     * processor back into this instance.
     */
    private BillingService(Context context) {
        mContext = context;
        billingProcessor = new BillingProcessor(context, context.getResources().getString(R.string.license_key), this);
        isAvailable = BillingProcessor.isIabServiceAvailable(mContext);
        subscribeListeners = new ArrayList<>();
        plans = new HashMap<>();
    }

    /**
     * Lazy singleton: only the first caller's Context is kept, and later Context arguments are
     * ignored.
     */
    public static BillingService getInstance(Context mContext) {
        if(ourInstance == null) {
            ourInstance = new BillingService(mContext);
        }
        return ourInstance;
    }



    @Override
    public void onProductPurchased(String productId, PurchaseInfo details) {
        Toast.makeText(mContext, "Purchased", Toast.LENGTH_SHORT).show();
        savePurchaseInDB(productId, details);
    }

    /**
     * Checks each of the three SKUs against the restored purchases, then fetches their price
     * listings.
     */
    @Override
    public void onPurchaseHistoryRestored() {
        validatePurchase(BillingService.ITEM_SKU_MONTH);
        validatePurchase(BillingService.ITEM_SKU_THREE_MONTH);
        validatePurchase(BillingService.ITEM_SKU_YEARLY);
        loadPlansDetails();
    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {
        Toast.makeText(mContext, mContext.getString(R.string.purchase_wasnt_validated), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onBillingInitialized() {
    }


    public BillingProcessor getBillingProcessor() {
        return billingProcessor;
    }


    public void purchaseItem(Activity activity, String sku) {
        billingProcessor.subscribe(activity, sku);
    }


    /**
     * Re-saves a restored purchase only when the store reports it purchased, a user is logged in
     * (access token not null) and that user is not yet marked paid, so paid accounts are not sent
     * to the backend again.
     */
    private void validatePurchase(String sku) {
        PurchaseInfo purchaseInfo = billingProcessor.getPurchaseInfo(sku);
        if(purchaseInfo != null && (purchaseInfo.purchaseData.purchaseState == PurchaseState.PurchasedSuccessfully)) {
            if(UserAccount.getInstance().getAccessToken() != null
                    && !UserAccount.getInstance().getCurrentUser().isPaid()) {
                savePurchaseInDB(sku, purchaseInfo);
            }
        }
    }


    /**
     * Expiry is the purchase time plus 1, 3 or 12 calendar months. Calendar.add clamps the day, so
     * a monthly purchase on the 31st of a month followed by a 30-day month expires on the 30th. A
     * SKU matching no case leaves the expiry equal to the purchase time.
     */
    public void savePurchaseInDB(String sku, PurchaseInfo info) {
        subscriptionActive = true;
        String token = info.purchaseData.purchaseToken;
        Date purchaseDate = new Date(info.purchaseData.purchaseTime.getTime());
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(purchaseDate);
        switch (sku) {

            case BillingService.ITEM_SKU_MONTH:
                calendar.add(Calendar.MONTH, 1);
                break;

            case BillingService.ITEM_SKU_THREE_MONTH:
                calendar.add(Calendar.MONTH, 3);
                break;

            case BillingService.ITEM_SKU_YEARLY:
                calendar.add(Calendar.MONTH, 12);
                break;

        }
        long futureMillis = calendar.getTimeInMillis();

        // One pushed child per call under "pay_info", holding SKU, expiry millis as a string,
        // purchase token and user id.
        Map<String, String> mapPayInfo = new HashMap<>();
        mapPayInfo.put("subId", sku);
        mapPayInfo.put("time", String.valueOf(futureMillis));
        mapPayInfo.put("token", token);
        mapPayInfo.put("userId", UserAccount.getInstance().getId());
        FirebaseDatabase.getInstance()
                .getReference().child("pay_info")
                .push().setValue(mapPayInfo);



        // Only a 2xx reply marks the user paid and notifies listeners. A network failure or error
        // status leaves the account unchanged, with no retry or message.
        ApiService.getInstance()
                .sendPayToken(UserAccount.getInstance().getAccessToken(),
                        String.valueOf(token),
                        sku,
                        String.valueOf(futureMillis),
                        new Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                if(!response.isSuccessful()) {
                                    return;
                                }
                                UserAccount.getInstance().getCurrentUser().setPaid(true);
                                UserAccount.getInstance().getCurrentUser().saveUser();
                                notifyItemPurchased();
                            }
                        });
    }


    private void loadPlansDetails() {
        List<String> ids = new ArrayList<>();
        ids.add(BillingService.ITEM_SKU_MONTH);
        ids.add(BillingService.ITEM_SKU_THREE_MONTH);
        ids.add(BillingService.ITEM_SKU_YEARLY);

        billingProcessor.getSubscriptionsListingDetailsAsync(new ArrayList<>(ids), new BillingProcessor.ISkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(List<SkuDetails> products) {
                if(products != null) {
                    for(SkuDetails skuDetails : products) {
                        plans.put(skuDetails.productId, skuDetails);
                    }
                }
            }

            @Override
            public void onSkuDetailsError(String error) {

            }
        });

    }


    /**
     * Starts from a hard-coded price per known SKU ("Unavailable" for others), then overrides it
     * with the store's priceText followed by its currency code once plans holds that SKU. A null
     * sku throws on equals.
     */
    public String getPriceForItem(String sku) {
        String result = "Unavailable";
        if(sku.equals(ITEM_SKU_MONTH)) result = "7.99$";
        else if(sku.equals(ITEM_SKU_THREE_MONTH)) result = "19.99$";
        else if(sku.equals(ITEM_SKU_YEARLY)) result = "59.99$";

        if(plans.containsKey(sku)) {
            SkuDetails details = plans.get(sku);
            result = details.priceText + details.currency;
        }

        return result;
    }




    /**
     * Sends a fixed token for the monthly SKU with an expiry one day ahead (24*60*60*1000 =
     * 86,400,000 ms). Unlike savePurchaseInDB, it writes nothing to Firebase, leaves
     * subscriptionActive alone and notifies no listeners.
     */
    public void saveTestPurchase() {
        long purchaseMillis = System.currentTimeMillis();
        long futureMillis = purchaseMillis + (24 * 60 * 60 * 1000);

        ApiService.getInstance()
                .sendPayToken(UserAccount.getInstance().getAccessToken(),
                        "assadsadasdasdasdashhshshhshahs",
                        BillingService.ITEM_SKU_MONTH,
                        String.valueOf(futureMillis),
                        new Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {

                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                response.body().string();
                                if(!response.isSuccessful()) {
                                    return;
                                }

                                UserAccount.getInstance().getCurrentUser().setPaid(true);
                                UserAccount.getInstance().getCurrentUser().saveUser();
                            }
                        });
    }


    public boolean isSubscriptionActive(){
        return subscriptionActive;
    }


    /**
     * An ArrayList, so adding the same listener twice makes it be called twice per purchase.
     */
    public void addSubscribeListener(SubscribeListener subscribeListener) {
        subscribeListeners.add(subscribeListener);
    }


    private void notifyItemPurchased() {
        for(SubscribeListener listener : subscribeListeners) {
            listener.onSubscribe();
        }
    }







}
