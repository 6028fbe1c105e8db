/*
 * Checks the site's cookies before the WebView follows each link. It registers the push token as a
 * member or a driver, unregisters it when the site reports a disconnected status, and remembers
 * the last online URL. Returning false lets the WebView load every URL itself.
 */
package com.melnonex.pointzero8;

import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Dictionary;
import java.util.Hashtable;

public class WebviewClientPZ8 extends WebViewClient {

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Get cookies for the URL being loaded.
        String cookies = CookieManager.getInstance().getCookie(url);
        // If a name appears twice, the last value wins; a cookie without "=" is stored with the
        // value "".
        Dictionary<String, String> dictCookies = new Hashtable<>();

        if (cookies != null) {
            // The cookie string is "a=1; b=2"; each cookie is split on its first "=" only, so
            // "k=x=y" stores k as x=y.
            String[] lstCookies = cookies.split(";");

            for (String cookie : lstCookies) {
                if (cookie.split("=", 2).length > 1)
                    dictCookies.put(cookie.split("=", 2)[0].trim(), cookie.split("=", 2)[1].trim());
                else
                    dictCookies.put(cookie.split("=", 2)[0].trim(), "");
            }
        }

        // The member check runs first. If it succeeds, isConnected becomes true and the driver
        // check below is skipped, so a page carrying both cookies registers as a member.
        if (!NotificationPush.notificationToken.isConnected && dictCookies.get("PZ8_notification_Provider_Token") != null && dictCookies.get("PZ8_member") != null && !dictCookies.get("PZ8_notification_Provider_Token").isEmpty() && !dictCookies.get("PZ8_member").isEmpty()) {
            NotificationPush.isDriver = false;
            NotificationPush.connect(dictCookies.get("PZ8_notification_Provider_Token"), dictCookies.get("PZ8_member"));
        }

        if (!NotificationPush.notificationToken.isConnected && dictCookies.get("PZ8_notification_Provider_Token") != null && dictCookies.get("PZ8_Driver_Id") != null && !dictCookies.get("PZ8_notification_Provider_Token").isEmpty() && !dictCookies.get("PZ8_Driver_Id").isEmpty()) {
            NotificationPush.isDriver = true;
            // connect removes the "Drv_" prefix added here, so the server receives the driver id
            // exactly as read from the cookie.
            NotificationPush.connect(dictCookies.get("PZ8_notification_Provider_Token"), "Drv_" + dictCookies.get("PZ8_Driver_Id"));
        }

        if (NotificationPush.notificationToken.isConnected && dictCookies.get("PZ8_Mobile_Connection_Status") != null && dictCookies.get("PZ8_Mobile_Connection_Status").equals("Disconnected"))
            NotificationPush.disconnect();

        // Local file pages are skipped, so onlineUrlRedirect keeps the last remote URL.
        if (!url.contains("file:///"))
            Configuration.onlineUrlRedirect = url;

        return false;
    }
}
