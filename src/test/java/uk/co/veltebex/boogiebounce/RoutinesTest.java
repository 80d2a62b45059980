/*
 * Robolectric tests drive the routines tab of the home screen against the in-test server. They
 * cover how routines are grouped, which video variant a tap plays, subscription routing,
 * favourites, downloads, offline files and the expired-subscription check. signedIn creates the
 * user, optionally subscribes it to a product and keeps the session token for direct API calls.
 * openRoutines then opens the home screen and waits for a given number of carousels, and routine
 * reaches one row inside a carousel. fragment reads the home field that openRoutines sets, so it
 * can only be used after a screen has been opened.
 */
package uk.co.veltebex.boogiebounce;

import android.app.DownloadManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ConnectException;

import uk.co.veltebex.boogiebounce.Subscriptions.SubscriptionActivity;
import uk.co.veltebex.boogiebounce.ui.routines.PlayVideoActivity;
import uk.co.veltebex.boogiebounce.ui.routines.RoutinesFragment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The routines list, playing, favourites, downloads and the expiry check. */
public class RoutinesTest extends AppTestBase {

    private int user;
    /**
     * Access token from the stored session; it is passed to call so that direct requests, such as
     * marking a routine offline, act as this user.
     */
    private String token;
    /**
     * The last home screen opened; fragment and the permission check read it.
     */
    private LoggedInActivity home;

    /**
     * A null product leaves the user without a subscription, which the routing and expiry tests
     * rely on.
     */
    private void signedIn(String product) throws Exception {
        user = signUp("sam@example.com");
        if (product != null) {
            subscribe(user, product, 30);
        }
        storeSession(user, "sam@example.com", "01/01/2099", "1");
        token = prefs().getString("loggedInUserAccessToken", "");
    }

    private RecyclerView openRoutines(int carousels) {
        home = open(new Intent(app, LoggedInActivity.class));
        RecyclerView list = home.findViewById(R.id.carouselsRecVw);
        // Waits until the adapter holds exactly the expected number of carousels.
        idleUntil(() -> list.getAdapter().getItemCount() == carousels);
        // A tall layout lets every carousel row be created, so getChildAt can reach each one.
        layOut(list, 5000);
        return list;
    }

    private View routine(RecyclerView list, int carousel, int index) {
        // Each carousel row holds its own horizontal list, which is laid out separately before a
        // routine view can be fetched.
        RecyclerView row = list.getChildAt(carousel).findViewById(R.id.routinesRecVw);
        layOut(row, 600);
        return row.getChildAt(index);
    }

