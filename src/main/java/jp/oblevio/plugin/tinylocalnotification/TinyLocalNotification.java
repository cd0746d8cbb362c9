/*
 * Schedules a delayed local notification with AlarmManager and posts it when the alarm broadcasts
 * back to this same receiver class. The host calls setSmallIcon and then sendNotification on the
 * shared instance; each alarm carries the id, title, text and icon id as extras. Android creates a
 * separate receiver object to run onReceive, which builds the notification from those extras
 * alone. dispose blocks new scheduling but not alarms already set.
 */
package jp.oblevio.plugin.tinylocalnotification;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerNativeActivity;

import java.util.Calendar;

public class TinyLocalNotification extends BroadcastReceiver {

    private static TinyLocalNotification instance_;

    /**
     * Lazily creates the shared instance on first call; later calls return that same object, so a
     * dispose on it persists.
     */
    public static TinyLocalNotification instance() {
        if (instance_ == null) {
            instance_ = new TinyLocalNotification();
        }
        return instance_;
    }

    /**
     * Static because the receiver instance the system creates for onReceive is not the one
     * configured through instance(). getIdentifier gives 0 when the drawable name is not found.
     * sendNotification also puts it in the alarm's intent, since the alarm may fire in a new
     * process where this field is 0 again.
     */
    private static int smallIconResourceId;

    private final String intentIdExtra = "IntentId";
    private final String subtitleExtra = "Subtitle";
    private final String descriptionExtra = "Description";
    private final String smallIconExtra = "SmallIcon";

    private boolean disposed;
    /**
     * Only sets the flag. sendNotification checks it but onReceive does not, so pending alarms
     * still post.
     */
    public void dispose() {
        disposed = true;
    }

    private void checkNotDisposed() {
        if (disposed) {
            throw new IllegalStateException("LocalNotification disposed.");
        }
    }

    public TinyLocalNotification() {
        disposed = false;
    }


    /**
     * Call before sendNotification, because each alarm's intent copies the icon id at scheduling
     * time; changing it later leaves alarms already set unchanged.
     */
    public void setSmallIcon(String filename)
    {
        Activity activity = UnityPlayer.currentActivity;
        Context context = activity.getApplicationContext();
        Resources res  = context.getResources();
        smallIconResourceId = res.getIdentifier(filename, "drawable", context.getPackageName());
    }

    public void sendNotification(int delayTime,
        int id,
        String subtitle,
        String description)
    {

        checkNotDisposed();

        Activity activity = UnityPlayer.currentActivity;
        Context context = activity.getApplicationContext();

        // delayTime is in seconds, e.g. 60 gives the current time plus 60000 ms. A zero or
        // negative delay yields a time that has already passed.
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.add(Calendar.SECOND, delayTime);

        // Broadcast back to this receiver with the notification payload
        Intent intent = new Intent(context, TinyLocalNotification.class);
        intent.putExtra(intentIdExtra, id);
        intent.putExtra(subtitleExtra, subtitle);
        intent.putExtra(descriptionExtra, description);
        intent.putExtra(smallIconExtra, smallIconResourceId);

        // The request code is the notification id, so the same id matches the same pending intent
        // and the cancel below drops any alarm already set for it; FLAG_UPDATE_CURRENT gives it this call's extras.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager)activity.getSystemService(Activity.ALARM_SERVICE);
        am.cancel(pendingIntent);

        // RTC uses wall-clock time and does not wake a sleeping device, so delivery can wait until
        // the device next wakes.
        am.set(AlarmManager.RTC, calendar.getTimeInMillis(), pendingIntent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra defaults the id to 0.
        int id = intent.getIntExtra(intentIdExtra, 0);

        Intent nativeIntent = new Intent(context, UnityPlayerNativeActivity.class);

        // Using the id as the request code gives each notification its own tap intent, which opens
        // the Unity activity.
        PendingIntent contentIntent = PendingIntent.getActivity(context, id, nativeIntent, 0);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        PackageManager pm = context.getPackageManager();
        ApplicationInfo ai;
        // If the package info cannot be read, nothing is posted for this alarm.
        try {
            ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return;
        }
        // The large icon is the app's own icon decoded into a bitmap.
        Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), ai.icon);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setContentIntent(contentIntent);
        builder.setTicker(intent.getStringExtra(descriptionExtra));
        // The static field is used only when the intent lacks the extra.
        builder.setSmallIcon(intent.getIntExtra(smallIconExtra, smallIconResourceId));
        builder.setContentTitle(intent.getStringExtra(subtitleExtra));
        builder.setContentText(intent.getStringExtra(descriptionExtra));
        builder.setLargeIcon(largeIcon);
        builder.setWhen(System.currentTimeMillis());
        builder.setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS);
        builder.setAutoCancel(true);

        // Posting with an id already shown replaces that notification; auto-cancel removes it once
        // the user taps it.
        notificationManager.notify(id, builder.build());

    }
}
