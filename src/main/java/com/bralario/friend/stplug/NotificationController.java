/*
 * Schedules a daily repeating alarm that broadcasts back to this receiver, which then posts a
 * notification that opens the Unity activity. The two entry points differ only in the first delay:
 * 24 hours when started from Unity and 1 hour after boot. Both repeat every 24 hours and run
 * GetNotificationInfo, CancelAllNotifications and SetNotification in that order. The notification
 * id is generated once and kept in default preferences. It is the request code for the alarm and
 * content PendingIntents and the id of the notification itself, so cancel and replace hit the same
 * entries.
 */
package com.bralario.friend.stplug;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;
import android.preference.PreferenceManager;

import com.unity3d.player.UnityPlayer;

import java.util.Calendar;
import java.util.Random;

public class NotificationController extends BroadcastReceiver
{
    private Context context;
    private SharedPreferences prefs;
    private int notificationId;
    /**
     * Both in milliseconds, set by the entry points before SetupNotifications; onReceive does not
     * use them.
     */
    private long repeatIntervalMs, delayMs;
    private String title = "New Information Available",
            message = "Check who viewed your profile recently",
            ticker = "Ticker",
            startingClass = "com.unity3d.player.UnityPlayerActivity";
    /**
     * The light pulses green, 3 s on and 3 s off, and is used only when soundAndLightOn is true.
     */
    private int lightOnMs = 3000, lightOffMs = 3000, lightColor = Color.GREEN;
    /**
     * Both are recomputed in BuildNotification from the hour of day, and CreateChannel reads them,
     * so it has to run after that step.
     */
    private String channelId;
    private boolean soundAndLightOn;

    /**
     * Static wrapper so the Unity side needs no instance; it runs the 24-hour setup on a new
     * object.
     */
    public static void CallFromUnity()
    {
        NotificationController notificationController = new NotificationController();
        notificationController.StartFromUnity();
    }
    public static void StartFromBoot(Context context)
    {
        NotificationController notificationController = new NotificationController();
        notificationController.CallFromBoot(context);
    }

    public void StartFromUnity() // called from unity main activity
    {
        context = UnityPlayer.currentActivity;
        // 24 * 60 * 60 * 1000 = 86,400,000 ms, which still fits in an int before widening to long.
        delayMs = 24 * 60 * 60 * 1000; // wait for 24 hours
        repeatIntervalMs = 24 * 60 * 60 * 1000; // repeat every 24 hours again

        SetupNotifications();
    }

    public void CallFromBoot(Context context) // called from boot complete
    {
        this.context = context;
        // 60 * 60 * 1000 = 3,600,000 ms.
        delayMs = 60 * 60 * 1000; // wait for 1 hour after boot
        repeatIntervalMs = 24 * 60 * 60 * 1000; // repeat every 24 hours again

        SetupNotifications();
    }

    /**
     * The id has to be loaded before the cancel, because the cancel's PendingIntent is matched by
     * it, and the old alarm is cancelled before the new one is set.
     */
    private void SetupNotifications()
    {
        GetNotificationInfo();
        CancelAllNotifications();
        SetNotification();
    }

    private void GetNotificationInfo()
    {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);

