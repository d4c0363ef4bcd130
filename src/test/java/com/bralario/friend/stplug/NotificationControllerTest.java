/*
 * Checks the reminder schedule and notification NotificationController produces, through
 * Robolectric's shadows of AlarmManager and NotificationManager. CallFromUnity must leave exactly
 * one RTC_WAKEUP alarm repeating every 24 hours, first due a day ahead, whose request code is the
 * id kept in preferences. A boot broadcast must leave one due an hour ahead. Firing the alarm must
 * post the notification on a channel chosen by the local hour.
 */
package com.bralario.friend.stplug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.unity3d.player.UnityPlayerActivity;

import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class NotificationControllerTest
{
    /**
     * 60 * 60 * 1000 = 3,600,000 fits an int; as a long it makes products like 24 * HOUR long too.
     */
    static final long HOUR = 60 * 60 * 1000;
    Application app;

    @Before
    public void setUp()
    {
        // Gives UnityPlayer.currentActivity a value before any controller call.
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        app = RuntimeEnvironment.getApplication();
    }

    /** The one alarm set, checked to repeat daily from delay ahead. */
    ScheduledAlarm onlyAlarm(long delay)
    {
        List<ScheduledAlarm> alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
        assertEquals(1, alarms.size());
        ScheduledAlarm alarm = alarms.get(0);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(24 * HOUR, alarm.getIntervalMs());
        // Within a minute of now plus delay, leaving room for the time between scheduling and
        // checking.
        assertTrue(Math.abs(alarm.getTriggerAtMs() - System.currentTimeMillis() - delay) < 60_000);
        return alarm;
    }

    @Test
    public void dailyAlarmUnderAKeptId()
    {
        NotificationController.CallFromUnity();
        // The default 0 fails the range check, so an id never stored is caught.
        int id = PreferenceManager.getDefaultSharedPreferences(app).getInt("notificationId", 0);
        assertTrue(id >= 20000 && id < 70000);
        assertEquals(id, shadowOf(onlyAlarm(24 * HOUR).operation).getRequestCode());

        // A second call keeps the stored id and still leaves a single alarm.
        NotificationController.CallFromUnity();
        assertEquals(id, shadowOf(onlyAlarm(24 * HOUR).operation).getRequestCode());
    }

    @Test
    public void bootSetsTheAlarmAnHourAhead()
    {
        // The broadcast reaches BootReceiver through the manifest; idling delivers it.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idleMainLooper();
        onlyAlarm(HOUR);
    }

    @Test
    public void alarmPostsTheNotificationOnTheChannelOfTheHour() throws Exception
    {
        NotificationController.CallFromUnity();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        TimeZone zone = TimeZone.getDefault();
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        try
        {
            for(int hour : new int[]{12, 3})
            {
                // a zone where it is now that hour
                int offset = ((hour - utcHour) % 24 + 24) % 24;
                // Offsets lie in -11..+12 hours, as int milliseconds: at most 43,200,000.
                TimeZone.setDefault(new SimpleTimeZone((offset > 12 ? offset - 24 : offset) * (int) HOUR, "test"));
                onlyAlarm(24 * HOUR).operation.send();
                idleMainLooper();

                Notification notification = shadowOf(manager).getAllNotifications().get(0);
                // Noon gets the sound-on channel, 3 AM the sound-off one.
                assertEquals(hour == 12 ? "The Social Tracker sound on" : "The Social Tracker sound off", notification.getChannelId());
                assertEquals("New Information Available", notification.extras.getString(Notification.EXTRA_TITLE));
                assertEquals("Check who viewed your profile recently", notification.extras.getString(Notification.EXTRA_TEXT));
                assertEquals(UnityPlayerActivity.class.getName(),
                        shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
            }
        }
        finally
        {
            // The default zone is JVM-wide, so it is restored even when an assertion fails.
            TimeZone.setDefault(zone);
        }
    }
}
