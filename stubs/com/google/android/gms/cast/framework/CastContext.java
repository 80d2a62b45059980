/* Stand-in for the Cast framework (needs Google Play services and a Cast device): only what the app calls. */
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the options provider named in the manifest and takes its options, as the real one does.
 * No Cast device is ever found: the state stays NO_DEVICES_AVAILABLE until setCastState changes it.
 */
public class CastContext {

    public static final String OPTIONS_PROVIDER_CLASS_NAME_KEY = "com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME";

    private static CastContext instance;

    private final CastOptions castOptions;
    private final List<CastStateListener> listeners = new ArrayList<>();
    private int castState = CastState.NO_DEVICES_AVAILABLE;

    private CastContext(CastOptions castOptions) {
        this.castOptions = castOptions;
    }

    public static synchronized CastContext getSharedInstance(Context context) {
        if (instance == null) {
            Context app = context.getApplicationContext();
            try {
                ApplicationInfo info = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA);
                String providerName = info.metaData.getString(OPTIONS_PROVIDER_CLASS_NAME_KEY);
                OptionsProvider provider = (OptionsProvider) Class.forName(providerName).getDeclaredConstructor().newInstance();
                instance = new CastContext(provider.getCastOptions(app));
            } catch (Exception e) {
                throw new IllegalStateException("The manifest names no usable " + OPTIONS_PROVIDER_CLASS_NAME_KEY, e);
            }
        }
        return instance;
    }

    public CastOptions getCastOptions() {
        return castOptions;
    }

    public int getCastState() {
        return castState;
    }

    /** Changes the state, as a device appearing or connecting would, and tells the listeners. */
    public void setCastState(int newState) {
        castState = newState;
        for (CastStateListener listener : new ArrayList<>(listeners)) {
            listener.onCastStateChanged(newState);
        }
    }

    public void addCastStateListener(CastStateListener listener) {
        listeners.add(listener);
    }

    public void removeCastStateListener(CastStateListener listener) {
        listeners.remove(listener);
    }
}
