/* Stand-in for the Cast framework (needs Google Play services and a Cast device): only what the app calls. */
package com.google.android.gms.cast;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.atomic.AtomicReference;

/**
 * The remote display service, reduced to stopping: zzad hears how the stop ended, tells the held
 * callbacks of a failure, and clears them.
 */
public class CastRemoteDisplayLocalService extends Service {

    private static final String TAG = "CastRemoteDisplayLocalService";

    public interface Callbacks {
        void onRemoteDisplaySessionError(Status errorReason);
    }

    final AtomicReference<Callbacks> zzby = new AtomicReference<>();

    public void setCallbacks(Callbacks callbacks) {
        zzby.set(callbacks);
    }

    /** Hands the outcome of stopping the remote display to zzad. */
    public void stopRemoteDisplay(Task<Void> stopTask) {
        stopTask.addOnCompleteListener(new zzad(this));
    }

    static void access$3000(CastRemoteDisplayLocalService service, String message) {
        Log.d(TAG, message);
    }

    static void access$4900(CastRemoteDisplayLocalService service, Callbacks callbacks) {
        service.zzby.set(callbacks);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