        if(!prefs.contains("notificationId")) // generate and save one if none is stored yet
        {
            // nextInt(50000) yields 0 to 49999, so stored ids fall in 20000 to 69999.
            notificationId = new Random().nextInt(50000) + 20000;
            prefs.edit().putInt("notificationId", notificationId).apply();
        }
        else
            notificationId = prefs.getInt("notificationId", new Random().nextInt(50000) + 20000);
    }

    public void CancelAllNotifications()
    {
        Intent notificationIntent = new Intent(context, NotificationController.class);
        // The same component and request code match the PendingIntent that SetNotification
        // registers, which is what AlarmManager.cancel needs; flags play no part in that match.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notificationId, notificationIntent, 0);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        assert am != null;
        am.cancel(pendingIntent);
    }

    public void SetNotification()
    {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // Wall-clock time, to match the RTC_WAKEUP alarm type.
        long startupTime = System.currentTimeMillis() + delayMs;

        if(alarmManager != null)
        {
            Intent notificationIntent = new Intent(context, NotificationController.class); // the intent to be fired

            // FLAG_UPDATE_CURRENT keeps one PendingIntent for this id and updates it rather than
            // creating a second.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notificationId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            // An inexact alarm lets the system batch wakeups: the first delivery comes at or after
            // startupTime and later ones roughly every repeatIntervalMs, waking the device.
            alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, startupTime,  // inexact repeating
                    repeatIntervalMs, pendingIntent);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // A broadcast runs on a receiver instance that went through no setup, so context and id
        // are loaded again here.
        this.context = context;

        GetNotificationInfo();

        // prepare the intent that should be started at notification click
        try
        {
            // The activity is found by name, so a missing class throws ClassNotFoundException,
            // which the catch below only prints.
            Class<?> unityClassActivity = Class.forName(startingClass);
            Intent notificationIntent = new Intent(context, unityClassActivity);

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            if(notificationManager != null)
            {
                Notification notification = BuildNotification(notificationIntent, notificationManager);
                // Cancelling first removes any earlier notification with the same id before the
                // new one is posted.
                notificationManager.cancel(notificationId);
                notificationManager.notify(notificationId, notification);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    private Notification BuildNotification(Intent notificationIntent, NotificationManager notificationManager)
    {
        // Same request code as the alarm, but activity and broadcast PendingIntents are kept
        // apart, so they do not replace each other.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // from 9am until before 11pm notification sound and light on, otherwise off
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);

        // Each mode gets its own channel because an app cannot change a channel's importance after
        // creating it.
        channelId = "The Social Tracker";
        // Covers 9:00 to 22:59: at 22:30 the hour is 22 and sound is on; at 23:05 the hour is 23
        // and sound is off.
        if(hour > 8 && hour < 23)
        {
            channelId += " sound on";
            soundAndLightOn = true;
        }
        else
        {
            channelId += " sound off";
            soundAndLightOn = false;
        }

        // build the notification itself
        Notification.Builder builder; // get the base builder
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            builder = new Notification.Builder(context, channelId);
            // A channel is created only once per id, and later notifications reuse its stored
            // settings.
            if (notificationManager.getNotificationChannel(channelId) == null) // create a channel if needed first
            {
                int importance;
                if (soundAndLightOn)
                    importance = NotificationManager.IMPORTANCE_DEFAULT;
                else
                    importance = NotificationManager.IMPORTANCE_LOW;
                CreateChannel(notificationManager, importance);
            }
        }
        else
            builder = new Notification.Builder(context);
        builder.setTicker(ticker);
        builder.setContentIntent(pendingIntent)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setContentTitle(title) // Title message
                .setContentText(message); // message for notification

        // From API 26 the channel's settings decide sound and lights, so these builder calls
        // matter only on older versions.
        if(soundAndLightOn)
        {
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            builder.setLights(lightColor, lightOnMs, lightOffMs);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            builder.setColor(Color.WHITE); // color for the small icon
        }

        // The app's launcher icon serves as both the small and the large icon.
        int icon = context.getApplicationInfo().icon;
        builder.setSmallIcon(icon);
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), icon));

        return builder.build();
    }

    @TargetApi(26)
    private void CreateChannel(NotificationManager notificationManager, int importance)
    {
        // Runtime guard; @TargetApi only silences lint and does not stop the call on older
        // devices.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel(channelId, channelId, importance);
            channel.enableVibration(false);
            channel.enableLights(soundAndLightOn);
            channel.setLightColor(lightColor);
            // VISIBILITY_PRIVATE shows the notification on the lock screen but hides its content.
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            notificationManager.createNotificationChannel(channel);
        }
    }
}
