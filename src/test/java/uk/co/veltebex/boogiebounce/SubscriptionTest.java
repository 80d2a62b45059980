/*
 * Drives the subscription screens against the server replacement and the Play Billing stub. Each
 * test signs a user in, opens a screen, waits for its product list to fill and clicks a row's Buy
 * button, then checks what the server recorded and which activity was started next. A product is
 * unpaid until BillingClient.setPurchase is called for it, so a click before that must record
 * nothing. The last test checks that the expiry check reads the cached end date first and asks the
 * server only once that date has passed.
 */
package uk.co.veltebex.boogiebounce;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import uk.co.veltebex.boogiebounce.Subscriptions.ManageSubscriptionsActivity;
import uk.co.veltebex.boogiebounce.Subscriptions.SubscriptionActivity;
import uk.co.veltebex.boogiebounce.Subscriptions.SubscriptionUtils;
import uk.co.veltebex.boogiebounce.utils.Utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Subscribing, managing subscriptions and the expiry check. */
public class SubscriptionTest extends AppTestBase {

    /**
     * Prefix of every product id in the billing stub's catalogue; tests append the suffix, such as
     * "kidz".
     */
    private static final String SKU = "uk.co.boogiebouncextreme.boogiebounce.subs.";
    /**
     * Server id of the signed-in user, used to read back that user's subscriptions from the
     * server.
     */
    private int user;

    /**
     * Signs up and stores a session whose cached end date is 01/01/2099, so the expiry check
     * treats it as not yet passed.
     */
    private void signedIn() throws Exception {
        user = signUp("sam@example.com");
        storeSession(user, "sam@example.com", "01/01/2099", "1");
    }

