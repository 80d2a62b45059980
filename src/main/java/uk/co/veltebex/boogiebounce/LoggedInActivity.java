/*
 * Hosts the signed-in screen. On creation it shows the change log on first run and sends the
 * stored Firebase token to the server when the stored status is "updated". It then wires the
 * bottom bar to the navigation controller and opens profile editing if terms are not agreed. The
 * options menu opens help pages, the subscription and profile screens, or logs out. A Cast state
 * listener built in onCreate is attached in onResume and detached in onPause; it shows a one-time
 * overlay on the media route button that onCreateOptionsMenu sets up. Session values come from the
 * same shared preferences file that MainActivity writes.
 */
package uk.co.veltebex.boogiebounce;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MenuCompat;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.cast.framework.IntroductoryOverlay;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import de.cketti.library.changelog.ChangeLog;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.veltebex.boogiebounce.Login.LoginActivity;
import uk.co.veltebex.boogiebounce.Subscriptions.ManageSubscriptionsActivity;
import uk.co.veltebex.boogiebounce.ui.profile.EditProfileActivity;
import uk.co.veltebex.boogiebounce.utils.MySingleton;
import uk.co.veltebex.boogiebounce.utils.WebViewActivity;

public class LoggedInActivity extends AppCompatActivity {

    /**
     * Opened in onCreate, and logout depends on it, so logout must not run before onCreate.
     */
    public SharedPreferences loginStatusPrefs;
    public String firebaseToken;
    public String firebaseTokenStatus;
    /**
     * Stays 0 when no user id is stored, and that 0 is then sent as user_id.
     */
    public int loggedInUser = 0;

