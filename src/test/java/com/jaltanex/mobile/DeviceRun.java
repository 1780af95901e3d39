package com.jaltanex.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.jaltanex.service.JaltanexServiceStub;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Runs the app on Robolectric's device against the service stand-in: open it, allow notifications,
 * sign in, fire the daily alarm, print what it posted and tap the summary. Not part of the tests:
 * mvn -B -q test -Dtest=DeviceRun [-Djaltanex.data=FILE] [-Djaltanex.cookie=COOKIE]
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceRun {
    @Test
    public void run() throws Exception {
        Path data = Path.of(System.getProperty("jaltanex.data", JaltanexServiceStub.DEFAULT_DATA.toString()));
        JaltanexServiceStub service = JaltanexServiceStub.start(data);
        System.setProperty("jaltanex.base_url", service.baseUrl());
        try {
            Application app = RuntimeEnvironment.getApplication();
            Robolectric.buildActivity(MainActivity.class).setup();
            shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
            String cookie = System.getProperty("jaltanex.cookie",
                    new JSONObject(Files.readString(data)).getJSONArray("accounts").getJSONObject(0).getString("session"));
            System.out.println("Signed in with " + cookie + " (service at " + service.baseUrl() + ")");
            NotificationScheduler.rememberSessionAndSync(app, cookie);
            AppTestBase.awaitThread("jaltanex-notification-sync");
            if (NotificationScheduler.getStoredDeviceToken(app).isEmpty()) {
                System.out.println("Nothing registered: the service refused this session.");
                return;
            }
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            format.setTimeZone(TimeZone.getTimeZone("America/Argentina/Buenos_Aires"));
            long next = NotificationScheduler.getNextTrigger(app);
            System.out.println("Device token stored; next trigger: " + (next == 0 ? "none" : format.format(next) + " (Buenos Aires)"));
            ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
            if (alarms.peekNextScheduledAlarm() == null) return;

            alarms.fireAlarm(alarms.peekNextScheduledAlarm());
            shadowOf(Looper.getMainLooper()).idle();
            AppTestBase.awaitThread("jaltanex-notification-delivery");
            Notification tapped = null;
            for (StatusBarNotification posted : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
                Notification notification = posted.getNotification();
                CharSequence[] lines = notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
                System.out.println("#" + posted.getId() + " " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + " | " + notification.extras.getCharSequence(Notification.EXTRA_TEXT)
                        + (lines != null ? " | " + Arrays.toString(lines) : " | " + notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT)));
                if (tapped == null || posted.getId() == 7310) tapped = notification;
            }
            System.out.println("Next trigger: " + format.format(NotificationScheduler.getNextTrigger(app)) + " (Buenos Aires)");
            if (tapped == null) return;
            tapped.contentIntent.send();
            Intent started = shadowOf(app).getNextStartedActivity();
            System.out.println("Tapping the notification opened " + started.getComponent().getClassName());
        } finally {
            service.stop();
        }
    }
}
