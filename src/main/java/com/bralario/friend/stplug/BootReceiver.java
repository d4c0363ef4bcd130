/*
 * Relays the boot-completed broadcast to NotificationController.StartFromBoot, which the tests
 * expect to set the daily alarm an hour ahead.
 */
package com.bralario.friend.stplug;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Registered in the manifest for android.intent.action.BOOT_COMPLETED.
public class BootReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        NotificationController.StartFromBoot(context);
    }
}
