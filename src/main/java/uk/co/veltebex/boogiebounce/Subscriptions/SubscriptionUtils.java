/*
 * Checks whether the signed-in user's subscription is still current and sends them to the
 * subscription screen when it is not. checkExpiredSubscriptions compares a day-only end date
 * cached in shared preferences with the current time. If that date has passed, it asks the
 * backend: status 0 re-caches the server's end date and chains to checkGoogleSubscriptions, status
 * 1 opens SubscriptionActivity in "renew" mode with the returned subscription ID, and any other
 * status opens it in "main" mode. If the cached date is still ahead, it goes straight to
 * checkGoogleSubscriptions, which posts the user ID to a second endpoint and only logs the reply.
 * Both use the same preferences file and bearer-token header as SubscriptionActivity.
 */
package uk.co.veltebex.boogiebounce.Subscriptions;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.veltebex.boogiebounce.utils.MySingleton;

/**
 * Holds only static helpers; the private constructor blocks instances.
 */
public class SubscriptionUtils {

    //Cannot be instantiated
    private SubscriptionUtils() {

    }

    /**
     * requestFrom only labels log lines. context is used for preferences, toasts, the request
     * queue and starting SubscriptionActivity.
     */
    public static void checkExpiredSubscriptions(String requestFrom, Context context) {
        Log.i("[Swof]", "Checking for expired subs from: " + requestFrom);

        SharedPreferences loginStatusPrefs = context.getSharedPreferences("BoogieBounceHomeApp", 0);
        String loggedInUserAccessToken = loginStatusPrefs.getString("loggedInUserAccessToken", "No Token");
        int loggedInUser = loginStatusPrefs.getInt("loggedInUser", 0);
        Log.i("[Swof]", "Checking for expired subs for user: " + loggedInUser);
        String accessToken = "Bearer " + loggedInUserAccessToken;

        // The default lies in the past, so a user with no cached end date always goes through the
        // server check on the first call.
        String storedDate = loginStatusPrefs.getString("userSubEndDate", "01/01/1970");
        Log.i("[Swof]", "Stored date: " + storedDate);
        // The cached value is day-first and has no time, so it parses to midnight at the start of
        // the stored day.
        SimpleDateFormat f = new SimpleDateFormat("dd/MM/yyyy", Locale.UK);

        Date d = null;
        try {
            d = f.parse(storedDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        Date nowDate = new Date();

        // Date.after is strict, but the parsed date is midnight. So the subscription counts as
        // expired from the first moment of its stored end day, not after that day ends.
        if (nowDate.after(d)) {
            Log.i("[Swof]", "Stored sub end date is expired");
            try {
                //Get the users current subscription
                URL requestSubscriptionURL = new URL("https://homeapp.reboundfit.example/api/checkUserSubscriptions");
                Log.i("[Swof]", "Check user subs API URL: " + requestSubscriptionURL);

                JSONObject postSData = new JSONObject();
                try {
                    postSData.put("user_id", loggedInUser);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                JsonObjectRequest subscriptionRequest = new JsonObjectRequest(Request.Method.POST, requestSubscriptionURL.toString(), postSData, response -> {
                    try {
                        // The server reports 0 for a valid subscription and 1 for an expired one;
                        // any other value is treated as no subscription.
                        if (response.getInt("status") == 0) {
                            Log.i("[Swof]", "There's a valid subscription in the database");

                            String subEndDate = response.getString("end_date");
                            // The server's end date and time are parsed and then re-formatted as
                            // dd/MM/yyyy, so only the day is cached for the next local comparison.
                            SimpleDateFormat f2 = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss", Locale.UK);
                            Date d2 = null;
                            try {
                                d2 = f2.parse(subEndDate);
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            SimpleDateFormat f3 = new SimpleDateFormat("dd/MM/yyyy", Locale.UK);
                            String subEndDateString = f3.format(d2);

                            // The secondary check is queued before the new end date is cached;
                            // both happen within this same response callback.
                            checkGoogleSubscriptions(requestFrom, context, loggedInUserAccessToken, loggedInUser);

                            Log.i("[Swof]", "End date: " + subEndDate);

                            SharedPreferences.Editor editor = loginStatusPrefs.edit();
                            editor.putString("userSubEndDate", subEndDateString);
                            editor.commit();

                        } else if (response.getInt("status") == 1) {
                            Log.i("[Swof]", "There's an expired sub in the db [SU]");
                            Log.i("[Swof]", response.getString("message"));
                            // The returned subscription_id goes to SubscriptionActivity, which
                            // sends it back to the server with the renewal purchase.
                            int theSubID = response.getInt("subscription_id");
                            Toast.makeText(context, response.getString("message"), Toast.LENGTH_SHORT).show();
                            Intent subscriptionIntent = new Intent(context, SubscriptionActivity.class);
                            Log.i("[Swof]", "Setting sub type to: " + "renew");
                            subscriptionIntent.putExtra("subType", "renew");
                            subscriptionIntent.putExtra("subscription_id", theSubID);
                            // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a Context
                            // that may not be an Activity.
                            subscriptionIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(subscriptionIntent);
                        } else {
                            Log.i("[Swof]", "There's no sub in the db [SU]");
                            Log.i("[Swof]", response.getString("message"));
                            Toast.makeText(context, response.getString("message"), Toast.LENGTH_SHORT).show();
                            Intent subscriptionIntent = new Intent(context, SubscriptionActivity.class);
                            // A new subscription has no existing record, so ID 0 is passed,
                            // matching SubscriptionActivity's default.
                            subscriptionIntent.putExtra("subType", "main");
                            subscriptionIntent.putExtra("subscription_id", 0);
                            subscriptionIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(subscriptionIntent);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }, error -> {
                    // A network or HTTP failure only shows a toast, and the cached end date stays
                    // unchanged.
                    Toast.makeText(context, error.getMessage(), Toast.LENGTH_SHORT).show();
                }) {
                    @Override
                    public Map<String, String> getHeaders() {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("Authorization", accessToken);
                        return params;
                    }
                };

                // Access the RequestQueue through your singleton class.
                MySingleton.getInstance(context).addToRequestQueue(subscriptionRequest);

            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        } else {
            Log.i("[Swof]", "Stored sub end date is valid");
            checkGoogleSubscriptions(requestFrom, context, loggedInUserAccessToken, loggedInUser);
        }
    }

    /**
     * Posts the user ID to the secondary-subscription endpoint. A reply with a "success" or
     * "error" object has its inner "message" logged, and any other reply logs that none were
     * found. Nothing is stored and no screen is opened.
     */
    public static void checkGoogleSubscriptions(String requestFrom, Context context, String loggedInUserAccessToken, int loggedInUser) {
        //Check for additional subscriptions
        Log.i("[Swof]", "Checking secondary subscriptions");
        Log.i("[Swof]", "Running my sub check from: " + requestFrom);
        try {
            URL requestSubscriptionURL = new URL("https://homeapp.reboundfit.example/api/checkUserGoogleSubscriptions");
            // Unlike checkExpiredSubscriptions, this takes the raw token and adds the "Bearer "
            // prefix itself, so callers must not pass an already-prefixed value.
            String accessToken = "Bearer " + loggedInUserAccessToken;

            JSONObject postSData = new JSONObject();
            try {
                postSData.put("user_id", loggedInUser);

            } catch (JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest subscriptionRequest = new JsonObjectRequest(Request.Method.POST, requestSubscriptionURL.toString(), postSData, response -> {
                Log.i("[Swof]", "[su] sub-check response: " + response.toString());
                try {
                    if (response.has("success")) {
                        Log.i("[Swof]", response.getJSONObject("success").get("message").toString());

                    } else if (response.has("error")) {
                        Log.i("[Swof]", response.getJSONObject("error").get("message").toString());

                    } else {
                        Log.i("[Swof]", "No Google subs found");
                    }
                } catch (JSONException e) {
                    Log.i("[Swof]", "Secondary sub check JSON fail");
                    e.printStackTrace();
                }

            }, error -> {
                Log.i("[Swof]", "Checking secondary subscriptions failed [SU]");
                Log.i("[Swof]", error.toString());
            }) {
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("Authorization", accessToken);
                    return params;
                }
            };

            // Access the RequestQueue through your singleton class.
            MySingleton.getInstance(context).addToRequestQueue(subscriptionRequest);

        } catch (MalformedURLException e) {
            Log.i("[Swof]", "Secondary subscriptions URL error");
            e.printStackTrace();
        }
    }
}
