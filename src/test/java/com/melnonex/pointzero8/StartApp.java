/*
 * Runs the app's start once under Robolectric against an API server given by the apiUrl system
 * property, and prints what happened. It builds MainActivity, takes the URL the WebView opened,
 * sets the cookies from the cookies property on that URL, and passes the same URL to the WebView
 * client as a navigation. Last, it prints whether push registration ended up connected.
 */
package com.melnonex.pointzero8;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.CookieManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start on Robolectric, the Android device here:
 * mvn -q test -Dtest=StartApp -DapiUrl=http://localhost:8080 -Dcookies="PZ8_member=42; PZ8_notification_Provider_Token=p1"
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        // Keeps the current default when no apiUrl property is given.
        Configuration.apiUrl = System.getProperty("apiUrl", Configuration.apiUrl);
        // onlineUrlRedirect was built from apiUrl when the class loaded, so it must be rebuilt
        // here, or the activity would still open the default address.
        Configuration.onlineUrlRedirect = Configuration.apiUrl + "/";
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.webview);
        String url = shadowOf(webView).getLastLoadedUrl();
        System.out.println("WebView loaded " + url);

        // Splits on ';' as in a Cookie header, skips blank pieces such as the one after a trailing
        // ';', and trims each piece, so "PZ8_member=42; PZ8_notification_Provider_Token=p1" gives
        // two cookies without leading spaces.
        for (String cookie : System.getProperty("cookies", "").split(";"))
            if (!cookie.isBlank()) CookieManager.getInstance().setCookie(url, cookie.trim());
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
        System.out.println("Push registration connected: " + NotificationPush.notificationToken.isConnected);
    }
}
