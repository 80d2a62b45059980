/*
 * Robolectric tests drive the profile tab, the video player and the edit-profile screen against
 * the in-test server, checking both what is shown and what gets saved. Most tests first call
 * signedIn, which seeds the server with a full profile and stores a local session carrying the
 * given terms flag. The user id kept in the field is then used to add views and to read the stored
 * user back. Failures are injected per API path through ShadowHurlStack.failures and cleared
 * before a retry, so the order of puts and clears inside a test decides which request fails.
 */
package uk.co.veltebex.boogiebounce;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.Calendar;
import java.util.function.BooleanSupplier;

import uk.co.veltebex.boogiebounce.ui.profile.EditProfileActivity;
import uk.co.veltebex.boogiebounce.ui.routines.PlayVideoActivity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The profile tab, watching a video and editing the profile. */
public class ProfileTest extends AppTestBase {

    /**
     * Id returned by signUp, set either by signedIn or directly; later steps use it to attach
     * views and to read the user back from the server.
     */
    private int user;

    /**
     * termsFlag is a string: "1" sends has_agreed_to_terms as "true" and anything else sends
     * "false". The same raw string goes into the stored session, so the server and the session
     * agree about the terms.
     */
    private void signedIn(String termsFlag) throws Exception {
        user = signUp("sam@example.com");
        subscribe(user, "allaccess_lowered", 30);
        // The profile values here are what later assertions read back: dob 1990-03-07 appears as
        // 07/03/1990 in the form, sex 1 checks the male button, and the postcode is shown
        // unchanged.
        call("PATCH", "/api/users", new JSONObject().put("user_id", user).put("first_name", "Sam").put("surname", "Jones")
                .put("dob", "1990-03-07").put("height", "170").put("weight", "70").put("postcode", "AB1 2CD").put("sex", 1)
                .put("has_agreed_to_terms", termsFlag.equals("1") ? "true" : "false").put("has_agreed_to_marketing", 1), "");
        storeSession(user, "sam@example.com", "01/01/2099", termsFlag);
    }

    @Test
    public void profileTabShowsTheSessionAndHistory() throws Exception {
        signedIn("1");
        int routine = server.addRoutine(4, "Fitness", "Warm up", "10:00", "warmup");
        // 125 seconds watched shows as 02:05 in the history row, that is 2 minutes and 5 seconds.
        server.addView(user, routine, 125, "2026-03-05 10:00:00");
        // Routine 999 was never added, so this row has no title and shows 0 min, and its play
        // button starts nothing, as checked below.
        server.addView(user, 999, 0, "2026-04-01 09:00:00");
        // These stored totals feed the summary: an average view time of 90 seconds appears as
        // 1:30, and a weight difference of 3 appears as 3lbs.
        prefs().edit().putInt("loggedInUserTotalViews", 12).putInt("loggedInUserAvgViewTime", 90)
                .putInt("loggedInUserWeightDifference", 3).commit();
        LoggedInActivity home = open(new Intent(app, LoggedInActivity.class));
        ((BottomNavigationView) home.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_profile);
        // Waits until the profile fragment has inflated its view and both history rows have
        // arrived; the null check covers the time before the tab's view exists.
        idleUntil(() -> home.findViewById(R.id.profileHistoryRecVw) != null
                && ((RecyclerView) home.findViewById(R.id.profileHistoryRecVw)).getAdapter().getItemCount() == 2);
        RecyclerView history = home.findViewById(R.id.profileHistoryRecVw);
        // Laying the list out creates its children, so getChildAt below returns bound rows.
        layOut(history, 2000);
        // Only the first 25 characters are compared, which is exactly the name and the session end
        // date with their separators; the rest of the screen text is ignored.
        assertEquals("Sam Jones | 01/01/2099 | ", visibleText(home.findViewById(R.id.profileUserName).getRootView()).substring(0, 25));
        assertEquals("12", ((TextView) home.findViewById(R.id.profileViewCountTxtVw)).getText().toString());
        assertEquals("3lbs", ((TextView) home.findViewById(R.id.profileWeightLossTxtVw)).getText().toString());
        assertEquals("1:30", ((TextView) home.findViewById(R.id.profileAvgViewTimeTxtVw)).getText().toString());
        assertEquals("March | Warm up | 2026-03-05        02:05 | ", visibleText(history.getChildAt(0)));
        assertEquals("April | 2026-04-01        0 min | ", visibleText(history.getChildAt(1)));

        home.findViewById(R.id.profileFindClassBtn).performClick();
        assertEquals(Uri.parse("https://www.fitness-app.example/FindAClass/lookForAClass"), shadowOf(app).getNextStartedActivity().getData());
        history.getChildAt(0).findViewById(R.id.historyPlayBtn).performClick();
        Intent play = shadowOf(app).getNextStartedActivity();
        assertEquals(PlayVideoActivity.class.getName(), play.getComponent().getClassName());
        // The play intent carries the routine id under media, alongside the title.
        assertEquals(routine, play.getIntExtra("media", 0));
        assertEquals("Warm up", play.getStringExtra("videoTitle"));
        history.getChildAt(1).findViewById(R.id.historyPlayBtn).performClick();
        assertNull(shadowOf(app).getNextStartedActivity());

        // Detaching and reattaching the profile fragment rebuilds its view. The count must still
        // be 2, so reloading the history must not append the same items a second time.
        Fragment host = home.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        Fragment profile = host.getChildFragmentManager().getPrimaryNavigationFragment();
        host.getChildFragmentManager().beginTransaction().detach(profile).commitNow();
        host.getChildFragmentManager().beginTransaction().attach(profile).commitNow();
        settle();
        assertEquals(2, ((RecyclerView) home.findViewById(R.id.profileHistoryRecVw)).getAdapter().getItemCount());
    }

