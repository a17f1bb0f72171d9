/* Stand-in for RevenueCat's SDK: see Purchases. */
package com.revenuecat.purchases;

/**
 * Only productIdentifier; RevenueCat's has more.
 */
public class EntitlementInfo {
    private final String productIdentifier;

    EntitlementInfo(String productIdentifier) {
        this.productIdentifier = productIdentifier;
    }

    public String getProductIdentifier() {
        return productIdentifier;
    }
}
