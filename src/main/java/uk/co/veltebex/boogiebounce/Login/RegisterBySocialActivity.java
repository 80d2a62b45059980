/*
 * Finishes a social sign-up by posting the user's terms and marketing choices, plus a subscription
 * id, to the server with the stored access token. The subscription id comes from the launching
 * intent on first creation and from the saved state after recreation, and onSaveInstanceState
 * writes it back under the same key. Submitting runs validateInputs, then builds the JSON body and
 * queues an authorised POST through MySingleton. Any successful reply opens LoggedInActivity. A
 * second button opens the terms page.
 */
package uk.co.veltebex.boogiebounce.Login;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.veltebex.boogiebounce.LoggedInActivity;
import uk.co.veltebex.boogiebounce.R;
import uk.co.veltebex.boogiebounce.utils.MySingleton;
import uk.co.veltebex.boogiebounce.utils.WebViewActivity;

public class RegisterBySocialActivity extends AppCompatActivity {
    
    SharedPreferences loginStatusPrefs;
    
    public CheckBox termsChkBx, marketingChkBx; 
    public String authToken;
    /**
     * Defaults to 0 when the launching intent has no extras.
     */
    public int createdSub;
    public Button submitButton, termsButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_by_social);
    
        Objects.requireNonNull(getSupportActionBar()).setTitle(R.string.complete_your_sign_up);
    
        if (savedInstanceState == null) {
            Log.i("[Swof]", "Saved instance is null");
            Bundle extras = getIntent().getExtras();
            if(extras == null) {
                Log.i("[Swof]", "Extras bundle is null");
                createdSub = 0;
            } else {
                Log.i("[Swof]", "Reading from extras bundle");
                // Bundle.getInt returns 0 if the key is absent, so a missing id is also sent as 0.
                createdSub = extras.getInt("subscription_id");
            }
        } else {
            Log.i("[Swof]", "Saved instance is not null");
            // Relies on onSaveInstanceState having stored the id as a boxed Integer under this
            // key.
            createdSub = (Integer) savedInstanceState.getSerializable("subscription_id");
        }
    
        loginStatusPrefs = getApplicationContext().getSharedPreferences("BoogieBounceHomeApp", Context.MODE_PRIVATE);
        // Read once here, so the header uses whatever token was stored when the activity was
        // created.
        authToken = "Bearer " + loginStatusPrefs.getString("loggedInUserAccessToken", "");
    
        termsChkBx = findViewById(R.id.socialRegisterTermsCheckBox);
        marketingChkBx = findViewById(R.id.socialRegisterMarketingCheckBox);
        submitButton = findViewById(R.id.socialRegisterSubmitButton);
        termsButton = findViewById(R.id.socialRegisterTermsButton);
        
        termsButton.setOnClickListener(v -> termsButtonPressed());

        submitButton.setOnClickListener(v -> submitButtonPressed());
    }
    
    private void submitButtonPressed() {
        try {
            // URL API
            URL boogieBounceAPIURL = new URL("https://app.company.example/api/signUpBySocial");
            Log.i("[Swof]", "Social sign-up API URL: " + boogieBounceAPIURL);
    
            if (validateInputs()) {

                JSONObject jsonBody = new JSONObject();
                try {
                    // The id is sent whether or not it is 0.
                    jsonBody.put("subscription_id", createdSub);
                    if (marketingChkBx.isChecked()) {
                        jsonBody.put("has_agreed_to_marketing", 1);
                    } else {
                        jsonBody.put("has_agreed_to_marketing", 0);
                    }
                    // Only the checked branch can run, since validateInputs stops the request when
                    // terms are unchecked.
                    if (termsChkBx.isChecked()) {
                        jsonBody.put("has_agreed_to_terms", 1);
                    } else {
                        jsonBody.put("has_agreed_to_terms", 0);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
    
                JsonObjectRequest postRequest = new JsonObjectRequest(
                        Request.Method.POST,
                        boogieBounceAPIURL.toString(),
                        jsonBody,
                        response -> {
                            Log.i("[Swof]", String.valueOf(response));
                            // Any successful reply opens LoggedInActivity; the body is only logged
                            // and its contents are not checked.
                            startActivity(new Intent(getApplicationContext(), LoggedInActivity.class));
                        },
                        error -> {
                            // The user sees the failure and stays on this screen to try again.
                            Log.e("[Swof]", "Social sign-up JSON Error: " + error.toString());
                            // Logged twice because getMessage can be null while toString always
                            // names the error class.
                            Log.e("[Swof]", "Social sign-up JSON Error: " + error.getMessage());
                            Toast.makeText(getApplicationContext(), Objects.toString(error.getMessage(), error.toString()), Toast.LENGTH_SHORT).show();
                        }) {

                    // Supplies the bearer token for this request only; the returned map replaces
                    // Volley's default headers.
                    @Override
                    public Map<String, String> getHeaders() {
                        Map<String, String> headers = new HashMap<>();
                        headers.put("Authorization", authToken);
                        return headers;
                    }

                };

                // Access the RequestQueue through your singleton class.
                MySingleton.getInstance(getApplicationContext()).addToRequestQueue(postRequest);
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Opens the same terms page as the email sign-up screen, passing the title as a resource id.
     */
    private void termsButtonPressed() {
        
        Intent termsIntent = new Intent(this, WebViewActivity.class);
        termsIntent.putExtra("urlToOpen", "https://app.company.example/terms-and-conditions");
        termsIntent.putExtra("theTitle", R.string.terms_and_conditions);
        termsIntent.putExtra("theLayout", "webView");
        startActivity(termsIntent);
    }
    
    /**
     * Terms acceptance is the only rule here; marketing is optional.
     */
    private boolean validateInputs() {

        if (!termsChkBx.isChecked()) {
            termsChkBx.setError("You must agree to the Terms and Conditions");
            termsChkBx.requestFocus();
            return false;
        }
        
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets createdSub survive rotation or process recreation, where the intent path in
        // onCreate is skipped.
        outState.putSerializable("subscription_id", createdSub);
    }
}