    /**
     * Product details arrive through callbacks posted to the main looper, so this idles until the
     * adapter exists with exactly count rows, then lays the list out at 2000 so that getChildAt
     * has rows to return.
     */
    private RecyclerView products(android.app.Activity activity, int id, int count) {
        RecyclerView list = activity.findViewById(id);
        idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == count);
        layOut(list, 2000);
        return list;
    }

    @Test
    public void buyingIsUnpaidUntilThePurchaseIsMadeThenItIsRecorded() throws Exception {
        signedIn();
        SubscriptionActivity screen = open(new Intent(app, SubscriptionActivity.class).putExtra("subType", "kidz"));
        assertTrue(shadowOf((WebView) screen.findViewById(R.id.subscriptionIntro)).getLastLoadData().data.contains("Kidz category"));
        RecyclerView list = products(screen, R.id.subscriptionRecVw, 1);
        assertEquals("Kidz | £1.99 | Buy | ", visibleText(list.getChildAt(0)));

        // No purchase has been set yet, so the stub ends the flow as USER_CANCELED: no activity
        // starts and the server records nothing.
        list.getChildAt(0).findViewById(R.id.subscriptionBuyButton).performClick();
        settle();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(server.subscriptionsOf(user).isEmpty());

        // Makes the next flow for kidz paid; the returned purchase is kept so that its token can
        // be compared with the server's row.
        Purchase purchase = BillingClient.setPurchase(SKU + "kidz");
        list.getChildAt(0).findViewById(R.id.subscriptionBuyButton).performClick();
        // A paid flow starts LoggedInActivity and records the product id as the row's name and the
        // purchase token as its original.
        assertEquals(LoggedInActivity.class.getName(), nextStarted().getComponent().getClassName());
        List<JSONObject> subscriptions = server.subscriptionsOf(user);
        assertEquals(SKU + "kidz", subscriptions.get(0).getString("name"));
        assertEquals(purchase.getPurchaseToken(), subscriptions.get(0).getString("original"));
        // The acknowledgement reply is posted to the main looper, so it is checked only after
        // settling.
        settle();
        assertTrue(purchase.isAcknowledged());

        screen.onBackPressed();
        assertEquals(LoggedInActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Leaving the purchase screen with back resets the routine category filter to 0.
        assertEquals(0, prefs().getInt("routineCategoryFilterBy", -1));
    }

    @Test
    public void mainOfferListsThreeProductsAndRenewalSurvivesRecreation() throws Exception {
        signedIn();
        // With no subType the main offer lists three products.
        assertEquals(3, products(open(new Intent(app, SubscriptionActivity.class)), R.id.subscriptionRecVw, 3).getAdapter().getItemCount());

        // The -5 makes a subscription that has already ended, which the renew intro reports as
        // expired.
        subscribe(user, "allaccess_lowered", -5);
        int existing = server.subscriptionsOf(user).get(0).getInt("id");
        ActivityController<SubscriptionActivity> controller = Robolectric.buildActivity(SubscriptionActivity.class,
                new Intent(app, SubscriptionActivity.class).putExtra("subType", "renew").putExtra("subscription_id", existing)).setup();
        // Recreating checks that the renew extras and the loaded list survive a configuration
        // change.
        controller.recreate();
        SubscriptionActivity renew = controller.get();
        assertTrue(shadowOf((WebView) renew.findViewById(R.id.subscriptionIntro)).getLastLoadData().data.contains("has expired"));
        RecyclerView list = products(renew, R.id.subscriptionRecVw, 3);
        BillingClient.setPurchase(SKU + "allaccess_lowered");
        list.getChildAt(0).findViewById(R.id.subscriptionBuyButton).performClick();
        nextStarted();
        // Buying the same product again renews the existing row instead of adding a second.
        assertEquals(1, server.subscriptionsOf(user).size());
        assertEquals(0, call("POST", "/api/checkUserSubscriptions", new JSONObject().put("user_id", user), "").getInt("status"));
    }

    @Test
    public void manageListsHeldSubscriptionsAndOffersTheRest() throws Exception {
        signedIn();
        subscribe(user, "allaccess_lowered", 10);
        subscribe(user, "bands", 20);
        ManageSubscriptionsActivity manage = open(new Intent(app, ManageSubscriptionsActivity.class));
        // Both held subscriptions appear, the first showing its end date in the user-facing
        // format.
        RecyclerView held = products(manage, R.id.userSubscriptionRecVw, 2);
        String ends = Utils.getUserFriendlyDate(server.subscriptionsOf(user).get(0).getString("ends_at"));
        assertEquals("All Access | " + ends + " | ", visibleText(held.getChildAt(0)));
        // Only the products the user does not hold are offered, Strength & Tone first.
        RecyclerView offered = products(manage, R.id.manageSubscriptionsAdditionalRecVw, 2);
        assertEquals("Strength & Tone and HIIT | £0.99 | Buy | ", visibleText(offered.getChildAt(0)));

        BillingClient.setPurchase(SKU + "strengthandtone");
        offered.getChildAt(0).findViewById(R.id.subscriptionBuyButton).performClick();
        assertEquals(LoggedInActivity.class.getName(), nextStarted().getComponent().getClassName());
        // The purchase adds a third row to the two already held.
        assertEquals(3, server.subscriptionsOf(user).size());

        manage.findViewById(R.id.manageSubscriptionsManageBtn).performClick();
        // Manage opens Play's own subscription page, not an in-app screen.
        assertEquals(Uri.parse("https://play.google.com/store/account/subscriptions"), shadowOf(app).getNextStartedActivity().getData());

        // Once the user holds all four products nothing is left to offer; the list and its label
        // are hidden only after the async load, so the test idles for it.
        subscribe(user, "kidz", 20);
        ManageSubscriptionsActivity all = open(new Intent(app, ManageSubscriptionsActivity.class));
        products(all, R.id.userSubscriptionRecVw, 4);
        idleUntil(() -> all.findViewById(R.id.manageSubscriptionsAdditionalRecVw).getVisibility() == View.INVISIBLE);
        assertEquals(View.INVISIBLE, all.findViewById(R.id.userSubscriptionBuyExtraTxtVw).getVisibility());
    }

    @Test
    public void expiryCheckAsksTheServerOnlyOnceTheCachedDateHasPassed() throws Exception {
        signedIn();
        subscribe(user, "bands", 30);
        SubscriptionUtils.checkExpiredSubscriptions("Test", app);
        settle();
        // The cached date has not passed, so the stored value is left as it was.
        assertEquals("01/01/2099", prefs().getString("userSubEndDate", ""));

        // A past cached date makes the check ask the server, which replaces it because bands still
        // has 30 left, and no screen is started.
        prefs().edit().putString("userSubEndDate", "01/01/2020").commit();
        SubscriptionUtils.checkExpiredSubscriptions("Test", app);
        settle();
        assertNotEquals("01/01/2020", prefs().getString("userSubEndDate", ""));
        assertNull(shadowOf(app).getNextStartedActivity());

        // A user with no subscription and a passed date is sent to the main offer.
        storeSession(signUp("none@example.com"), "none@example.com", "01/01/2020", "1");
        SubscriptionUtils.checkExpiredSubscriptions("Test", app);
        Intent main = nextStarted();
        assertEquals(SubscriptionActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("main", main.getStringExtra("subType"));
    }
}
