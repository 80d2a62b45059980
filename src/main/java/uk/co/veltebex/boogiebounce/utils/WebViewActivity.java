/*
 * Shows a URL, passed in through Intent extras, in a WebView. The "theLayout" extra picks the
 * screen: "password_reset" gives a transparent page with a button back to the login screen, and
 * any other value or none gives the plain web view layout. Shared settings, with JavaScript off,
 * are applied once either layout's WebView has been found.
 */
package uk.co.veltebex.boogiebounce.utils;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import uk.co.veltebex.boogiebounce.Login.LoginActivity;
import uk.co.veltebex.boogiebounce.R;

public class WebViewActivity extends AppCompatActivity {

    public WebView webView;
    public Button returnButton;
    public String theTitle;
    public Intent intent;
    public String urlToOpen;
    public String theLayout;

    // Opens the given URL in a WebView
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get the URL and Title to open from the Intent
        intent = getIntent();
        urlToOpen = intent.getStringExtra("urlToOpen");
        theTitle = intent.getStringExtra("theTitle");
        theLayout = intent.getStringExtra("theLayout"); // to allow us to detect which layout to use

        // The null check comes first so that a missing extra falls through to the default layout
        // instead of throwing.
        if (theLayout != null && theLayout.equals("password_reset")) {
            setContentView(R.layout.activity_password_reset);

            webView = findViewById(R.id.resetWebView);
            returnButton = findViewById(R.id.resetReturnButton);

            webView.setBackgroundColor(Color.TRANSPARENT);
            webView.getSettings().setLoadWithOverviewMode(true);

            // Only this layout has a return button, so the listener is set only in this branch.
            returnButton.setOnClickListener( view -> returnButtonPressed() );
        } else {
            setContentView(R.layout.layout_webview);
            webView = findViewById(R.id.remoteWebView);
            webView.getSettings().setLoadWithOverviewMode(false);
        }

        webView.getSettings().setJavaScriptEnabled(false);
        webView.getSettings().supportZoom();
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setUseWideViewPort(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // an external browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(urlToOpen);
        webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * Starts the login screen without finishing this activity, so this activity stays on the back
     * stack.
     */
    public void returnButtonPressed(){
        Intent launchLoginScreen = new Intent(this, LoginActivity.class);
        startActivity(launchLoginScreen);
    }

}
