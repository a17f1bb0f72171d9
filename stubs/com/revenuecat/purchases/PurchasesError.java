/* Stand-in for RevenueCat's SDK: see Purchases. */
package com.revenuecat.purchases;

/**
 * No underlying error message, unlike RevenueCat's.
 */
public class PurchasesError {
    private final PurchasesErrorCode code;
    private final String message;

    PurchasesError(PurchasesErrorCode code, String message) {
        this.code = code;
        this.message = message;
    }

    public PurchasesErrorCode getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
