/*
 * Runs when the daily alarm fires: it fetches the server payload using the stored device token,
 * reschedules through applyPayload, and redraws the daily notifications. The work runs on a
 * background thread while goAsync keeps the broadcast open until finish. When no payload comes
 * back, it reschedules from saved preferences so the chain of daily alarms continues.
 */
package com.jaltanex.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // finish must be called exactly once after the thread's work, and the finally block
        // guarantees that even if the work throws.
        final PendingResult pendingResult = goAsync();
        final Context appContext = context.getApplicationContext();
        new Thread(() -> {
            try {
                // The token is empty when the device never registered, and fetchPayload then
                // returns null, which leads to the preference-based reschedule below.
                String token = NotificationScheduler.getStoredDeviceToken(appContext);
                JSONObject payload = NotificationScheduler.fetchPayload(appContext, token);
                if (payload != null) {
                    // The next alarm is set before any notification is posted, so a failure while
                    // posting cannot break the daily chain.
                    NotificationScheduler.applyPayload(appContext, payload);
                    // The old digest is cleared even when should_notify is false, so yesterday's
                    // sections do not remain.
                    NotificationHelper.clearDailyGroup(appContext);
                    if (payload.optBoolean("should_notify", false)) {
                        JSONArray groups = payload.optJSONArray("notification_groups");
                        if (groups != null && groups.length() > 0) {
                            int shown = 0;
                            // Groups are posted from last to first, so the first group in the
                            // payload is posted last.
                            for (int i = groups.length() - 1; i >= 0; i--) {
                                JSONObject group = groups.optJSONObject(i);
                                if (group == null) continue;
                                String key = group.optString("key", "review");
                                String title = group.optString("title", "JALTANEX");
                                int count = group.optInt("count", 0);
                                JSONArray linesJson = group.optJSONArray("lines");
                                List<String> lines = new ArrayList<>();
                                if (linesJson != null) {
                                    for (int j = 0; j < linesJson.length(); j++) {
                                        // Blank entries are dropped, so a group whose lines are
                                        // all blank is skipped rather than posted empty.
                                        String line = linesJson.optString(j, "").trim();
                                        if (!line.isEmpty()) lines.add(line);
                                    }
                                }
                                // shown counts only sections that were actually posted. Example:
                                // three groups where one has no lines gives shown = 2, and the
                                // summary number is 2.
                                if (!lines.isEmpty() && NotificationHelper.showDailySection(appContext, key, title, lines, count)) {
                                    shown++;
                                }
                            }
                            if (shown > 0) {
                                NotificationHelper.showDailySummary(appContext, payload.optString("body", "Tenés avisos para revisar en JALTANEX."), shown);
                            }
                        } else {
                            // When there are no groups, a single standalone notice is posted, with
                            // each missing field replaced by a default.
                            String title = payload.optString("title", "JALTANEX · Resumen diario");
                            String body = payload.optString("body", "Tenés pendientes para revisar en JALTANEX.");
                            String expandedBody = payload.optString("expanded_body", body);
                            NotificationHelper.show(appContext, title, body, expandedBody);
                        }
                    }
                } else {
                    NotificationScheduler.scheduleFromPreferences(appContext);
                }
            } finally {
                pendingResult.finish();
            }
        }, "jaltanex-notification-delivery").start();
    }
}