    private CastStateListener mCastStateListener;
    private CastContext mCastContext;
    private IntroductoryOverlay mIntroductoryOverlay;
    /**
     * Set only in onCreateOptionsMenu, so it is null until the menu is built;
     * showIntroductoryOverlay checks for that.
     */
    private MenuItem mediaRouteMenuItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logged_in);

        ChangeLog cl = new ChangeLog(this);
        if (cl.isFirstRun()) {
            cl.getLogDialog().show();
        }

        // Any Cast state other than NO_DEVICES_AVAILABLE triggers an overlay attempt. The listener
        // is only built here and attached in onResume, so it must exist before onResume runs.
        mCastStateListener = newState -> {
            if (newState != CastState.NO_DEVICES_AVAILABLE) {
                showIntroductoryOverlay();
            }
        };
        mCastContext = CastContext.getSharedInstance(this);

        loginStatusPrefs = getApplicationContext().getSharedPreferences("BoogieBounceHomeApp", Context.MODE_PRIVATE);

        // A missing status defaults to "updated", so the token is still sent. MainActivity writes
        // this key from an asynchronous Firebase callback, so the value read here is whatever was
        // committed before this line.
        firebaseTokenStatus = loginStatusPrefs.getString("FirebaseTokenStatus","updated");
        firebaseToken = loginStatusPrefs.getString("FirebaseToken", "");
        loggedInUser = loginStatusPrefs.getInt("loggedInUser", 0);

        if(firebaseTokenStatus.equals("updated")) {

            try {
                // Only the form of the address is checked; a MalformedURLException skips the
                // request and onCreate carries on.
                String theURL = BuildConfig.API_URL + "/newnotifications/update_firebase";
                URL url = new URL(theURL);

                // MainActivity generates this device token and stores it under BBDeviceToken; here
                // it is sent as the bearer credential.
                String bearerToken = loginStatusPrefs.getString("BBDeviceToken", "");
                final String auth = "Bearer " + bearerToken;

                JSONObject dataToSend = new JSONObject();
                // A JSONException is only printed, and the request is still sent with whatever
                // fields were put.
                try{
                    dataToSend.put("user_id", loggedInUser);
                    dataToSend.put("firebase_token", firebaseToken);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                JsonObjectRequest objectRequest = new JsonObjectRequest(Request.Method.POST, url.toString(), dataToSend,
                        new Response.Listener<JSONObject>() {
                            // The reply body is ignored and FirebaseTokenStatus is not rewritten
                            // here; only MainActivity's next token check changes it.
                            @Override
                            public void onResponse(JSONObject response) {

                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Failures are only logged, and nothing retries the upload.
                        Log.e("[Swof]", "Firebase JSON Error: " + error.toString());
                        Log.e("[Swof]", "Firebase JSON Error: " + error.getMessage());
                    }
                }) {
                    // Volley calls this when sending, and the header value comes from the captured
                    // auth string.
                    @Override
                    public Map<String, String> getHeaders() {
                        Map<String, String> headers = new HashMap<>();
                        headers.put("Authorization", auth);
                        return headers;
                    }

                };
                // The request runs asynchronously, so onCreate goes straight on to set up
                // navigation.
                MySingleton.getInstance(getApplicationContext()).addToRequestQueue(objectRequest);
            }
            catch (MalformedURLException e) {
                e.printStackTrace();
            }

        }
        else {
            Log.i("[Swof]", "Firebase token status: " + firebaseTokenStatus);
        }

        BottomNavigationView navView = findViewById(R.id.nav_view);
        // Passing each menu ID as a set of Ids because each
        // menu should be considered as top level destinations.
        AppBarConfiguration appBarConfiguration = new AppBarConfiguration.Builder(
                R.id.navigation_routines, R.id.navigation_profile)
                .build();
        // The controller is found inside the layout set above, so setContentView must run first;
        // the action bar and bottom bar are then both driven by it.
        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);
        NavigationUI.setupActionBarWithNavController(this, navController, appBarConfiguration);
        NavigationUI.setupWithNavController(navView, navController);

        // Only a stored "0" (not agreed) opens profile editing. A missing key yields "1" and is
        // skipped.
        if(loginStatusPrefs.getString("loggedInUserHasAgreedToTerms", "1").equals("0")) {
            startActivity(new Intent(getApplicationContext(), EditProfileActivity.class));
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.logged_in_menu, menu);
        // Groups in logged_in_menu are shown with dividers between them.
        MenuCompat.setGroupDividerEnabled(menu, true);

        MenuItem aboutItem = menu.findItem(R.id.aboutMnuItm);
        // The about item's title is replaced with the build's version name.
        aboutItem.setTitle("Version: " + BuildConfig.VERSION_NAME);

        // The returned Cast button item is kept so the introductory overlay can anchor to it.
        mediaRouteMenuItem = CastButtonFactory.setUpMediaRouteButton(getApplicationContext(), menu, R.id.media_route_menu_item);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {

        // The superclass result is ignored; only the ids below are handled, and any other id
        // returns false.
        super.onOptionsItemSelected(item);

        if (item.getItemId() == R.id.helpMnuItm) {
            Intent launchWebViewIntent = new Intent(LoggedInActivity.this, WebViewActivity.class);
            // WebViewActivity receives the page address, a title and a layout name as string
            // extras. The subscription help branch uses the same three keys.
            launchWebViewIntent.putExtra("urlToOpen", "https://www.fitvendor.example/help/homeappandroid");
            launchWebViewIntent.putExtra("theTitle", "Help");
            launchWebViewIntent.putExtra("theLayout", "webView");
            startActivity(launchWebViewIntent);
            return true;
        }
        else if (item.getItemId() == R.id.subsHelpMnuItm) {
            Log.i("[Swof]", "Subscription help menu item pressed");
            Intent launchWebViewIntent = new Intent(LoggedInActivity.this, WebViewActivity.class);
            launchWebViewIntent.putExtra("urlToOpen", "https://www.fitvendor.example/help/homeappandroidsubs");
            launchWebViewIntent.putExtra("theTitle", "Subscription Help");
            launchWebViewIntent.putExtra("theLayout", "webView");
            startActivity(launchWebViewIntent);
            return true;
        } else if (item.getItemId() == R.id.manageSubscriptionsMnuItm) {
            startActivity(new Intent(LoggedInActivity.this, ManageSubscriptionsActivity.class));
            return true;
        } else if (item.getItemId() == R.id.editProfileMnuItm) {
            startActivity(new Intent(LoggedInActivity.this, EditProfileActivity.class));
            return true;
        } else if (item.getItemId() == R.id.logoutMnuItm) {
            logout();
            return true;
        }

        return false;
    }

    /**
     * Logout method to reset all persisted session data for the user.
     */
    public void logout() {
        SharedPreferences.Editor loginStatusPrefsEditor;
        loginStatusPrefsEditor = loginStatusPrefs.edit();
        loginStatusPrefsEditor.putString("userIsLoggedIn", "false");
        loginStatusPrefsEditor.putInt("loggedInUser", 0);
        // When committed, an editor applies clear() before its puts. So the file is emptied, and
        // then userIsLoggedIn "false" and loggedInUser 0 are written back. BBDeviceToken and
        // FirebaseToken go too, so MainActivity makes a new device token on its next start.
        loginStatusPrefsEditor.clear();
        // commit writes synchronously, so the cleared state is stored before LoginActivity starts.
        loginStatusPrefsEditor.commit();

        // Logging out of Facebook
        AccessToken.setCurrentAccessToken(null);
        // The Facebook session is cleared both by resetting the current token and through
        // LoginManager.
        LoginManager.getInstance().logOut();
        Toast.makeText(LoggedInActivity.this, "Logged out", Toast.LENGTH_SHORT).show();

        // finish is not called, so this activity stays below LoginActivity on the back stack.
        startActivity(new Intent(LoggedInActivity.this, LoginActivity.class));
    }

    private void showIntroductoryOverlay() {
        // Any overlay still present is removed first, so at most one is held at a time.
        if (mIntroductoryOverlay != null) {
            mIntroductoryOverlay.remove();
        }
        // Without a visible media route item there is nothing to anchor to, so nothing is shown.
        if ((mediaRouteMenuItem != null) && mediaRouteMenuItem.isVisible()) {
            // Posting defers building the overlay to a later turn of the current thread's looper.
            new Handler().post(() -> {
                // setSingleTime limits the overlay to a single showing. The dismissal listener
                // clears the field, so a later call has nothing to remove.
                mIntroductoryOverlay = new IntroductoryOverlay.Builder(
                        this, mediaRouteMenuItem)
                        .setTitleText("Introducing Cast")
                        .setSingleTime()
                        .setOnOverlayDismissedListener(
                                () -> mIntroductoryOverlay = null)
                        .build();
                mIntroductoryOverlay.show();
            });
        }
    }

    @Override
    protected void onResume() {
        // Attaching here and detaching in onPause limits Cast state callbacks to the time the
        // activity is in the foreground.
        mCastContext.addCastStateListener(mCastStateListener);
        super.onResume();
    }

    @Override
    protected void onPause() {
        mCastContext.removeCastStateListener(mCastStateListener);
        super.onPause();
    }
}