    @Test
    public void historyThatFailsAfterTheUserLeftIsDropped() throws Exception {
        signedIn("1");
        // The getHistory request is both delayed and made to fail, so its error arrives only after
        // the activity below has been destroyed.
        ShadowHurlStack.slow = "/api/user/getHistory";
        ShadowHurlStack.failures.put("/api/user/getHistory", new ConnectException("Connection refused"));
        ActivityController<LoggedInActivity> home = Robolectric.buildActivity(LoggedInActivity.class, new Intent(app, LoggedInActivity.class)).setup();
        ((BottomNavigationView) home.get().findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_profile);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Tearing the activity down before the request answers means the failure callback runs
        // with no live screen.
        home.pause().stop().destroy();
        // The test passes once the failure is logged under this tag, showing that the late error
        // is still handled after teardown.
        BooleanSupplier answered = () -> ShadowLog.getLogsForTag("[Swof]").stream().anyMatch(log -> log.msg.startsWith("History error"));
        idleUntil(answered);
        assertTrue(answered.getAsBoolean());
    }

    @Test
    public void playerShowsTheRoutineAndStartsOnlyWhenAsked() {
        Intent intent = new Intent(app, PlayVideoActivity.class).putExtra("videoTitle", "Warm up")
                .putExtra("videoDescription", "Gentle start").putExtra("video_url", Uri.parse("https://media.example/warmup.mp4"));
        PlayVideoActivity player = open(intent);
        assertEquals("Warm up | Gentle start | ", visibleText(player.findViewById(android.R.id.content)));
        VideoView video = player.findViewById(R.id.playVideoVideoVw);
        assertEquals("https://media.example/warmup.mp4", shadowOf(video).getVideoURIString());
        // Without the shouldStart extra, the video is loaded but left paused.
        assertFalse(video.isPlaying());
        // The same intent is reused with shouldStart added, so title, description and URL stay the
        // same.
        PlayVideoActivity autoplay = open(intent.putExtra("shouldStart", true));
        assertTrue(((VideoView) autoplay.findViewById(R.id.playVideoVideoVw)).isPlaying());
    }

