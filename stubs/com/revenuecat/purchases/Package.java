/* Stand-in for RevenueCat's SDK: see Purchases. */
package com.revenuecat.purchases;

import com.revenuecat.purchases.models.StoreProduct;

/**
 * No identifier, unlike RevenueCat's Package.
 */
public class Package {
    private final StoreProduct product;

    Package(StoreProduct product) {
        this.product = product;
    }

    public StoreProduct getProduct() {
        return product;
    }
}
