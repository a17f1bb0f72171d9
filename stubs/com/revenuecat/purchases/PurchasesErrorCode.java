/* Stand-in for RevenueCat's SDK: see Purchases. */
package com.revenuecat.purchases;

public enum PurchasesErrorCode {
    /**
     * One code here; RevenueCat has many.
     */
    PurchaseNotAllowedError("Purchasing is not allowed here.");

    private final String description;

    PurchasesErrorCode(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
