/* Stand-in for RevenueCat's SDK: see Purchases. */
package com.revenuecat.purchases.models;

public class SubscriptionOption {
    SubscriptionOption() {
    }
}
