/*
 * Runs the sign-in screen: a user signs in by email and password, by Facebook or by Twitter, and
 * each path ends in userLoginCheck, which posts the credentials to the members API. On a status of
 * 0, that method saves the user's id and names to the shared preferences and calls processLogin.
 * processLogin queues token and profile-detail requests, then decides where to go from the stored
 * subscription end date, and from the subscription API once that date has passed:
 * LoggedInActivity, a registration or profile screen, or SubscriptionActivity. The fields carry
 * the signed-in user's data between these asynchronous Volley callbacks, so one response writes
 * them and later code reads them. A Play billing client is also connected on creation, though its
 * callbacks only log.
 */
package uk.co.veltebex.boogiebounce.Login;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.veltebex.boogiebounce.LoggedInActivity;
import uk.co.veltebex.boogiebounce.R;
import uk.co.veltebex.boogiebounce.Subscriptions.SubscriptionActivity;
import uk.co.veltebex.boogiebounce.ui.profile.EditProfileActivity;
import uk.co.veltebex.boogiebounce.utils.MySingleton;
import uk.co.veltebex.boogiebounce.utils.WebViewActivity;

/**
 * Implements PurchasesUpdatedListener so that this activity itself is the listener given to the
 * billing client built in setupBillingClient.
 */
public class LoginActivity extends AppCompatActivity implements PurchasesUpdatedListener {

    //Stores the email prefs, which tell us if the user is logged in
    SharedPreferences loginStatusPrefs;
    /**
     * Created fresh from loginStatusPrefs before each batch of writes; each batch ends in
     * commit(), which writes synchronously.
     */
    SharedPreferences.Editor loginPrefsEditor;

    //Variables and views
    public Button loginButton, forgotPasswordButton, registerButton, privacyButton;
    /**
     * Facebook's own button; its results reach the callback registered on LoginManager only once
     * onActivityResult forwards them to facebookCallbackManager.
     */
    public LoginButton facebookLoginButton;
    public CallbackManager facebookCallbackManager;
    /**
     * The callback for this button is set in onCreate, and it also depends on onActivityResult
     * forwarding the result.
     */
    public TwitterLoginButton twitterLoginButton;
    /**
     * Set from the Twitter session manager's active session on a Twitter success, then read for
     * its token, name and id.
     */
    public TwitterSession twitterSession;
    /**
     * Built and connected in setupBillingClient during onCreate.
     */
    BillingClient billingClient;
    public TwitterAuthToken twitterAuthToken;
    public EditText loginEmailAddress;
    public EditText loginPassword;
    public ImageView logoImgVw;
    /**
     * loginButtonPressed lowercases and trims the email and only trims the password, before
     * validateInputs reads them.
     */
    public String password, emailAddress;
    /**
     * Filled by the social login callbacks; the ids are sent to userLoginCheck in the place where
     * an email login sends the password.
     */
    public String facebookName, facebookEmail, facebookID, twitterToken, twitterSecret, twitterName, twitterEmail, twitterID;
    /**
     * API user id; stays 0 until a login check returns status 0, and is then sent as user_id in
     * each later request.
     */
    public int loggedInUser = 0;
    public String loggedInUserFirstName = "User";
    public String loggedInUserSurname = "Name";
    public String loggedInUserProfilePic = "placeholder";
    public String loggedInUserAccessToken = "NoToken";
    /**
     * Set to the entered or social email once the login check succeeds; processLogin sends it with
     * the token request.
     */
    public String loggedInUserEmailAddress = "";
    /**
     * Terms flag kept as the strings "1" or "0", derived from the API's has_agreed_to_terms text.
     */
    public String userHasAgreedToTerms = "0";
    /**
     * Raw has_agreed_to_terms value from the user-details response; only the exact text "true"
     * maps to "1".
     */
    public String reportedTerms = "false";
    public String loggedInUserHasAgreedToTerms = "0";
    /**
     * Copied from user_created in the login response; a value of 1 sends a user without agreed
     * terms to RegisterBySocialActivity instead of EditProfileActivity.
     */
    public int newUserCreated = 0;
    /**
     * Set to true or false by the Google verify response callbacks, and read in processLogin's
     * expired-subscription branch.
     */
    Boolean apiGoogleVerified = false;
    /**
     * Starts false; read in processLogin when Google verification has not succeeded, where false
     * sends the user to renew.
     */
    Boolean playStoreHasValidSubscription = false;

    //Keys for submitting data to the API
    private static final String KEY_EMPTY = "";
    /**
     * The email login sends the address under the key username, while the social logins send it
     * under email.
     */
    private static final String KEY_EMAIL = "username";
    private static final String KEY_PASSWORD = "password";
    /**
     * Status key of the API responses; 0 means success in both the login check and the
     * subscription check.
     */
    private static final String KEY_STATUS = "status";
    private static final String KEY_MESSAGE = "message";