    @Test
    public void editProfileFillsTheFormAndSavesThePatch() throws Exception {
        signedIn("1");
        EditProfileActivity edit = open(new Intent(app, EditProfileActivity.class));
        EditText dob = edit.findViewById(R.id.editProfileDOBEdtTxt);
        // The form is filled from a server request, so the test waits until the date field has
        // text.
        idleUntil(() -> dob.getText().length() > 0);
        assertEquals("07/03/1990", dob.getText().toString());
        assertTrue(((RadioButton) edit.findViewById(R.id.editProfileMaleRdBtn)).isChecked());
        assertEquals("AB1 2CD", ((EditText) edit.findViewById(R.id.editProfilePostcodeTxtVw)).getText().toString());

        dob.performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        assertEquals(1990, picker.getDatePicker().getYear());
        // DatePicker months are zero-based, so month 0 is January. The field then shows 15/1/2000,
        // with the month unpadded.
        picker.updateDate(2000, 0, 15);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("15/1/2000", dob.getText().toString());
        Calendar birth = Calendar.getInstance();
        birth.set(2000, 0, 15);
        // The expected age comes from the activity's own calculateAge on the same date, so this
        // check does not depend on today's date.
        assertEquals(String.valueOf(edit.calculateAge(birth.getTimeInMillis())), ((TextView) edit.findViewById(R.id.editProfileAgeTxtVw)).getText().toString());

        ((EditText) edit.findViewById(R.id.editProfileFirstNameEdtTxt)).setText("Samantha");
        CheckBox terms = edit.findViewById(R.id.editProfileTermsChkBx);
        // With terms unchecked, saving must stop with an error on the checkbox.
        terms.setChecked(false);
        edit.findViewById(R.id.editProfileSaveBtn).performClick();
        assertEquals("You must agree to the Terms and Conditions", terms.getError().toString());
        terms.setChecked(true);
        // A socket timeout on /api/users shows in the toast as the Volley TimeoutError class name.
        // No screen is started, so the user stays on the form.
        ShadowHurlStack.failures.put("/api/users", new SocketTimeoutException());
        edit.findViewById(R.id.editProfileSaveBtn).performClick();
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("com.android.volley.TimeoutError", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
        // Clearing the failures lets the next save go through. A successful save opens the home
        // screen and updates both the stored session and the server copy.
        ShadowHurlStack.failures.clear();
        edit.findViewById(R.id.editProfileSaveBtn).performClick();
        assertEquals(LoggedInActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals("Samantha", prefs().getString("loggedInUserFirstName", ""));
        assertEquals("1", prefs().getString("loggedInUserHasAgreedToTerms", ""));
        // The picked date is stored with a midnight time part.
        assertEquals("2000-01-15 00:00:00", server.user(user).getString("dob"));
    }

    @Test
    public void newUserWithNoDateOfBirthEditsAndSavesTheProfile() throws Exception {
        // The user is signed up but never given a profile, so the form has no date of birth to
        // show.
        user = signUp("alex@example.com");
        storeSession(user, "alex@example.com", "01/01/2099", "1");
        EditProfileActivity edit = open(new Intent(app, EditProfileActivity.class));
        // The terms box being checked shows the form has been filled in, since the date field
        // stays empty here.
        idleUntil(() -> ((CheckBox) edit.findViewById(R.id.editProfileTermsChkBx)).isChecked());
        assertEquals("", ((EditText) edit.findViewById(R.id.editProfileDOBEdtTxt)).getText().toString());
        assertEquals("", ((TextView) edit.findViewById(R.id.editProfileAgeTxtVw)).getText().toString());
        ((EditText) edit.findViewById(R.id.editProfileFirstNameEdtTxt)).setText("Alex");
        edit.findViewById(R.id.editProfileSaveBtn).performClick();
        assertEquals(LoggedInActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals("Alex", server.user(user).getString("first_name"));
        // With no date picked, the saved dob reads back as the text null rather than as a date.
        assertEquals("null", server.user(user).getString("dob"));
    }

    @Test
    public void userWhoHasNotAgreedIsSentFromHomeToTheAgreementAndCannotLeave() throws Exception {
        // Terms flag "0" makes the home screen send the user to the edit screen.
        signedIn("0");
        open(new Intent(app, LoggedInActivity.class));
        Intent next = nextStarted();
        assertEquals(EditProfileActivity.class.getName(), next.getComponent().getClassName());
        EditProfileActivity edit = open(next);
        AlertDialog agreement = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(agreement.isShowing());
        assertEquals(app.getString(R.string.terms_message), ((TextView) agreement.findViewById(android.R.id.message)).getText().toString());
        // Declining and then pressing back must not close the screen. A dialog is showing again,
        // so the user cannot leave without agreeing.
        agreement.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        edit.onBackPressed();
        assertFalse(edit.isFinishing());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
