package uk.co.veltebex.boogiebounce;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.UUID;

/**
 * Stand-in for Play services, which hand out the Firebase instance id and token on a phone and are
 * not on this machine. Both are made once, at random, and handed out on every call of the run, as
 * Play services do for one install.
 */
@Implements(FirebaseInstanceId.class)
public class ShadowFirebaseInstanceId {

    public static final String TOKEN = UUID.randomUUID().toString();
    private static final String ID = UUID.randomUUID().toString();

    @Implementation
    public Task<InstanceIdResult> getInstanceId() {
        return Tasks.forResult(new InstanceIdResult() {
            public String getId() {
                return ID;
            }

            public String getToken() {
                return TOKEN;
            }
        });
    }
}
