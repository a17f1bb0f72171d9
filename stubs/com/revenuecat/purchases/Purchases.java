/*
 * Stand-in for RevenueCat's SDK, which works only against RevenueCat's backend and Google Play
 * Billing, neither of which is rebuilt here. It offers one current offering with a monthly and an
 * annual package and answers as for a user who has paid nothing: no active entitlement, a restore
 * that finds nothing, and a purchase that fails. Results come on the main thread, as the SDK's do.
 */
package com.revenuecat.purchases;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.revenuecat.purchases.interfaces.PurchaseCallback;
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback;
import com.revenuecat.purchases.interfaces.ReceiveOfferingsCallback;
import com.revenuecat.purchases.models.StoreProduct;

import java.util.Collections;

public class Purchases {
    static Purchases sharedInstance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Offering currentOffering = new Offering(
            new Package(new StoreProduct("meditatie_pro:maandelijks", "€ 4,99", true)),
            new Package(new StoreProduct("meditatie_pro:jaarlijks", "€ 39,99", false)));

    Purchases() {
    }

    public static synchronized Purchases configure(PurchasesConfiguration configuration) {
        sharedInstance = new Purchases();
        return sharedInstance;
    }

    public static synchronized boolean isConfigured() {
        return sharedInstance != null;
    }

    public static synchronized Purchases getSharedInstance() {
        if (sharedInstance == null) {
            throw new IllegalStateException("Purchases is not configured: call Purchases.configure first");
        }
        return sharedInstance;
    }

    private void post(Runnable runnable) {
        mainHandler.post(runnable);
    }

    public void getOfferings(final ReceiveOfferingsCallback callback) {
        post(new Runnable() {
            @Override
            public void run() {
                callback.onReceived(new Offerings(currentOffering));
            }
        });
    }

    public void getCustomerInfo(final ReceiveCustomerInfoCallback callback) {
        post(new Runnable() {
            @Override
            public void run() {
                callback.onReceived(new CustomerInfo(Collections.<String, EntitlementInfo>emptyMap(), null));
            }
        });
    }

    public void restorePurchases(ReceiveCustomerInfoCallback callback) {
        // nothing was bought, so restoring finds what getCustomerInfo finds
        getCustomerInfo(callback);
    }

    public void purchasePackage(Activity activity, Package packageToPurchase, final PurchaseCallback callback) {
        post(new Runnable() {
            @Override
            public void run() {
                callback.onError(new PurchasesError(PurchasesErrorCode.PurchaseNotAllowedError,
                        "Kopen kan hier niet: er is geen betaaldienst."), false);
            }
        });
    }
}
