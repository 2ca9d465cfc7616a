// Stand-in for Google Play in-app billing (the billing service is not rebuilt): the purchases the stand-in holds.
package org.syvolia.heiphossil.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    Map<String, Purchase> purchases = new HashMap<>();

    public boolean hasPurchase(String sku) {
        return purchases.containsKey(sku);
    }

    void addPurchase(Purchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }
}
