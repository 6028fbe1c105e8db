/*
 * Sends the device's push registration to the server over HTTP and records in isConnected whether
 * the last call took effect. All four methods post the same JSON body of member number, provider
 * token and notification token. They differ only in path: Members for ordinary users and Patrols
 * for drivers, each with a set and an unset endpoint. Each call blocks the calling thread until a
 * response arrives or an IOException is thrown.
 */
package com.melnonex.pointzero8;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class NotificationPushToken {
    /**
     * These start as empty strings, so a call made before they are set sends "" for each value.
     */
    public String notificationToken, memberNumber;
    public String notificationProviderToken;
    public boolean isConnected;

    public NotificationPushToken() {
        memberNumber = "";
        notificationProviderToken = "";
        notificationToken = "";
        isConnected = false;
    }

    //region Register notification push token.
    public void SetNotificationToken(String token) {
        // The argument replaces the stored token before the body is built, so the body always
        // carries the argument.
        notificationToken = token;

        // Values are placed between quotes exactly as stored; memberNumber "42" gives
        // {memberNumber:"42",notificationProviderToken:"…",notificationToken:"…"}.
        String json = "{memberNumber:\"" + memberNumber + "\"" +
                ",notificationProviderToken:\"" + notificationProviderToken + "\"" +
                ",notificationToken:\"" + notificationToken + "\"}";

        OkHttpClient client = new OkHttpClient();
        RequestBody body = RequestBody.create(json, MediaType.get("application/json"));

        Request request = new Request.Builder()
                .url(Configuration.apiUrl + "/api/Members/SetNotificationToken")
                .post(body)
                .build();

        // Any response counts as registered, whatever its HTTP status; only an IOException leaves
        // isConnected false. Try-with-resources closes the response.
        try (Response response = client.newCall(request).execute()) {
            isConnected = true;
        } catch (IOException e) {
            isConnected = false;
        }
    }
    //endregion

    //region Unregister notification push token.
    public void UnsetNotificationToken() {
        String json = "{memberNumber:\"" + memberNumber + "\"" +
                ",notificationProviderToken:\"" + notificationProviderToken + "\"" +
                ",notificationToken:\"" + notificationToken + "\"}";

        OkHttpClient client = new OkHttpClient();
        RequestBody body = RequestBody.create(json, MediaType.get("application/json"));

        Request request = new Request.Builder()
                .url(Configuration.apiUrl + "/api/Members/UnsetNotificationToken")
                .post(body)
                .build();

        try (Response response = client.newCall(request).execute()) {
            // The flags are the reverse of the set methods: a response marks the token as
            // unregistered, while an IOException keeps isConnected true.
            isConnected = false;
        } catch (IOException e) {
            isConnected = true;
        }
    }
    //endregion

    //region Register notification push token for driver.
    public void SetDriverNotificationToken(String token) {
        notificationToken = token;

        String json = "{memberNumber:\"" + memberNumber + "\"" +
                ",notificationProviderToken:\"" + notificationProviderToken + "\"" +
                ",notificationToken:\"" + notificationToken + "\"}";

        OkHttpClient client = new OkHttpClient();
        RequestBody body = RequestBody.create(json, MediaType.get("application/json"));

        Request request = new Request.Builder()
                .url(Configuration.apiUrl + "/api/Patrols/SetNotificationToken")
                .post(body)
                .build();

        try (Response response = client.newCall(request).execute()) {
            isConnected = true;
        } catch (IOException e) {
            isConnected = false;
        }
    }
    //endregion

    //region Unregister notification push token for driver.
    public void unsetDriverNotificationToken() {
        String json = "{memberNumber:\"" + memberNumber + "\"" +
                ",notificationProviderToken:\"" + notificationProviderToken + "\"" +
                ",notificationToken:\"" + notificationToken + "\"}";

        OkHttpClient client = new OkHttpClient();
        RequestBody body = RequestBody.create(json, MediaType.get("application/json"));

        Request request = new Request.Builder()
                .url(Configuration.apiUrl + "/api/Patrols/UnsetNotificationToken")
                .post(body)
                .build();

        try (Response response = client.newCall(request).execute()) {
            // As with the member unset, only a failure to get any response keeps isConnected true.
            isConnected = false;
        } catch (IOException e) {
            isConnected = true;
        }
    }
    //endregion
}
