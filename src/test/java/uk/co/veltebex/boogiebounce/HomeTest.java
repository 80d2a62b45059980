/*
 * Exercises the signed-in screens along the path a phone takes. Routines from the server
 * replacement fill the home carousels, and the profile tab shows the stored name. The overflow
 * menu on three screens opens help, subscription management and profile editing, and signs out.
 * The Cast button, its options, the dialog shown when a device appears and the expanded controls
 * screen are also checked. Sessions come from storeSession with a far-off end date, so the
 * launcher goes straight to home.
 */
package uk.co.veltebex.boogiebounce;

import android.content.Intent;
import android.view.Menu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import android.app.Dialog;
import android.webkit.WebView;

import com.facebook.AccessToken;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastState;

import org.junit.Test;

import uk.co.veltebex.boogiebounce.Login.LoginActivity;
import uk.co.veltebex.boogiebounce.Subscriptions.ManageSubscriptionsActivity;
import uk.co.veltebex.boogiebounce.Subscriptions.SubscriptionActivity;
import uk.co.veltebex.boogiebounce.ui.profile.EditProfileActivity;
import uk.co.veltebex.boogiebounce.ui.routines.ExpandedControlsActivity;
import uk.co.veltebex.boogiebounce.utils.WebViewActivity;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class HomeTest extends AppTestBase {

    @Test
    public void homeScreenShowsRoutinesAndProfile() throws Exception {
        // A thirty-day subscription and one routine give the server something to return for this
        // user.
        int user = signUp("sam@example.com");
        subscribe(user, "allaccess_lowered", 30);
        server.addRoutine(4, "Fitness", "Warm up", "10:00", "warmup");
        storeSession(user, "sam@example.com", "01/01/2099", "1");
        launch();
        LoggedInActivity home = open(nextStarted());
        settle();
        // Only the presence of some dialog after home settles is checked, not which one.
        assertNotNull(ShadowDialog.getLatestDialog());
        // Opening home sends the device's Firebase token to the server for this user, matching the
        // token the shadow hands out.
        assertEquals(ShadowFirebaseInstanceId.TOKEN, server.firebaseToken(user));
        RecyclerView carousels = home.findViewById(R.id.carouselsRecVw);
        // Rows arrive only after Volley answers on its own thread, so the test waits for the one
        // category carousel before reading the screen.
        idleUntil(() -> carousels.getAdapter().getItemCount() == 1);
        // visibleText joins visible texts with " | " in tree order, so this pins both content and
        // order, ending with the two bottom tabs.
        assertTrue(visibleText(home.getWindow().getDecorView()).contains("Fitness | Warm up | Fitness | 10:00 | Routines | Profile"));
        BottomNavigationView nav = home.findViewById(R.id.nav_view);
        // Selecting the profile tab swaps the content, and idling the looper lets the new views
        // exist before the name is looked up.
        nav.setSelectedItemId(R.id.navigation_profile);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        TextView name = home.findViewById(R.id.profileUserName);
        assertEquals("Sam Jones", name.getText().toString());
        Menu menu = shadowOf(home).getOptionsMenu();
        assertEquals("Version: 2.4.0.05", menu.findItem(R.id.aboutMnuItm).getTitle().toString());
    }

    @Test
    public void overflowMenuOpensPagesAndLogsOut() throws Exception {
        // The same menu is checked on each screen, each pass with a newly signed-up user because
        // the previous pass logged out.
        Class<?>[] screens = {LoggedInActivity.class, SubscriptionActivity.class, ManageSubscriptionsActivity.class};
        for (Class<?> screen : screens) {
            storeSession(signUp(screen.getSimpleName() + "@example.com"), screen.getSimpleName() + "@example.com", "01/01/2099", "1");
            android.app.Activity activity = open(new Intent(app, screen));
            settle();
            // Draining the started-activity queue makes the intents read after each menu click the
            // ones that click caused.
            while (shadowOf(app).getNextStartedActivity() != null) {
                // Drops what the screen started on its own.
            }
            assertEquals("Version: 2.4.0.05", shadowOf(activity).getOptionsMenu().findItem(R.id.aboutMnuItm).getTitle().toString());
            shadowOf(activity).clickMenuItem(R.id.subsHelpMnuItm);
            WebViewActivity help = open(shadowOf(app).getNextStartedActivity());
            assertTrue(shadowOf((WebView) help.findViewById(R.id.remoteWebView)).getLastLoadedUrl().endsWith("/help/homeappandroidsubs"));
            shadowOf(activity).clickMenuItem(R.id.manageSubscriptionsMnuItm);
            assertEquals(ManageSubscriptionsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
            shadowOf(activity).clickMenuItem(R.id.editProfileMnuItm);
            assertEquals(EditProfileActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
            shadowOf(activity).clickMenuItem(R.id.logoutMnuItm);
            assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
            // Logging out marks the user signed out, empties the stored access token and leaves no
            // current Facebook access token.
            assertEquals("false", prefs().getString("userIsLoggedIn", ""));
            assertEquals("", prefs().getString("loggedInUserAccessToken", ""));
            assertNull(AccessToken.getCurrentAccessToken());
        }
    }

    @Test
    public void castButtonOptionsOverlayAndExpandedControls() throws Exception {
        storeSession(signUp("sam@example.com"), "sam@example.com", "01/01/2099", "1");
        LoggedInActivity home = open(new Intent(app, LoggedInActivity.class));
        // The Cast route button is visible in the options menu even though no Cast device exists
        // in the test.
        assertTrue(shadowOf(home).getOptionsMenu().findItem(R.id.media_route_menu_item).isVisible());
        CastContext cast = CastContext.getSharedInstance(app);
        // The receiver id and the expanded controller class are read from the Cast options the app
        // supplies.
        assertEquals("CC1AD845", cast.getCastOptions().getReceiverApplicationId());
        assertEquals(ExpandedControlsActivity.class.getName(), cast.getCastOptions().getCastMediaOptions().getExpandedControllerActivityClassName());
        assertEquals(CastState.NO_DEVICES_AVAILABLE, cast.getCastState());
        // The dialog shown earlier is kept, so that moving from no devices to not connected can be
        // shown to open a new dialog that is showing.
        Dialog before = ShadowDialog.getLatestDialog();
        cast.setCastState(CastState.NOT_CONNECTED);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNotSame(before, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The state is put back so that the expanded controls screen opens with no device around.
        cast.setCastState(CastState.NO_DEVICES_AVAILABLE);

        ExpandedControlsActivity controls = open(new Intent(app, ExpandedControlsActivity.class));
        // With no Cast session, the expanded controller shows only its not-casting text.
        assertEquals("Not casting | ", visibleText(controls.findViewById(android.R.id.content)));
    }
}
