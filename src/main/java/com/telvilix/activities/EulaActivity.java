/*
 * Shows the licence agreement loaded from the Remote Config url_eula address and waits for the
 * user to accept or reject it. Accepting records the choice and opens the main screen. Rejecting
 * records the refusal, clears saved credentials, closes the shared web socket if it is connected
 * and returns to login.
 */
package com.telvilix.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.telvilix.R;
import com.telvilix.network.remote.SharedWebSocket;
import com.telvilix.util.Persistence;

public class EulaActivity extends BaseBrandedActivity
        implements View.OnClickListener {
    private static final String TAG = "EulaActivity";

    private Button mAccept;
    private AlertDialog mAlert;

    @Override
    public void onBackPressed() { }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.reject) {
            Persistence.saveEulaAccepted(false);
            Persistence.clearCredentials();
            if (SharedWebSocket.getInstance().isConnected()) {
                SharedWebSocket.getInstance().shutdown();
            }

            startActivity(new Intent(this, LoginActivity.class));
            finish();
        } else {
            Persistence.saveEulaAccepted(true);
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eula);
        setSupportActionBar(findViewById(R.id.toolbar));

        final WebView webview = findViewById(R.id.webview);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.setWebViewClient(new OurWebViewClient());

        final Button reject = findViewById(R.id.reject);
        reject.setOnClickListener(this);

        mAccept = findViewById(R.id.accept);
        // Accept stays disabled until the page has finished loading.
        mAccept.setEnabled(false);
        mAccept.setOnClickListener(this);

        final FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        final String eulaUrl = remoteConfig.getString("url_eula");
        webview.loadUrl(eulaUrl);
    }

    @Override
    protected void onDestroy() {
        if (mAlert != null) {
            mAlert.dismiss();
            mAlert = null;
        }

        super.onDestroy();
    }

    private class OurWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            mAccept.setEnabled(true);
        }
    }
}
