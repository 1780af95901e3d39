package com.jaltanex.mobile;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;

import com.jaltanex.service.JaltanexServiceStub;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app as Robolectric hosts it, with POST_NOTIFICATIONS granted and the service stand-in at hand. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    static final String GROUPED = "PHPSESSID=grouped";
    static final String SINGLE = "PHPSESSID=single";
    /** Daily times hours away, so that signing in never lands in their minute. */
    static final String GROUPED_TIME = clock(180);
    static final String SINGLE_TIME = clock(300);
    static final String DATA = "{\"accounts\":["
            + "{\"session\":\"" + GROUPED + "\",\"daily_time\":\"" + GROUPED_TIME + "\",\"grouped\":true,\"notices\":["
            + "{\"section\":\"urgent\",\"text\":\"Factura vence hoy\"},"
            + "{\"section\":\"pending\",\"text\":\"Cobro A\"},{\"section\":\"pending\",\"text\":\"Cobro B\"}]},"
            + "{\"session\":\"" + SINGLE + "\",\"daily_time\":\"" + SINGLE_TIME + "\",\"grouped\":false,\"notices\":["
            + "{\"section\":\"review\",\"text\":\"Revisar caja\"},{\"section\":\"promotions\",\"text\":\"Promo\"}]}]}";

    final Application context = RuntimeEnvironment.getApplication();
    final NotificationManager notifications = context.getSystemService(NotificationManager.class);
    final AlarmManager alarms = context.getSystemService(AlarmManager.class);
    JaltanexServiceStub service;

    @Before
    public void grantNotifications() {
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @After
    public void stopService() {
        if (service != null) service.stop();
        System.clearProperty("jaltanex.base_url");
    }

    void startService() throws Exception {
        Path data = Files.createTempFile("accounts", ".json");
        Files.writeString(data, DATA);
        service = JaltanexServiceStub.start(data);
        System.setProperty("jaltanex.base_url", service.baseUrl());
    }

    /** The state a registration leaves behind, without the network. */
    void storeRegistration(String dailyTime) {
        context.getSharedPreferences("jaltanex_notifications", Context.MODE_PRIVATE).edit()
                .putString("device_token", "ab".repeat(32)).putBoolean("enabled", true)
                .putString("daily_time", dailyTime).commit();
    }

    /** A text extra of the notification posted under this id. */
    String text(int id, String key) {
        return String.valueOf(shadowOf(notifications).getNotification(id).extras.getCharSequence(key));
    }

    /** Waits, at most 15 s, until no thread of this name is running. */
    static void awaitThread(String name) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            if (Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals(name))) return;
        }
        fail(name + " still running");
    }

    static Calendar buenosAiresNow() {
        return Calendar.getInstance(TimeZone.getTimeZone("America/Argentina/Buenos_Aires"));
    }

    /** "HH:mm" in Buenos Aires, this many minutes from now. */
    static String clock(int minutesFromNow) {
        Calendar at = buenosAiresNow();
        at.add(Calendar.MINUTE, minutesFromNow);
        return String.format("%02d:%02d", at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE));
    }

    /** The next time "HH:mm" comes round in Buenos Aires. */
    static long nextAt(String time) {
        Calendar now = buenosAiresNow();
        Calendar at = (Calendar) now.clone();
        at.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time.substring(0, 2)));
        at.set(Calendar.MINUTE, Integer.parseInt(time.substring(3)));
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        if (!at.after(now)) at.add(Calendar.DATE, 1);
        return at.getTimeInMillis();
    }
}
