/* Stand-in for RevenueCat's SDK: see Purchases. */
package com.revenuecat.purchases;

import java.util.Map;

/**
 * No getAll, which RevenueCat's offers.
 */
public class EntitlementInfos {
    private final Map<String, EntitlementInfo> active;

    EntitlementInfos(Map<String, EntitlementInfo> active) {
        this.active = active;
    }

    public Map<String, EntitlementInfo> getActive() {
        return active;
    }
}
