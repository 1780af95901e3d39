package com.jaltanex.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class MainActivityTest extends AppTestBase {
    @Test
    public void openingCreatesChannelAsksForPermissionAndRearmsStoredSchedule() {
        storeRegistration("07:30");
        shadowOf(context).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(notifications.getNotificationChannel("jaltanex_daily_summary"));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, request.requestedPermissions);
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());

        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertEquals(nextAt("07:30"), shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void tappingANotificationOpensMainActivity() throws Exception {
        assertTrue(NotificationHelper.show(context, "Aviso", "Texto"));
        PendingIntent tap = shadowOf(notifications).getNotification(7301).contentIntent;
        assertEquals(7302, shadowOf(tap).getRequestCode());
        tap.send();
        Intent started = shadowOf(context).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        int flags = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;
        assertEquals(flags, started.getFlags() & flags);
        assertNotNull(context.getPackageManager().resolveActivity(started, 0));
    }
}
