/*
 * Routes the app at launch. It sets the theme, starts Sentry, Twitter and Facebook, makes sure a
 * device token exists, and starts an asynchronous Firebase token check whose result
 * LoggedInActivity later reads. It then routes on the stored login flag. A logged-out user goes to
 * LoginActivity. A logged-in user whose stored subscription end date is still ahead goes straight
 * to LoggedInActivity. Otherwise the server is asked about subscriptions, and its reply picks
 * LoggedInActivity or SubscriptionActivity, with a renewal or a new subscription. Every value is
 * read from and written to one shared preferences file.
 */
package uk.co.veltebex.boogiebounce;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.facebook.FacebookSdk;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.twitter.sdk.android.core.Twitter;

import io.sentry.android.core.SentryAndroid;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.veltebex.boogiebounce.Login.LoginActivity;
import uk.co.veltebex.boogiebounce.Subscriptions.SubscriptionActivity;
import uk.co.veltebex.boogiebounce.Subscriptions.SubscriptionUtils;
import uk.co.veltebex.boogiebounce.utils.MySingleton;

public class MainActivity extends AppCompatActivity {

    public static final String AWS_BUCKET = "https://assets.fitvendor.example/";
    public static final float APP_VERSION = 2.4f;
    public static final String PACKAGE_NAME = "uk.co.veltebex.boogiebounce";
    public static final int STORAGE_PERMISSION_CODE = 100;

    SharedPreferences loginStatusPrefs;
    SharedPreferences.Editor loginStatusPrefsEditor;
    public String newFirebaseToken, existingFirebaseToken;

    public int loggedInUser = 0;
    public String loggedInUserAccessToken = "NoToken";
    public String deviceToken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The theme must be set before super.onCreate so that the window and views created
        // afterwards use it.
        setTheme(R.style.AppTheme);

        super.onCreate(savedInstanceState);

        // The environment comes from BuildConfig, so events are tagged with the build's
        // sentryEnvironment value.
        SentryAndroid.init(this,options -> {
            options.setDsn("https://PUBLIC_KEY@sentry.io/PROJECT_ID");
            options.setEnvironment(BuildConfig.sentryEnvironment);
        });

        Twitter.initialize(this);
        FacebookSdk.sdkInitialize(getApplicationContext());

        loginStatusPrefs = getApplicationContext().getSharedPreferences("BoogieBounceHomeApp", Context.MODE_PRIVATE);
        // The empty default means a missing flag routes to login, since only the exact string
        // "true" counts as logged in.
        String loggedInState = loginStatusPrefs.getString("userIsLoggedIn","");

        Log.i("[Swof]", "Logged-in state: " + loggedInState);

        // Check if we have a device token and if not generate a new one
        deviceToken = loginStatusPrefs.getString("BBDeviceToken", "");
        // An empty value means no token is stored. A random UUID is uppercased (36 characters with
        // hyphens), stored once and reused on later launches. LoggedInActivity sends it as the
        // bearer token, and logout clears it.
        if(deviceToken.equals("")) {
            deviceToken = UUID.randomUUID().toString().toUpperCase();
            Log.i("[Swof]", "New device token generated");
            loginStatusPrefsEditor = loginStatusPrefs.edit();
            loginStatusPrefsEditor.putString("BBDeviceToken", deviceToken);
            // commit writes synchronously, so the token is stored before any later screen reads
            // it.
            loginStatusPrefsEditor.commit();
        }

