/* Stand-in for the Cast framework (needs Google Play services and a Cast device): only what the app calls. */
package com.google.android.gms.cast.framework;

public final class CastState {
    public static final int NO_DEVICES_AVAILABLE = 1;
    public static final int NOT_CONNECTED = 2;

    private CastState() {
    }
}
