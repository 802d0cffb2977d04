/*
 * Shows the terms and conditions page bundled in the app's assets in a WebView, with the window
 * progress bar following the load, and moves on to MainActivity only through the continue button,
 * because back is swallowed.
 */
package com.calnolix.mylockenforesb;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class TermsConditionActivity extends AppCompatActivity {

    /**
     * Sent as the "phone" extra to MainActivity; it is public and not assigned within this class.
     */
    public String phone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        final Activity activity = this;
        // Window features must be requested before content is set, so this comes ahead of
        // setContentView.
        getWindow().requestFeature(Window.FEATURE_PROGRESS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms_condition);

        WebView myWebView = findViewById(R.id.web_view);
        WebSettings webSettings = myWebView.getSettings();
        // JavaScript is enabled so scripts in the local page run.
        webSettings.setJavaScriptEnabled(true);

        myWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // WebView reports 0 to 100 and the window progress bar runs 0 to 10000, so 50
                // percent maps to 5000.
                activity.setProgress(progress * 100);
            }
        });

        myWebView.setWebViewClient(new WebViewClient() {
            @SuppressWarnings("UnusedParameters")
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            }
        });
        myWebView.loadUrl("file:///android_asset/web/termsconditions_esb.html");

        Button button = findViewById(R.id.button_continue);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goToMainActivity();
            }
        });

        initToolbar();
    }

    private void initToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            TextView textView = findViewById(R.id.toolbar_title);
            textView.setText(R.string.terms_conditions_title);
            setSupportActionBar(toolbar);
        }
    }

    /**
     * Back does nothing, so this screen can only be left through the continue button.
     */
    @Override
    public void onBackPressed() {
        // Nothing to implement
    }

    /**
     * finish removes this screen, so pressing back in MainActivity does not return to the terms.
     */
    private void goToMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("phone", phone);
        startActivity(intent);
        finish();
    }
}
