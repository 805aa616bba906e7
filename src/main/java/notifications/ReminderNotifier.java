/*
 * Posts reminder notifications that reopen the bookmarks screen. showReminder builds its title and
 * text from a schedule's first departure and a countdown. showSimpleNotification uses the reminder
 * title and a given text. Both create a PendingIntent with the reminder id as request code and
 * post under that same id, so a new notification for a reminder replaces the one shown before.
 */
package notifications;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.quanora.faststras.Activity.BookmarksActivity;
import com.quanora.faststras.R;

import app.analytics.AnalyticsLogger;
import app.schedule.DepartureSchedule;
import app.schedule.Reminder;
import app.schedule.TimeOfDay;
import app.schedule.ui.TransitUtils;

public class ReminderNotifier {

    private final Context context;

    public ReminderNotifier(Context context) {
        this.context = context;
    }

    private Notification buildNotification(PendingIntent pendingIntent, Reminder reminder, String title, String subTitle, String notifText) {

        // Starts at once, then 800 ms on, 300 off, 100 on, 300 off, 100 on.
        long[] vibPatern = {0, 800, 300, 100, 300, 100};

        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this.context, "channel_id_1");
        // The LED blinks 300 ms on and 700 ms off, and auto-cancel removes the notification once
        // it is tapped.
        builder
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setContentTitle(title)
            .setTicker(title)
            .setContentText(notifText)
            .setSmallIcon(R.drawable.logo_notif)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(notifText))
            .setLights(0xFF089DDE, 300, 700)
            .setAutoCancel(true)
            .setWhen(System.currentTimeMillis())
            .setContentIntent(pendingIntent);

        // A null reminder gets both vibration and sound. Otherwise the alert mode is read as bit
        // flags and each bit is tested on its own, so a mode with both bits set gives both.
        if (reminder == null ) {
            builder.setVibrate(vibPatern);
            builder.setSound(defaultSoundUri);
                     }
         else {
             if ((reminder.getAlertMode().getValue() & Reminder.AlertMode.VIBRATE.getValue()) == Reminder.AlertMode.VIBRATE.getValue()) {
                builder.setVibrate(vibPatern);           }

             if ((reminder.getAlertMode().getValue() & Reminder.AlertMode.SOUND.getValue()) == Reminder.AlertMode.SOUND.getValue()) {
                builder.setSound(defaultSoundUri);            }
        }

        return builder.build();
    }

    @SuppressLint("NewApi")
    private PendingIntent createPendingIntent( int reminderId, Integer bookmarkId) {
        Intent myIntent = new Intent(this.context, BookmarksActivity.class);
        if (bookmarkId != null)
            myIntent.putExtra("ReminderNotification.EXTRA_KEY_BOOKMARK_ID", bookmarkId);

        // Appending the current millis makes every Intent's action different, so a new
        // PendingIntent is created instead of FLAG_UPDATE_CURRENT rewriting one already handed out
        // for the same request code.
        String actionAsUri = "notifify.faststras." + reminderId + System.currentTimeMillis();
        myIntent.setAction(actionAsUri);

        final PendingIntent contentIntent;
        // Before Jelly Bean the notification opens the activity directly. From Jelly Bean on,
        // TaskStackBuilder adds BookmarksActivity's parent stack so Back follows the declared
        // hierarchy.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
            contentIntent = PendingIntent.getActivity(context.getApplicationContext(), reminderId, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            final TaskStackBuilder taskBuilder = TaskStackBuilder.create(this.context);
            taskBuilder.addParentStack(BookmarksActivity.class);
            taskBuilder.addNextIntent(myIntent);
            contentIntent = taskBuilder.getPendingIntent(reminderId, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return contentIntent;
    }

    private Notification buildReminderNotification(Reminder reminder, int bookmarkId, String title, String subTitle, String bodyContent) {
        // The int bookmark id is boxed here, so it is never null and the bookmark extra is always
        // added.
        PendingIntent pendingIntent = createPendingIntent(reminder.getReminderId(), bookmarkId);
        return buildNotification(pendingIntent, reminder, title, subTitle, bodyContent);
    }


    public void showReminder(Reminder reminder, DepartureSchedule schedule) {
        // The schedule must have at least one departure, and only the first one is shown.
        TimeOfDay departureTime = schedule.getDepartures().get(0);
        String countdown = TransitUtils.formatCountdown(departureTime, null, true);
        String title = context.getString(R.string.notification_reminder_title, reminder.getTitle(), departureTime.toString(), countdown, schedule.getLineNumber());
        String bodyContent = context.getString(R.string.notification_reminder_body, schedule.getLineNumber(), schedule.getDestinationName(), departureTime.toString(), countdown);
        String subtitle = Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? title : bodyContent;

        NotificationManager notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = buildReminderNotification(reminder, reminder.getScheduleId(), title, subtitle, bodyContent);
        notificationManager.notify(reminder.getReminderId(), notification);

        AnalyticsLogger.logEventForContext(this.context, "ui_action", "notification", "notification_show",null);
    }

    public void showSimpleNotification(Reminder reminder, String subTitle) {
        String title =  reminder.getTitle();

        NotificationManager notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The reminder title is used for both title and subtitle, and subTitle becomes the
        // notification text, expanded text included.
        Notification notification = buildReminderNotification(reminder, reminder.getScheduleId(), title, title, subTitle);
        notificationManager.notify(reminder.getReminderId(), notification);
    }
}
