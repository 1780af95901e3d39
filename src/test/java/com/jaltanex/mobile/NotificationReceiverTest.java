package com.jaltanex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.os.Looper;

import org.junit.Test;

public class NotificationReceiverTest extends AppTestBase {
    /** Signs in with this session, then fires the armed alarm as the device would. */
    private void deliver(String session, boolean serviceUp) throws Exception {
        startService();
        NotificationScheduler.rememberSessionAndSync(context, session);
        awaitThread("jaltanex-notification-sync");
        if (!serviceUp) service.stop();
        shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        awaitThread("jaltanex-notification-delivery");
    }

    @Test
    public void alarmPostsTheGroupedSectionsAndTheSummary() throws Exception {
        deliver(GROUPED, true);
        assertEquals(3, shadowOf(notifications).size());
        assertEquals("Urgentes (1)", text(7311, Notification.EXTRA_TITLE));
        assertEquals("Cobros pendientes (2)", text(7313, Notification.EXTRA_TITLE));
        assertEquals("Cobro A", text(7313, Notification.EXTRA_TEXT));
        assertEquals(2, shadowOf(notifications).getNotification(7310).number);
        assertEquals(nextAt(GROUPED_TIME), shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void alarmPostsASingleNotice() throws Exception {
        deliver(SINGLE, true);
        assertEquals(1, shadowOf(notifications).size());
        assertEquals("JALTANEX · 2 avisos", text(7301, Notification.EXTRA_TITLE));
        assertEquals("Revisar caja", text(7301, Notification.EXTRA_TEXT));
        assertEquals("Revisar caja\nPromo", text(7301, Notification.EXTRA_BIG_TEXT));
        assertEquals(nextAt(SINGLE_TIME), shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void withoutAPayloadTheAlarmIsRearmedFromPreferences() throws Exception {
        deliver(SINGLE, false);
        assertEquals(0, shadowOf(notifications).size());
        assertNotNull(shadowOf(alarms).peekNextScheduledAlarm());
        assertEquals(nextAt(SINGLE_TIME), shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime);
    }
}