        // Read before the asynchronous call, so the callback compares against the value stored at
        // launch.
        existingFirebaseToken = loginStatusPrefs.getString("FirebaseToken","");
        // This callback can run after the routing below has already started another activity.
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
            @Override
            public void onComplete(@NonNull Task<InstanceIdResult> task) {
                // On failure neither FirebaseToken nor FirebaseTokenStatus is touched, so any
                // earlier status stays.
                if (!task.isSuccessful()) {
                    Log.w("[Swof]", "getInstanceId failed", task.getException());
                    return;
                }

                // Get the Instance ID token
                newFirebaseToken = task.getResult().getToken();
                String msg = getString(R.string.msg_token_fmt, newFirebaseToken);
                Log.d("[Swof]", msg);

                // On a first launch existingFirebaseToken is "", so any received token counts as
                // new and is marked "updated". An equal token is marked "unchanged", which makes
                // LoggedInActivity skip the upload.
                if(!newFirebaseToken.equals(existingFirebaseToken)) {
                    loginStatusPrefsEditor = loginStatusPrefs.edit();
                    loginStatusPrefsEditor.putString("FirebaseToken", newFirebaseToken);
                    loginStatusPrefsEditor.putString("FirebaseTokenStatus", "updated");
                    loginStatusPrefsEditor.commit();
                }
                else {
                    loginStatusPrefsEditor = loginStatusPrefs.edit();
                    loginStatusPrefsEditor.putString("FirebaseTokenStatus", "unchanged");
                    loginStatusPrefsEditor.commit();
                }

            }
        });

        // Check if the user is logged in and take them to LoggedInActivity
        // or send them to the LoginActivity
        if(loggedInState.equals("true")) {

            // User is logged in so record that here
            loggedInUser = loginStatusPrefs.getInt("loggedInUser", 0);
            // This token is passed to SubscriptionUtils.checkGoogleSubscriptions when the server
            // reports a valid subscription.
            loggedInUserAccessToken = loginStatusPrefs.getString("loggedInUserAccessToken", "No Token");
            Log.i("[Swof]", "User is logged in: " + loggedInUser);

            // Check if the stored date of the user sub expiry date has passed
            final String getDateFromDB = loginStatusPrefs.getString("userSubEndDate", "01/01/1970");
            // A missing end date falls back to the epoch, which is always in the past, so such a
            // user always takes the server check.
            Log.i("[Swof]", "Stored date: " +getDateFromDB);

            // Stored dates use dd/MM/yyyy. Parsing gives midnight at the start of that day in the
            // default time zone, so on the end day itself currentDate.after is already true and
            // the server check runs.
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.UK);
            Date userSubEndDate = null;
            try {
                userSubEndDate = sdf.parse(getDateFromDB);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            Date currentDate = new Date();
            if(currentDate.after(userSubEndDate)) {

                // Date is expired so let's go check in the db to see if there's a valid sub
                Log.i("[Swof]", "Stored sub end date is expired");

                URL url;
                // A MalformedURLException only prints, and then no activity is started from here.
                final String theURL = BuildConfig.API_URL + "/api/checkUserSubscriptions";
                try {
                    url = new URL(theURL);
                    Log.i("[Swof]", "Check user subs API URL: " + url);

                    JSONObject dataToSend = new JSONObject();
                    try{
                        // Only the user id is sent; unlike the upload in LoggedInActivity, no
                        // Authorization header is added.
                        dataToSend.put("user_id", loggedInUser);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    JsonObjectRequest objectRequest = new JsonObjectRequest(Request.Method.POST, url.toString(), dataToSend,
                            new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {

                                    try {
                                        // A status of 0 means a valid subscription, 1 or 3 an
                                        // expired one to renew, and any other value none at all. A
                                        // missing status or other field throws JSONException,
                                        // which is caught below, so no activity is started.
                                        if (response.getInt("status") == 0) {

                                            // Sub is valid so get end date, create date object and store it
                                            Log.i("[Swof]", "There's a valid subscription in the database");

                                            String subEndDate = response.getString("end_date");

                                            // The server's end date is parsed with this pattern
                                            // and saved again as dd/MM/yyyy, the form the launch
                                            // check above reads.
                                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss", Locale.UK);

                                            Date datefromDb = null;
                                            try {
                                                datefromDb = sdf.parse(subEndDate);
                                            } catch (ParseException e) {
                                                e.printStackTrace();
                                            }

                                            SimpleDateFormat subSDF = new SimpleDateFormat("dd/MM/yyyy", Locale.UK);
                                            String theDate = subSDF.format(datefromDb);

                                            // Called before the new end date is saved, tagged
                                            // "Main" and given the stored access token and user
                                            // id.
                                            SubscriptionUtils.checkGoogleSubscriptions("Main", getApplicationContext(), loggedInUserAccessToken, loggedInUser);

                                            Log.i("[Swof]", "End date: " + subEndDate);
                                            // With this date saved, later launches pass the local
                                            // check without a request until that day arrives.
                                            loginStatusPrefsEditor = loginStatusPrefs.edit();
                                            loginStatusPrefsEditor.putString("userSubEndDate", theDate);
                                            loginStatusPrefsEditor.commit();

                                            // User is already logged in so take them to the LoggedIn activity
                                            startActivity(new Intent(getApplicationContext(), LoggedInActivity.class));

                                        } else if (response.getInt("status") == 1 || response.getInt("status") == 3) {

                                            // Sub has expired
                                            Log.i("[Swof]", "There's an expired sub in the db [MA]");
                                            Log.i("[Swof]", response.getString("message"));
                                            // subscription_id must be present in this reply; it is
                                            // handed to SubscriptionActivity along with subType
                                            // "renew".
                                            int subID = response.getInt("subscription_id");

                                            Toast.makeText(getApplicationContext(), response.getString("message"), Toast.LENGTH_SHORT).show();

                                            // Send the user to the subscription activity to renew their sub
                                            Intent goToSubActivity = new Intent(getApplicationContext(), SubscriptionActivity.class);
                                            Log.i("[Swof]", "Setting sub type to: " + "renew");
                                            goToSubActivity.putExtra("subType", "renew");
                                            goToSubActivity.putExtra("subscription_id", subID);
                                            startActivity(goToSubActivity);

                                        } else {

                                            // There's no sub in the db
                                            Log.i("[Swof]", "There's no sub in the db [MA]");
                                            Log.i("[Swof]", response.getString("message"));
                                            Toast.makeText(getApplicationContext(), response.getString("message"), Toast.LENGTH_SHORT).show();

                                            // Send the user to the subscription activity to create a new sub
                                            Intent goToSubActivity = new Intent(getApplicationContext(), SubscriptionActivity.class);
                                            // subType "main" with subscription_id 0 asks
                                            // SubscriptionActivity for a new subscription rather
                                            // than a renewal.
                                            goToSubActivity.putExtra("subType", "main");
                                            goToSubActivity.putExtra("subscription_id", 0);
                                            startActivity(goToSubActivity);
                                        }


                                    }
                                    catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                }
                            }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // On a network or server error only logs are written and no activity
                            // is started.
                            Log.i("[Swof]", "Some bad shit went down");
                            Log.i("[Swof]", String.valueOf(error.getMessage()));
                        }
                    });
                    // The activity itself is passed as the context here, while LoggedInActivity
                    // passes the application context.
                    MySingleton.getInstance(this).addToRequestQueue(objectRequest);
                }
                catch (MalformedURLException e) {
                    e.printStackTrace();
                }

            } // End - Stored sub end date is before current date and not valid
            else {
                // Date is valid so log the user in
                Log.i("[Swof]", "Stored sub end date is valid");

                // User is already logged in so take them to the LoggedIn activity
                startActivity(new Intent(getApplicationContext(), LoggedInActivity.class));
            }

        }

        else {

            // LoginActivity starts without waiting for the Firebase callback, which may still be
            // pending.
            Log.i("[Swof]", "User needs to log in");

            // User is not logged in so send them to login activity
            startActivity(new Intent(MainActivity.this, LoginActivity.class));
        }

    }

}
