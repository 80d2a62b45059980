/*
 * Collects an email, password and confirmation, checks them locally, then posts a sign-up request
 * to the server with the terms and marketing choices. The click listener reads the three text
 * fields into public fields, and validateInputs checks those same fields, so the reads must happen
 * first. Only when validation passes is a JSON body built and queued through MySingleton. The
 * response handler either opens LoginActivity or shows the server's message. A separate button
 * opens the terms page in WebViewActivity.
 */
package uk.co.veltebex.boogiebounce.Login;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.veltebex.boogiebounce.MainActivity;
import uk.co.veltebex.boogiebounce.R;
import uk.co.veltebex.boogiebounce.utils.MySingleton;
import uk.co.veltebex.boogiebounce.utils.WebViewActivity;

public class RegisterByEmailActivity extends AppCompatActivity {
    
    public static final String TAG = "[Swof] SignUpWithEmail";
    
    private static final String KEY_EMPTY = "";
    /**
     * These key names are used both for the request body (email, password) and for reading the
     * server reply (status, message).
     */
    private static final String KEY_EMAIL = "email";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_STATUS = "status";
    private static final String KEY_MESSAGE = "message";
    
    /**
     * Filled on each sign-up tap from the text fields, then read by validateInputs and by the
     * request body.
     */
    public String email, password, confirmPassword;
    public EditText etSignUpEmail, etSignUpPassword, etSignUpConfirmPassword; 
    public CheckBox termsChkBx, marketingChkBx;
    public Button btnSignUp, termsButton;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_by_email);
        
        Objects.requireNonNull(getSupportActionBar()).setTitle(R.string.register);
        
        btnSignUp = findViewById(R.id.registerRegisterButton);
        termsButton = findViewById(R.id.registerTermsButton);
        etSignUpEmail = findViewById(R.id.registerEmailTxtVw);
        etSignUpPassword = findViewById(R.id.registerPasswordTxtVw);
        etSignUpConfirmPassword = findViewById(R.id.registerConfirmPasswordTxtVw);
        termsChkBx = findViewById(R.id.registerTermsCheckBox);
        marketingChkBx = findViewById(R.id.registerMarketingCheckBox);
        
        btnSignUp.setOnClickListener(v -> {

            try {
                email = etSignUpEmail.getText().toString().toLowerCase().trim();
                password = etSignUpPassword.getText().toString().trim();
                confirmPassword = etSignUpConfirmPassword.getText().toString().trim();

                // URL API
                URL boogieBounceAPIURL = new URL("https://app.company.example/api/user/SignUpByEmail");
                Log.i(TAG, "Add user API URL: " + boogieBounceAPIURL);
                
                // Nothing is sent when any check fails; validateInputs has already marked the bad
                // field.
                if (validateInputs()) {
                    
                    JSONObject jsonBody = new JSONObject();
                    try {
                        jsonBody.put(KEY_EMAIL, email);
                        jsonBody.put(KEY_PASSWORD, password);
                        jsonBody.put("app_ver", MainActivity.APP_VERSION);
                        // Sent as 1 unconditionally because validateInputs refuses to return true
                        // unless the terms box is checked.
                        jsonBody.put("agreed_terms", 1);
                        if (marketingChkBx.isChecked()) {
                            jsonBody.put("has_agreed_to_marketing", 1);
                        } else {
                            jsonBody.put("has_agreed_to_marketing", 0);
                        }
                    } catch (JSONException e) {
                        // If a put fails, the body built so far is still sent below.
                        e.printStackTrace();
                    }

                    // On a network or server error the toast shows the error's message, or its
                    // toString when the message is null.
                    JsonObjectRequest postRequest = new JsonObjectRequest(
                            Request.Method.POST,
                            boogieBounceAPIURL.toString(),
                            jsonBody,
                            response -> {
                                
                                try {
                                    
                                    // A status of 0 is treated as success and must come with
                                    // user_id; any other status shows the server's message field.
                                    // A reply missing these keys throws JSONException and only
                                    // prints a stack trace, with no toast.
                                    int messageStatus = response.getInt(KEY_STATUS);
                                    if (messageStatus == 0) {
                                        
                                        String userID = response.getString("user_id");
                                        Log.i(TAG, "Created User ID: " + userID);
                                        Toast.makeText(getApplicationContext(), "User account successfully created; " +
                                                "you can now login with your email and password", Toast.LENGTH_LONG).show();
                                        // This activity is not finished, so Back from the login
                                        // screen returns to this form.
                                        startActivity(new Intent(getApplicationContext(), LoginActivity.class));

                                    } else {
                                        Toast.makeText(getApplicationContext(), response.getString(KEY_MESSAGE), Toast.LENGTH_SHORT).show();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            },
                            error -> Toast.makeText(getApplicationContext(), Objects.toString(error.getMessage(), error.toString()), Toast.LENGTH_SHORT).show()
                    );
                    // Access the RequestQueue through your singleton class.
                    MySingleton.getInstance(getApplicationContext()).addToRequestQueue(postRequest);
                    
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        });

        termsButton.setOnClickListener(v -> termsButtonPressed());
    }
    
    private void termsButtonPressed() {
        
        Intent termsIntent = new Intent(this, WebViewActivity.class);
        termsIntent.putExtra("urlToOpen", "https://app.company.example/terms-and-conditions");
        // The title extra carries the string resource id as an int, not the resolved text.
        termsIntent.putExtra("theTitle", R.string.terms_and_conditions);
        termsIntent.putExtra("theLayout", "webView");
        startActivity(termsIntent);
    }
    
    /**
     * Checks run in this order and stop at the first failure, so only one field gets an error and
     * focus at a time; for example an empty email hides a password mismatch until the email is
     * filled in.
     */
    private boolean validateInputs() {
        
        if (KEY_EMPTY.equals(email)) {
            etSignUpEmail.setError("Email cannot be empty");
            etSignUpEmail.requestFocus();
            return false;
        }
        
        if (KEY_EMPTY.equals(password)) {
            etSignUpPassword.setError("Password cannot be empty");
            etSignUpPassword.requestFocus();
            return false;
        }
        
        if (KEY_EMPTY.equals(confirmPassword)) {
            etSignUpConfirmPassword.setError("Confirm password cannot be empty");
            etSignUpConfirmPassword.requestFocus();
            return false;
        }
        
        // Compares the trimmed values, so "abc " and "abc" count as matching.
        if (!password.equals(confirmPassword)) {
            etSignUpConfirmPassword.setError("Passwords do not match");
            etSignUpConfirmPassword.requestFocus();
            return false;
        }
        
        // The error icon shows on the checkbox itself, since CheckBox inherits setError from
        // TextView.
        if (!termsChkBx.isChecked()) {
            termsChkBx.setError("You must agree to the Terms and Conditions");
            termsChkBx.requestFocus();
            return false;
        }
        
        return true;
    }

}
