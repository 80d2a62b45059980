/*
 * Lets a logged-in user view and edit their profile and agree to the terms. onCreate reads the
 * user ID and bearer token from preferences, shows a blocking notice if the terms are not agreed,
 * wires up the views, then POSTs to getUserDetails to fill the form. A date picker writes the date
 * of birth and the age. Saving sends a PATCH with the form and, on success, stores the names and
 * the terms flag and opens LoggedInActivity. currentDOB, kept as yyyy-MM-dd, is shared by the
 * load, the picker and the picker's starting date.
 */
package uk.co.veltebex.boogiebounce.ui.profile;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.veltebex.boogiebounce.LoggedInActivity;
import uk.co.veltebex.boogiebounce.R;
import uk.co.veltebex.boogiebounce.Subscriptions.SubscriptionUtils;
import uk.co.veltebex.boogiebounce.utils.MySingleton;
import uk.co.veltebex.boogiebounce.utils.Utils;
import uk.co.veltebex.boogiebounce.utils.WebViewActivity;

public class EditProfileActivity extends AppCompatActivity {

    /**
     * Sent as user_id in both requests. It stays 0 if no user is stored, and the picker uses the
     * saved date only when it is above 0.
     */
    public int loggedInUser = 0;
    public int currentGender;

    /**
     * Date of birth as yyyy-MM-dd, written when the profile loads with a parsable dob and whenever
     * a date is picked; null until then.
     */
    public String currentDOB;

    public SharedPreferences userPrefs;
    public SharedPreferences.Editor userPrefsEditor;

    public TextView ageTxtVw;

    public EditText firstNameEdtTxt;
    public EditText lastNameEdtTxt;
    public EditText dobEdtTxt;
    public EditText heightEdtTxt;
    public EditText weightEdtTxt;
    public EditText postcodeEdtTxt;

    public RadioButton maleRdoBtn;
    public RadioButton femaleRdoBtn;

    public CheckBox termsChkBx;
    public CheckBox marketingChkBx;

    public Button termsBtn;
    public Button saveBtn;

