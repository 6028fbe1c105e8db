/*
 * Each test builds a fresh MainActivity under Robolectric with Configuration.apiUrl pointed at a
 * local MockWebServer, then acts as the page or the push service would. The helper navigate stores
 * cookies and hands a URL to the activity's WebView client, service() builds the messaging
 * service, and request() reads what reached the server. Configuration and NotificationPush hold
 * static state, so setUp resets the token holder and driver flag before the activity is built.
 * Configuration.onlineUrlRedirect is not reset, so a navigation in one test can change what a
 * later activity loads.
 */
package com.melnonex.pointzero8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.google.firebase.messaging.RemoteMessage;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The jobs of ../shared/JOBS.md, each from its start, with MockWebServer as the API server. */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {
    /**
     * An https URL; job5 expects it to be kept as onlineUrlRedirect, while a file: URL is not.
     */
    private static final String SITE = "https://site.example/page";
    private MockWebServer server;
    private MainActivity activity;
    private WebView webView;

    @Before
    public void setUp() throws Exception {
        server = new MockWebServer();
        // The four queued empty 200 responses are answered in order, which covers the two calls
        // that job4 and job6 make.
        for (int i = 0; i < 4; i++) server.enqueue(new MockResponse());
        server.start();
        Configuration.apiUrl = server.url("").toString().replaceAll("/$", "");
        // The static token holder and driver flag are reset before the activity exists, so an
        // isConnected left by an earlier test cannot turn a login into a re-registration.
        NotificationPush.notificationToken = new NotificationPushToken();
        NotificationPush.isDriver = false;
        // setup() runs onCreate, so the client is installed and the first page load is recorded
        // before any test starts.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.findViewById(R.id.webview);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private void navigate(String url, String... cookies) {
        // Cookies are set on the exact URL that is then navigated, so the client finds them for
        // that URL.
        for (String cookie : cookies) CookieManager.getInstance().setCookie(url, cookie);
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    private NotificationMessagingService service() {
        // Each call builds a new service instance; job7 uses two of them to check that their
        // notifications do not replace each other.
        return Robolectric.buildService(NotificationMessagingService.class).create().get();
    }

    private RecordedRequest request() throws InterruptedException {
        // Returns null after 5 seconds without a request, so a call that never happens fails the
        // test instead of hanging it.
        return server.takeRequest(5, TimeUnit.SECONDS);
    }

    @Test
    public void job1_opensTheSiteInItsWebView() {
        assertTrue(shadowOf(webView).getWebViewClient() instanceof WebviewClientPZ8);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        // This compares with the current static value rather than a fixed URL, because an earlier
        // test may have changed it.
        assertEquals(Configuration.onlineUrlRedirect, shadowOf(webView).getLastLoadedUrl());
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void job2_memberLoginRegistersTheToken() throws Exception {
        service().onNewToken("tok1");
        // The value "abc==" checks that a cookie value containing '=' reaches the body whole.
        navigate(SITE, "PZ8_member=42", "PZ8_notification_Provider_Token=abc==");
        RecordedRequest request = request();
        assertEquals("/api/Members/SetNotificationToken", request.getPath());
        // Keys are unquoted and come in this order; notificationToken is the value passed to
        // onNewToken above.
        assertEquals("{memberNumber:\"42\",notificationProviderToken:\"abc==\",notificationToken:\"tok1\"}", request.getBody().readUtf8());
        assertTrue(NotificationPush.notificationToken.isConnected);
        // Exactly one call: the login sends only the set request.
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void job3_driverLoginRegistersAtPatrols() throws Exception {
        // With PZ8_Driver_Id and no PZ8_member, the registration goes to Patrols, and the driver
        // id is sent as memberNumber.
        navigate(SITE, "PZ8_Driver_Id=7", "PZ8_notification_Provider_Token=p1");
        RecordedRequest request = request();
        assertEquals("/api/Patrols/SetNotificationToken", request.getPath());
        assertTrue(request.getBody().readUtf8().startsWith("{memberNumber:\"7\","));
        assertTrue(NotificationPush.notificationToken.isConnected);
    }

    @Test
    public void job4_logoutUnsetsTheSameKind() throws Exception {
        navigate(SITE, "PZ8_Driver_Id=7", "PZ8_notification_Provider_Token=p1");
        // The second navigation adds only the status cookie; the unset is expected at Patrols, the
        // same kind as the earlier set.
        navigate(SITE, "PZ8_Mobile_Connection_Status=Disconnected");
        request();
        // The first request() consumes the set call, so this one must be the unset.
        assertEquals("/api/Patrols/UnsetNotificationToken", request().getPath());
        assertFalse(NotificationPush.notificationToken.isConnected);
    }

    @Test
    public void job5_keepsOnlineUrlsOnly() {
        navigate(SITE);
        // Neither navigation makes a server call, and the file: URL must not replace the kept
        // SITE.
        navigate("file:///android_asset/offline.html");
        assertEquals(SITE, Configuration.onlineUrlRedirect);
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void job6_newTokenRegistersAgainWhenConnected() throws Exception {
        navigate(SITE, "PZ8_Driver_Id=7", "PZ8_notification_Provider_Token=p1");
        request();
        // A token arriving while connected triggers a fresh set at the kind used at login, this
        // time carrying the new token.
        service().onNewToken("tok2");
        RecordedRequest request = request();
        assertEquals("/api/Patrols/SetNotificationToken", request.getPath());
        assertTrue(request.getBody().readUtf8().contains("notificationToken:\"tok2\""));
    }

    @Test
    public void job7_eachMessageShowsItsOwnNotification() {
        // The grant is on the application; job7_noNotificationWithoutPermission skips it and
        // expects nothing to be shown.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        NotificationMessagingService service = service();
        service.onMessageReceived(new RemoteMessage.Builder("s@fcm").addData("title", "T1").addData("body", "B1").build());
        // A second service instance: if both messages used the same notification id, only one
        // notification would remain and the size check would fail.
        service().onMessageReceived(new RemoteMessage.Builder("s@fcm").addData("title", "T2").addData("body", "B2").build());
        List<Notification> shown = shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(2, shown.size());
        for (int i = 0; i < 2; i++) {
            Notification n = shown.get(i);
            String k = String.valueOf(i + 1);
            assertEquals("ClientNotificationChannel", n.getChannelId());
            assertEquals(R.drawable.ic_app_notification, n.getSmallIcon().getResId());
            assertEquals("T" + k, n.extras.getString(Notification.EXTRA_TITLE));
            assertEquals("B" + k, n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            // The body is expected both as the text and as the big-text style text.
            assertEquals("B" + k, n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        }
    }

    @Test
    public void job7_noNotificationWithoutPermission() {
        NotificationMessagingService service = service();
        service.onMessageReceived(new RemoteMessage.Builder("s@fcm").addData("title", "T").addData("body", "B").build());
        assertEquals(0, shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }

    @Test
    public void job8_broadcastNotifiesTheDriverAfterTheDelay() throws Exception {
        // The extra types must be exactly long for callId and int for timeToSleep, here 99L and 50
        // ms.
        activity.sendBroadcast(new Intent(MainActivity.ACTION_NOTIFY_DRIVERS).putExtra("callId", 99L).putExtra("timeToSleep", 50));
        // The UI thread runs only the delivery: the call must come from the receiver's own thread.
        shadowOf(Looper.getMainLooper()).idle();
        RecordedRequest request = request();
        // Written null-safe, so a request that never came fails as a mismatch instead of a
        // NullPointerException.
        assertEquals("/api/Patrols/NotifyDriver?callId=99", request == null ? null : request.getPath());
    }

    @Test
    public void job9_readsAPushIntent() throws Exception {
        Intent intent = new Intent().putExtra("google.message_id", "m1").putExtra("google.sent_time", 123L)
                .putExtra("title", "T").putExtra("body", "B").putExtra("from", "F");
        RemoteNotificationPush model = RemoteNotificationPush.create(intent);
        String[] names = {"id", "sentTime", "title", "body", "from"};
        Object[] values = {"m1", 123L, "T", "B", "F"};
        for (int i = 0; i < names.length; i++) assertEquals(values[i], field(model, names[i]));
        // putExtra replaces the long sent time with a String; with that one wrong type, every
        // field of the result is expected to be null.
        RemoteNotificationPush bad = RemoteNotificationPush.create(intent.putExtra("google.sent_time", "soon"));
        for (String name : names) assertNull(field(bad, name));
    }

    @Test
    public void unreachableServerLeavesItDisconnected() throws Exception {
        // With the server down, the connection is refused; the navigation must return normally and
        // leave the registration disconnected.
        server.shutdown();
        navigate(SITE, "PZ8_member=42", "PZ8_notification_Provider_Token=p1");
        assertFalse(NotificationPush.notificationToken.isConnected);
    }

    /**
     * Reads a declared field of RemoteNotificationPush by name, whatever its access.
     */
    private static Object field(Object model, String name) throws Exception {
        Field f = RemoteNotificationPush.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(model);
    }
}
