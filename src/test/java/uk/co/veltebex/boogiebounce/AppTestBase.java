package uk.co.veltebex.boogiebounce;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.facebook.AccessTokenManager;
import com.facebook.FacebookSdk;
import com.facebook.ProfileManager;
import com.facebook.internal.FacebookInitProvider;
import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;
import com.twitter.sdk.android.core.TwitterCore;

import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.WorkManagerInitializer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;

import uk.co.veltebex.boogiebounce.server.AppServer;
import uk.co.veltebex.boogiebounce.utils.MySingleton;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts each test as the phone starts the app: the manifest's content providers first, then the
 * launcher activity, with an empty server replacement behind Volley.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected static final String PACKAGE = "uk.co.veltebex.boogiebounce";
    protected Application app;
    protected AppServer server;

    @Before
    public void startProcess() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = ShadowHurlStack.reset();
        // Singletons of the app and its libraries outlive a test in this JVM; a new process has none.
        setStatic(MySingleton.class, "instance", null);
        FirebaseApp.clearInstancesForTest();
        WorkManagerImpl.setDelegate(null);
        BillingClient.clearPurchases();
        TwitterCore.getInstance().getSessionManager().setActiveSession(null);
        ShadowGraphRequest.reset();
        setStatic(AccessTokenManager.class, "instance", null);
        setStatic(ProfileManager.class, "instance", null);
        Robolectric.setupContentProvider(FirebaseInitProvider.class, PACKAGE + ".firebaseinitprovider");
        Robolectric.setupContentProvider(FacebookInitProvider.class, PACKAGE + ".FacebookInitProvider");
        setStatic(FacebookSdk.class, "applicationContext", app);
        Robolectric.setupContentProvider(WorkManagerInitializer.class, PACKAGE + ".workmanager-init");
    }

    /** Asks the server replacement, as the app would, and returns its JSON answer. */
    protected JSONObject call(String method, String path, JSONObject body, String bearer) {
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + bearer);
        try {
            return new JSONObject(server.handle(method, "https://homeapp.fitvendor.example" + path, body.toString(), headers).body);
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** Signs a user up by e-mail (password "secret") and returns the id. */
    protected int signUp(String email) throws JSONException {
        return call("POST", "/api/user/SignUpByEmail", new JSONObject().put("email", email).put("password", "secret")
                .put("agreed_terms", 1).put("has_agreed_to_marketing", 0), "NoToken").getInt("user_id");
    }

    /** Records a Play subscription for the user that ends some days from now (past when negative). */
    protected void subscribe(int userId, String product, int days) throws JSONException {
        Calendar end = Calendar.getInstance();
        end.add(Calendar.DAY_OF_YEAR, days);
        call("POST", "/api/updateUserSubscription", new JSONObject().put("user_id", userId).put("platform", "android")
                .put("transaction", "GPA.1").put("original", "token-" + product).put("subscription_id", 0)
                .put("subscription_name", "uk.co.boogiebouncextreme.boogiebounce.subs." + product)
                .put("ends_at", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK).format(end.getTime())), "NoToken");
    }

    /** Stores a signed-in session as a sign-in leaves it; the cached end date is given as dd/MM/yyyy. */
    protected void storeSession(int userId, String email, String subEndDate, String termsFlag) throws JSONException {
        String token = call("POST", "/api/user/generate-token", new JSONObject().put("user_id", userId).put("email", email), "NoToken")
                .getJSONObject("success").getJSONObject("data").getString("access_token");
        prefs().edit().putString("userIsLoggedIn", "true").putInt("loggedInUser", userId).putString("loggedInUserFirstName", "Sam")
                .putString("loggedInUserSurname", "Jones").putString("loggedInUserAccessToken", token)
                .putString("userSubEndDate", subEndDate).putString("loggedInUserHasAgreedToTerms", termsFlag).commit();
    }

    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    protected SharedPreferences prefs() {
        return app.getSharedPreferences("BoogieBounceHomeApp", Context.MODE_PRIVATE);
    }

    /** Runs the main thread until the condition holds, while Volley answers on its own threads. */
    protected void idleUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 5000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        } while (System.currentTimeMillis() < deadline);
    }

    /** Lays a list out on a phone-wide screen of the given height, so that its rows exist. */
    protected static void layOut(View view, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, height);
    }

    /** Lets queued requests be answered and delivered. */
    protected void settle() {
        long until = System.currentTimeMillis() + 300;
        idleUntil(() -> System.currentTimeMillis() > until);
    }

    /** Waits for the next activity the app starts and returns its intent. */
    protected Intent nextStarted() {
        Intent[] next = new Intent[1];
        idleUntil(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Creates, starts and resumes the activity an intent names, as the system would. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T open(Intent intent) {
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            T activity = Robolectric.buildActivity(type, intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    protected MainActivity launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(PACKAGE);
        return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    /** The texts a person sees on the screen, top to bottom. */
    protected static String visibleText(View view) {
        StringBuilder text = new StringBuilder();
        collect(view, text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append(" | ");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
