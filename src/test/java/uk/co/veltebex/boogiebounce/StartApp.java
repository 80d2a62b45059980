package uk.co.veltebex.boogiebounce;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as its host does: the manifest's providers, then MainActivity from the launcher
 * intent, with the server replacement behind it. Prints each screen it reaches. Not part of the
 * test run; the README's start command runs it.
 */
public class StartApp extends AppTestBase {

    @Test
    public void start() {
        Activity screen = launch();
        while (screen != null) {
            System.out.println("Screen: " + screen.getClass().getSimpleName());
            System.out.println("  " + visibleText(screen.getWindow().getDecorView()));
            settle();
            Intent next = shadowOf(app).getNextStartedActivity();
            screen = next == null ? null : open(next);
        }
    }
}