    private RoutinesFragment fragment() {
        Fragment host = home.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        // The routines tab must be the one showing, so that the primary navigation fragment is the
        // RoutinesFragment.
        return (RoutinesFragment) host.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    @Test
    public void routinesAreGroupedIntoOneCarouselPerCategoryInOrder() throws Exception {
        signedIn("allaccess_lowered");
        server.addRoutine(4, "Fitness", "Warm up", "10:30", "warmup");
        server.addRoutine(9, "Bands", "Band work", "1:02:03", "bands");
        server.addRoutine(4, "Fitness", "Cool down", "05:00", "cooldown");
        // Categories 4 and 9 give two carousels in the order first seen, with both category 4
        // routines in one carousel. 05:00 is shown as 5:00.
        RecyclerView list = openRoutines(2);
        assertEquals("Fitness | Warm up | Fitness | 10:30 | Cool down | Fitness | 5:00 | Bands | Band work | Bands | 1:02:03 | ",
                visibleText(list));
        // 1:02:03 is 1×3600 + 2×60 + 3 = 3723 seconds.
        assertEquals(3723, fragment().convertDurationToSeconds("1:02:03"));
        // 04:30 is 4×60 + 30 = 270 seconds.
        assertEquals(270, fragment().convertDurationToSeconds("04:30"));
    }

    private Intent tapFirstRoutine(int categoryId) throws Exception {
        // Each call adds one routine in the given category and opens a new home screen that
        // expects one carousel.
        server.addRoutine(categoryId, "Category " + categoryId, "Routine", "20:00", "routine" + categoryId);
        routine(openRoutines(1), 0, 0).findViewById(R.id.routineListThumbnailImgVw).performClick();
        // Idling lets any tap handling posted to the main looper finish before the started
        // activity is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void subscribedTapPlaysTheMobileVariantOnAPhone() throws Exception {
        signedIn("allaccess_lowered");
        int id = server.addRoutine(5, "Conditioning", "Circuit", "20:00", "circuit");
        Intent play = tapFirstRoutine(8);
        assertEquals(PlayVideoActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(id, play.getIntExtra("media", 0));
        assertEquals("Circuit", play.getStringExtra("videoTitle"));
        // The duration 20:00 is passed as 20×60 = 1200 seconds.
        assertEquals(1200, play.getIntExtra("duration", 0));
        // The file name is the routine's slug plus .mp4, the same name the offline tests create on
        // disk.
        assertEquals("circuit.mp4", play.getStringExtra("theFile"));
        assertFalse(play.getBooleanExtra("shouldStart", true));
        // With no Wi-Fi network and the default phone screen, the mobile_3g variant is chosen.
        assertEquals(Uri.parse("https://media.boogiebounce.example/videos/mobile_3g/circuit.mp4"), play.getParcelableExtra("video_url"));
    }

    @Test
    public void wifiPicksTheWifiVariant() throws Exception {
        signedIn("allaccess_lowered");
        // Registers a connected Wi-Fi network, so the tap picks the mobile_wifi variant.
        shadowOf((ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).addNetwork(
                org.robolectric.shadows.ShadowNetwork.newInstance(77), ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(tapFirstRoutine(4).getParcelableExtra("video_url").toString().contains("/mobile_wifi/"));
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletPicksTheTabletVariant() throws Exception {
        signedIn("allaccess_lowered");
        assertTrue(tapFirstRoutine(4).getParcelableExtra("video_url").toString().contains("/tablet_3g/"));
    }

    @Test
    public void unsubscribedTapOpensTheSubscriptionForItsCategory() throws Exception {
        // Each pair is a category id and the subType the subscription screen should receive;
        // categories 6 and 7 both lead to strength.
        String[][] routes = {{"6", "strength"}, {"7", "strength"}, {"9", "bands"}, {"10", "kidz"}, {"5", "main"}};
        signedIn(null);
        for (String[] route : routes) {
            Intent intent = tapFirstRoutine(Integer.parseInt(route[0]));
            assertEquals(SubscriptionActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(route[1], intent.getStringExtra("subType"));
            // Resetting the server and signing up again leaves a single routine for the next tap,
            // so openRoutines can expect one carousel.
            server = ShadowHurlStack.reset();
            user = signUp("sam@example.com");
        }
        // Category 12 has no subscription route: nothing is started, and a dialog is shown
        // instead.
        tapFirstRoutine(12);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void offlineRoutinePlaysItsFileOrResetsWhenTheFileIsGone() throws Exception {
        signedIn("allaccess_lowered");
        int id = server.addRoutine(4, "Fitness", "Stretch", "08:00", "stretch");
        // Marks the routine offline on the server before the list loads, so a tap looks for the
        // local file.
        call("POST", "/api/watched", new JSONObject().put("routine_id", id).put("offline", 1), token);
        File file = new File(app.getExternalFilesDir("/boogie"), "stretch.mp4");
        assertTrue(file.createNewFile());
        RecyclerView list = openRoutines(1);
        routine(list, 0, 0).findViewById(R.id.routineListThumbnailImgVw).performClick();
        // With the file present, the player gets the file's path as the video URI.
        assertEquals(Uri.parse(file.toString()), nextStarted().getParcelableExtra("video_url"));

        assertTrue(file.delete());
        routine(list, 0, 0).findViewById(R.id.routineListThumbnailImgVw).performClick();
        // With the file gone, the tap falls back to the remote https video.
        Intent remote = nextStarted();
        assertEquals("https", ((Uri) remote.getParcelableExtra("video_url")).getScheme());
        settle();
        // The server's offline flag for the routine is also reset to 0.
        assertEquals(0, server.routineFlags(user, id).getInt("offline"));
    }

    @Test
    public void favouriteTogglesOnTheServerAndTheIconFollows() throws Exception {
        signedIn("allaccess_lowered");
        int id = server.addRoutine(4, "Fitness", "Warm up", "10:00", "warmup");
        RecyclerView list = openRoutines(1);
        routine(list, 0, 0).findViewById(R.id.routineListFavouriteButton).performClick();
        settle();
        assertEquals(1, server.routineFlags(user, id).getInt("favourite"));
        // The view is fetched again after the change; the heart now uses the red favourite
        // drawable.
        ImageButton heart = routine(list, 0, 0).findViewById(R.id.routineListFavouriteButton);
        assertEquals(R.drawable.ic_favorite_red_24dp, shadowOf(heart.getDrawable()).getCreatedFromResId());
        // Tapping again removes the favourite on the server.
        heart.performClick();
        settle();
        assertEquals(0, server.routineFlags(user, id).getInt("favourite"));
    }

    @Test
    public void downloadAsksPermissionThenMarksTheRoutineOfflineWhenDone() throws Exception {
        signedIn("allaccess_lowered");
        int id = server.addRoutine(4, "Fitness", "Warm up", "10:00", "warmup");
        RecyclerView list = openRoutines(1);
        routine(list, 0, 0).findViewById(R.id.routineListDownloadButton).performClick();
        // Without the storage permission, the first tap only requests it.
        assertEquals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(home).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        routine(list, 0, 0).findViewById(R.id.routineListDownloadButton).performClick();
        DownloadManager dm = (DownloadManager) app.getSystemService(android.content.Context.DOWNLOAD_SERVICE);
        // downloadId is private, so reflection reads it to find the request the fragment enqueued.
        java.lang.reflect.Field downloadId = RoutinesFragment.class.getDeclaredField("downloadId");
        downloadId.setAccessible(true);
        DownloadManager.Request request = shadowOf(dm).getRequest(downloadId.getLong(fragment()));
        assertEquals("https://media.boogiebounce.example/videos/mobile_3g/warmup.mp4", shadowOf(request).getUri().toString());
        // Marking the request successful and broadcasting completion drives the fragment's
        // completion handling, which sets the offline flag both on the server and in downloadData.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        settle();
        assertEquals(1, server.routineFlags(user, id).getInt("offline"));
        assertEquals(1, fragment().downloadData.getOffline());
    }

    @Test
    public void deletingAnOfflineRoutineAsksThenRemovesTheFile() throws Exception {
        signedIn("allaccess_lowered");
        int id = server.addRoutine(4, "Fitness", "Warm up", "10:00", "warmup");
        call("POST", "/api/watched", new JSONObject().put("routine_id", id).put("offline", 1), token);
        File file = new File(app.getExternalFilesDir("/boogie"), "warmup.mp4");
        assertTrue(file.createNewFile());
        // For a routine that is already offline, the download button asks for confirmation instead
        // of downloading.
        routine(openRoutines(1), 0, 0).findViewById(R.id.routineListDownloadButton).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The file must stay until the user confirms.
        assertTrue(file.exists());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertFalse(file.exists());
        assertEquals(0, server.routineFlags(user, id).getInt("offline"));
    }

    @Test
    public void noRoutinesOrAFailedRequestStopsTheSpinnerAndSaysSo() throws Exception {
        signedIn("allaccess_lowered");
        home = open(new Intent(app, LoggedInActivity.class));
        // With no routines on the server, the list load comes back empty.
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("No routines found", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, home.findViewById(R.id.routinesProgressBar).getVisibility());

        // The second screen's routines request fails outright, which gives a different message.
        ShadowHurlStack.failures.put("/api/getRoutines", new ConnectException("Connection refused"));
        home = open(new Intent(app, LoggedInActivity.class));
        // Waits for the toast to change away from the first message, which stays the latest toast
        // until a new one appears.
        idleUntil(() -> !"No routines found".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Routines could not be loaded", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, home.findViewById(R.id.routinesProgressBar).getVisibility());
    }

    @Test
    public void expiredSubscriptionOnTheRoutinesTabOpensRenewal() throws Exception {
        signedIn(null);
        // A negative length gives a subscription that has already ended on the server, and the
        // stored end date is set in the past to match.
        subscribe(user, "allaccess_lowered", -1);
        prefs().edit().putString("userSubEndDate", "01/01/2020").commit();
        open(new Intent(app, LoggedInActivity.class));
        Intent renew = nextStarted();
        assertEquals(SubscriptionActivity.class.getName(), renew.getComponent().getClassName());
        assertEquals("renew", renew.getStringExtra("subType"));
        // Renewal is given the id of the user's first subscription on the server.
        assertEquals(server.subscriptionsOf(user).get(0).getInt("id"), renew.getIntExtra("subscription_id", 0));
    }
}
