/*
 * Handles the premium subscription through RevenueCat. The state that the exercises depend on is
 * kept in the "oefeningen-available" preferences ("subscriptionIsActive", read by
 * Oefening.getAvailable), together with the renewal period and date that InfoActivity shows.
 * Results reach the screens as local broadcasts: "purchasesFinished" with "purchasesSuccesful"
 * (and "error" on failure), and "purchasesRestored" with "purchasesRestored".
 */
package com.sydano.meditatie;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.revenuecat.purchases.CustomerInfo;
import com.revenuecat.purchases.EntitlementInfo;
import com.revenuecat.purchases.Offering;
import com.revenuecat.purchases.Offerings;
import com.revenuecat.purchases.Package;
import com.revenuecat.purchases.Purchases;
import com.revenuecat.purchases.PurchasesConfiguration;
import com.revenuecat.purchases.PurchasesError;
import com.revenuecat.purchases.interfaces.PurchaseCallback;
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback;
import com.revenuecat.purchases.interfaces.ReceiveOfferingsCallback;
import com.revenuecat.purchases.models.StoreTransaction;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Every helper works on the same "oefeningen-available" preferences, so a status saved through one
 * screen's helper is read by any other; the RevenueCat SDK behind it is one shared instance,
 * configured once.
 */
public class PurchasesHelper {
    static String TAG = "120TK";

    // The app's public RevenueCat API key belongs here; none is kept in the sources.
    private static final String REVENUECAT_API_KEY = "";

    /**
     * Kept for purchasePackage, which needs an Activity to start the store flow, and as the
     * context of the local broadcasts.
     */
    private Activity mActivity;
    private SharedPreferences preferences;

    public PurchasesHelper(Activity activity) {
        mActivity = activity;
        preferences = activity.getSharedPreferences("oefeningen-available", Context.MODE_PRIVATE);
        // Set up once, by whichever screen comes first, before any screen asks for the instance.
        if (!Purchases.isConfigured()) {
            // Purchases.configure has to run before getSharedInstance, so building a helper comes
            // before any other call in this class.
            Purchases.configure(new PurchasesConfiguration.Builder(activity.getApplicationContext(), REVENUECAT_API_KEY).build());
        }
    }

    /**
     * Remembers the renewal period of the current offering's products, so that an active
     * subscription can be shown with its period.
     */
    public void downloadProductsData() {
        // The stored keys are made from product ids: the monthly product's id after
        // "renewalCycle_" maps to "maandelijks", the annual one to "jaarlijks";
        // saveSubscriptionStatus later looks them up by the active entitlement's product id.
        Purchases.getSharedInstance().getOfferings(new ReceiveOfferingsCallback() {
            @Override
            public void onReceived(Offerings offerings) {
                Offering offering = offerings.getCurrent();
                // Without a current offering, cycles stored earlier are left untouched.
                if (offering == null) return;
                SharedPreferences.Editor editor = preferences.edit();
                if (offering.getMonthly() != null) {
                    editor.putString("renewalCycle_" + offering.getMonthly().getProduct().getId(), "maandelijks");
                }
                if (offering.getAnnual() != null) {
                    editor.putString("renewalCycle_" + offering.getAnnual().getProduct().getId(), "jaarlijks");
                }
                editor.apply();
            }

            @Override
            public void onError(PurchasesError error) {
                Log.d(TAG, "offerings: " + error.getMessage());
            }
        });
    }

    public void restorePurchases() {
        Purchases.getSharedInstance().restorePurchases(new ReceiveCustomerInfoCallback() {
            @Override
            public void onReceived(CustomerInfo customerInfo) {
                // The status is saved before the broadcast, so a receiver that calls
                // isSubscriptionActive already sees the restored state.
                saveSubscriptionStatus(customerInfo);
                sendPurchasesRestored(true);
            }

            @Override
            public void onError(PurchasesError error) {
                Log.d(TAG, "restore: " + error.getMessage());
                // A failed restore only reports false; the stored status stays as it was.
                sendPurchasesRestored(false);
            }
        });
    }

    public void checkSubscriptionStatus() {
        Purchases.getSharedInstance().getCustomerInfo(new ReceiveCustomerInfoCallback() {
            @Override
            public void onReceived(CustomerInfo customerInfo) {
                saveSubscriptionStatus(customerInfo);
            }

            @Override
            public void onError(PurchasesError error) {
                // the last known status stays
                Log.d(TAG, "customer info: " + error.getMessage());
            }
        });
    }

    public void purchasePackage(Package packageToPurchase) {
        Purchases.getSharedInstance().purchasePackage(mActivity, packageToPurchase, new PurchaseCallback() {
            @Override
            public void onCompleted(StoreTransaction storeTransaction, CustomerInfo customerInfo) {
                saveSubscriptionStatus(customerInfo);
                Intent intent = new Intent("purchasesFinished");
                // isSubscriptionActive reads the value committed just above, so
                // "purchasesSuccesful" is true only when the purchase left an active entitlement,
                // not merely because the store call completed.
                intent.putExtra("purchasesSuccesful", isSubscriptionActive());
                LocalBroadcastManager.getInstance(mActivity).sendBroadcast(intent);
            }

            @Override
            public void onError(PurchasesError error, boolean userCancelled) {
                Intent intent = new Intent("purchasesFinished");
                // Every error, a cancel by the user included, reports failure with the SDK's
                // message.
                intent.putExtra("purchasesSuccesful", false);
                intent.putExtra("error", error.getMessage());
                LocalBroadcastManager.getInstance(mActivity).sendBroadcast(intent);
            }
        });
    }

    public boolean isSubscriptionActive() {
        return preferences.getBoolean("subscriptionIsActive", false);
    }

    public String getRenewalCycle() {
        // Empty until saveSubscriptionStatus has seen an active entitlement.
        return preferences.getString("renewalCycle", "");
    }

    public String getLatestSubscriptionExpirationDate() {
        return preferences.getString("latestExpirationDate", "");
    }

    private void saveSubscriptionStatus(CustomerInfo customerInfo) {
        SharedPreferences.Editor editor = preferences.edit();
        // Active means at least one active entitlement; an empty map stores false.
        editor.putBoolean("subscriptionIsActive", !customerInfo.getEntitlements().getActive().isEmpty());
        for (EntitlementInfo entitlement : customerInfo.getEntitlements().getActive().values()) {
            String productId = entitlement.getProductIdentifier();
            // The cycle comes from the keys that downloadProductsData wrote. For example, product
            // "meditatie_pro:maandelijks" with a stored "renewalCycle_meditatie_pro:maandelijks"
            // of "maandelijks" saves "maandelijks"; without that key, the product id itself is
            // saved. With several active entitlements, the last one iterated wins; with none, the
            // previous value stays.
            editor.putString("renewalCycle", preferences.getString("renewalCycle_" + productId, productId));
        }
        Date expirationDate = customerInfo.getLatestExpirationDate();
        // A null expiration date leaves the text stored before in place.
        if (expirationDate != null) {
            // Stored already formatted as a long Dutch date, so the value is display text for
            // InfoActivity rather than something to parse.
            editor.putString("latestExpirationDate",
                    DateFormat.getDateInstance(DateFormat.LONG, new Locale("nl", "NL")).format(expirationDate));
        }
        // commit writes to storage synchronously, before the callers send their broadcasts.
        editor.commit();
    }

    private void sendPurchasesRestored(boolean restored) {
        Intent intent = new Intent("purchasesRestored");
        intent.putExtra("purchasesRestored", restored);
        LocalBroadcastManager.getInstance(mActivity).sendBroadcast(intent);
    }
}
