/*
 * Runs purchases in two steps: startSetup creates the service and checks that one-time items are
 * supported, then a launch method asks for a buy intent and starts it for a result. The activity
 * must forward onActivityResult to handleActivityResult, which matches the request code of the
 * last flow and turns the returned extras into an IabResult. Setup and purchase results reach
 * their listeners through a post to the main looper, so they run after the current call returns.
 * After dispose, a launch reports an error instead of starting a flow.
 */
package com.lanvatia.iab;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.android.vending.billing.IInAppBillingService;

/**
 * Buys items and subscriptions through the store's billing service. Listeners are called on the
 * main thread.
 */
public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    /**
     * Codes this class produces itself; the service's own success code is 0.
     */
    public static final int IABHELPER_ERROR_BASE = -1000;
    public static final int IABHELPER_USER_CANCELLED = -1005;

    /**
     * Setup checks support only for "inapp"; "subs" is used only when a subscription is launched.
     */
    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result);
    }

    private Context mContext;
    private IInAppBillingService mService;
    private Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * The single pending flow: each launch that gets a buy intent overwrites both, and
     * handleActivityResult clears the listener.
     */
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context ctx) {
        // Only the application context is kept, so the helper holds no reference to the activity.
        mContext = ctx.getApplicationContext();
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        mService = new IInAppBillingService();
        // API version 3 is asked for; only response 0 gets the success message.
        int response = mService.isBillingSupported(3, mContext.getPackageName(), ITEM_TYPE_INAPP);
        final IabResult result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                ? "Setup successful." : "Billing service unavailable on device.");
        mHandler.post(() -> listener.onIabSetupFinished(result));
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
        launchPurchaseFlow(act, sku, ITEM_TYPE_INAPP, requestCode, listener);
    }

    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
        launchPurchaseFlow(act, sku, ITEM_TYPE_SUBS, requestCode, listener);
    }

    private void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
                                    final OnIabPurchaseFinishedListener listener) {
        // Without startSetup, or after dispose, the listener receives an error result.
        if (mService == null) {
            reportPurchase(listener, new IabResult(IABHELPER_ERROR_BASE, "Billing service is not set up."));
            return;
        }
        try {
            // The empty string is the developer payload.
            Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, itemType, "");
            int response = buyIntentBundle.getInt("RESPONSE_CODE");
            if (response != BILLING_RESPONSE_RESULT_OK) {
                reportPurchase(listener, new IabResult(response, "Unable to buy item"));
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // Set only once a buy intent exists, so a failed request leaves an earlier pending
            // flow as it was.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            // The result returns to the activity's onActivityResult under this request code.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (Exception e) {
            reportPurchase(listener, new IabResult(IABHELPER_ERROR_BASE, "Failed to send intent."));
        }
    }

    // True when the result belongs to the purchase flow started here
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A result with another code, or with no pending flow, is left to the caller's other
        // handlers.
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before reporting, so a repeated result with the same code is not claimed again.
        mPurchaseListener = null;
        // A result other than RESULT_OK, or missing data, is reported as a user cancel with code
        // -1005.
        if (resultCode != Activity.RESULT_OK || data == null) {
            reportPurchase(listener, new IabResult(IABHELPER_USER_CANCELLED, "User canceled."));
            return true;
        }
        // A missing RESPONSE_CODE extra counts as 0, so success then rests on INAPP_PURCHASE_DATA
        // being present.
        int response = data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        if (response != BILLING_RESPONSE_RESULT_OK || purchaseData == null) {
            reportPurchase(listener, new IabResult(response, "Problem purchasing item."));
            return true;
        }
        reportPurchase(listener, new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"));
        return true;
    }

    /**
     * Clears the service and the pending listener; a result that arrives later is no longer
     * claimed.
     */
    public void dispose() {
        mService = null;
        mPurchaseListener = null;
    }

    private void reportPurchase(final OnIabPurchaseFinishedListener listener, final IabResult result) {
        mHandler.post(() -> listener.onIabPurchaseFinished(result));
    }
}
