/* Stand-in for RevenueCat's SDK: see Purchases. */
package com.revenuecat.purchases;

/**
 * Only monthly and annual, unlike RevenueCat's.
 */
public class Offering {
    private final Package monthly;
    private final Package annual;

    Offering(Package monthly, Package annual) {
        this.monthly = monthly;
        this.annual = annual;
    }

    public Package getMonthly() {
        return monthly;
    }

    public Package getAnnual() {
        return annual;
    }
}
