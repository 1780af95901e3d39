/*
 * Registers the device with the server and keeps a single daily alarm that triggers
 * NotificationReceiver. Its state lives in one SharedPreferences file: the device token, the
 * enabled flag, the daily HH:mm time and the next trigger in milliseconds. rememberSessionAndSync
 * registers with the session cookie, stores the token and then fetches and applies the payload.
 * applyPayload saves the settings and either schedules or cancels the alarm. The receiver repeats
 * the fetch and apply each time the alarm fires, so each alarm schedules the next. Scheduling
 * requires notification permission and a stored token.
 */
package com.jaltanex.mobile;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONObject;

public final class NotificationScheduler {
    private static final String PREFS = "jaltanex_notifications";
    private static final String KEY_DEVICE_TOKEN = "device_token";
    private static final String KEY_ENABLED = "enabled";
    private static final String KEY_DAILY_TIME = "daily_time";
    private static final String KEY_NEXT_TRIGGER = "next_trigger";
    /**
     * Daily times are read in this zone whatever the device's own zone is.
     */
    private static final String TIME_ZONE = "America/Argentina/Buenos_Aires";
    private static final String DEFAULT_TIME = "09:00";
    /**
     * Scheduling and cancelling both build their PendingIntent with this code, which is what lets
     * cancel match the alarm that was set.
     */
    private static final int ALARM_REQUEST = 6201;
    /**
     * The window in which an already stored trigger for the current minute is left alone instead
     * of being moved to tomorrow.
     */
    private static final long CURRENT_MINUTE_GRACE_MS = 90000L;

    private NotificationScheduler() {
    }

    /**
     * Does nothing for a blank cookie. The existing token is read on the caller's thread, and both
     * network calls run on a new thread.
     */
    public static void rememberSessionAndSync(Context context, String cookieHeader) {
        if (context == null || cookieHeader == null || cookieHeader.trim().isEmpty()) return;
        Context appContext = context.getApplicationContext();
        String existingToken = getStoredDeviceToken(appContext);
        new Thread(() -> {
            String token = registerDevice(cookieHeader, existingToken);
            // When registration fails, the alarm is rebuilt from stored settings, which still
            // needs a token saved earlier.
            if (token == null || token.isEmpty()) {
                scheduleFromPreferences(appContext);
                return;
            }
            prefs(appContext).edit().putString(KEY_DEVICE_TOKEN, token).apply();
            JSONObject payload = fetchPayload(appContext, token);
            if (payload != null) {
                applyPayload(appContext, payload);
            } else {
                scheduleFromPreferences(appContext);
            }
        }, "jaltanex-notification-sync").start();
    }

