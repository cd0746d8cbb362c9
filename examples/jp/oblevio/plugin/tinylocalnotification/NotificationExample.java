// Example, not a test: plays the Unity host's part for the TinyLocalNotification plug-in under Robolectric.
// It sets two notifications, fires each alarm in the order they fall due, as the device would when its time
// comes (the plug-in sets them on the wall clock, which Robolectric's clock does not move), and prints the
// notifications posted. Run it with:
//   mvn -q -B test -Dtest=NotificationExample -Dsurefire.failIfNoSpecifiedTests=false
package jp.oblevio.plugin.tinylocalnotification;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Runs under Robolectric, whose shadow alarm manager records the alarms the plug-in sets instead
 * of firing them when they fall due.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationExample {

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The host's static activity field is set before any plug-in call, as the Unity host would
        // do.
        UnityPlayer.currentActivity = activity;

        // Taken before the notifications are set, so the printed delays are measured from this
        // moment.
        long sentAt = System.currentTimeMillis();
        TinyLocalNotification.instance().setSmallIcon("notification_icon");
        TinyLocalNotification.instance().sendNotification(90, 2, "Daily bonus", "Your login bonus is waiting.");
        TinyLocalNotification.instance().sendNotification(30, 1, "Stamina", "Your stamina is full again.");

        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm;
        // Each call removes and returns the earliest alarm left, so the loop fires them in due
        // order and ends when none remain.
        while ((alarm = alarms.getNextScheduledAlarm()) != null) {
            // Rounds the gap to whole seconds: a trigger 30,012 ms after sentAt gives 30.012,
            // printed as 30.
            System.out.println("firing the alarm due " + Math.round((alarm.getTriggerAtMs() - sentAt) / 1000.0) + " s after sending");
            // Sends the alarm's PendingIntent as the device would; idling the main looper then
            // runs the work that delivery queued.
            alarm.operation.send();
            shadowOf(Looper.getMainLooper()).idle();
        }

        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Lists every notification posted and still showing, with its id, title, text and the
        // resource name of its small icon.
        for (StatusBarNotification posted : notifications.getActiveNotifications()) {
            Notification notification = posted.getNotification();
            System.out.println("notification " + posted.getId()
                    + ": title \"" + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + "\", text \"" + notification.extras.getCharSequence(Notification.EXTRA_TEXT)
                    + "\", small icon " + activity.getResources().getResourceName(notification.getSmallIcon().getResId()));
        }
    }
}
