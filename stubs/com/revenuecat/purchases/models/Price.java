/* Stand-in for RevenueCat's SDK: see Purchases. */
package com.revenuecat.purchases.models;

public class Price {
    private final String formatted;

    Price(String formatted) {
        this.formatted = formatted;
    }

    public String getFormatted() {
        return formatted;
    }
}
