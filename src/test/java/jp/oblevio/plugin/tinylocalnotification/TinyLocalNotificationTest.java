/*
 * Robolectric tests of the notification plug-in: sendNotification sets an alarm on the shadowed
 * AlarmManager, and sending that alarm's PendingIntent makes the notification appear under the id
 * that was given. The tests check the window the alarm time falls in, that a second send with the
 * same id leaves one alarm carrying the newer text, that a disposed plug-in throws on send, and
 * the title, text, ticker, flags, icon and tap target of the posted notification. setUp must run
 * before any send, since it gives the plug-in a fresh activity for each test.
 */
package jp.oblevio.plugin.tinylocalnotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerNativeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;
import java.util.List;

/**
 * The plug-in as Unity drives it: through instance() with UnityPlayer.currentActivity set.
 * instance() and the small icon id are static and outlive each test.
 */
@RunWith(RobolectricTestRunner.class)
public class TinyLocalNotificationTest {

    private Activity activity;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so it is a live context.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        // The shadow records alarms instead of scheduling them, so tests can read and fire them at
        // once.
        alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void sendSetsAnAlarmDelaySecondsAheadAndTheSameIdReplacesIt() throws Exception {
        // Both sends use id 7; the helper's one-alarm check after the second send shows the first
        // alarm was replaced.
        sendAndCheckTheOneAlarmIsSetAhead(60, "Full again");
        sendAndCheckTheOneAlarmIsSetAhead(90, "Full in a minute");

        // Sending the PendingIntent delivers what the alarm holds now; idle() runs the work it
        // queues on the main looper.
        alarms.getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        // Id 7 is the id passed to sendNotification; the text must be the second description,
        // proving the newer alarm fired.
        Notification notification = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(7);
        assertEquals("Full in a minute", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    /** The plug-in reads the wall clock, which runs on during the send, so the alarm time is bounded. */
    private void sendAndCheckTheOneAlarmIsSetAhead(int delaySeconds, String description) {
        long before = System.currentTimeMillis();
        TinyLocalNotification.instance().sendNotification(delaySeconds, 7, "Stamina", description);
        long after = System.currentTimeMillis();

        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(1, scheduled.size());
        long at = scheduled.get(0).getTriggerAtMs();
        // With before at 1,000,000 ms and a 60 s delay, the alarm must fall at or after 1,060,000
        // and at or before after plus 60,000; the long literal keeps the product in long
        // arithmetic.
        assertTrue(before + delaySeconds * 1000L <= at && at <= after + delaySeconds * 1000L);
    }

    @Test(expected = IllegalStateException.class)
    public void sendAfterDisposeThrows() {
        // A plug-in object of its own: disposing the static instance() would carry over to the other tests.
        TinyLocalNotification plugin = new TinyLocalNotification();
        // The plug-in must throw IllegalStateException on the next send, which the expected
        // attribute checks.
        plugin.dispose();
        plugin.sendNotification(60, 7, "Stamina", "Full again");
    }

    @Test
    public void firedAlarmPostsTheNotification() throws Exception {
        // The icon is given by name; the later check finds it as drawable notification_icon of
        // package com.elvovia.ad.
        TinyLocalNotification.instance().setSmallIcon("notification_icon");
        TinyLocalNotification.instance().sendNotification(60, 7, "Stamina", "Full again");
        // The alarm may fire in a new process, where the static small icon id is 0 again.
        Field smallIcon = TinyLocalNotification.class.getDeclaredField("smallIconResourceId");
        // The field is private, so access must be opened before it can be written.
        smallIcon.setAccessible(true);
        // null as the target because the field is static.
        smallIcon.setInt(null, 0);

        alarms.getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        Notification notification = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(7);
        assertEquals("Stamina", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Full again", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Full again", notification.tickerText.toString());
        // Auto-cancel removes the notification once it is tapped; the bit test ignores the other
        // flags.
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        // This passes only if the icon is found again from its name, since the static id was
        // zeroed before the alarm fired.
        assertEquals("com.elvovia.ad:drawable/notification_icon",
                activity.getResources().getResourceName(notification.getSmallIcon().getResId()));
        // Tapping the notification must open the game's activity, checked by the class name in the
        // saved intent.
        assertEquals(UnityPlayerNativeActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
