/*
 * Checks the launcher's routing on start. With no session it goes to sign-in and stores a device
 * token and the Firebase token. With a stored session it goes home when the cached end date lies
 * ahead. Otherwise it asks the server: a live subscription sends the user home and caches the new
 * end date, and an expired subscription or none opens SubscriptionActivity with a renewal or main
 * offer.
 */
package uk.co.veltebex.boogiebounce;

import android.content.Intent;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import uk.co.veltebex.boogiebounce.Login.LoginActivity;
import uk.co.veltebex.boogiebounce.Subscriptions.SubscriptionActivity;

import static org.junit.Assert.assertEquals;

/** The launcher starts the SDKs, keeps one device token and routes the user. */
public class LaunchTest extends AppTestBase {

    @Test
    public void loggedOutUserIsRoutedToLoginWithOneDeviceTokenKept() {
        launch();
        Intent next = nextStarted();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        String deviceToken = prefs().getString("BBDeviceToken", "");
        // The device token must be upper case and 36 characters long.
        assertEquals(deviceToken.toUpperCase(), deviceToken);
        assertEquals(36, deviceToken.length());
        assertEquals(ShadowFirebaseInstanceId.TOKEN, prefs().getString("FirebaseToken", ""));
        assertEquals("updated", prefs().getString("FirebaseTokenStatus", ""));
        // A second launch must reuse the stored device token and, with the Firebase token
        // unchanged, record its status as unchanged instead of updated.
        launch();
        assertEquals(deviceToken, prefs().getString("BBDeviceToken", ""));
        assertEquals("unchanged", prefs().getString("FirebaseTokenStatus", ""));
    }

    @Test
    public void unexpiredCachedEndDateGoesStraightHome() throws Exception {
        storeSession(signUp("ann@example.com"), "ann@example.com", "01/01/2099", "1");
        launch();
        assertEquals(LoggedInActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void expiredCacheAsksServerAndStoresTheNewEndDate() throws Exception {
        int user = signUp("ann@example.com");
        subscribe(user, "allaccess_lowered", 30);
        // The cached date is past, so the launcher asks the server, which holds the thirty-day
        // subscription.
        storeSession(user, "ann@example.com", "01/01/2020", "1");
        launch();
        assertEquals(LoggedInActivity.class.getName(), nextStarted().getComponent().getClassName());
        Calendar end = Calendar.getInstance();
        end.add(Calendar.DAY_OF_YEAR, 30);
        // The new end date is cached as dd/MM/yyyy, the same format storeSession writes.
        assertEquals(new SimpleDateFormat("dd/MM/yyyy", Locale.UK).format(end.getTime()), prefs().getString("userSubEndDate", ""));
    }

    @Test
    public void expiredSubscriptionOpensRenewalAndNoneOpensMainOffer() throws Exception {
        int expired = signUp("old@example.com");
        subscribe(expired, "bands", -3);
        storeSession(expired, "old@example.com", "01/01/2020", "1");
        launch();
        Intent renew = nextStarted();
        assertEquals(SubscriptionActivity.class.getName(), renew.getComponent().getClassName());
        assertEquals("renew", renew.getStringExtra("subType"));
        // A renewal offer carries the id of the expired subscription as the server holds it; the
        // main offer for a user without one carries 0.
        assertEquals(server.subscriptionsOf(expired).get(0).getInt("id"), renew.getIntExtra("subscription_id", -1));

        storeSession(signUp("new@example.com"), "new@example.com", "01/01/2020", "1");
        launch();
        Intent main = nextStarted();
        assertEquals("main", main.getStringExtra("subType"));
        assertEquals(0, main.getIntExtra("subscription_id", -1));
    }
}
