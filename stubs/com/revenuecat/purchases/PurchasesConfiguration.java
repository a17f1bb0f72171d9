/* Stand-in for RevenueCat's SDK: see Purchases. */
package com.revenuecat.purchases;

import android.content.Context;

public class PurchasesConfiguration {
    private PurchasesConfiguration() {
    }

    public static class Builder {
        /**
         * Both arguments are discarded, unlike RevenueCat.
         */
        public Builder(Context context, String apiKey) {
        }

        public PurchasesConfiguration build() {
            return new PurchasesConfiguration();
        }
    }
}
