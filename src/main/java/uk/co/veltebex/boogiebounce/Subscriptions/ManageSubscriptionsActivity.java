/*
 * Shows the logged-in user's current subscriptions, fetched from the app's server, and offers to
 * buy the Play subscriptions they do not yet hold. onCreate reads the user id and bearer token
 * from shared preferences, then getUserSubscriptions posts the user id. Its success handler fills
 * the list and records each subscription name in loadedSubscriptions, and only then starts the
 * billing client, so displaySubscriptions can compare Play product ids against what the server
 * returned. Purchase results arrive in onPurchasesUpdated, which reports the first purchase to the
 * server with an expiry one month after purchase, then acknowledges it and opens the logged-in
 * home screen.
 */
package uk.co.veltebex.boogiebounce.Subscriptions;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MenuCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.veltebex.boogiebounce.LoggedInActivity;
import uk.co.veltebex.boogiebounce.Login.LoginActivity;
import uk.co.veltebex.boogiebounce.R;
import uk.co.veltebex.boogiebounce.ui.profile.EditProfileActivity;
import uk.co.veltebex.boogiebounce.utils.MySingleton;
import uk.co.veltebex.boogiebounce.utils.Utils;
import uk.co.veltebex.boogiebounce.utils.WebViewActivity;

/**
 * Registered as the billing client's purchase listener in setupBillingClient, so purchase results
 * from that client come back to onPurchasesUpdated here.
 */
public class ManageSubscriptionsActivity extends AppCompatActivity implements PurchasesUpdatedListener {

