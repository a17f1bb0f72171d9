/*
 * Replaces the RevenueCat shared instance with one that treats the user as subscribed. install
 * sets it and reset clears it. Customer-info requests and purchases both answer with the same
 * CustomerInfo, which holds one active "pro" entitlement for product "meditatie_pro:maandelijks"
 * and the fixed EXPIRATION.
 */
package com.revenuecat.purchases;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.revenuecat.purchases.interfaces.PurchaseCallback;
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback;
import com.revenuecat.purchases.models.StoreTransaction;

import java.util.Collections;
import java.util.Date;

/** Test code only: a RevenueCat stand-in that answers as for a user with a monthly subscription. */
public class PaidPurchases extends Purchases {
    public static final Date EXPIRATION = new Date(1800000000000L);
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final CustomerInfo paid = new CustomerInfo(
            Collections.singletonMap("pro", new EntitlementInfo("meditatie_pro:maandelijks")), EXPIRATION);

    public static void install() {
        sharedInstance = new PaidPurchases();
    }

    public static void reset() {
        sharedInstance = null;
    }

    @Override
    public void getCustomerInfo(final ReceiveCustomerInfoCallback callback) {
        // Answers are posted to the main looper, so callbacks run only when a test idles it, never
        // inside the calling method.
        handler.post(() -> callback.onReceived(paid));
    }

    @Override
    public void purchasePackage(Activity activity, Package packageToPurchase, final PurchaseCallback callback) {
        handler.post(() -> callback.onCompleted(new StoreTransaction(), paid));
    }
}
