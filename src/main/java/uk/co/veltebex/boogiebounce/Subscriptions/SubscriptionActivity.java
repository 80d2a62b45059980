/*
 * Shows the subscription purchase screen and records a completed purchase with the backend.
 * onCreate reads the requested subscription type and existing subscription ID from the launching
 * intent or from saved state, fills a WebView with matching HTML text, and starts a Play Billing
 * connection. When the connection succeeds, displaySubscriptions queries the SKU list for that
 * type and hands the details, with the same billingClient, to BBSubscriptionAdapter in the
 * RecyclerView. Because this activity is the client's PurchasesUpdatedListener, purchase results
 * come back to onPurchasesUpdated. There a purchased item is posted to the server with the stored
 * bearer token, and only after the server replies is the purchase acknowledged and the user sent
 * to LoggedInActivity.
 */
package uk.co.veltebex.boogiebounce.Subscriptions;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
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
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.veltebex.boogiebounce.LoggedInActivity;
import uk.co.veltebex.boogiebounce.Login.LoginActivity;
import uk.co.veltebex.boogiebounce.R;
import uk.co.veltebex.boogiebounce.ui.profile.EditProfileActivity;
import uk.co.veltebex.boogiebounce.utils.MySingleton;
import uk.co.veltebex.boogiebounce.utils.WebViewActivity;

public class SubscriptionActivity extends AppCompatActivity implements PurchasesUpdatedListener {

