/*
 * Plays the game's side of a whole session under Robolectric against the local WebSite server,
 * printing what comes back. It plants the chosen account's session cookie, fires the login page's
 * finished callback and waits for the two host messages, user data then stalkers. It then
 * schedules the daily reminder, replays a reboot, and fires the resulting alarm to post the
 * notification. UnityPlayer.messages, CookieManager and the WebSite's routing setting are global
 * state these steps share.
 */
package com.bralario.friend.stplug;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.CookieManager;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import standin.WebSite;

/**
 * Not a test: plays Unity's part in each call the game makes, on the web site's stand-in, and prints what comes
 * back. Run: mvn -B test -Dtest=HostExample [-Dexample.data=stubs/site.json] [-Dexample.account=maria.souza]
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample
{
    @Test
    public void run() throws Exception
    {
        // Relative paths resolve against the working directory, the project root under mvn.
        File data = new File(System.getProperty("example.data", "stubs/site.json"));
        String account = System.getProperty("example.account", "maria.souza");

        // login and stalkers: the game's activity opens the login dialog; the account logs in on the site
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        JSONObject json = new JSONObject(new String(Files.readAllBytes(data.toPath()), "UTF-8"));
        // Started before the login so the tasks' https requests reach it; after stop those
        // requests fail.
        WebSite site = new WebSite(json);
        InstaLoginFrag frag = InstaLoginFragTest.open(true, false);
        JSONArray accounts = json.getJSONArray("accounts");
        // A name not in the data plants no cookie, so the login ends in the no-connection error.
        for(int i = 0; i < accounts.length(); i++)
            if(accounts.getJSONObject(i).getString("username").equals(account))
                CookieManager.getInstance().setCookie(InstaLoginFragTest.SITE, "sessionid=" + accounts.getJSONObject(i).getString("session"));
        System.out.println("Logging in as " + account + " on " + data);
        InstaLoginFragTest.pageFinished(frag, InstaLoginFragTest.SITE + "/");
        // Waits up to 20 s without asserting, so a slow or failed run still goes on to print.
        InstaLoginFragTest.idleUntil(() -> UnityPlayer.messages.size() >= 2);
        System.out.println("Progress bar: " + frag.progressBar.getProgress() + " of 1000");
        InstaLoginFrag.close();
        idleMainLooper();
        site.stop();

        // notifications: the daily reminder, after a reboot, and the reminder itself
        Application app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The tests expect one daily alarm, first firing 24 hours ahead.
        NotificationController.CallFromUnity();
        printAlarm("After CallFromUnity", alarms.peekNextScheduledAlarm());
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idleMainLooper();
        // peekNextScheduledAlarm gives the earliest alarm, here the one the boot path set an hour
        // ahead.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        printAlarm("After BOOT_COMPLETED", alarm);
        // Sending the alarm's PendingIntent plays the alarm going off; idling delivers it so the
        // notification is posted.
        alarm.operation.send();
        idleMainLooper();
        for(Notification notification : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
            System.out.println("Notification: " + notification.extras.getString(Notification.EXTRA_TITLE) + " / "
                    + notification.extras.getString(Notification.EXTRA_TEXT) + " on channel " + notification.getChannelId());
    }

    static void printAlarm(String when, ShadowAlarmManager.ScheduledAlarm alarm)
    {
        // The interval over INTERVAL_HOUR: a daily alarm gives 86,400,000 / 3,600,000 = 24.
        System.out.println(when + ": alarm at " + new Date(alarm.getTriggerAtMs()) + ", every "
                + alarm.getIntervalMs() / AlarmManager.INTERVAL_HOUR + " h");
    }
}