    //Variables for subscriptions
    AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener;
    /**
     * Subscription name, purchase token and transaction id are copied from an expired-subscription
     * response; together they form the Google verify request body in processLogin and
     * apiGoogleCheck.
     */
    String subscriptionName;
    String subscriptionToken;
    String subscriptionTransaction;

/**
 * Binds the views and wires each button to its handler, then registers the Facebook and Twitter
 * callbacks before connecting billing and creating the acknowledge listener.
 */
@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        //Opens the app's shared preferences
        loginStatusPrefs = getApplicationContext().getSharedPreferences("BoogieBounceHomeApp", Context.MODE_PRIVATE);


        //Gets views
        loginButton = findViewById(R.id.loginLoginButton);
        forgotPasswordButton = findViewById(R.id.loginForgotButton);
        registerButton = findViewById(R.id.loginRegisterButton);
        facebookLoginButton = findViewById(R.id.loginFacebookButton);
        twitterLoginButton = findViewById(R.id.loginTwitterButton);
        privacyButton = findViewById(R.id.loginPrivacyButton);

        logoImgVw = findViewById(R.id.loginLogo);
        loginEmailAddress = findViewById(R.id.loginEmailTxtVw);
        loginPassword = findViewById(R.id.loginPasswordTxtVw);


        //Hides the logo on short screens
        DisplayMetrics metrics = new DisplayMetrics();
        // Reads the display's full pixel size to decide on the logo.
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Example: a screen 1920 pixels tall is under 2000, so the logo is hidden; INVISIBLE keeps
        // its layout space, so the other views do not move.
        if (metrics.heightPixels < 2000){
            logoImgVw.setVisibility(View.INVISIBLE);
        }

/**
 * After user submits details, checks them against database and sends a message indicating failure or success.
 */

        loginButton.setOnClickListener(view -> loginButtonPressed());

        forgotPasswordButton.setOnClickListener(view -> forgotPasswordButtonPressed());

        registerButton.setOnClickListener(view -> registerButtonPressed());

        // The manager must exist before the login callback is registered and before
        // onActivityResult forwards results to it.
        facebookCallbackManager = CallbackManager.Factory.create();
        // Requesting the email permission is what lets the Graph request below return an email
        // field.
        facebookLoginButton.setReadPermissions("email");

        // Registering on the shared LoginManager means this callback handles the logins that
        // facebookLoginButton starts.
        LoginManager.getInstance().registerCallback(facebookCallbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {

                        Log.i("[Swof]", "Facebook Login Success");

                        // Reads the token from the SDK's current-token store rather than from
                        // loginResult.
                        AccessToken accessToken = AccessToken.getCurrentAccessToken();
                        // Only used for logging; true needs a non-null token that has not expired.
                        boolean isLoggedIn = accessToken != null && !accessToken.isExpired();

                        // The SDK loads the profile only after this call, so the id comes from the token.
                        facebookEmail = "";
                        facebookID = accessToken.getUserId();

                        Log.i("[Swof]", "Facebook login status: " + isLoggedIn);
                        Log.i("[Swof]", "FB Access token: " + accessToken);
                        Log.i("[Swof]", "Facebook profile ID: " + facebookID);

                        // The me request runs asynchronously, and its callback, not onSuccess,
                        // starts the API login, because the email is only known once the Graph
                        // response arrives.
                        GraphRequest graphRequest = GraphRequest.newMeRequest(accessToken, new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(JSONObject object, GraphResponse response) {
                                Log.v("[Swof]", "Facebook Graph response" + response.toString());

                                // If the response holds no email field, getString throws and the
                                // catch below only prints it, so no login check is made; a null
                                // JSON body ends the same way through the broad catch.
                                JSONObject json = response.getJSONObject();
                                try{
                                    facebookEmail = json.getString("email");
                                    Log.i("[Swof]", "Facebook email: " + facebookEmail);

                                    //Log them in
                                    userLoginCheck(facebookEmail, facebookID, "facebook");
                                }
                                catch(Exception e)
                                {
                                    e.printStackTrace();
                                }
                            }
                        });
                        Log.i("[Swof]", "FB graph: " + graphRequest.toString());

                        Bundle parameters = new Bundle();
                        // Asks for these profile fields, though the callback reads only email.
                        parameters.putString("fields", "id,name,first_name,last_name,link,email,picture");
                        graphRequest.setParameters(parameters);
                        // Sends the request; it must follow setParameters so that the fields are
                        // included.
                        graphRequest.executeAsync();
                    }

                    @Override
                    public void onCancel() {
                        Log.i("[Swof]", "Facebook Login Cancel");
                    }

