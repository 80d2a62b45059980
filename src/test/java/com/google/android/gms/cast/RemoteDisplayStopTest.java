/*
 * Checks how stopping the remote display reaches the callbacks held by
 * CastRemoteDisplayLocalService: a failed task hands them one error status, a successful one hands
 * them none, and both outcomes leave the held callbacks cleared.
 */
package com.google.android.gms.cast;

import android.os.Looper;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Tasks;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import uk.co.veltebex.boogiebounce.AppTestBase;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** How stopping the remote display ended reaches the held callbacks. */
public class RemoteDisplayStopTest extends AppTestBase {

    @Test
    public void failureNotifiesTheCallbacksAndBothPathsClearThem() {
        List<Status> errors = new ArrayList<>();
        CastRemoteDisplayLocalService service = new CastRemoteDisplayLocalService();
        service.setCallbacks(errors::add);
        service.stopRemoteDisplay(Tasks.forException(new IllegalStateException("no device")));
        // Idling the main looper lets the completion listener run before anything is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2202, errors.get(0).getStatusCode());
        assertNull(service.callbacks.get());

        // Callbacks are set again because the failure path cleared them; the list still holds the
        // first status, so a size of one shows that success added nothing.
        service.setCallbacks(errors::add);
        service.stopRemoteDisplay(Tasks.forResult(null));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, errors.size());
        assertNull(service.callbacks.get());
    }
}