    public SharedPreferences loginStatusPrefs;
    /**
     * Defaults to 0 when no user id is stored; the stored value is what both server requests send
     * as user_id.
     */
    public int loggedInUser = 0;
    /**
     * Holds "Bearer " plus the stored token, and is sent only as the Authorization header of the
     * subscription update request.
     */
    public String accessToken;
    public Button manageSubscriptionBtn;
    JSONArray subscriptionsArray;
    BillingClient billingClient;
    /**
     * Null until setUpAcknowledgeListener runs in the subscriptions response, which happens before
     * any purchase can reach acknowledgePurchase.
     */
    AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener;
    /**
     * Shows the purchasable products; it gets an adapter only once product details come back from
     * Play.
     */
    RecyclerView recyclerSubscriptions;
    TextView buyExtraSubsTxtVw;
    private UserSubscriptionModel userSubscription;
    private UserSubscriptionListAdapter userSubscriptionListAdapter;
    /**
     * The adapter holds this same list, so rows appear only after rows are added here and the
     * adapter is notified.
     */
    private final List<UserSubscriptionModel> userSubscriptionsList = new ArrayList<>();
    /**
     * Play product ids the user does not hold; displaySubscriptions appends to it and never clears
     * it.
     */
    private final List<String> additionalSubscriptionsList = new ArrayList<>();
    /**
     * The server's "name" value for each held subscription, checked against Play product ids to
     * decide what to offer.
     */
    ArrayList<String> loadedSubscriptions = new ArrayList<>();
    /**
     * Sent as subscription_id in the update body; nothing in this class assigns it, so it goes out
     * as 0.
     */
    int existingSubscriptionID = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_subscriptions);

        SubscriptionUtils.checkExpiredSubscriptions("Manage subscriptions", this);

        buyExtraSubsTxtVw = findViewById(R.id.userSubscriptionBuyExtraTxtVw);

        RecyclerView userSubscriptionRecView = this.findViewById(R.id.userSubscriptionRecVw);
        // The adapter gets the still-empty list, which getUserSubscriptions fills once the server
        // replies.
        userSubscriptionListAdapter = new UserSubscriptionListAdapter(userSubscriptionsList, ManageSubscriptionsActivity.this);
        userSubscriptionRecView.setHasFixedSize(true);
        userSubscriptionRecView.setLayoutManager(new LinearLayoutManager(this));
        userSubscriptionRecView.setAdapter(userSubscriptionListAdapter);

        // With no stored token the header becomes "Bearer " followed by an empty string.
        loginStatusPrefs = getApplicationContext().getSharedPreferences("BoogieBounceHomeApp", Context.MODE_PRIVATE);
        loggedInUser = loginStatusPrefs.getInt("loggedInUser", 0);
        String accessTokenType = "Bearer ";
        accessToken = accessTokenType + loginStatusPrefs.getString("loggedInUserAccessToken", "");

        manageSubscriptionBtn = findViewById(R.id.manageSubscriptionsManageBtn);
        // Opens the Play subscription page rather than changing anything in this app.
        manageSubscriptionBtn.setOnClickListener(view -> manageGooglePlaySubscriptions());

        // The request completes asynchronously, and billing setup, which needs
        // recyclerSubscriptions, starts only from its response.
        getUserSubscriptions();

        recyclerSubscriptions = findViewById(R.id.manageSubscriptionsAdditionalRecVw);
        recyclerSubscriptions.setHasFixedSize(true);
        recyclerSubscriptions.setLayoutManager(new LinearLayoutManager(this));
    }

    /**
     * Posts {"user_id": loggedInUser} and expects a "subscriptions" array whose objects carry
     * user_id, id, friendlyName, trial_ends_at, ends_at and name. A missing key throws
     * JSONException, which stops the loop, leaves any rows already added without a notify, and
     * skips billing setup entirely. A network error shows only a toast with the error message.
     */
    private void getUserSubscriptions() {
        try {
            URL getUserSubscriptionsURL = new URL("https://homeapp.boogiebounce.com/api/getUserSubscriptions");
            Log.i("[Swof]", "Get user subscriptions URL: " + getUserSubscriptionsURL);
            JSONObject body = new JSONObject();
            try {
                body.put("user_id", loggedInUser);

            } catch (JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST,
                    getUserSubscriptionsURL.toString(), body,
                    response -> {
                        try {
                            Log.i("[Swof]", "Sub response: " + (response));
                            // Throws JSONException if the response has no "subscriptions" array,
                            // so an empty array is the only way to reach billing setup with
                            // nothing held.
                            subscriptionsArray = response.getJSONArray("subscriptions");

                            for (int i = 0; i < subscriptionsArray.length(); i++) {

                                JSONObject selectedUserSub = subscriptionsArray.getJSONObject(i);
                                int subUserID = selectedUserSub.getInt("user_id");
                                int subID = selectedUserSub.getInt("id");
                                String userSubscriptionFriendlyName = selectedUserSub.getString("friendlyName");
                                String subTrialEndsAt = selectedUserSub.getString("trial_ends_at");
                                String subEnds = selectedUserSub.getString("ends_at");

                                Log.i("[Swof]", "User subscription: " + userSubscriptionFriendlyName);

                                // Both end dates are reformatted for display; the raw strings are
                                // not kept in the model.
                                String trialEndsDate = Utils.getUserFriendlyDate(subTrialEndsAt);
                                String endsDate = Utils.getUserFriendlyDate(subEnds);


                                String existingSubscriptionName = selectedUserSub.getString("name");
                                // The name, not the friendly name, is what displaySubscriptions
                                // matches against Play product ids.
                                loadedSubscriptions.add(existingSubscriptionName);

                                userSubscription = new UserSubscriptionModel(subUserID, subID, userSubscriptionFriendlyName, trialEndsDate, endsDate);
                                userSubscriptionsList.add(userSubscription);
                            }
                            // One notify after the loop refreshes the whole list at once.
                            userSubscriptionListAdapter.notifyDataSetChanged();

                            // Billing starts only after loadedSubscriptions is complete, because
                            // displaySubscriptions runs from the billing connection callback and
                            // decides what to offer from that list.
                            setupBillingClient();

                            // The listener is set here, straight after the connection starts, so
                            // it exists before any purchase can be acknowledged.
                            setUpAcknowledgeListener();

                        } catch (JSONException e) {
                            Log.i("[Swof]", "User subscriptions JSON Error: " + e.getLocalizedMessage());
                            e.printStackTrace();
                        }
                    },
                    error -> Toast.makeText(getApplicationContext(), error.getMessage(), Toast.LENGTH_SHORT).show());

            // Access the RequestQueue through your singleton class.
            MySingleton.getInstance(this).addToRequestQueue(jsonObjReq);

        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

    }

    // Function to build intent to open the web page for Google Play Managing Subscriptions
    private void manageGooglePlaySubscriptions() {
        // ACTION_VIEW on a web address lets whichever installed app handles it open the page;
        // startActivity throws ActivityNotFoundException if none does.
        Intent openSubscriptionIntent = new Intent(Intent.ACTION_VIEW);
        openSubscriptionIntent.setData(Uri.parse("https://play.google.com/store/account/subscriptions"));
        startActivity(openSubscriptionIntent);

    }

    /**
     * Pending purchases are enabled on the builder, and this activity is the listener for purchase
     * results.
     */
    private void setupBillingClient() {
        billingClient = BillingClient.newBuilder(this)
                .enablePendingPurchases()
                .setListener(this)
                .build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                // Only an OK setup result goes on to query products; any other result shows its
                // numeric response code in a toast.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    displaySubscriptions();
                } else {
                    Toast.makeText(ManageSubscriptionsActivity.this, "" + billingResult.getResponseCode(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // A dropped connection is only reported; nothing here reconnects, so later product
                // queries or acknowledgements would need a new connection.
                Toast.makeText(ManageSubscriptionsActivity.this, "Disconnected from billing", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Builds the list of product ids the user does not hold and asks Play for their details. For
     * example, if the server returned only the strength-and-tone subscription, the list becomes
     * the main all-access product, bands and kidz, and three ids are queried. If all are held, the
     * list is empty and the product list and its heading are hidden instead.
     */
    private void displaySubscriptions() {
        if (billingClient.isReady()) {
            Log.i("[Swof]", "Billing Client Ready");

            Log.i("[Swof]", "The loaded list: " + loadedSubscriptions.toString());

            // The main product is offered only if neither the lowered-price nor the free-trial
            // variant is held, so holding either one counts as holding the main subscription.
            if (!loadedSubscriptions.contains("uk.co.boogiebouncextreme.boogiebounce.subs.allaccess_lowered")
                    && !loadedSubscriptions.contains("uk.co.boogiebouncextreme.boogiebounce.subs.allaccessfreetrial_lower")) {
                Log.i("[Swof]", "Adding main subscription to list");
                additionalSubscriptionsList.add("uk.co.boogiebouncextreme.boogiebounce.subs.allaccess_lowered");
            } else {
                Log.i("[Swof]", "Main subscription in list");
            }
            if (!loadedSubscriptions.contains("uk.co.boogiebouncextreme.boogiebounce.subs.strengthandtone")) {
                Log.i("[Swof]", "Adding S&T subscription to list");
                additionalSubscriptionsList.add("uk.co.boogiebouncextreme.boogiebounce.subs.strengthandtone");
            } else {
                Log.i("[Swof]", "S&T subscription in list");
            }

            if (!loadedSubscriptions.contains("uk.co.boogiebouncextreme.boogiebounce.subs.bands")) {
                Log.i("[Swof]", "Adding Bands subscription to list");
                additionalSubscriptionsList.add("uk.co.boogiebouncextreme.boogiebounce.subs.bands");
            } else {
                Log.i("[Swof]", "Bands subscription in list");
            }

            if (!loadedSubscriptions.contains("uk.co.boogiebouncextreme.boogiebounce.subs.kidz")) {
                Log.i("[Swof]", "Adding Kidz subscription to list");
                additionalSubscriptionsList.add("uk.co.boogiebouncextreme.boogiebounce.subs.kidz");
            } else {
                Log.i("[Swof]", "Kidz subscription in list");
            }

            Log.i("[Swof]", "The list: " + additionalSubscriptionsList.toString());

            int listCount = additionalSubscriptionsList.size();
            // The params are built even for an empty list but are used only when at least one id
            // is present.
            SkuDetailsParams skuDetailsParams = SkuDetailsParams.newBuilder().setSkusList(additionalSubscriptionsList)
                    .setType(BillingClient.SkuType.SUBS)
                    .build();

            if (listCount > 0) {
                // The callback passes the returned SkuDetails list to loadProductToRecyclerView; a
                // failed query only logs and shows a toast.
                billingClient.querySkuDetailsAsync(skuDetailsParams, (billingResult, list) -> {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        Log.i("[Swof]", "Loading product details");
                        loadProductToRecyclerView(list);
                    } else {
                        Log.i("[Swof]", "Cannot query product");
                        Toast.makeText(this, "Cannot query product", Toast.LENGTH_SHORT).show();
                    }
                });
            } else {
                // INVISIBLE, not GONE, so the views keep their space in the layout.
                recyclerSubscriptions.setVisibility(View.INVISIBLE);
                buyExtraSubsTxtVw.setVisibility(View.INVISIBLE);
            }

        } else {
            Log.i("[Swof]", "Billing Client Not Ready");
            Toast.makeText(this, "Billing client not ready", Toast.LENGTH_SHORT).show();
        }
    }

    private void loadProductToRecyclerView(List<SkuDetails> skuDetailsList) {
        // A fresh adapter replaces any earlier one, and it receives the connected billing client
        // so its rows work with the same connection whose results reach onPurchasesUpdated.
        BBManageSubscriptionsAdapter bbManageSubscriptionsAdapter = new BBManageSubscriptionsAdapter(this, skuDetailsList, billingClient);
        recyclerSubscriptions.setAdapter(bbManageSubscriptionsAdapter);

    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
        Log.i("[Swof]", "Purchases updated");
        if (purchases != null) {
            Log.i("[Swof]", "Purchase data:" + purchases.toString());
        }

        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            if (purchases == null || purchases.isEmpty()) {
                return;
            }
            Purchase purchase = purchases.get(0);

            // Check purchased state.
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {

                // Get the order ID from purchase.
                String androidOrderId = purchase.getOrderId();

                // Get the purchase token from purchase.
                String androidOrderToken = purchase.getPurchaseToken();

                // Get the subscription name from purchase.
                String androidSubName = purchase.getSku();

                // Get the time of the purchase.
                long purchaseDate = purchase.getPurchaseTime();

                int purchaseDateInt = (int) purchase.getPurchaseTime();

                CharSequence prettyDate = DateFormat.format("yyyy-MM-ddTHH:mm:ss", new Date(purchaseDate));

                Log.i("[Swof]", "Purchase Date returned: " + purchaseDate);
                Log.i("[Swof]", "Purchase Date: " + prettyDate);
                Log.i("[Swof]", "Purchase Date as int: " + purchaseDateInt);

                // Create a Calendar instance and set the time to our date.
                Calendar calendar = Calendar.getInstance();
                // The expiry is worked out on the device: purchase time plus one calendar month in
                // the default time zone. Calendar clamps the day, so a purchase on the 31st of a
                // month followed by a 30-day month expires on the 30th.
                calendar.setTimeInMillis(purchaseDate);

                // Add one month to the calendar.
                calendar.add(Calendar.MONTH, 1);

                // Get the time the subscription will expire.
                long expiryDate = calendar.getTimeInMillis();

                // Format it to a user-friendly date.
                String subscriptionExpiryDate = DateFormat.format("yyyy-MM-dd HH:mm:ss", new Date(expiryDate)).toString();

                Log.i("[Swof]", "The order ID: " + androidOrderId);
                Log.i("[Swof]", "The order token: " + androidOrderToken);
                Log.i("[Swof]", "The sub name: " + androidSubName);
                Log.i("[Swof]", "The expiry date: " + subscriptionExpiryDate);

                // Send our subscription info to our endpoint which updates our subscription table

                try {
                    // The body reports the order id, purchase token, product id and computed
                    // expiry for this user to the server.
                    URL editSubscriptionURL = new URL("https://homeapp.boogiebounce.com/api/updateUserSubscription");
                    Log.i("[Swof]", "Subscription update URL: " + editSubscriptionURL);
                    JSONObject body = new JSONObject();
                    try {
                        body.put("user_id", loggedInUser);
                        body.put("platform", "android");
                        body.put("transaction", androidOrderId);
                        body.put("original", androidOrderToken);
                        body.put("subscription_name", androidSubName);
                        body.put("subscription_id", existingSubscriptionID);
                        body.put("ends_at", subscriptionExpiryDate);
                        body.put("version", 2.4f);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST,
                            editSubscriptionURL.toString(), body,
                            response -> {
                                try {
                                    Log.i("[Swof]", "Sub response: " + (response));
                                    String successMessage = response.getString("message");
                                    Toast.makeText(getApplicationContext(), successMessage, Toast.LENGTH_SHORT).show();

                                    // Acknowledgement happens only after the server's response
                                    // contains a "message"; if it does not, JSONException skips
                                    // both acknowledgement and the move to the home screen.
                                    if (!purchase.isAcknowledged()) {
                                        acknowledgePurchase(purchase.getPurchaseToken());
                                    }

                                    Toast.makeText(this, "Subscription successful", Toast.LENGTH_SHORT).show();
                                    // The home screen is started on top; this activity is not
                                    // finished here.
                                    startActivity(new Intent(getApplicationContext(), LoggedInActivity.class));

                                } catch (JSONException e) {
                                    Log.i("[Swof]", "JSON Error: " + e.getLocalizedMessage());
                                    e.printStackTrace();
                                }
                            },
                            error -> Toast.makeText(getApplicationContext(), error.getMessage(), Toast.LENGTH_SHORT).show()) {
                        // Only this update request adds the bearer header; the subscriptions fetch
                        // above sends none.
                        @Override
                        public Map<String, String> getHeaders() {
                            Map<String, String> headers = new HashMap<>();
                            headers.put("Authorization", accessToken);
                            return headers;
                        }
                    };

                    // Access the RequestQueue through your singleton class.
                    MySingleton.getInstance(this).addToRequestQueue(jsonObjReq);

                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }


            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            // Cancellation needs no server call, so it is only logged.
            Log.i("[Swof]", "User cancelled purchase");
        } else {
            Log.i("[Swof]", "Unknown purchase error");
        }
    }

    /**
     * Sends the purchase token to Play; the result goes to acknowledgePurchaseResponseListener,
     * which only logs it.
     */
    private void acknowledgePurchase(String purchaseToken) {
        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchaseToken)
                .build();
        billingClient.acknowledgePurchase(params, acknowledgePurchaseResponseListener);
    }

    private void setUpAcknowledgeListener() {
        // Logs the response code and debug message; a failed acknowledgement is not retried here.
        acknowledgePurchaseResponseListener = billingResult -> Log.i("[Swof]",
                "Acknowledgement code: " + billingResult.getResponseCode() + ", message: " + billingResult.getDebugMessage());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is the same one used by the logged-in screens, with the About item's title
        // replaced by the version text.
        super.onCreateOptionsMenu(menu);

        // Inflate the menu and add items to the action bar, if present.
        getMenuInflater().inflate(R.menu.logged_in_menu, menu);

        // Setup the menu group.
        MenuCompat.setGroupDividerEnabled(menu, true);

        // Display the version of the app in the popup menu
        menu.findItem(R.id.aboutMnuItm).setTitle("Version: " + "2.4.0.05");

        // Returning true makes the menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The parent's result is ignored; every handled item returns true itself.
        super.onOptionsItemSelected(item);

        int id = item.getItemId();

        if (id == R.id.helpMnuItm) {
            Log.i("[Swof]", "Help menu item pressed");
            // Help pages open inside the app's web view screen, which takes the page address, a
            // title and a layout name as extras.
            Intent openLoggedInHelpWeb = new Intent(ManageSubscriptionsActivity.this, WebViewActivity.class);
            openLoggedInHelpWeb.putExtra("urlToOpen", "https://www.boogiebounce.com/help/homeappandroid");
            openLoggedInHelpWeb.putExtra("theTitle", "Help");
            openLoggedInHelpWeb.putExtra("theLayout", "webView");
            startActivity(openLoggedInHelpWeb);
            return true;
        } else if (id == R.id.subsHelpMnuItm) {
            Log.i("[Swof]", "Subscription help menu item pressed");
            Intent openLoggedInSubscriptionHelpWeb = new Intent(ManageSubscriptionsActivity.this, WebViewActivity.class);
            openLoggedInSubscriptionHelpWeb.putExtra("urlToOpen", "https://www.boogiebounce.com/help/homeappandroidsubs");
            openLoggedInSubscriptionHelpWeb.putExtra("theTitle", "Subscription Help");
            openLoggedInSubscriptionHelpWeb.putExtra("theLayout", "webView");
            startActivity(openLoggedInSubscriptionHelpWeb);
            return true;
        } else if (id == R.id.manageSubscriptionsMnuItm) {
            // Starts a new instance of this same screen on top of the current one, which reloads
            // subscriptions from the server.
            startActivity(new Intent(ManageSubscriptionsActivity.this, ManageSubscriptionsActivity.class));
            return true;
        } else if (id == R.id.editProfileMnuItm) {
            startActivity(new Intent(ManageSubscriptionsActivity.this, EditProfileActivity.class));
            return true;
        } else if (id == R.id.logoutMnuItm) {
            Log.i("[Swof]", "Logout menu item pressed");
            logout();
            return true;
        }
        // Unhandled item ids return false so default handling can take place.
        return false;
    }

    /**
     * Editor.clear() is applied before the puts when the edit commits, so all stored keys, the
     * token included, are removed and only userIsLoggedIn "false" and loggedInUser 0 remain.
     * commit() writes synchronously, so the login screen already sees the cleared state.
     */
    public void logout() {
        //Update shared preferences
        SharedPreferences.Editor editor = loginStatusPrefs.edit();
        editor.putString("userIsLoggedIn", "false");
        editor.putInt("loggedInUser", 0);
        editor.clear();
        editor.commit();
        Toast.makeText(ManageSubscriptionsActivity.this, "Logged out", Toast.LENGTH_SHORT).show();
        startActivity(new Intent(ManageSubscriptionsActivity.this, LoginActivity.class));
    }
}
