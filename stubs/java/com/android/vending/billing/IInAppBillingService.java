// Stands in for the store's in-app billing service: billing is supported, but nothing is ever bought.
package com.android.vending.billing;

import android.os.Bundle;

public class IInAppBillingService {
    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;

    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return RESULT_OK;
    }

    // No purchase screen here: every purchase ends as cancelled by the user, with no buy intent
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", RESULT_USER_CANCELED);
        return bundle;
    }
}
