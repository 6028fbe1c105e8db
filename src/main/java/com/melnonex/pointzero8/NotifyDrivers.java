/*
 * Receives a broadcast carrying a delay and a call id. On a new thread it waits that delay, wakes
 * the screen, and then asks the server to notify the driver about that call. The thread keeps the
 * sleep and the blocking HTTP request out of onReceive.
 */
package com.melnonex.pointzero8;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class NotifyDrivers extends BroadcastReceiver {
    /**
     * notifyDriverAsync uses this constructor context, not the one passed to onReceive.
     */
    Context context;

    public NotifyDrivers(Context context) {
        this.context = context;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Missing extras default to 0, so with neither extra set the request goes out at once with
        // callId=0.
        final int timeToSleep = intent.getIntExtra("timeToSleep", 0);
        final long callId = intent.getLongExtra("callId", 0);

        new Thread(new Runnable() {
            public void run() {
                try {
                    notifyDriverAsync(timeToSleep, callId);
                } catch (InterruptedException ignored) {
                }
            }
        }).start();
    }

    private void notifyDriverAsync(long timeToSleep, long callId) throws InterruptedException {
        // The delay is in milliseconds, so 5000 waits five seconds. An interrupt ends the thread
        // before any request is sent.
        Thread.sleep(timeToSleep);

        PowerManager powerManager = ((PowerManager) context.getSystemService(Context.POWER_SERVICE));
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(
                PowerManager.ACQUIRE_CAUSES_WAKEUP |
                        PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
                        PowerManager.ON_AFTER_RELEASE,
                "PointZero8::WakeLock");
        wakeLock.acquire(60000L);
        wakeLock.release();

        sendNotify(callId);
    }

    private void sendNotify(long callId) {
        OkHttpClient client = new OkHttpClient();

        Request request = new Request.Builder()
                .url(Configuration.apiUrl + "/api/Patrols/NotifyDriver?callId=" + callId)
                .get()
                .build();

        try {
            // The response body is never read; the response is closed at once, and an IOException
            // is dropped without a retry.
            Response response = client.newCall(request).execute();

            if (response != null)
                response.close();
        } catch (IOException ignored) {
        }
    }
}
