/* Stand-in for RevenueCat's SDK: see Purchases. */
package com.revenuecat.purchases.models;

/**
 * A class here, though RevenueCat declares StoreProduct an interface.
 */
public class StoreProduct {
    private final String id;
    private final Price price;
    private final SubscriptionOptions subscriptionOptions;

    public StoreProduct(String id, String formattedPrice, boolean freeTrial) {
        this.id = id;
        this.price = new Price(formattedPrice);
        this.subscriptionOptions = new SubscriptionOptions(freeTrial ? new SubscriptionOption() : null);
    }

    public String getId() {
        return id;
    }

    public Price getPrice() {
        return price;
    }

    public SubscriptionOptions getSubscriptionOptions() {
        return subscriptionOptions;
    }
}
