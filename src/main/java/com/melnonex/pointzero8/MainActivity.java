package com.melnonex.pointzero8;

import android.Manifest;
import android.app.Activity;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.webkit.WebView;

import androidx.core.content.ContextCompat;

/**
 * The app's start: a WebView on the site, with push registration kept in step by its client.
 */
public class MainActivity extends Activity {
    // The broadcast that NotifyDrivers answers, with extras callId (long) and timeToSleep (int, ms).
    public static final String ACTION_NOTIFY_DRIVERS = "com.melnonex.pointzero8.NOTIFY_DRIVERS";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // WebviewClientPZ8 makes blocking HTTP calls on the UI thread.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
        setContentView(R.layout.activity_main);

        WebView webView = findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebviewClientPZ8());
        webView.loadUrl(Configuration.onlineUrlRedirect);

        ContextCompat.registerReceiver(this, new NotifyDrivers(this),
                new IntentFilter(ACTION_NOTIFY_DRIVERS), ContextCompat.RECEIVER_EXPORTED);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
        }
    }
}
