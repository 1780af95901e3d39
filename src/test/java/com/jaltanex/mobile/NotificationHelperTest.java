package com.jaltanex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

public class NotificationHelperTest extends AppTestBase {
    private Notification posted(int id) {
        return shadowOf(notifications).getNotification(id);
    }

    @Test
    public void showPostsOneNoticeThatEachNewOneReplaces() {
        assertTrue(NotificationHelper.show(context, "Primero", "Uno"));
        assertTrue(NotificationHelper.show(context, " Vencimiento ", " Factura 12 ", " "));
        assertEquals(1, shadowOf(notifications).size());
        assertEquals("Vencimiento", text(7301, Notification.EXTRA_TITLE));
        assertEquals("Factura 12", text(7301, Notification.EXTRA_TEXT));
        assertEquals("Factura 12", text(7301, Notification.EXTRA_BIG_TEXT));

        assertTrue(NotificationHelper.show(context, "Prueba de notificación", "hola"));
        assertEquals("hola", text(7301, Notification.EXTRA_TEXT));
        assertTrue(text(7301, Notification.EXTRA_BIG_TEXT).startsWith("Notificaciones activadas correctamente."));
    }

    @Test
    public void nothingIsPostedWhenNotificationsAreBlocked() {
        shadowOf(context).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertFalse(NotificationHelper.show(context, "Aviso", "Texto"));
        assertFalse(NotificationHelper.showDailySection(context, "urgent", "Urgentes", Collections.singletonList("a"), 1));
        assertFalse(NotificationHelper.showDailySummary(context, "", 1));
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void dailyDigestPostsEachSectionUnderItsIdThenTheSummary() {
        assertTrue(NotificationHelper.showDailySection(context, "expirations", "Vencimientos", Arrays.asList("Seguro", " ", "Alquiler"), 2));
        assertTrue(NotificationHelper.showDailySection(context, "otra", null, Collections.singletonList("Revisar"), -1));
        assertTrue(NotificationHelper.showDailySummary(context, " ", 2));
        assertFalse(NotificationHelper.showDailySection(context, "urgent", "Urgentes", Collections.emptyList(), 1));
        assertFalse(NotificationHelper.showDailySummary(context, "Texto", 0));

        assertEquals(3, shadowOf(notifications).size());
        assertEquals("Vencimientos (2)", text(7312, Notification.EXTRA_TITLE));
        assertEquals("Seguro", text(7312, Notification.EXTRA_TEXT));
        assertEquals(2, posted(7312).extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES).length);
        assertEquals("JALTANEX (0)", text(7314, Notification.EXTRA_TITLE));
        assertEquals("2 categorías con avisos", text(7310, Notification.EXTRA_TEXT));
        assertTrue((posted(7310).flags & Notification.FLAG_GROUP_SUMMARY) != 0);

        NotificationHelper.clearDailyGroup(context);
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void permissionReportsFollowTheGrantAndTheAppSwitch() {
        assertEquals("granted", NotificationHelper.permissionStatus(context));
        shadowOf(notifications).setNotificationsEnabled(false);
        assertEquals("blocked", NotificationHelper.permissionStatus(context));
        shadowOf(notifications).setNotificationsEnabled(true);
        shadowOf(context).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertEquals("blocked", NotificationHelper.permissionStatus(context));

        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        assertEquals("granted", NotificationScheduler.exactAlarmStatus(context));
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        assertEquals("required", NotificationScheduler.exactAlarmStatus(context));
    }
}
