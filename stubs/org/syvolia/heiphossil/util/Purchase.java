// Stand-in for Google Play in-app billing (the billing service is not rebuilt): one bought item.
package org.syvolia.heiphossil.util;

public class Purchase {
    String sku;

    public Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
