/* Stand-in for RevenueCat's SDK: see Purchases. */
package com.revenuecat.purchases.models;

public class SubscriptionOptions {
    private final SubscriptionOption freeTrial;

    SubscriptionOptions(SubscriptionOption freeTrial) {
        this.freeTrial = freeTrial;
    }

    /**
     * Stored here; RevenueCat derives it.
     */
    public SubscriptionOption getFreeTrial() {
        return freeTrial;
    }
}
