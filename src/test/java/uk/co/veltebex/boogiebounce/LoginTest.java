/*
 * Drives the login screen and the screens it opens against the server replacement. Email sign-in
 * stores the session, then routes home, to a main or renewal offer by subscription, or to profile
 * editing when terms are not agreed. Form checks and server refusals keep the user in place.
 * Facebook and Twitter sign-in send the account's id and email, and the help pages load in web
 * views. Email and social sign-up enforce their form checks and the terms box.
 */
package uk.co.veltebex.boogiebounce;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;

import com.facebook.login.LoginPageResult;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterSession;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import uk.co.veltebex.boogiebounce.Login.LoginActivity;
import uk.co.veltebex.boogiebounce.Login.RegisterByEmailActivity;
import uk.co.veltebex.boogiebounce.Login.RegisterBySocialActivity;
import uk.co.veltebex.boogiebounce.Subscriptions.SubscriptionActivity;
import uk.co.veltebex.boogiebounce.ui.profile.EditProfileActivity;
import uk.co.veltebex.boogiebounce.utils.WebViewActivity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Signing in, signing up and the pages the login screen opens. */
public class LoginTest extends AppTestBase {

    /**
     * Login is reached as a phone reaches it: the launcher, finding no signed-in session, starts
     * LoginActivity, which is then opened.
     */
    private LoginActivity openLogin() {
        launch();
        return open(nextStarted());
    }

    /**
     * Fills both fields, presses the button and waits for whatever screen sign-in starts, so
     * callers get the routing decision.
     */
    private Intent signIn(LoginActivity login, String email, String password) {
        ((EditText) login.findViewById(R.id.loginEmailTxtVw)).setText(email);
        ((EditText) login.findViewById(R.id.loginPasswordTxtVw)).setText(password);
        login.findViewById(R.id.loginLoginButton).performClick();
        return nextStarted();
    }

