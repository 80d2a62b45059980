package uk.co.veltebex.boogiebounce.FirebaseMessaging;

import android.util.Log;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Receives the app's push messages. A message with data hands its work to BBWorker through
 * WorkManager.
 */
public class BBFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d("[Swof]", "Message from: " + remoteMessage.getFrom());
        if (!remoteMessage.getData().isEmpty()) {
            WorkManager.getInstance(getApplicationContext()).enqueue(OneTimeWorkRequest.from(BBWorker.class));
        }
    }
}