                    @Override
                    public void onError(FacebookException error) {
                        Log.i("[Swof]", "Facebook Login Failure");
                    }
                });

        // On success the Twitter email is requested separately, and only that request's success
        // triggers the login check, with the Twitter user id as the second argument.
        twitterLoginButton.setCallback(new Callback<TwitterSession>() {
            @Override
            public void success(Result<TwitterSession> result) {
                Log.i("[Swof]", "Twitter success");

                // Reads the session from the session manager rather than from result.
                twitterSession = TwitterCore.getInstance().getSessionManager().getActiveSession();
                twitterAuthToken = twitterSession.getAuthToken();

                // Token and secret are kept in fields; the login check sends only the email and
                // the user id.
                twitterToken = twitterAuthToken.token;
                twitterSecret = twitterAuthToken.secret;

                twitterName = twitterSession.getUserName();
                // The numeric user id is turned into text for the API parameter.
                twitterID = String.valueOf(twitterSession.getUserId());
                // Cleared here, so a failed email request leaves no email from a previous attempt.
                twitterEmail = "";

                Log.i("[Swof]", "Twitter token and secret received");

                TwitterAuthClient twitterAuthClient = new TwitterAuthClient();
                // Asynchronous; on failure only a log line is written and the user stays on this
                // screen.
                twitterAuthClient.requestEmail(twitterSession, new Callback<String>() {
                    @Override
                    public void success(Result<String> result) {
                        // result.data is the email text returned by Twitter.
                        twitterEmail = result.data;
                        Log.i("[Swof]", "Twitter Email: " + twitterEmail);

                        //Log them in
                        userLoginCheck(twitterEmail, twitterID, "twitter");
                    }

                    @Override
                    public void failure(TwitterException exception) {
                        Log.i("[Swof]", "Cannot get Twitter email");
                    }
                });
            }

            @Override
            public void failure(TwitterException exception) {
                Log.i("[Swof]", "Twitter failure: " + exception.getMessage());
            }
        });

        privacyButton.setOnClickListener(view -> privacyButtonPressed());

        // Starts the billing connection; its result is only logged.
        setupBillingClient();

        setUpAcknowledgeListener();
    }

    /**
     * Both SDK login flows return through this method; without forwarding to the Twitter button
     * and the Facebook callback manager, neither login callback registered in onCreate would run.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        twitterLoginButton.onActivityResult(requestCode, resultCode, intent);
        facebookCallbackManager.onActivityResult(requestCode, resultCode, intent);
    }

    public void loginButtonPressed() {

        Log.i("[Swof]", "Login button pressed");

        // Example: an entry of "  Ab " becomes "ab"; the password keeps its case but loses
        // surrounding spaces.
        emailAddress = loginEmailAddress.getText().toString().toLowerCase().trim();
        password = loginPassword.getText().toString().trim();

        // validateInputs flags the first empty field, and the login stops there.
        if (validateInputs()) {
            //Now are doing the check
            userLoginCheck(emailAddress, password, "email");
        }
    }

    /**
     * Opens the password reset page in WebViewActivity, passing the URL, a literal title and a
     * layout name as string extras.
     */
    public void forgotPasswordButtonPressed() {

        //Opens the password reset page
        Intent passwordResetIntent = new Intent(this, WebViewActivity.class);
        passwordResetIntent.putExtra("urlToOpen", "https://members.fitnessapp.example/password/reset");
        passwordResetIntent.putExtra("theTitle", "Password Reset");
        passwordResetIntent.putExtra("theLayout", "password_reset");
        startActivity(passwordResetIntent);
    }

    /**
     * Moves to email registration without finishing, so this activity stays on the back stack.
     */
    public void registerButtonPressed() {
        startActivity(new Intent(this, RegisterByEmailActivity.class));
    }

    /**
     * Logs the user in if the API returns a successful login message.
     * Called from the Volley method which connects to the API. It stores users' data
     * and takes them to LoggedInActivity.
     */
    public void processLogin() {

        // Queues a token request whose response stores access_token in memory and in preferences;
        // the code after this block goes on without waiting for that response.
        try {
            URL tokenURL = new URL("https://members.fitnessapp.example/api/user/generate-token");
            Log.i("[Swof]", "Token URL: " + tokenURL);

            // Posts the user id, the fixed grant type user and the email saved by userLoginCheck.
            JSONObject checkUserParams = new JSONObject();
            try{
                checkUserParams.put("user_id", loggedInUser);
                checkUserParams.put("grant_type", "user");
                checkUserParams.put("email", loggedInUserEmailAddress);
            }
            catch (JSONException e){
                e.printStackTrace();
            }

            // On a Volley error, Objects.toString shows error.toString() when getMessage() is
            // null.
            final  JsonObjectRequest checkUserJSONRequest = new JsonObjectRequest(Request.Method.POST, tokenURL.toString(), checkUserParams, response -> {
                try {

                    // The token sits at success.data.access_token; if any level is missing,
                    // getJSONObject or getString throws and the token field keeps its old value.
                    loggedInUserAccessToken = response.getJSONObject("success").getJSONObject("data").getString("access_token");
                    Log.i("[Swof]", "User access token received");

                    loginPrefsEditor = loginStatusPrefs.edit();
                    loginPrefsEditor.putString("loggedInUserAccessToken", loggedInUserAccessToken);
                    loginPrefsEditor.commit();
                }
                catch (JSONException e){
                    e.printStackTrace();
                }

            }, error -> Toast.makeText(getApplicationContext(), Objects.toString(error.getMessage(), error.toString()), Toast.LENGTH_SHORT).show());
            MySingleton.getInstance(this).addToRequestQueue(checkUserJSONRequest);
        }
        catch (MalformedURLException e){
            e.printStackTrace();
        }

        //Get additional user data
        try {
            // A second request, queued independently of the token request, so either may answer
            // first.
            URL getUserDataURL = new URL("https://members.fitnessapp.example/api/user/getUserDetails");

            Log.i("[Swof]", "Get user data API URL: " + getUserDataURL);

            JSONObject getUserParams = new JSONObject();
            try {
                getUserParams.put("user_id", loggedInUser);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            final JsonObjectRequest getUserDataJSONRequest = new JsonObjectRequest(Request.Method.POST, getUserDataURL.toString(), getUserParams, response -> {
                try {
                    JSONObject data = response.getJSONObject("success").getJSONObject("data");

                    Log.i("[Swof]", "User data: " + data);

                    // Only the exact string true maps to "1"; any other value, including "True",
                    // gives "0".
                    reportedTerms = data.getString("has_agreed_to_terms");

                    if (reportedTerms.equals("true")) {
                        userHasAgreedToTerms = "1";
                    } else {
                        userHasAgreedToTerms = "0";
                    }

                    // getInt throws if any of these three is missing or not numeric, and then none
                    // of the four values below is saved.
                    int totalViews = data.getInt("total_views");
                    int avgViewTime = data.getInt("avg_view_time");
                    int weightDifference = data.getInt("weight_difference");

                    // The stored terms flag is what the status-0 branch of the subscription check
                    // reads as loggedInUserHasAgreedToTerms.
                    loginPrefsEditor = loginStatusPrefs.edit();
                    loginPrefsEditor.putString("loggedInUserHasAgreedToTerms", userHasAgreedToTerms);
                    loginPrefsEditor.putInt("loggedInUserTotalViews", totalViews);
                    loginPrefsEditor.putInt("loggedInUserAvgViewTime", avgViewTime);
                    loginPrefsEditor.putInt("loggedInUserWeightDifference", weightDifference);
                    loginPrefsEditor.commit();

                    // Reassigns the field to the same preferences file that onCreate opened.
                    loginStatusPrefs = getApplicationContext().getSharedPreferences("BoogieBounceHomeApp", Context.MODE_PRIVATE);
                }
                catch (JSONException e){
                    e.printStackTrace();
                }

            }, error -> Toast.makeText(getApplicationContext(), Objects.toString(error.getMessage(), error.toString()), Toast.LENGTH_SHORT).show());
            MySingleton.getInstance(this).addToRequestQueue(getUserDataJSONRequest);

        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        // The stored end date uses day/month/year; a user with none gets the fallback, which lies
        // in the past and so sends them to the subscription check.
        String subEndDate = loginStatusPrefs.getString("userSubEndDate", "01/01/1970");
        Log.i("[Swof]", "Stored date: " + subEndDate);

        SimpleDateFormat oldFormatter = new SimpleDateFormat("dd/MM/yyyy", Locale.UK);

        // Stays null only if the stored text cannot be parsed.
        Date dateToCheck = null;
        try {
            dateToCheck = oldFormatter.parse(subEndDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        Date currentDate = new java.util.Date();

        // A parsed date falls at midnight, so once any part of the end day has started the date
        // counts as passed and the API is asked again.
        if (currentDate.after(dateToCheck)) {

            Log.i("[Swof]", "Stored sub end date is expired");

            //Calls the subscription check API
            try {
                URL checkSubscriptionURL = new URL("https://members.fitnessapp.example/api/checkUserSubscriptions");
                // Captures the token as it is when this line runs; later changes to the field do
                // not reach this request's header.
                final String requestBody = loggedInUserAccessToken;

                Log.i("[Swof]", "Check user subs API URL: " + checkSubscriptionURL);

                JSONObject checkSubscriptionParams = new JSONObject();
                try{
                    checkSubscriptionParams.put("user_id", loggedInUser);
                }
                catch (JSONException e){
                    e.printStackTrace();
                }

                // The response status picks the route: 0 is a valid subscription, 1 or 3 an
                // expired one, and anything else none.
                final JsonObjectRequest checkSubscriptionJSONRequest = new JsonObjectRequest(Request.Method.POST, checkSubscriptionURL.toString(), checkSubscriptionParams, response -> {
                    try {

                        // If status is missing, getInt throws; the catch at the end only prints
                        // the exception, so no screen opens.
                        int subscriptionStatus = response.getInt(KEY_STATUS);
                        int subscriptionID;

                        if (subscriptionStatus == 0){
                            Log.i("[Swof]", "There's a valid subscription in the database");
                            Log.i("[Swof]", String.valueOf(response));

                            //Stores the expiry date of the subscription
                            String subscriptionEndDateTimeDB = response.getString("end_date");

                            java.util.Date subDateTime = null;

                            //Format the date ready to convert it
                            SimpleDateFormat oldFormatter1 = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss", Locale.UK);
                            // end_date arrives as year-month-day with a time, and only the day,
                            // month and year are kept for the stored date.
                            try {
                                subDateTime = oldFormatter1.parse(subscriptionEndDateTimeDB);
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }

                            //Convert to string ready to store
                            SimpleDateFormat newFormatter = new SimpleDateFormat("dd/MM/yyyy", Locale.UK);
                            String subDate = newFormatter.format(subDateTime);

                            // Queues the secondary Google subscription request; its callback only
                            // logs, so nothing below depends on it.
                            checkGoogleSubscriptions();

                            Log.i("[Swof]", "DB end date: " + subscriptionEndDateTimeDB);
                            Log.i("[Swof]", "Formatted end date: " + subDate);

                            //Store the end date on the device
                            loginPrefsEditor = loginStatusPrefs.edit();
                            // Saving the new end date lets the next login skip the API until that
                            // day arrives.
                            loginPrefsEditor.putString("userSubEndDate", subDate);

                            loginPrefsEditor.putString("userIsLoggedIn", "true");
                            loginPrefsEditor.putInt("loggedInUser", loggedInUser);
                            loginPrefsEditor.putString("loggedInUserFirstName", loggedInUserFirstName);
                            loginPrefsEditor.putString("loggedInUserSurname", loggedInUserSurname);
                            loginPrefsEditor.putString("loggedInUserProfilePic", loggedInUserProfilePic);
                            loginPrefsEditor.putString("loggedInUserAccessToken", loggedInUserAccessToken);
                            loginPrefsEditor.commit();

                            // Reads the terms flag from preferences, which the user-details
                            // callback sets; it defaults to "0" when the flag has not been
                            // written.
                            if (loginStatusPrefs.getString("loggedInUserHasAgreedToTerms", "0").equals("1")) {

                                Log.i("[Swof]", "User agreed to terms, allowing in");

                                //Since they have a valid sub and have agreed to the terms, they're taken straight to LoggedInActivity
                                startActivity(new Intent(getApplicationContext(), LoggedInActivity.class));
                            }
                            else {
                                Log.i("[Swof]", "User not agreed to terms, still processing");

                                // New accounts go to RegisterBySocialActivity with the
                                // subscription id, and existing ones go to EditProfileActivity to
                                // give their agreement.
                                if (newUserCreated == 1) {
                                    Log.i("[Swof]", "New user");

                                    Intent confirm = new Intent(getApplicationContext(), RegisterBySocialActivity.class);
                                    //Passes the subscription ID on
                                    confirm.putExtra("subscription_id", response.getInt("subscription_id"));
                                    startActivity(confirm);
                                }
                                else {
                                    Log.i("[Swof]", "Existing user, getting the agreement");

                                    startActivity(new Intent(getApplicationContext(), EditProfileActivity.class));
                                }
                            }
                        }

                        else if ((subscriptionStatus == 1) || (subscriptionStatus == 3)) {
                            // Statuses 1 and 3 share this path.
                            Log.i("[Swof]", "There's an expired sub in the db [LA]");
                            Log.i("[Swof]", response.getString(KEY_MESSAGE));

                            // getString or getInt throws if any of these four fields is absent,
                            // which skips both the verify request and the routing below.
                            subscriptionID = response.getInt("subscription_id");
                            subscriptionToken = response.getString("android_purchase_token");
                            subscriptionTransaction = response.getString("android_transaction_id");
                            subscriptionName = response.getString("subscription_name");

                            //Call the API to check with Google that the sub is still active
                            try {
                                URL googleSubscriptionCheckURL = new URL("https://members.fitnessapp.example/api/google_subscription_verify");
                                Log.i("[Swof]", "Check Google verify API URL: " + googleSubscriptionCheckURL);

                                JSONObject googleSubscriptionCheckParams = new JSONObject();
                                try {
                                    googleSubscriptionCheckParams.put("user_id", loggedInUser);
                                    googleSubscriptionCheckParams.put("package_name", "uk.co.veltebex.boogiebounce");
                                    googleSubscriptionCheckParams.put("product_id", subscriptionName);
                                    googleSubscriptionCheckParams.put("purchase_token", subscriptionToken);
                                    googleSubscriptionCheckParams.put("subscription_id", subscriptionTransaction);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                // A response holding an error key counts as a failed verification;
                                // any other response counts as success.
                                final JsonObjectRequest googleSubscriptionCheckJSONRequest = new JsonObjectRequest(Request.Method.POST, googleSubscriptionCheckURL.toString(), googleSubscriptionCheckParams, response1 -> {
                                    Log.i("[Swof]","Google verify response: " + response1.toString());

                                    try {
                                        if (response1.has("error")) {
                                            Log.i("[Swof]", "API Google verification failed");

                                            apiGoogleVerified = false;
                                            Log.i("[Swof]", "Google error message: " + response1.getJSONObject("message").get("KEY_MESSAGE").toString());
                                        }
                                        else {
                                            Log.i("[Swof]", "API Google verification successful");
                                            apiGoogleVerified = true;
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                }, error -> Log.i("[Swof]", "Google verify error: " + error.toString())
                                ) {
                                    // getHeaders reads the token field when Volley sends the
                                    // request, unlike the subscription check, whose header uses
                                    // the value captured in requestBody.
                                    @Override
                                    public Map<String, String> getHeaders() {
                                        Map<String, String>  params = new HashMap<>();
                                        params.put("Authorization", "Bearer " + loggedInUserAccessToken);

                                        return params;
                                    }
                                };
                                MySingleton.getInstance(this).addToRequestQueue(googleSubscriptionCheckJSONRequest);
                            }
                            catch (MalformedURLException e) {
                                e.printStackTrace();
                            }

                            // Reads apiGoogleVerified as it stands when this line runs; the verify
                            // callback above sets the flag only when its response arrives.
                            if(!apiGoogleVerified) {

                                // When both flags are false the user is sent to renew; otherwise
                                // only a log line is written and no screen is opened here.
                                if (playStoreHasValidSubscription) {
                                    Log.i("[Swof]", "All good with Google, let them in");
                                }
                                else {
                                    //Don't let them in, and move them along to subscription
                                    Toast.makeText(getApplicationContext(), response.getString("message"), Toast.LENGTH_SHORT).show();

                                    // subType renew and the expired record's id are passed as
                                    // extras to SubscriptionActivity.
                                    Intent confirm = new Intent(getApplicationContext(), SubscriptionActivity.class);

                                    Log.i("[Swof]", "Setting sub type to: " + "renew");
                                    //Passes the subscription ID on
                                    confirm.putExtra("subType", "renew");
                                    confirm.putExtra("subscription_id", subscriptionID);
                                    startActivity(confirm);
                                }
                            }
                        }
                        else {
                            // Any other status means there is no subscription record.
                            Log.i("[Swof]", "There's no sub in the db [LA]");
                            Log.i("[Swof]", response.getString(KEY_MESSAGE));

                            //Don't let them in, and move them along to subscription
                            Toast.makeText(getApplicationContext(), response.getString("message"), Toast.LENGTH_SHORT).show();

                            Intent confirm = new Intent(getApplicationContext(), SubscriptionActivity.class);

                            subscriptionID = 0;
                            Log.i("[Swof]", "Setting sub type to: " + "main");
                            //No subscription yet, so the ID passed on is 0
                            confirm.putExtra("subType", "main");
                            confirm.putExtra("subscription_id", subscriptionID);
                            startActivity(confirm);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }, error -> Toast.makeText(getApplicationContext(), error.getMessage(), Toast.LENGTH_SHORT).show()) {
                    // Sends the token held in requestBody as a bearer header.
                    @Override
                    public Map<String, String> getHeaders() {
                        Map<String, String> params = new HashMap<>();
                        params.put("Authorization", "Bearer " + requestBody);

                        return params;
                    }
                };
                MySingleton.getInstance(this).addToRequestQueue(checkSubscriptionJSONRequest);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
        else {

            // End date not yet reached: the user data is saved and LoggedInActivity opens without
            // any subscription call, storing the token field's value at this moment.
            Log.i("[Swof]", "Stored sub end date is valid");

            loginPrefsEditor = loginStatusPrefs.edit();

            /* Stores users' data: login status, user ID, names, profile picture and access token */
            loginPrefsEditor.putString("userIsLoggedIn", "true");
            loginPrefsEditor.putInt("loggedInUser", loggedInUser);
            loginPrefsEditor.putString("loggedInUserFirstName", loggedInUserFirstName);
            loginPrefsEditor.putString("loggedInUserSurname", loggedInUserSurname);
            loginPrefsEditor.putString("loggedInUserProfilePic", loggedInUserProfilePic);
            loginPrefsEditor.putString("loggedInUserAccessToken", loggedInUserAccessToken);
            loginPrefsEditor.commit();

            startActivity(new Intent(getApplicationContext(), LoggedInActivity.class));
        }
    }

    /**
     * Posts the user id with a bearer token and only logs the outcome; a response without a
     * success key is reported as no Google subscriptions.
     */
    private void checkGoogleSubscriptions() {
        Log.i("[Swof]", "Checking secondary subscriptions");

        try {
            URL secondaryGoogleCheckURL = new URL("https://members.fitnessapp.example/api/checkUserGoogleSubscriptions");
            // The token is read once, when the request is built.
            final String requestBody = loggedInUserAccessToken;

            JSONObject secondaryGoogleCheckParams = new JSONObject();
            try{
                secondaryGoogleCheckParams.put("user_id", loggedInUser);
            }
            catch (JSONException e){
                e.printStackTrace();
            }

            final JsonObjectRequest secondaryGoogleCheckJSONRequest = new JsonObjectRequest(Request.Method.POST, secondaryGoogleCheckURL.toString(), secondaryGoogleCheckParams, response -> {

                try {
                    if (response.has("success")) {
                        Log.i("[Swof]", response.getJSONObject("success").get("message").toString());
                    }
                    else {
                        Log.i("[Swof]", "No Google subs found");
                    }
                } catch (JSONException e) {
                    Log.i("[Swof]", "Secondary sub check JSON fail");
                    e.printStackTrace();
                }

            }, error -> {

                Log.i("[Swof]", "Checking secondary subscriptions failed [LA]");
                String message = error.getMessage();

                // Volley errors can have a null message, and then no toast is shown.
                if (message != null)
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
            }
            ) {
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String>  params = new HashMap<>();
                    params.put("Authorization", "Bearer " + requestBody);

                    return params;
                }
            };
            MySingleton.getInstance(this).addToRequestQueue(secondaryGoogleCheckJSONRequest);
        }
        catch (MalformedURLException e) {
            Log.i("[Swof]", "Secondary subscriptions URL error");
            e.printStackTrace();
        }
    }

    /**
     * Posts credentials to the login check endpoint. The second parameter carries the password for
     * email logins and the social user id for facebook and twitter, and any other type sends only
     * method and platform.
     */
    public void userLoginCheck (String userDetails, String password, final String type) {
        Log.i("[Swof]", "User login check");

        try {
            URL checkUserURL = new URL("https://members.fitnessapp.example/api/user/loginCheckUser");

            Log.i("[Swof]", "Check user API URL: " + checkUserURL);
            Log.i("[Swof]", "User name (p): " + userDetails);

            JSONObject checkUserParams = new JSONObject();
            try {
                // Only one of these three branches can run, since type equals at most one of the
                // strings.
                if (type.equals("twitter")){
                    checkUserParams.put("email", userDetails);
                    checkUserParams.put("twitterID", password);
                }
                if (type.equals("facebook")){
                    checkUserParams.put("email", userDetails);
                    checkUserParams.put("facebookID", password);
                }
                if (type.equals("email")){
                    checkUserParams.put(KEY_EMAIL, userDetails);
                    checkUserParams.put(KEY_PASSWORD, password);
                }
                // method and platform are sent with every type.
                checkUserParams.put("method", type);
                checkUserParams.put("platform", "android");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            final JsonObjectRequest checkUserJSONRequest = new JsonObjectRequest(Request.Method.POST, checkUserURL.toString(), checkUserParams, response -> {
                try {

                            // Status 0 is checked twice; this first check only records the email
                            // used, which the token request in processLogin needs.
                            if (response.getInt("status") == 0) {
                                loggedInUserEmailAddress = userDetails;
                                Log.i("[Swof]", "Logged in email: " + loggedInUserEmailAddress);
                        }

                    /* If the post has been successfully submitted, we do the following; the volley
                       JSONObjectRequest checks to see if the response matches the status one of the API
                       Anything but a 0 response and the user remains on LoginActivity to log in */
                        if (response.getInt(KEY_STATUS) == 0) {

                            Log.i("[Swof]", "user ID: " + response.getString("user_id"));
                            Log.i("[Swof]", "Access token length: " + response.getString("accToken").length());

                            // user_id is read as text and parsed; getString also accepts a numeric
                            // JSON value.
                            loggedInUser = Integer.parseInt(response.getString("user_id"));
                            loggedInUserFirstName = response.getString("first_name");
                            loggedInUserSurname = response.getString("surname");
                            // user_created is compared with 1 in processLogin.
                            newUserCreated = response.getInt("user_created");

                            // Login status and names are saved before processLogin runs, so they
                            // persist even if the later requests fail.
                            loginPrefsEditor = loginStatusPrefs.edit();

                            /* Stores users' data: login status, user ID and names */
                            loginPrefsEditor.putString("userIsLoggedIn", "true");
                            loginPrefsEditor.putInt("loggedInUser", loggedInUser);
                            loginPrefsEditor.putString("loggedInUserFirstName", loggedInUserFirstName);
                            loginPrefsEditor.putString("loggedInUserSurname", loggedInUserSurname);
                            loginPrefsEditor.commit();

                            Log.i("[Swof]", "Names are set");

                            // Values of four characters or fewer keep the previous picture,
                            // initially placeholder. Example: an empty string keeps placeholder,
                            // while ab12.jpg, at eight characters, is used.
                            if (response.getString("profile_picture").length() > 4) {
                                Log.i("[Swof]", "Pic name length: " + response.getString("profile_picture").length());
                                loggedInUserProfilePic = response.getString("profile_picture");
                            }

                            Log.i("[Swof]", "Pic name set");

                            // Runs only after the id, names and picture fields are set, since
                            // processLogin saves and sends them.
                            processLogin();

                        } else {

                            // On a non-zero status the API's message is shown and the user stays
                            // on this screen.
                            Log.i("[Swof]", response.getString(KEY_MESSAGE));

                            Toast.makeText(getApplicationContext(), response.getString(KEY_MESSAGE), Toast.LENGTH_SHORT).show();
                        }
                    }

                catch (JSONException e){
                    e.printStackTrace();
                }
            }, error -> Toast.makeText(getApplicationContext(), Objects.toString(error.getMessage(), error.toString()), Toast.LENGTH_SHORT).show());
            MySingleton.getInstance(this).addToRequestQueue(checkUserJSONRequest);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }


    /**
     * Opens the privacy policy in WebViewActivity.
     */
    public void privacyButtonPressed () {
        Log.i("[Swof]", "Privacy Button Pressed");
        Intent privacyPolicyIntent = new Intent(this, WebViewActivity.class);
        privacyPolicyIntent.putExtra("urlToOpen", "https://members.fitnessapp.example/privacy-policy");
        // theTitle here is the string resource's int id, whereas forgotPasswordButtonPressed
        // passes literal text, so this extra's type differs between the two callers.
        privacyPolicyIntent.putExtra("theTitle", R.string.privacy_policy);
        privacyPolicyIntent.putExtra("theLayout", "webView");
        startActivity(privacyPolicyIntent);
    }

    /**
     * Validates inputs: neither the email address nor the password may be empty.
     */
    private boolean validateInputs(){
        // Email is checked first, so when both are empty only the email field shows an error and
        // takes focus; the values are already trimmed, so whitespace-only input counts as empty.
        if(KEY_EMPTY.equals(emailAddress)){
            loginEmailAddress.setError("Email address cannot be empty");
            loginEmailAddress.requestFocus();
            return false;
        }
        if(KEY_EMPTY.equals(password)){
            loginPassword.setError("Password cannot be empty");
            loginPassword.requestFocus();
            return false;
        }
        return true;
    }

//Subscription functions
    private void setupBillingClient(){
        // Pending purchases are enabled and this activity is the purchases listener;
        // startConnection below reports back asynchronously.
        billingClient = BillingClient.newBuilder(this)
                .enablePendingPurchases()
                .setListener(this)
                .build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Only the result is logged; no purchases are queried once connected.
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK){
                    Log.i("[Swof]", "Successful billing connection (Login)");
                }
                else {
                    Log.i("[Swof]", "Unsuccessful billing connection (Login)" + billingResult.getResponseCode());
                }
            }

            // No reconnection is attempted; the disconnect is only logged.
            @Override
            public void onBillingServiceDisconnected() {
                Log.i("[Swof]","Disconnected from billing (Login)");
            }
        });
    }

    private void setUpAcknowledgeListener(){
        // The listener logs the acknowledgement response code and debug message.
        acknowledgePurchaseResponseListener = billingResult -> Log.i("[Swof]", "Acknowledgement code: " + billingResult.getResponseCode() + ", message: " + billingResult.getDebugMessage());
    }

    /**
     * Logs the updated purchases when the list is non-null; the billing result's code is not
     * checked and nothing is acknowledged here.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
    //Called when a purchase is updated
        if (purchases != null) {
            Log.i("[Swof]", "Purchase data:" + purchases.toString());
        }
    }

    /**
     * Sends the same verify request as processLogin's expired branch, but without an Authorization
     * header. It sets apiGoogleVerified to true for any successful response, whatever its body,
     * and to false on a Volley error.
     */
    public void apiGoogleCheck() {
        try {
            URL googleSubscriptionCheckURL = new URL("https://members.fitnessapp.example/api/google_subscription_verify");

            Log.i("[Swof]", "Check Google verify API URL: " + googleSubscriptionCheckURL);

            JSONObject googleSubscriptionCheckParams = new JSONObject();
            try {
                googleSubscriptionCheckParams.put("user_id", loggedInUser);
                googleSubscriptionCheckParams.put("package_name", "uk.co.veltebex.boogiebounce");
                googleSubscriptionCheckParams.put("product_id", subscriptionName);
                googleSubscriptionCheckParams.put("purchase_token", subscriptionToken);
                googleSubscriptionCheckParams.put("subscription_id", subscriptionTransaction);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            final JsonObjectRequest googleSubscriptionCheckJSONRequest = new JsonObjectRequest(Request.Method.POST, googleSubscriptionCheckURL.toString(), googleSubscriptionCheckParams, response -> {
                Log.i("[Swof]","Google verify response: " + response.toString());
                apiGoogleVerified = true;

            }, error -> {
                Log.i("[Swof]", "Google verify error: " + error.toString());
                apiGoogleVerified = false;
            });
            MySingleton.getInstance(this).addToRequestQueue(googleSubscriptionCheckJSONRequest);
        }
        catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }
}
