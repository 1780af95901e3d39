/*
 * Posts notifications for the app either as a single big-text notice or as a daily digest made of
 * inbox-style sections bundled under one group summary. Each public posting method follows the
 * same order: canNotify, then ensureChannel, then a builder from baseBuilder, then notify inside a
 * SecurityException guard. baseBuilder supplies the shared icon, accent color, tap action and
 * large icon. sectionId and clearDailyGroup both work from the fixed digest ids, so a digest can
 * be wiped and reposted as a whole.
 */
package com.jaltanex.mobile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;

import java.util.List;

/**
 * Static helpers that post JALTANEX notifications on one channel. The standalone notice always uses
 * one id, so each call replaces the previous notice. The daily digest uses one id per section plus
 * a group summary.
 */
public final class NotificationHelper {
    /**
     * Every builder posts on this channel id, and ensureChannel creates it under the same id.
     * Android keeps a channel's user-facing settings once it exists, so changing this id creates a
     * second channel rather than altering the first.
     */
    private static final String CHANNEL_ID = "jaltanex_daily_summary";
    private static final String CHANNEL_NAME = "Resumen diario JALTANEX";
    private static final int NOTIFICATION_ID = 7301;
    /**
     * Summary and section ids run from 7310 to 7315. sectionId maps keys onto 7311 to 7315, and
     * clearDailyGroup cancels all six.
     */
    private static final int DAILY_SUMMARY_ID = 7310;
    private static final int DAILY_URGENT_ID = 7311;
    private static final int DAILY_EXPIRATIONS_ID = 7312;
    private static final int DAILY_PENDING_ID = 7313;
    private static final int DAILY_REVIEW_ID = 7314;
    private static final int DAILY_PROMOTIONS_ID = 7315;
    /**
     * Shared by every section and the summary so Android bundles them under the summary
     * notification.
     */
    private static final String DAILY_GROUP_KEY = "jaltanex_daily_group";
    /**
     * Used both as the notification accent color and as the channel's light color.
     */
    private static final int JALTANEX_CYAN = Color.rgb(0, 216, 255);

    private NotificationHelper() {
    }

