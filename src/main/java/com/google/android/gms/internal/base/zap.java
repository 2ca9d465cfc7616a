/*
 * Keeps a fixed default zam and a volatile current one, which zaa returns.
 */
package com.google.android.gms.internal.base;

import unnamed.DefaultZam;

public final class zap {

    public static final zam a = new DefaultZam(null);
    public static volatile zam b = zap.a;

    public static zam zaa() {
        return b;
    }

}
