package com.jaltanex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Calendar;

import org.json.JSONObject;
import org.junit.Test;

public class NotificationSchedulerTest extends AppTestBase {
    private long armedAt() {
        return shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime;
    }

    @Test
    public void signInRegistersTheDeviceAndArmsTheDailyAlarm() throws Exception {
        startService();
        NotificationScheduler.rememberSessionAndSync(context, "lang=es; " + GROUPED);
        awaitThread("jaltanex-notification-sync");
        assertTrue(NotificationScheduler.getStoredDeviceToken(context).matches("[a-f0-9]{64}"));
        assertEquals(nextAt(GROUPED_TIME), NotificationScheduler.getNextTrigger(context));
        assertEquals(nextAt(GROUPED_TIME), armedAt());
    }

    @Test
    public void unknownSessionRegistersNothing() throws Exception {
        startService();
        NotificationScheduler.rememberSessionAndSync(context, "PHPSESSID=nadie");
        awaitThread("jaltanex-notification-sync");
        assertEquals("", NotificationScheduler.getStoredDeviceToken(context));
        assertEquals(0L, NotificationScheduler.getNextTrigger(context));
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
    }

    @Test
    public void badOrPassedTimesMoveToTheNextValidOne() throws Exception {
        storeRegistration("09:00");
        NotificationScheduler.applyPayload(context, new JSONObject().put("daily_time", "24:00"));
        assertEquals(nextAt("09:00"), armedAt());

        String minuteAgo = clock(-1);
        NotificationScheduler.scheduleNext(context, minuteAgo);
        long trigger = NotificationScheduler.getNextTrigger(context);
        assertEquals(nextAt(minuteAgo), trigger);
        assertTrue(trigger - System.currentTimeMillis() > 23 * 3600 * 1000L);
    }

    @Test
    public void timeSetToTheCurrentMinuteFiresWithinSecondsAndIsKept() throws Exception {
        storeRegistration(GROUPED_TIME);
        int second = buenosAiresNow().get(Calendar.SECOND);
        if (second > 50) Thread.sleep((61 - second) * 1000L);
        long before = System.currentTimeMillis();
        NotificationScheduler.applyPayload(context, new JSONObject().put("daily_time", clock(0)));
        long trigger = NotificationScheduler.getNextTrigger(context);
        assertTrue(trigger > before && trigger - System.currentTimeMillis() <= 3000L);

        NotificationScheduler.scheduleFromPreferences(context);
        assertEquals(trigger, NotificationScheduler.getNextTrigger(context));
        assertEquals(trigger, armedAt());
    }

    @Test
    public void disabledOrUnregisteredCancels() throws Exception {
        storeRegistration("08:15");
        NotificationScheduler.scheduleFromPreferences(context);
        NotificationScheduler.applyPayload(context, new JSONObject().put("enabled", false).put("daily_time", "08:15"));
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
        assertEquals(0L, NotificationScheduler.getNextTrigger(context));

        NotificationScheduler.applyPayload(context, new JSONObject().put("daily_time", "08:15"));
        assertEquals(nextAt("08:15"), armedAt());
        NotificationScheduler.clearLocalRegistration(context);
        assertEquals("", NotificationScheduler.getStoredDeviceToken(context));
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
        assertEquals(0L, NotificationScheduler.getNextTrigger(context));
        NotificationScheduler.applyPayload(context, new JSONObject().put("daily_time", "08:15"));
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
    }
}
