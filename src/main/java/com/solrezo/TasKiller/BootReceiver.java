/*
 * Runs when a boot broadcast arrives. If the "killboot" preference is set, it schedules a wake-up
 * alarm that starts the TasKillerLauncher service with a kill-all request tagged as coming from
 * boot. It then calls TasKiller.runAutoKill whether or not that preference is set.
 */
package com.solrezo.TasKiller;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) 
    {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		
		System.out.println("receiving taskiller boot event");
    	if( settings.getBoolean("killboot", false ) )
    	{
    		System.out.println("programming taskiller boot kill");
	    	AlarmManager mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			Intent i = new Intent();
			ComponentName comp = new ComponentName(context.getPackageName(), context.getPackageName()+ ".TasKillerLauncher" );
			i.setComponent( comp);
			i.setData(Uri.parse("/killall/?source=boot"));
			// Request code 0 with FLAG_UPDATE_CURRENT makes repeated boot events reuse one
			// matching PendingIntent, so setting the alarm again replaces the earlier one instead
			// of adding a second.
			PendingIntent pintentAlarm = PendingIntent.getService(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
			// RTC_WAKEUP fires even while the device sleeps, 15000 ms after this receive time.
			mgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+15000, pintentAlarm);
    	}
    	TasKiller.runAutoKill(context);
 	}
}
