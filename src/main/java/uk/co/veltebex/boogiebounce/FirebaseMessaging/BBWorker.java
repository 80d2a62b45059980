/*
 * A WorkManager worker whose doWork only writes a debug log line and reports success; it performs
 * no other task.
 */
package uk.co.veltebex.boogiebounce.FirebaseMessaging;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class BBWorker extends Worker {
    private static final String TAG = "MyWorker";

    public BBWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        // Nothing else runs here, so each scheduled run ends at once.
        Log.d(TAG, "Performing long running task in scheduled job");
        // indicate whether the work finished successfully with the Result
        return Result.success();
    }
}
