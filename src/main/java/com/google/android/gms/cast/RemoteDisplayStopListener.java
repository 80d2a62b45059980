/*
 * Handles the finished task that stops remote display for a CastRemoteDisplayLocalService. A
 * failed task is logged and reported to the service's callbacks as an error Status 2202. A
 * successful one is only logged. Both outcomes then call holdCallbacks with null.
 */
package com.google.android.gms.cast;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/**
 * The OnCompleteListener that will be called when the CastRemoteDisplayLocalService stops remote display.
 */
final class RemoteDisplayStopListener implements OnCompleteListener<Void> {
    private final CastRemoteDisplayLocalService service;

    RemoteDisplayStopListener(CastRemoteDisplayLocalService service) {
        this.service = service;
    }

    @Override
    public final void onComplete(Task<Void> task) {
        if (!task.isSuccessful()) {
            CastRemoteDisplayLocalService.log(service, "Unable to stop the remote display, result unsuccessful");
            // Dispatch is skipped when the service holds no callback object.
            if (service.callbacks.get() != null) {
                service.callbacks.get().onRemoteDisplaySessionError(new Status(2202));
            }
        } else {
            CastRemoteDisplayLocalService.log(service, "remote display stopped");
        }
        CastRemoteDisplayLocalService.holdCallbacks(service, null);
    }
}