    /**
     * Authorization header value: "Bearer " followed by the stored token, or just "Bearer " when
     * no token is stored.
     */
    public String accessToken;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);

        SubscriptionUtils.checkExpiredSubscriptions("Edit Profile", EditProfileActivity.this);

        // loggedInUser reads as 0 when no user is stored.
        userPrefs = getApplicationContext().getSharedPreferences("BoogieBounceHomeApp", Context.MODE_PRIVATE); //data persistence
        loggedInUser = userPrefs.getInt("loggedInUser", 0);
        accessToken = "Bearer " + userPrefs.getString("loggedInUserAccessToken", "");

        // Must come after the preference read above, since the check reads userPrefs. It needs no
        // views, so it can run before they are looked up.
        checkTermsAgreement();

        ageTxtVw = findViewById(R.id.editProfileAgeTxtVw);
        firstNameEdtTxt = findViewById(R.id.editProfileFirstNameEdtTxt);
        lastNameEdtTxt = findViewById(R.id.editProfileLastNameEdtTxt);
        dobEdtTxt = findViewById(R.id.editProfileDOBEdtTxt);
        heightEdtTxt = findViewById(R.id.editProfileHeightEdtTxt);
        weightEdtTxt = findViewById(R.id.editProfileWeightEdtTxt);
        postcodeEdtTxt = findViewById(R.id.editProfilePostcodeTxtVw);

        saveBtn =  findViewById(R.id.editProfileSaveBtn);

        maleRdoBtn = findViewById(R.id.editProfileMaleRdBtn);
        femaleRdoBtn = findViewById(R.id.editProfileFemaleRdBtn);

        termsChkBx = findViewById(R.id.editProfileTermsChkBx);
        marketingChkBx = findViewById(R.id.editProfileMarketingChkBx);
        termsBtn = findViewById(R.id.editProfileTermsButton);

        // Save button pressed
        saveBtn.setOnClickListener(view -> processProfileChanges());

        // Show terms button pressed
        termsBtn.setOnClickListener(view -> termsButtonPressed());

        // Show date picker when DOB edittext pressed
        dobEdtTxt.setOnClickListener(view -> {

            Calendar today = Calendar.getInstance();
            int year = today.get(Calendar.YEAR);
            int month = today.get(Calendar.MONTH);
            int day = today.get(Calendar.DAY_OF_MONTH);
            // The literal "null" check covers a dob stored as that text. Without a logged-in user
            // or a known date, the picker opens on today.
            if(loggedInUser > 0 && currentDOB != null && !currentDOB.equals("null")) {
                // If a user is logged in and they are updating their details then start the picker at their registered date of birth
                Calendar myCalendar = Utils.getDateFromString(currentDOB);
                // Calendar.MONTH is zero-based, the same as the month DatePickerDialog expects, so
                // no adjustment is needed here.
                year = myCalendar.get(Calendar.YEAR);
                month = myCalendar.get(Calendar.MONTH);
                day = myCalendar.get(Calendar.DAY_OF_MONTH);
            }
            DatePickerDialog datePickerDialog = new DatePickerDialog(EditProfileActivity.this, datePickerListener, year, month, day);
            datePickerDialog.show();

        });

        // Runs last so that the views its response fills have already been looked up. The response
        // arrives later, after onCreate has returned.
        getCurrentUserData();

    }

    // Check if the user has agreed to the Terms and Conditions
    private void checkTermsAgreement() {
        // Only a stored "0" or a missing key counts as not agreed. Any other stored value passes.
        if(userPrefs.getString("loggedInUserHasAgreedToTerms", "0").equals("0")) {
            Log.i("[Swof]", "User has not agreed to terms: " + userPrefs.getString("loggedInUserHasAgreedToTerms", "0"));
            AlertDialog.Builder dialogBox = new AlertDialog.Builder(this);
            dialogBox.setTitle(R.string.agreement_required);
            dialogBox.setMessage(R.string.terms_message);
            // With cancelling off, pressing back or tapping outside does not close the notice;
            // only OK does.
            dialogBox.setCancelable(false);
            dialogBox.setNegativeButton("OK", (dialog, which) -> dialog.cancel());
            AlertDialog alertDialog = dialogBox.create();
            alertDialog.show();

        } else
            Log.i("[Swof]", "User has agreed to terms: " + userPrefs.getString("loggedInUserHasAgreedToTerms", "0"));
    }

    // Save the users' profile changes
    public void processProfileChanges() {

        Log.i("[Swof]", "Save profile changes button pressed");

        try {
            // A malformed URL throws here and is caught at the end of the method, so nothing is
            // sent.
            URL url = new URL("https://app.fitness.example/api/users");
            Log.i("[Swof]", "Update user data API URL: " + url);

            // Only the terms box is checked. When it is unticked, validateInputs flags the box and
            // no request is made.
            if(validateInputs()) {

                // Change date format for API
                String date_str = String.valueOf(dobEdtTxt.getText());
                // The field holds day/month/year as onDateSet writes it, without zero padding.
                // Parsing still accepts single digits, and the API gets yyyy-MM-dd. An empty field
                // parses to no date, and put drops a null value, so no dob is sent.
                SimpleDateFormat sdfSource = new SimpleDateFormat("dd/MM/yyyy", Locale.UK);
                Date date = null;
                try {
                    date = sdfSource.parse(date_str);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                SimpleDateFormat sdfDest = new SimpleDateFormat("yyyy-MM-dd", Locale.UK);
                date_str = date == null ? null : sdfDest.format(date);

                //Build JSON object to send to API
                JSONObject jsonBody = new JSONObject();
                // Uses the same "0"/"1" text that checkTermsAgreement compares against, so it can
                // be written straight to preferences.
                String termsAgreement = "0";
                try {
                    jsonBody.put("user_id", loggedInUser);
                    jsonBody.put("first_name", firstNameEdtTxt.getText());
                    jsonBody.put("surname", lastNameEdtTxt.getText());
                    jsonBody.put("dob", date_str);
                    jsonBody.put("height", heightEdtTxt.getText());
                    jsonBody.put("weight", weightEdtTxt.getText());
                    jsonBody.put("postcode", postcodeEdtTxt.getText());
                    // Only a ticked male button sends 1. Female or neither sends 0, which
                    // getCurrentUserData shows as female.
                    if(maleRdoBtn.isChecked())
                        jsonBody.put("sex", 1);
                    else
                        jsonBody.put("sex", 0);
                    if(termsChkBx.isChecked()) {
                        // Terms go as the text "true" or "false" while marketing goes as 1 or 0,
                        // matching how getCurrentUserData reads each field back.
                        jsonBody.put("has_agreed_to_terms", "true");
                        termsAgreement = "1";
                    } else
                        jsonBody.put("has_agreed_to_terms", "false");
                    if(marketingChkBx.isChecked())
                        jsonBody.put("has_agreed_to_marketing", 1);
                    else
                        jsonBody.put("has_agreed_to_marketing", 0);
                } catch (JSONException e) { e.printStackTrace(); }

                //Send JSON request to API
                final String finalTermsAgreement = termsAgreement;
                JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.PATCH, url.toString(), jsonBody,
                        response -> {
                            try {
                                Log.i("[Swof]", "Response: " + response.toString());
                                // If the response has no success object, the JSONException skips
                                // saving and navigation and is only logged.
                                JSONObject userData = response.getJSONObject("success");
                                Log.i("[Swof]", "User data: " + userData);
                                //Persist the data
                                userPrefsEditor = userPrefs.edit();
                                // The names saved are those typed in the fields, not values from
                                // the response.
                                userPrefsEditor.putString("loggedInUserFirstName", String.valueOf(firstNameEdtTxt.getText()));
                                userPrefsEditor.putString("loggedInUserSurname", String.valueOf(lastNameEdtTxt.getText()));
                                userPrefsEditor.putString("loggedInUserHasAgreedToTerms", finalTermsAgreement);
                                // commit writes synchronously, so the new values are stored before
                                // the homepage is started.
                                userPrefsEditor.commit();
                                //Show feedback message and continuie to homepage
                                Toast.makeText(getApplicationContext(), "Profile updated", Toast.LENGTH_SHORT).show();
                                Intent gotoHomepage = new Intent(getApplicationContext(), LoggedInActivity.class);
                                // finish is not called here, so this screen remains beneath the
                                // homepage.
                                startActivity(gotoHomepage);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }, error -> {
                            // A timeout or server error carries no message; the error itself is shown then.
                            String message = Objects.toString(error.getMessage(), error.toString());
                            Toast.makeText(getApplicationContext(), message,Toast.LENGTH_SHORT).show();
                            Log.i("[Swof]", message);
                        }){
                    @Override
                    public Map<String, String> getHeaders() {
                        Map<String, String>  params = new HashMap<>();
                        params.put("Authorization", accessToken);
                        return params;
                    }
                };

                // Add the request to the RequestQueue.
                MySingleton.getInstance(EditProfileActivity.this).addToRequestQueue(jsonRequest);
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

    }

    // Get current user's data from the API
    public void getCurrentUserData() {

        try {
            URL url = new URL("https://app.fitness.example/api/user/getUserDetails");
            Log.i("[Swof]", "Get user data API URL: " + url);

            //Build JSON object to send to API
            JSONObject jsonBody = new JSONObject();
            try {
                // A JSONException here is only logged, and the request still goes with whatever
                // body was built.
                jsonBody.put("user_id", loggedInUser);
            } catch (JSONException e) { e.printStackTrace(); }

            //Request user data from API
            JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, url.toString(), jsonBody,
                    response -> {
                        try {
                            //Parse returned data
                            JSONObject userData = response.getJSONObject("success").getJSONObject("data");
                            Log.i("[Swof]", "User data: " + userData);
                            String date_str = userData.getString("dob");
                            // The pattern needs a time after the date, so a bare date such as
                            // 1990-03-07 fails to parse and leaves date null.
                            SimpleDateFormat sdfSource = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss", Locale.UK);
                            Date date = null;
                            try {
                                date = sdfSource.parse(date_str);
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            SimpleDateFormat sdfDest = new SimpleDateFormat("dd/MM/yyyy", Locale.UK);
                            SimpleDateFormat sdfDest2 = new SimpleDateFormat("yyyy-MM-dd", Locale.UK);
                            // A user with no date of birth ("null") keeps the date and age empty.
                            if(date != null) {
                                // For example, 1990-03-07 10:15:00 shows as 07/03/1990 and is kept
                                // in currentDOB as 1990-03-07.
                                date_str = sdfDest.format(date);
                                currentDOB = sdfDest2.format(date);
                                Calendar dob = Utils.getDateFromString(currentDOB);
                                int age = calculateAge(dob.getTimeInMillis());
                                dobEdtTxt.setText(date_str);
                                ageTxtVw.setText(String.valueOf(age));
                            }
                            firstNameEdtTxt.setText(userData.getString("first_name"));
                            lastNameEdtTxt.setText(userData.getString("surname"));
                            heightEdtTxt.setText(userData.getString("height"));
                            weightEdtTxt.setText(userData.getString("weight"));
                            postcodeEdtTxt.setText(userData.getString("postcode"));
                            // get throws if the key is missing. The first test catches the text
                            // "null" and isNull catches a JSON null; both give 0.
                            if(userData.get("sex").equals("null") || userData.isNull("sex"))
                                currentGender = 0;
                            else
                                currentGender = userData.getInt("sex");
                            // Only 1 ticks male; 0 or any other number ticks female.
                            if(currentGender == 1) {
                                maleRdoBtn.setChecked(true);
                                femaleRdoBtn.setChecked(false);
                            } else {
                                maleRdoBtn.setChecked(false);
                                femaleRdoBtn.setChecked(true);
                            }
                            // Terms are ticked only for the exact text "true". getInt accepts
                            // either a number or a numeric string for marketing.
                            termsChkBx.setChecked(userData.getString("has_agreed_to_terms").equals("true"));
                            marketingChkBx.setChecked(userData.getInt("has_agreed_to_marketing") == 1);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }, error -> {
                        String message = Objects.toString(error.getMessage(), error.toString());
                        Log.i("[Swof]", message);
                        Toast.makeText(getApplicationContext(), message,Toast.LENGTH_SHORT).show();
                    });

            // Add the request to the RequestQueue.
            MySingleton.getInstance(EditProfileActivity.this).addToRequestQueue(jsonRequest);

        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    // Handle the date chosen in the Date Picker dialog
    private final DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int selectedYear, int monthOfYear, int dayOfMonth) {

            // DatePicker months run from 0 to 11, hence the +1. Picking 7 March 1990 gives
            // monthOfYear 2 and the unpadded text 7/3/1990.
            String selectedDate = dayOfMonth + "/" + (monthOfYear+1) + "/" + selectedYear;
            dobEdtTxt.setText(selectedDate);

            Calendar cal = Calendar.getInstance();
            // Only year, month and day are set, so the time stays at now. calculateAge compares
            // only year, month and day, so the time does not change the age.
            cal.set(selectedYear, monthOfYear, dayOfMonth);
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.UK);

            // strDate, the zero-padded form, is only logged.
            String strDate = dateFormat.format(cal.getTime());
            // Store the date in yyyy-MM-dd format
            SimpleDateFormat sdfSource = new SimpleDateFormat("dd/MM/yyyy", Locale.UK);
            Date date = null;
            try {
                // Parsing the text just built gives a Date for the stored form, so 7/3/1990
                // becomes currentDOB 1990-03-07.
                date = sdfSource.parse(selectedDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            SimpleDateFormat sdfDest2 = new SimpleDateFormat("yyyy-MM-dd", Locale.UK);
            currentDOB = sdfDest2.format(date);

            Log.i("[Swof]", "New date: " + strDate);

            int age = calculateAge(cal.getTimeInMillis());
            ageTxtVw.setText(String.valueOf(age));

        }
    };

    // Calculate the users age from their date of birth
    public int calculateAge(long date) {

        // Whole years from date to now. The year difference drops by one when today's month and
        // day come before the birthday's. For example, a difference of 33 on 6 March with a
        // birthday on 7 March gives 32.
        Calendar dob = Calendar.getInstance();
        Calendar today = Calendar.getInstance();
        dob.setTimeInMillis(date);

        int age = today.get(Calendar.YEAR) - dob.get(Calendar.YEAR);
        // month*100+day packs both into one number that sorts like the date: 6 March is
        // 2*100+6=206 and 7 March is 207.
        if (today.get(Calendar.MONTH) * 100 + today.get(Calendar.DAY_OF_MONTH) < dob.get(Calendar.MONTH) * 100 + dob.get(Calendar.DAY_OF_MONTH))
            age--;

        return age;
    }

    // Validate the user input
    private boolean validateInputs() {

        // setError marks the box with an error and requestFocus moves focus to it. No other field
        // is checked.
        if (!termsChkBx.isChecked()) {
            termsChkBx.setError("You must agree to the Terms and Conditions");
            termsChkBx.requestFocus();
            return false;
        }  else
            return true;

    }

    @Override
    public void onBackPressed() {
        // Going back is disabled here; the terms agreement is checked again instead
        Log.i("[Swof]", "Back button pressed (edit profile)");
        // super is not called, so the activity stays open. When the stored flag is not "0",
        // pressing back shows nothing.
        checkTermsAgreement();
    }

    // Show the terms and conditions in the webview activity
    private void termsButtonPressed() {

        Intent termsIntent = new Intent (EditProfileActivity.this, WebViewActivity.class);
        termsIntent.putExtra("urlToOpen", "https://app.fitness.example/terms-and-conditions");
        // The title is passed as the int resource ID, not as its text.
        termsIntent.putExtra("theTitle", R.string.terms_and_conditions);
        termsIntent.putExtra("theLayout", "webView");
        startActivity(termsIntent);

    }

}