    @Test
    public void emailSignInStoresTheUserAndGoesHome() throws Exception {
        int user = signUp("sam@example.com");
        subscribe(user, "allaccess_lowered", 30);
        // With the user-details path marked slow in ShadowHurlStack, the stored terms flag checked
        // below must still come out as 1.
        ShadowHurlStack.slow = "/api/user/getUserDetails";
        // The address has surrounding spaces and mixed case, yet sign-in must still match the
        // account signed up in lower case.
        Intent next = signIn(openLogin(), " Sam@Example.com ", "secret");
        assertEquals(LoggedInActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("true", prefs().getString("userIsLoggedIn", ""));
        assertEquals(user, prefs().getInt("loggedInUser", 0));
        assertEquals("1", prefs().getString("loggedInUserHasAgreedToTerms", ""));
        assertFalse(prefs().getString("loggedInUserAccessToken", "").isEmpty());
    }

    @Test
    public void signInRoutesBySubscriptionAndTerms() throws Exception {
        // A user with no subscription is routed to the main offer.
        signUp("none@example.com");
        Intent main = signIn(openLogin(), "none@example.com", "secret");
        assertEquals(SubscriptionActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("main", main.getStringExtra("subType"));

        int expired = signUp("old@example.com");
        subscribe(expired, "kidz", -2);
        // Preferences are cleared between sign-ins so that the launcher routes to login again.
        prefs().edit().clear().commit();
        Intent renew = signIn(openLogin(), "old@example.com", "secret");
        assertEquals("renew", renew.getStringExtra("subType"));
        assertEquals(server.subscriptionsOf(expired).get(0).getInt("id"), renew.getIntExtra("subscription_id", 0));

        int notAgreed = signUp("terms@example.com");
        subscribe(notAgreed, "bands", 30);
        // Setting the server's terms flag to false sends a subscribed user to profile editing
        // instead of home.
        call("PATCH", "/api/users", new JSONObject().put("user_id", notAgreed).put("has_agreed_to_terms", "false"), "");
        prefs().edit().clear().commit();
        Intent profile = signIn(openLogin(), "terms@example.com", "secret");
        assertEquals(EditProfileActivity.class.getName(), profile.getComponent().getClassName());
    }

    @Test
    public void signInFormChecksAndServerRefusal() throws Exception {
        LoginActivity login = openLogin();
        EditText email = login.findViewById(R.id.loginEmailTxtVw);
        EditText password = login.findViewById(R.id.loginPasswordTxtVw);
        login.findViewById(R.id.loginLoginButton).performClick();
        // Each press stops at the first empty field, so the email error appears before the
        // password is checked.
        assertEquals("Email address cannot be empty", email.getError().toString());
        email.setText("sam@example.com");
        login.findViewById(R.id.loginLoginButton).performClick();
        assertEquals("Password cannot be empty", password.getError().toString());

        signUp("sam@example.com");
        password.setText("wrong");
        login.findViewById(R.id.loginLoginButton).performClick();
        // A refused password is reported by a toast carrying the server's message, with no screen
        // started and the user not marked signed in.
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("The password is incorrect", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNotEquals("true", prefs().getString("userIsLoggedIn", ""));
    }

    @Test
    public void facebookSignInSendsTheAccountsEmailAndId() throws Exception {
        LoginActivity login = openLogin();
        // The Facebook button starts the SDK's own login activity; its result is built from that
        // intent and handed back to the login screen as a successful sign-in.
        login.findViewById(R.id.loginFacebookButton).performClick();
        Intent page = nextStarted();
        assertEquals("com.facebook.FacebookActivity", page.getComponent().getClassName());
        String token = ShadowGraphRequest.signIn("1029384756", "Sam Jones", "sam@fb.example");
        shadowOf(login).receiveResult(page, Activity.RESULT_OK, LoginPageResult.success(page, token, "1029384756"));
        Intent next = nextStarted();
        // The new server account is found by its Facebook email and must hold the Facebook id;
        // having no subscription, it is routed to the main offer.
        int user = server.userIdByEmail("sam@fb.example");
        assertEquals("1029384756", server.user(user).getString("facebookID"));
        assertEquals(SubscriptionActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("main", next.getStringExtra("subType"));
    }

    @Test
    public void twitterSignInSendsTheSessionEmail() throws Exception {
        LoginActivity login = openLogin();
        // With no active Twitter session, a press creates no account on the server.
        login.findViewById(R.id.loginTwitterButton).performClick();
        settle();
        assertEquals(0, server.userIdByEmail("tw@example.com"));

        // Once a session with an email is active, a press signs up with that email and stores the
        // session's user id as the Twitter id.
        TwitterCore.getInstance().getSessionManager().setActiveSession(
                new TwitterSession(new TwitterAuthToken("t", "s"), 42L, "tweeter", "tw@example.com"));
        login.findViewById(R.id.loginTwitterButton).performClick();
        Intent next = nextStarted();
        int user = server.userIdByEmail("tw@example.com");
        assertEquals("42", server.user(user).getString("twitterID"));
        assertEquals("main", next.getStringExtra("subType"));
    }

    @Test
    public void forgotPasswordAndPrivacyPagesOpenInTheWebView() {
        LoginActivity login = openLogin();
        // Forgot password opens the reset page in its own web view, and that page's return button
        // leads back to the login screen.
        login.findViewById(R.id.loginForgotButton).performClick();
        WebViewActivity reset = open(nextStarted());
        assertEquals("https://members.fitnessapp.example/password/reset",
                shadowOf((WebView) reset.findViewById(R.id.resetWebView)).getLastLoadedUrl());
        reset.findViewById(R.id.resetReturnButton).performClick();
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());

        // The privacy page loads in the other web view of the same activity class.
        login.findViewById(R.id.loginPrivacyButton).performClick();
        WebViewActivity privacy = open(nextStarted());
        assertEquals("https://members.fitnessapp.example/privacy-policy",
                shadowOf((WebView) privacy.findViewById(R.id.remoteWebView)).getLastLoadedUrl());
    }

    @Test
    public void emailSignUpCreatesAnAccountThenSignInWorks() throws Exception {
        LoginActivity login = openLogin();
        // The address is typed in mixed case, and the account is then looked up on the server in
        // lower case.
        login.findViewById(R.id.loginRegisterButton).performClick();
        RegisterByEmailActivity register = open(nextStarted());
        ((EditText) register.findViewById(R.id.registerEmailTxtVw)).setText("Kim@Example.com");
        ((EditText) register.findViewById(R.id.registerPasswordTxtVw)).setText("pass1");
        ((EditText) register.findViewById(R.id.registerConfirmPasswordTxtVw)).setText("pass1");
        ((CheckBox) register.findViewById(R.id.registerTermsCheckBox)).setChecked(true);
        register.findViewById(R.id.registerRegisterButton).performClick();
        LoginActivity again = open(nextStarted());
        // A successful sign-up returns to the login screen with a toast and records the ticked
        // terms box as agreed.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("User account successfully created"));
        assertEquals("true", server.user(server.userIdByEmail("kim@example.com")).getString("has_agreed_to_terms"));

        // Pressing register again with the same fields is refused by the server, and its message
        // is shown as a toast.
        register.findViewById(R.id.registerRegisterButton).performClick();
        settle();
        assertEquals("The email has already been taken", ShadowToast.getTextOfLatestToast());
        // The account made through the form can sign in; having no subscription, it goes to the
        // main offer.
        assertEquals(SubscriptionActivity.class.getName(), signIn(again, "kim@example.com", "pass1").getComponent().getClassName());
    }

    @Test
    public void signUpFormChecksStopAtTheFirstFault() {
        RegisterByEmailActivity register = open(new Intent(app, RegisterByEmailActivity.class));
        EditText email = register.findViewById(R.id.registerEmailTxtVw);
        EditText password = register.findViewById(R.id.registerPasswordTxtVw);
        EditText confirm = register.findViewById(R.id.registerConfirmPasswordTxtVw);
        CheckBox terms = register.findViewById(R.id.registerTermsCheckBox);
        // Each press reports only the first failing check, in order: empty email, empty password,
        // empty confirmation, mismatch, then the unticked terms box.
        register.findViewById(R.id.registerRegisterButton).performClick();
        assertEquals("Email cannot be empty", email.getError().toString());
        email.setText("a@example.com");
        register.findViewById(R.id.registerRegisterButton).performClick();
        assertEquals("Password cannot be empty", password.getError().toString());
        password.setText("one");
        register.findViewById(R.id.registerRegisterButton).performClick();
        assertEquals("Confirm password cannot be empty", confirm.getError().toString());
        confirm.setText("two");
        register.findViewById(R.id.registerRegisterButton).performClick();
        assertEquals("Passwords do not match", confirm.getError().toString());
        confirm.setText("one");
        register.findViewById(R.id.registerRegisterButton).performClick();
        assertEquals("You must agree to the Terms and Conditions", terms.getError().toString());
        settle();
        // Stopped at the terms box, the form sent nothing, so no account exists for the address.
        assertEquals(0, server.userIdByEmail("a@example.com"));
    }

    @Test
    public void socialSignUpNeedsTermsThenSendsThemWithTheBearerToken() throws Exception {
        int user = signUp("fb@example.com");
        call("PATCH", "/api/users", new JSONObject().put("user_id", user).put("has_agreed_to_terms", "false"), "");
        storeSession(user, "fb@example.com", "01/01/2099", "0");
        // The subscription id arrives in the starting intent and must still be read as createdSub
        // after the activity is recreated.
        ActivityController<RegisterBySocialActivity> controller = Robolectric.buildActivity(RegisterBySocialActivity.class,
                new Intent(app, RegisterBySocialActivity.class).putExtra("subscription_id", 7)).setup();
        controller.recreate();
        RegisterBySocialActivity social = controller.get();
        assertEquals(7, social.createdSub);
        // Submitting without the terms box ticked puts an error on the box and leaves the server's
        // flag false.
        social.findViewById(R.id.socialRegisterSubmitButton).performClick();
        settle();
        assertEquals("You must agree to the Terms and Conditions",
                ((CheckBox) social.findViewById(R.id.socialRegisterTermsCheckBox)).getError().toString());
        assertEquals("false", server.user(user).getString("has_agreed_to_terms"));

        ((CheckBox) social.findViewById(R.id.socialRegisterTermsCheckBox)).setChecked(true);
        // With the box ticked, submitting sets the server's terms flag to true and the app goes to
        // the home screen.
        social.findViewById(R.id.socialRegisterSubmitButton).performClick();
        assertEquals(LoggedInActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals("true", server.user(user).getString("has_agreed_to_terms"));
    }
}