    /**
     * Called before every post. Creating a channel whose id already exists does not reset
     * importance or other settings the user has changed. It returns quietly on a null context or a
     * missing service.
     */
    public static void ensureChannel(Context context) {
        if (context == null) return;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;

        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                CHANNEL_NAME,
                NotificationManager.IMPORTANCE_DEFAULT
        );
        channel.setDescription("Vencimientos, cobros pendientes y tareas para revisar en JALTANEX.");
        channel.enableLights(true);
        channel.setLightColor(JALTANEX_CYAN);
        manager.createNotificationChannel(channel);
    }

    /**
     * From API 33 the runtime POST_NOTIFICATIONS permission must be granted, and on every version
     * the app-level notification switch must be on. A null context yields false.
     */
    public static boolean canNotify(Context context) {
        if (context == null) return false;
        if (Build.VERSION.SDK_INT >= 33 && context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return manager != null && manager.areNotificationsEnabled();
    }

    /**
     * Reports only "granted" or "blocked" and reads the same checks as canNotify.
     */
    public static String permissionStatus(Context context) {
        return canNotify(context) ? "granted" : "blocked";
    }

    /**
     * The title is trimmed here only for the test-phrase check, and the original title and body
     * are passed on unchanged. The expanded text defaults to the raw body. When the title contains
     * the test phrase, the expanded text is replaced by a fixed confirmation message, while the
     * collapsed text stays the caller's body.
     */
    public static boolean show(Context context, String title, String body) {
        String safeBody = body == null ? "" : body;
        String safeTitle = title == null ? "" : title.trim();
        if (safeTitle.contains("Prueba de notificaci\u00f3n")) {
            safeBody = "Notificaciones activadas correctamente.\n\n"
                    + "Estado: Habilitadas\n"
                    + "Canal: Alertas y resumen diario de JALTANEX\n"
                    + "Dispositivo: Vinculado a esta app\n\n"
                    + "JALTANEX ya puede mostrarte vencimientos, cobros pendientes y tareas para revisar.";
        }
        return show(context, title, body, safeBody);
    }

    /**
     * Returns false on a null context, missing permission, missing service or a SecurityException,
     * and true once notify is called.
     */
    public static boolean show(Context context, String title, String body, String expandedBody) {
        if (context == null || !canNotify(context)) return false;
        ensureChannel(context);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return false;

        // A null or blank expandedBody falls back to the trimmed body, so the expanded view is
        // never emptier than the collapsed one.
        Notification.BigTextStyle style = new Notification.BigTextStyle()
                .bigText(expandedBody != null && !expandedBody.trim().isEmpty() ? expandedBody.trim() : safeBody(body))
                .setSummaryText("JALTANEX");

        Notification.Builder builder = baseBuilder(context)
                .setContentTitle(safeTitle(title))
                .setContentText(safeBody(body))
                .setStyle(style);

        try {
            // The id is fixed, so a newer notice replaces the one still showing instead of
            // stacking.
            manager.notify(NOTIFICATION_ID, builder.build());
            return true;
        } catch (SecurityException error) {
            return false;
        }
    }

    /**
     * Cancels the summary and all five section ids, so sections missing from a new digest do not
     * linger beside freshly posted ones.
     */
    public static void clearDailyGroup(Context context) {
        if (context == null) return;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;

        manager.cancel(DAILY_SUMMARY_ID);
        manager.cancel(DAILY_URGENT_ID);
        manager.cancel(DAILY_EXPIRATIONS_ID);
        manager.cancel(DAILY_PENDING_ID);
        manager.cancel(DAILY_REVIEW_ID);
        manager.cancel(DAILY_PROMOTIONS_ID);
    }

    /**
     * Posts one section of the daily group and returns false for a null or empty list. Blank lines
     * are skipped, but the preview is the first line as given, so a blank first line yields an
     * empty preview. Example: title "Pagos" with count 3 gives "Pagos (3)", while a null title
     * with count -1 gives "JALTANEX (0)".
     */
    public static boolean showDailySection(Context context, String key, String title, List<String> lines, int count) {
        // Permission is checked before the list, so a missing permission also yields false for a
        // valid list.
        if (context == null || !canNotify(context)) return false;
        if (lines == null || lines.isEmpty()) return false;

        ensureChannel(context);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return false;

        Notification.InboxStyle style = new Notification.InboxStyle();
        for (String line : lines) {
            if (line == null || line.trim().isEmpty()) continue;
            style.addLine(line.trim());
        }
        style.setSummaryText("JALTANEX");

        // The count is clamped to zero or more and appears in both the title and the badge number.
        String safeTitle = (title == null || title.trim().isEmpty() ? "JALTANEX" : title.trim()) + " (" + Math.max(0, count) + ")";
        String preview = lines.get(0) == null ? "" : lines.get(0).trim();

        // GROUP_ALERT_SUMMARY keeps sections silent so only the summary alerts, and
        // setOnlyAlertOnce stops a repost of the same id from alerting again.
        Notification.Builder builder = baseBuilder(context)
                .setContentTitle(safeTitle)
                .setContentText(preview)
                .setStyle(style)
                .setGroup(DAILY_GROUP_KEY)
                .setGroupAlertBehavior(Notification.GROUP_ALERT_SUMMARY)
                .setOnlyAlertOnce(true)
                .setNumber(Math.max(0, count));

        try {
            // An unknown or null key maps to the review id, so such a section overwrites any
            // review section already posted.
            manager.notify(sectionId(key), builder.build());
            return true;
        } catch (SecurityException error) {
            return false;
        }
    }

    /**
     * Returns false when sectionCount is zero or negative, so no summary is posted without
     * sections. Example: a blank body with sectionCount 2 produces the text "2 categorías con
     * avisos".
     */
    public static boolean showDailySummary(Context context, String body, int sectionCount) {
        if (context == null || !canNotify(context)) return false;
        if (sectionCount <= 0) return false;

        ensureChannel(context);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return false;

        String text = body == null || body.trim().isEmpty()
                ? sectionCount + " categorías con avisos"
                : body.trim();

        Notification.Builder builder = baseBuilder(context)
                .setContentTitle("JALTANEX · Resumen diario")
                .setContentText(text)
                .setStyle(new Notification.BigTextStyle()
                        .bigText(text)
                        .setSummaryText("JALTANEX"))
                .setGroup(DAILY_GROUP_KEY)
                .setGroupSummary(true)
                .setGroupAlertBehavior(Notification.GROUP_ALERT_SUMMARY)
                .setOnlyAlertOnce(true)
                .setNumber(sectionCount);

        try {
            // A fixed id, so each digest run replaces the previous summary.
            manager.notify(DAILY_SUMMARY_ID, builder.build());
            return true;
        } catch (SecurityException error) {
            return false;
        }
    }

    /**
     * The fixed request code 7302 with FLAG_UPDATE_CURRENT gives all notifications one shared
     * PendingIntent. CLEAR_TOP with SINGLE_TOP reuses a MainActivity already in the task instead
     * of stacking a new one. FLAG_IMMUTABLE is required from API 31.
     */
    private static Notification.Builder baseBuilder(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                7302,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        Notification.Builder builder = new Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_jaltanex_notification)
                .setColor(JALTANEX_CYAN)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setCategory(Notification.CATEGORY_REMINDER)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setShowWhen(true)
                .setWhen(System.currentTimeMillis());

        Bitmap largeIcon = loadLargeIcon(context);
        if (largeIcon != null) {
            builder.setLargeIcon(largeIcon);
        }
        return builder;
    }

    /**
     * The logo is decoded again on every build. Any exception yields null, and decodeResource also
     * returns null when decoding fails, so the caller then posts without a large icon.
     */
    private static Bitmap loadLargeIcon(Context context) {
        try {
            return BitmapFactory.decodeResource(context.getResources(), R.drawable.jaltanex_logo);
        } catch (Exception ignored) {
            return null;
        }
    }


    /**
     * Keys must match exactly and are case-sensitive. For example, "Urgent" or null falls through
     * to the review id.
     */
    private static int sectionId(String key) {
        if ("urgent".equals(key)) return DAILY_URGENT_ID;
        if ("expirations".equals(key)) return DAILY_EXPIRATIONS_ID;
        if ("pending".equals(key)) return DAILY_PENDING_ID;
        if ("review".equals(key)) return DAILY_REVIEW_ID;
        if ("promotions".equals(key)) return DAILY_PROMOTIONS_ID;
        return DAILY_REVIEW_ID;
    }

    /**
     * A null or blank title becomes "JALTANEX", and any other title is trimmed.
     */
    private static String safeTitle(String title) {
        return title == null || title.trim().isEmpty() ? "JALTANEX" : title.trim();
    }


    /**
     * Unlike safeTitle, this keeps a blank body blank, so no default text is substituted.
     */
    private static String safeBody(String body) {
        return body == null ? "" : body.trim();
    }
}
