/*
 * Builds a message model from an intent's extras by copying them into a table, then reading the
 * Firebase id and sent time along with the title, body and sender.
 */
package com.melnonex.pointzero8;

import android.content.Intent;
import android.os.Bundle;

import java.util.Dictionary;
import java.util.Hashtable;

public class RemoteNotificationPush {
    private String id;
    private String from;
    private Long sentTime;
    private String title;
    private String body;

    public static RemoteNotificationPush create(Intent intent) {
        RemoteNotificationPush model = new RemoteNotificationPush();

        // The catch returns a fresh model with every field null when the extras bundle is missing,
        // or an extra value is null (a Hashtable refuses nulls). It does the same when the sent
        // time is absent or not numeric, because String.valueOf turns an absent key into "null".
        try {
            Dictionary<String, Object> result = new Hashtable<>();
            Bundle bundle = intent.getExtras();

            for (String key : bundle.keySet())
                result.put(key, bundle.get(key));

            model.id = String.valueOf(result.get("google.message_id"));
            model.sentTime = Long.valueOf(String.valueOf(result.get("google.sent_time")));
            model.title = String.valueOf(result.get("title"));
            model.body = String.valueOf(result.get("body"));
            model.from = String.valueOf(result.get("from"));

        } catch (Exception e) {
            model = new RemoteNotificationPush();
        }

        return model;
    }
}
