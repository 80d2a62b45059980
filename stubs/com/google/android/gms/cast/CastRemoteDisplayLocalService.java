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
 * The remote display service, reduced to stopping: RemoteDisplayStopListener hears how the stop
 * ended, tells the held callbacks of a failure, and clears them.
 */
public class CastRemoteDisplayLocalService extends Service {

    private static final String TAG = "CastRemoteDisplayLocalService";

    public interface Callbacks {
        void onRemoteDisplaySessionError(Status errorReason);
    }

    final AtomicReference<Callbacks> callbacks = new AtomicReference<>();

    public void setCallbacks(Callbacks callbacks) {
        this.callbacks.set(callbacks);
    }

    /** Hands the outcome of stopping the remote display to RemoteDisplayStopListener. */
    public void stopRemoteDisplay(Task<Void> stopTask) {
        stopTask.addOnCompleteListener(new RemoteDisplayStopListener(this));
    }

    static void log(CastRemoteDisplayLocalService service, String message) {
        Log.d(TAG, message);
    }

    static void holdCallbacks(CastRemoteDisplayLocalService service, Callbacks callbacks) {
        service.callbacks.set(callbacks);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
