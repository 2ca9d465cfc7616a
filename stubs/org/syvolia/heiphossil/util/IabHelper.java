// Stand-in for Google Play in-app billing (the billing service is not rebuilt): setup succeeds, the inventory holds
// only the purchases a test recorded with recordPurchase, and nothing is sold.
package org.syvolia.heiphossil.util;

import android.app.Activity;
import android.content.Context;

import java.util.HashSet;
import java.util.Set;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    // SKUs bought, as recorded by a test; none unless a test records one
    static final Set<String> purchases = new HashSet<>();

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public IabHelper(Context context, String base64PublicKey) {
    }

    public static void recordPurchase(String sku) {
        synchronized (purchases) {
            purchases.add(sku);
        }
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        Inventory inventory = new Inventory();
        synchronized (purchases) {
            for (String sku : purchases) {
                inventory.addPurchase(new Purchase(sku));
            }
        }
        listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable, nothing is sold."), null);
    }

    public void dispose() {
    }
}
