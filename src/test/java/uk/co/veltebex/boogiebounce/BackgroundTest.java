/*
 * Tests work done away from the screens. A push message with data makes WorkManager run BBWorker
 * to success, while one without data enqueues nothing. FileDownloader copies a file into a folder
 * under external storage but writes nothing when the target folder climbs out of it.
 */
package uk.co.veltebex.boogiebounce;

import android.os.Environment;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import uk.co.veltebex.boogiebounce.FirebaseMessaging.BBFirebaseMessagingService;
import uk.co.veltebex.boogiebounce.FirebaseMessaging.BBWorker;
import uk.co.veltebex.boogiebounce.utils.FileDownloader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Push message work and the public file download. */
public class BackgroundTest extends AppTestBase {

    @Test
    public void pushMessageWithDataRunsTheWorkerToSuccess() throws Exception {
        // A direct executor runs WorkManager's tasks on the calling thread, so enqueued work has
        // finished before its state is read.
        Executor now = Runnable::run;
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, new Configuration.Builder().setExecutor(now).build(),
                new WorkManagerTaskExecutor(now), true));
        BBFirebaseMessagingService service = Robolectric.buildService(BBFirebaseMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage.Builder("app@fcm").build());
        // OneTimeWorkRequest.from tags a request with the worker's class name, which is what this
        // lookup finds; an empty result shows a message without data enqueued nothing.
        assertTrue(WorkManager.getInstance(app).getWorkInfosByTag(BBWorker.class.getName()).get().isEmpty());
        service.onMessageReceived(new RemoteMessage.Builder("app@fcm").addData("routine", "new").build());
        shadowOf(Looper.getMainLooper()).idle();
        List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosByTag(BBWorker.class.getName()).get();
        assertEquals(WorkInfo.State.SUCCEEDED, work.get(0).getState());
    }

    @Test
    public void fileIsSavedUnderExternalStorageAndATargetOutsideIsRefused() throws Exception {
        File source = File.createTempFile("routine", ".mp4");
        Files.write(source.toPath(), new byte[]{1, 2, 3});
        File target = new File(Environment.getExternalStorageDirectory(), "boogie");
        assertTrue(target.mkdirs());
        // The single argument is a bracketed pair: a source URI and a folder under external
        // storage. The copy keeps the source file's name.
        new FileDownloader().execute("[" + source.toURI() + ", /boogie]").get(5, TimeUnit.SECONDS);
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(target, source.getName()).toPath()));

        File outside = new File(Environment.getExternalStorageDirectory().getParentFile(), source.getName());
        // The folder ../ would put the copy beside the external storage directory, and the
        // assertion requires that no such file appears.
        new FileDownloader().execute("[" + source.toURI() + ", /../]").get(5, TimeUnit.SECONDS);
        assertFalse(outside.exists());
    }
}
