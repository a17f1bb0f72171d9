/* Stand-in for RevenueCat's SDK: see Purchases. */
package com.revenuecat.purchases;

import java.util.Date;
import java.util.Map;

/**
 * Only entitlements and expiry here; RevenueCat's carries far more.
 */
public class CustomerInfo {
    private final EntitlementInfos entitlements;
    private final Date latestExpirationDate;

    CustomerInfo(Map<String, EntitlementInfo> active, Date latestExpirationDate) {
        this.entitlements = new EntitlementInfos(active);
        this.latestExpirationDate = latestExpirationDate;
    }

    public EntitlementInfos getEntitlements() {
        return entitlements;
    }

    public Date getLatestExpirationDate() {
        return latestExpirationDate;
    }
}