    /**
     * Sends a POST with an empty body, passing the stored token as a header when one exists.
     * Redirects are not followed, so a 3xx response yields null. A token is returned only if it is
     * exactly 64 lowercase hex characters, and any exception yields null.
     */
    private static String registerDevice(String cookieHeader, String existingToken) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(registerEndpointUrl());
            connection = (HttpURLConnection) url.openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(0);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setUseCaches(false);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("X-Jaltanex-App", "android");
            connection.setRequestProperty("Cookie", cookieHeader);
            if (existingToken != null && !existingToken.trim().isEmpty()) {
                connection.setRequestProperty("X-Jaltanex-Device-Token", existingToken);
            }
            connection.connect();

            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK || !isJson(connection.getContentType())) return null;
            JSONObject response = readJson(connection);
            if (response == null || !response.optBoolean("ok", false)) return null;
            String token = response.optString("device_token", "");
            return token.matches("^[a-f0-9]{64}$") ? token : null;
        } catch (Exception ignored) {
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    public static JSONObject fetchPayload(Context context, String token) {
        // A malformed or empty token is rejected before any network call.
        if (token == null || !token.matches("^[a-f0-9]{64}$")) return null;
        HttpURLConnection connection = null;
        try {
            URL url = new URL(payloadEndpointUrl());
            connection = (HttpURLConnection) url.openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setUseCaches(false);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("X-Jaltanex-App", "android");
            connection.setRequestProperty("X-Jaltanex-Device-Token", token);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK || !isJson(connection.getContentType())) return null;
            JSONObject payload = readJson(connection);
            // A payload counts as valid only when the JSON says "ok": true, and the full object is
            // returned for the caller to read.
            return payload == null || !payload.optBoolean("ok", false) ? null : payload;
        } catch (Exception ignored) {
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * A missing enabled field is read as true, and an invalid time becomes 09:00. The settings are
     * saved before scheduling. The changed flag lets a newly set time equal to the current minute
     * fire right away. Example: at 14:30 the server moves the time from 09:00 to 14:30, so changed
     * is true and the alarm fires about 3 seconds later.
     */
    public static void applyPayload(Context context, JSONObject payload) {
        if (context == null || payload == null) return;
        boolean enabled = payload.optBoolean("enabled", true);
        String time = normalizeTime(payload.optString("daily_time", DEFAULT_TIME));
        SharedPreferences prefs = prefs(context);
        String oldTime = normalizeTime(prefs.getString(KEY_DAILY_TIME, DEFAULT_TIME));
        boolean changed = !time.equals(oldTime);
        prefs.edit().putBoolean(KEY_ENABLED, enabled).putString(KEY_DAILY_TIME, time).apply();
        if (enabled && NotificationHelper.canNotify(context) && !getStoredDeviceToken(context).isEmpty()) {
            scheduleNext(context, time, changed);
        } else {
            cancel(context);
        }
    }

    public static void scheduleFromPreferences(Context context) {
        if (context == null) return;
        SharedPreferences prefs = prefs(context);
        // Defaults to false here, unlike the payload's default of true, so a device with no saved
        // settings gets cancel.
        boolean enabled = prefs.getBoolean(KEY_ENABLED, false);
        if (!enabled || !NotificationHelper.canNotify(context) || getStoredDeviceToken(context).isEmpty()) {
            cancel(context);
            return;
        }
        scheduleNext(context, normalizeTime(prefs.getString(KEY_DAILY_TIME, DEFAULT_TIME)), false);
    }

    /**
     * Returns true below API 31 and for a null context. From API 31 it depends on the exact-alarm
     * permission.
     */
    public static boolean canScheduleExact(Context context) {
        if (context == null || Build.VERSION.SDK_INT < 31) return true;
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        return manager != null && manager.canScheduleExactAlarms();
    }

    public static String exactAlarmStatus(Context context) {
        if (Build.VERSION.SDK_INT < 31) return "not_required";
        return canScheduleExact(context) ? "granted" : "required";
    }

    /**
     * The public entry point never allows the current minute, so calling it at the target minute
     * moves the alarm to tomorrow unless the grace branch returns first.
     */
    public static void scheduleNext(Context context, String dailyTime) {
        scheduleNext(context, dailyTime, false);
    }

    private static void scheduleNext(Context context, String dailyTime, boolean allowCurrentMinute) {
        if (context == null || !NotificationHelper.canNotify(context) || getStoredDeviceToken(context).isEmpty()) return;

        String normalized = normalizeTime(dailyTime);
        // Splitting is valid because normalizeTime guarantees the HH:mm form.
        String[] parts = normalized.split(":");
        int hour = Integer.parseInt(parts[0]);
        int minute = Integer.parseInt(parts[1]);

        TimeZone timeZone = TimeZone.getTimeZone(TIME_ZONE);
        Calendar now = Calendar.getInstance(timeZone);
        // The target is set to today's HH:mm:00.000 in the fixed zone and then adjusted by the
        // branches below.
        Calendar target = Calendar.getInstance(timeZone);
        target.set(Calendar.HOUR_OF_DAY, hour);
        target.set(Calendar.MINUTE, minute);
        target.set(Calendar.SECOND, 0);
        target.set(Calendar.MILLISECOND, 0);

        // True when the current time falls inside the target minute, for example now is 09:00:40
        // and the target is 09:00.
        boolean sameScheduledMinute = target.get(Calendar.YEAR) == now.get(Calendar.YEAR)
                && target.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)
                && target.get(Calendar.HOUR_OF_DAY) == now.get(Calendar.HOUR_OF_DAY)
                && target.get(Calendar.MINUTE) == now.get(Calendar.MINUTE);

        SharedPreferences prefs = prefs(context);
        long nowMillis = now.getTimeInMillis();
        // Holds the last scheduled trigger, or 0 when none is stored, and the grace branch
        // compares against it.
        long currentMinuteScheduledFor = prefs.getLong(KEY_NEXT_TRIGGER, 0L);

        if (target.after(now)) {
            // Target is still ahead today; keep it.
        } else if (allowCurrentMinute && sameScheduledMinute) {
            // The daily time was just set to the current minute, so fire a few seconds from now.
            target.setTimeInMillis(nowMillis + 3000L);
        } else if (sameScheduledMinute
                && currentMinuteScheduledFor > nowMillis
                && currentMinuteScheduledFor - nowMillis <= CURRENT_MINUTE_GRACE_MS) {
            // Reapplying preferences at 09:00 must not delay a still-valid 09:00 trigger.
            return;
        } else {
            // Example: at 10:15 with a daily time of 09:00, the alarm is set for tomorrow at
            // 09:00.
            target.add(Calendar.DATE, 1);
        }

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) return;

        PendingIntent pendingIntent = alarmIntent(context);
        long triggerAt = target.getTimeInMillis();
        // Exact alarms are used when allowed. Otherwise setAndAllowWhileIdle is used, and the
        // system may deliver it later. Both forms still fire during Doze.
        if (Build.VERSION.SDK_INT >= 31) {
            if (canScheduleExact(context)) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent);
            } else {
                alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent);
            }
        } else {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent);
        }

        // Stored for the grace check and for getNextTrigger.
        prefs.edit().putLong(KEY_NEXT_TRIGGER, triggerAt).apply();
    }

    /**
     * Removes the token, which makes every later scheduling call return early until a new
     * registration stores one.
     */
    public static void clearLocalRegistration(Context context) {
        if (context == null) return;
        prefs(context).edit().remove(KEY_DEVICE_TOKEN).putBoolean(KEY_ENABLED, false).apply();
        cancel(context);
    }

    /**
     * Removes the stored trigger, so getNextTrigger returns 0 afterwards.
     */
    public static void cancel(Context context) {
        if (context == null) return;
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) alarmManager.cancel(alarmIntent(context));
        prefs(context).edit().remove(KEY_NEXT_TRIGGER).apply();
    }

    public static long getNextTrigger(Context context) {
        return context == null ? 0L : prefs(context).getLong(KEY_NEXT_TRIGGER, 0L);
    }

    /**
     * Returns "" when no token is stored. The context must not be null because it is dereferenced
     * here.
     */
    public static String getStoredDeviceToken(Context context) {
        return prefs(context).getString(KEY_DEVICE_TOKEN, "");
    }

    /**
     * An explicit intent with a fixed request code, so every call produces a PendingIntent that
     * matches the one AlarmManager holds.
     */
    private static PendingIntent alarmIntent(Context context) {
        Intent intent = new Intent(context, NotificationReceiver.class);
        return PendingIntent.getBroadcast(context, ALARM_REQUEST, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static String payloadEndpointUrl() {
        return baseUrl() + "notification_payload.php";
    }

    private static String registerEndpointUrl() {
        return baseUrl() + "notification_register.php";
    }

    /**
     * The base can be overridden with a system property, and a trailing slash is added when
     * missing, so a base ending in "api" becomes "api/" before the endpoint name is appended.
     */
    private static String baseUrl() {
        String base = System.getProperty("jaltanex.base_url", "https://service.example/prueba/");
        return base.endsWith("/") ? base : base + "/";
    }

    /**
     * The match ignores case and uses a substring check, so a value such as "application/json;
     * charset=utf-8" is accepted.
     */
    private static boolean isJson(String contentType) {
        return contentType != null && contentType.toLowerCase().contains("application/json");
    }

    /**
     * Lines are joined without newlines, which is harmless for JSON because raw newlines only
     * appear as whitespace between tokens. A read error, or a body that is not a JSON object,
     * yields null.
     */
    private static JSONObject readJson(HttpURLConnection connection) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
            StringBuilder body = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) body.append(line);
            reader.close();
            return new JSONObject(body.toString());
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Accepts only two-digit 24-hour HH:mm. Anything else, such as "7:30" or "24:00", becomes
     * "09:00".
     */
    private static String normalizeTime(String value) {
        if (value != null && value.matches("^(?:[01]\\d|2[0-3]):[0-5]\\d$")) return value;
        return DEFAULT_TIME;
    }
}
