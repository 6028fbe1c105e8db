/*
 * Holds the app-wide push registration state in static fields and routes calls to the member or
 * driver methods of NotificationPushToken, chosen by isDriver. connect supplies the provider token
 * and member number, and tokenReceived supplies the Firebase token. disconnect unregisters through
 * the same switch. isDriver must be set before connect or disconnect, because both read it at call
 * time.
 */
package com.melnonex.pointzero8;

public class NotificationPush {
    private static NotificationPush instance = null;
    public static NotificationPushToken notificationToken;
    public static boolean isDriver = false;
    public static boolean isAvailable = false;

    static {
        notificationToken = new NotificationPushToken();
    }

    /**
     * Creates one instance on the first call and returns it afterwards; the static members here
     * never use it.
     */
    public static NotificationPush GetInstance() {
        if (instance == null)
            instance = new NotificationPush();

        return instance;
    }

    public static String getUserNumber() {
        return notificationToken.memberNumber;
    }

    //region Connect notification push token to server.
    public static void connect(String notificationProviderToken, String userId) {
        try {
            notificationToken.notificationProviderToken = notificationProviderToken;
            // Strips the "Drv_" prefix, so "Drv_42" is sent as "42". A null userId throws here,
            // and the catch below drops the whole call.
            notificationToken.memberNumber = userId.replace("Drv_", "");

            if (isDriver)
                registerDriverNotificationToken();
            else
                registerNotificationToken();
        } catch (Exception ignored) {
        }
    }
    //endregion

    //region Disconnect notification push token from server.
    public static void disconnect() {
        if (isDriver) {
            notificationToken.unsetDriverNotificationToken();
            notificationToken.isConnected = false;
        } else {
            notificationToken.UnsetNotificationToken();
            notificationToken.isConnected = false;
        }
    }
    //endregion

    //region When receive notification push token from Firebase
    public static void tokenReceived(String newToken) {
        notificationToken.notificationToken = newToken;

        // Before the first successful registration, a new token is only stored. If connect ran
        // before any token arrived, the empty initial token was the one sent.
        if (notificationToken.isConnected) {
            if (isDriver)
                registerDriverNotificationToken();
            else
                registerNotificationToken();
        }
    }
    //endregion

    //region Register notification push token for application.
    public static void registerNotificationToken() {
        notificationToken.SetNotificationToken(notificationToken.notificationToken);
    }
    //endregion

    //region Register notification push token for driver.
    public static void registerDriverNotificationToken() {
        notificationToken.SetDriverNotificationToken(notificationToken.notificationToken);
    }
    //endregion
}