  /**
   * Built in setupBillingClient with this activity as its purchase listener; the adapter and
   * acknowledgePurchase both use this same instance.
   */
  BillingClient billingClient;
  /**
   * The acknowledgement outcome is only logged; nothing in the screen changes when it fails.
   */
  AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener;
  RecyclerView recyclerSubscriptions;
  WebView subscriptionsIntroWebVw;
  public SharedPreferences loginStatusPrefs;
  public SharedPreferences.Editor loginStatusPrefsEditor;
  String subscriptionIntro;
  /**
   * Drives both the intro text and the SKU query. The values "strength", "kidz", "bands",
   * "fitness" and "renew" each get their own text; "main" and any other value get the default
   * trial text and the default three-SKU list.
   */
  String subscriptionType;
  public String accessToken;
  /**
   * Stays 0 when no user is stored in preferences; sent as user_id in the purchase update.
   */
  public int loggedInUser = 0;
  public Button helpButton;
  /**
   * Stays 0 unless the launcher passes subscription_id, for example the renew path in
   * SubscriptionUtils; sent back to the server with the purchase.
   */
  int existingSubscriptionID;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_subscription);

    subscriptionType = "main";
    existingSubscriptionID = 0;

    helpButton = findViewById(R.id.subscriptionHelpButton);
    helpButton.setOnClickListener(view -> helpButtonPressed());

    loginStatusPrefs = getApplicationContext().getSharedPreferences("BoogieBounceHomeApp", 0);
    // The stored token is prefixed with "Bearer " here so it can go straight into the
    // Authorization header in onPurchasesUpdated.
    accessToken = "Bearer " + loginStatusPrefs.getString("loggedInUserAccessToken", "");
    loggedInUser = loginStatusPrefs.getInt("loggedInUser", 0);

    // A fresh launch reads the intent extras, while a recreated activity reads the bundle written
    // by onSaveInstanceState, so the type survives rotation.
    if (savedInstanceState == null) {
      Log.i("[Swof]", "Saved instance is null");
      Bundle extras = getIntent().getExtras();
      if (extras == null) {
        Log.i("[Swof]", "Extras bundle is null");
        subscriptionType = "main";
      } else {
        Log.i("[Swof]", "Reading from extras bundle");
        subscriptionType = extras.getString("subType");
        // getInt returns 0 when the extra is absent, which matches the field's default.
        existingSubscriptionID = extras.getInt("subscription_id");
      }
    } else {
      Log.i("[Swof]", "Saved instance is not null");
      // Both values were stored with putSerializable, so they are cast back from Serializable
      // here.
      subscriptionType = (String) savedInstanceState.getSerializable("subType");
      existingSubscriptionID = (Integer) savedInstanceState.getSerializable("subscription_id");
    }

    // startConnection returns at once, and the SKU query runs later from the setup callback. The
    // acknowledge listener must exist before any purchase can be acknowledged.
    setupBillingClient();
    setUpAcknowledgeListener();

    // Must run before loadData below, because it is what fills subscriptionIntro.
    setupTextBlock(subscriptionType);

    subscriptionsIntroWebVw = findViewById(R.id.subscriptionIntro);
    // A fully transparent background lets the HTML's white text show over the layout's own
    // background; the software layer goes with that transparency.
    subscriptionsIntroWebVw.setBackgroundColor(0x00000000);
    subscriptionsIntroWebVw.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    subscriptionsIntroWebVw.loadData(subscriptionIntro, "text/html", "UTF-8");

    recyclerSubscriptions = findViewById(R.id.subscriptionRecVw);
    recyclerSubscriptions.setHasFixedSize(true);
    recyclerSubscriptions.setLayoutManager(new LinearLayoutManager(this));
  }

  /**
   * Opens the same subscription help page as the subsHelpMnuItm menu entry.
   */
  private void helpButtonPressed() {
    Log.i("[Swof]", "Subscription help button pressed");
    Intent cIntent = new Intent(SubscriptionActivity.this, WebViewActivity.class);
    cIntent.putExtra("urlToOpen", "https://www.reboundfit.example/help/homeappandroidsubs");
    cIntent.putExtra("theTitle", "Subscription Help");
    cIntent.putExtra("theLayout", "webView");
    startActivity(cIntent);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);
    getMenuInflater().inflate(R.menu.logged_in_menu, menu);
    MenuCompat.setGroupDividerEnabled(menu, true);
    MenuItem item = menu.findItem(R.id.aboutMnuItm);
    item.setTitle("Version: " + "2.4.0.05");
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem) {
    // Each handled item returns true. Unmatched items return false, so the menu event stays
    // unconsumed.
    super.onOptionsItemSelected(menuItem);

    if (menuItem.getItemId() == R.id.helpMnuItm) {
      Log.i("[Swof]", "Help menu item pressed");
      Intent cIntent = new Intent(SubscriptionActivity.this, WebViewActivity.class);
      cIntent.putExtra("urlToOpen", "https://www.reboundfit.example/help/homeappandroid");
      cIntent.putExtra("theTitle", "Help");
      cIntent.putExtra("theLayout", "webView");
      startActivity(cIntent);
      return true;
    }

    if (menuItem.getItemId() == R.id.subsHelpMnuItm) {
      Log.i("[Swof]", "Subscription help menu item pressed");
      Intent cIntent = new Intent(SubscriptionActivity.this, WebViewActivity.class);
      cIntent.putExtra("urlToOpen", "https://www.reboundfit.example/help/homeappandroidsubs");
      cIntent.putExtra("theTitle", "Subscription Help");
      cIntent.putExtra("theLayout", "webView");
      startActivity(cIntent);
      return true;
    }

    if (menuItem.getItemId() == R.id.manageSubscriptionsMnuItm) {
      startActivity(new Intent(SubscriptionActivity.this, ManageSubscriptionsActivity.class));
      return true;
    }

    if (menuItem.getItemId() == R.id.editProfileMnuItm) {
      startActivity(new Intent(SubscriptionActivity.this, EditProfileActivity.class));
      return true;
    }

    if (menuItem.getItemId() == R.id.logoutMnuItm) {
      Log.i("[Swof]", "Logout menu item pressed");
      logout();
      return true;
    }

    return false;
  }

  /**
   * SharedPreferences.Editor applies clear() before the other edits in the same commit, whatever
   * the call order. So every other key, the access token included, is removed, while the two
   * values put here are written. commit() writes synchronously before LoginActivity starts.
   */
  public void logout() {
    SharedPreferences.Editor editor = loginStatusPrefs.edit();
    editor.putString("userIsLoggedIn", "false");
    editor.putInt("loggedInUser", 0);
    editor.clear();
    editor.commit();
    Toast.makeText(SubscriptionActivity.this, "Logged out", Toast.LENGTH_SHORT).show();
    startActivity(new Intent(SubscriptionActivity.this, LoginActivity.class));
  }

  /**
   * Picks the HTML by exact string match. For example, "renew" gives the expired-subscription
   * text, and "main" falls through to the final else with the trial text.
   */
  private void setupTextBlock(String theType) {
    if (theType.equals("strength")) {
      subscriptionIntro =
          "<body "
              + "style= \"color: white;\""
              + ">"
              + "<p>"
              + "To gain access to the Strength &amp; Tone and the HIIT categories requires an additional subscription of 99p per month. You can start this additional subscription after you have started a valid subscription for the main fitness category."
              + "</p>"
              + "</body>";

    } else if (theType.equals("kidz")) {
      subscriptionIntro =
          "<body "
              + "style= \"color: white;\""
              + ">"
              + "<p>"
              + "To gain access to the Kidz category requires a subscription of £1.99 per month."
              + "</p>"
              + "</body>";

    } else if (theType.equals("bands")) {
      subscriptionIntro =
          "<body "
              + "style= \"color: white;\""
              + ">"
              + "<p>"
              + "To gain access to the Bands category requires a subscription of £1.99 per month."
              + "</p>"
              + "</body>";

    } else if (theType.equals("fitness")) {
      subscriptionIntro =
          "<body "
              + "style= \"color: white;\""
              + ">"
              + "<p>"
              + "To gain access to the Fitness category requires a subscription of £1.99 per month."
              + "</p>"
              + "</body>";

    } else if (theType.equals("renew")) {
      subscriptionIntro =
          "<body "
              + "style= \"color: white;\""
              + ">"
              + "<p>"
              + "Your subscription has expired"
              + "</p>"
              + "<p>"
              + "To continue accessing the Rebound Fit routines please renew your subscription below."
              + "</p>"
              + "<p>"
              + "Access to the Rebound Fit Fitness and Conditioning routines or Bands routines requires a £1.99 per month subscription."
              + "</p>"
              + "</body>";
    } else {
      subscriptionIntro =
          "<body "
              + "style= \"color: white;\""
              + ">"
              + "<p>"
              + "To access the Rebound Fit routines please start your 30-day trial below."
              + "</p>"
              + "<p>"
              + "You can extend your trial to 90 days with a promo code redeemable at checkout in the Play Store."
              + "</p>"
              + "<p>"
              + "After your trial ends subscriptions to the Rebound Fit Fitness routines, Conditioning routines, Bands routines and Kidz routines cost £1.99 per month."
              + "</p>"
              + "</body>";
    }
  }

  /**
   * A new adapter replaces any previous one each time SKU details arrive, and it receives
   * billingClient so the listed products can use the same connection.
   */
  private void loadProductToRecyclerView(List<SkuDetails> products) {
    BBSubscriptionAdapter BBAdapter = new BBSubscriptionAdapter(SubscriptionActivity.this, products, billingClient);
    recyclerSubscriptions.setAdapter(BBAdapter);
  }

  private void setupBillingClient() {
    // Setting this activity as listener routes every purchase result to onPurchasesUpdated.
    billingClient = BillingClient.newBuilder(SubscriptionActivity.this)
            .enablePendingPurchases()
            .setListener(this)
            .build();

    BillingClientStateListener listener = new BillingClientStateListener() {
      @Override
      public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
        // Only an OK setup leads to the SKU query. Any other result shows its numeric response
        // code as a toast and leaves the list empty.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
          Toast.makeText(SubscriptionActivity.this, "Successful billing connection", Toast.LENGTH_SHORT).show();
          displaySubscriptions();
        } else {
          Toast.makeText(SubscriptionActivity.this, billingResult.getResponseCode() + "", Toast.LENGTH_SHORT).show();
        }
      }

      @Override
      public void onBillingServiceDisconnected() {
        // Only a toast is shown here; this callback does not call startConnection again.
        Toast.makeText(SubscriptionActivity.this, "Disconnected from billing", Toast.LENGTH_SHORT).show();
      }
    };

    billingClient.startConnection(listener);
  }

  private void setUpAcknowledgeListener() {
    acknowledgePurchaseResponseListener = billingResult ->
        Log.i("[Swof]", "Acknowledgement code: " + billingResult.getResponseCode() + ", message: " + billingResult.getDebugMessage());
  }

  /**
   * isReady guards against a call before or after a live connection. The default params cover the
   * three trial-era SKUs. The separate ifs below each compare against a different value, so at
   * most one replaces the default. For example, "kidz" queries only the kidz SKU, and "renew"
   * swaps the trial SKU for the non-trial all-access SKU.
   */
  private void displaySubscriptions() {
    if (billingClient.isReady()) {
      Log.i("[Swof]", "Billing Client Ready");
      SkuDetailsParams params =
              SkuDetailsParams.newBuilder()
                      .setSkusList(Arrays.asList("uk.co.boogiebouncextreme.boogiebounce.subs.allaccesstmfreetrial_lower", "uk.co.boogiebouncextreme.boogiebounce.subs.bands", "uk.co.boogiebouncextreme.boogiebounce.subs.kidz"))
                      .setType(BillingClient.SkuType.SUBS)
                      .build();

      if (subscriptionType.equals("renew")) {
        params = SkuDetailsParams.newBuilder()
            .setSkusList(Arrays.asList("uk.co.boogiebouncextreme.boogiebounce.subs.allaccess_lowered", "uk.co.boogiebouncextreme.boogiebounce.subs.bands", "uk.co.boogiebouncextreme.boogiebounce.subs.kidz"))
            .setType(BillingClient.SkuType.SUBS)
            .build();
      }

      if (subscriptionType.equals("strength")) {
        params = SkuDetailsParams.newBuilder()
            .setSkusList(Arrays.asList("uk.co.boogiebouncextreme.boogiebounce.subs.strengthandtone"))
            .setType(BillingClient.SkuType.SUBS)
            .build();
      }

      if (subscriptionType.equals("fitness")) {
        params = SkuDetailsParams.newBuilder()
            .setSkusList(Arrays.asList("uk.co.boogiebouncextreme.boogiebounce.subs.allaccess_lowered"))
            .setType(BillingClient.SkuType.SUBS)
            .build();
      }

      if (subscriptionType.equals("bands")) {
        params = SkuDetailsParams.newBuilder()
            .setSkusList(Arrays.asList("uk.co.boogiebouncextreme.boogiebounce.subs.bands"))
            .setType(BillingClient.SkuType.SUBS)
            .build();
      }

      if (subscriptionType.equals("kidz")) {
        params = SkuDetailsParams.newBuilder()
            .setSkusList(Arrays.asList("uk.co.boogiebouncextreme.boogiebounce.subs.kidz"))
            .setType(BillingClient.SkuType.SUBS)
            .build();
      }

      // The result arrives asynchronously; only an OK response fills the RecyclerView, and other
      // codes just show a toast.
      billingClient.querySkuDetailsAsync(params, ((billingResult, skuDetailsList) -> {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
          Log.i("[Swof]", "Loading product details");
          loadProductToRecyclerView(skuDetailsList);
        } else {
          Log.i("[Swof]", "Cannot query product");
          Toast.makeText(SubscriptionActivity.this, "Cannot query product", Toast.LENGTH_SHORT).show();
        }
      }));
    } else {
      Log.i("[Swof]", "Billing Client Not Ready");
      Toast.makeText(SubscriptionActivity.this, "Billing client not ready", Toast.LENGTH_SHORT).show();
    }
  }

  @Override
  public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {
    Log.i("[Swof]", "Purchases updated");
    if (purchases != null) {
      Log.i("[Swof]", "Purchase data:" + purchases.toString());
    }

    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
      // Only the first purchase in the list is processed.
      Purchase purchase = purchases.get(0);

      String purchaseData = purchase.getOriginalJson();
      Log.i("[Swof]", "Purchase data: " + purchaseData);

      // Purchases in any other state, such as pending, get no server update and no acknowledgement
      // here.
      if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
        String theOrderID = purchase.getOrderId();
        String theOrderToken = purchase.getPurchaseToken();
        String theSubName = purchase.getSku();

        //Get string version date in SQL format
        long purchaseDateLong = purchase.getPurchaseTime();
        int purchaseDateInt = (int) purchase.getPurchaseTime();
        String purchaseDateString = DateFormat.format("yyyy-MM-ddTHH:mm:ss", new Date(purchaseDateLong)).toString();

        Log.i("[Swof]", "Purchase Date returned: " + purchaseDateLong);
        Log.i("[Swof]", "Purchase Date: " + purchaseDateString);
        Log.i("[Swof]", "Purchase Date as int: " + purchaseDateInt);

        //Get subscription end date in SQL format. Add 5 minutes to start date
        Calendar c = Calendar.getInstance();
        // The end date is the purchase time plus five minutes, formatted "yyyy-MM-dd HH:mm:ss".
        // For example, a purchase at 14:58:30 gives an ends_at time of 15:03:30.
        c.setTimeInMillis(purchaseDateLong);
        c.add(Calendar.MINUTE, 5);
        long subscriptionEndDateLong = c.getTimeInMillis();
        String subscriptionEndDateString = DateFormat.format("yyyy-MM-dd HH:mm:ss", new Date(subscriptionEndDateLong)).toString();

        Log.i("[Swof]", "The order ID: " + theOrderID);
        Log.i("[Swof]", "The order token: " + theOrderToken);
        Log.i("[Swof]", "The sub name: " + theSubName);
        Log.i("[Swof]", "The expiry date: " + subscriptionEndDateString);

        try {
          URL requestURL = new URL("https://homeapp.reboundfit.example/api/updateUserSubscription");
          Log.i("[Swof]", "Subscription update URL: " + requestURL);

          JSONObject postData = new JSONObject();

          // A JSONException is only logged, so the request below is still sent with whatever
          // fields were added before the failure.
          try {
            Log.i("[Swof]", "Preparing update data");
            postData.put("user_id", loggedInUser);
            postData.put("platform", "android");
            postData.put("transaction", purchase.getOrderId());
            postData.put("original", purchase.getPurchaseToken());
            postData.put("subscription_name", purchase.getSku());
            postData.put("subscription_id", existingSubscriptionID);
            postData.put("ends_at", subscriptionEndDateString);
            postData.put("version", 2.4f);
            Log.i("[Swof]", "Update data prepared");

          } catch (JSONException e) {
            Log.i("[Swof]", "Subscription update data preparation failed");
            e.printStackTrace();
          }

          // On a server reply, the "message" field is shown first. If that field is missing,
          // getString throws, and the acknowledgement and navigation below are skipped.
          // Acknowledging only after the server answers means the backend has recorded the order
          // before the purchase is acknowledged.
          JsonObjectRequest subscriptionRequest = new JsonObjectRequest(Request.Method.POST, requestURL.toString(), postData, response -> {
            try {
              Log.i("[Swof]", "Sub response: " + String.valueOf(response));
              String message = response.getString("message");
              Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();

              if (!purchase.isAcknowledged()) {
                acknowledgePurchase(purchase.getPurchaseToken());
              } else {
                Log.i("[Swof]", "Purchase is acknowledged already");
              }

              Toast.makeText(SubscriptionActivity.this, "Subscription successful", Toast.LENGTH_SHORT).show();
              startActivity(new Intent(getApplicationContext(), LoggedInActivity.class));

            } catch (JSONException e) {
              Log.i("[Swof]", "JSON Error: " + e.getLocalizedMessage());
              e.printStackTrace();
            }
          }, error -> {
            Log.i("[Swof]", "Subscription update error: " + error.getMessage());
            Toast.makeText(getApplicationContext(), error.getMessage(), Toast.LENGTH_SHORT).show();
          }) {
            // Volley asks for headers when it sends the request; this adds the bearer token read
            // in onCreate.
            @Override
            public Map<String, String> getHeaders() {
              Map<String, String> params = new HashMap<String, String>();
              params.put("Authorization", accessToken);
              return params;
            }
          };

          // Access the RequestQueue through your singleton class.
          MySingleton.getInstance(this).addToRequestQueue(subscriptionRequest);

        } catch (MalformedURLException e) {
          Log.i("[Swof]", "Sub update malformed URL exception");
          e.printStackTrace();
        }
      }
    } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
      Log.i("[Swof]", "User cancelled purchase");

    } else {
      // Handle any other error codes.
      Log.i("[Swof]", "Unknown purchase error");
    }
  }

  /**
   * Acknowledges a purchase by its token through the shared client; the result goes to the
   * listener set up in setUpAcknowledgeListener.
   */
  private void acknowledgePurchase(String purchaseToken) {
    Log.i("[Swof]", "Acknowledging purchase");
    AcknowledgePurchaseParams acknowledgePurchaseParams =
        AcknowledgePurchaseParams.newBuilder()
            .setPurchaseToken(purchaseToken)
            .build();
    billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
  }

  @Override
  public void onBackPressed() {
    Log.i("[Swof]", "Back button pressed (subscription)");
    loginStatusPrefsEditor = loginStatusPrefs.edit();
    loginStatusPrefsEditor.putInt("routineCategoryFilterBy", 0);  //Set default category filter in prefs
    loginStatusPrefsEditor.commit();

    startActivity(new Intent(getApplicationContext(), LoggedInActivity.class));
  }

  @Override
  protected void onSaveInstanceState(@NonNull Bundle outState) {
    // Stores both values under the same keys the recreation branch of onCreate reads.
    super.onSaveInstanceState(outState);
    outState.putSerializable("subType", subscriptionType);
    outState.putSerializable("subscription_id", existingSubscriptionID);
  }
}
