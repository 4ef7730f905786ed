/*
 * Handles screen-off broadcasts by checking the package of the foreground task. If the package
 * name contains any of several substrings, such as "launcher", "home" or "settings", it asks the
 * TasKillerLauncher service to kill all tasks without a toast. Broadcasts with any other action
 * are ignored.
 */
package com.solrezo.TasKiller;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.List;

public class ScreenOffReceiver extends BroadcastReceiver {
 
    @Override
    public void onReceive(Context context, Intent intent) {
    	
        if(intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
        	           
        	// kill all tasks only when a home screen or settings app is on top
        	ActivityManager activityManager = (ActivityManager) context.getSystemService( Context.ACTIVITY_SERVICE  );
        	boolean go = false;
    		// Only the top task is requested; with none listed, nothing is killed.
    		List< ActivityManager.RunningTaskInfo > procInfo = activityManager.getRunningTasks(1);
    		String app = procInfo.isEmpty() ? "" : procInfo.get(0).topActivity.getPackageName();    		
        	
        	// Matches are case-sensitive substring tests on the whole package name; for example,
        	// "com.example.homeapp" matches "home". The result is true if any one test matches.
        	go |= app.contains("launcher");
        	go |= app.contains("panda");
        	go |= app.contains("gde");
        	go |= app.contains("home");
        	go |= app.contains("kusthome");
        	go |= app.contains("ahome");
        	go |= app.contains("settings");
        	go |= app.contains("zeam");
        	go |= app.contains("regina");
        	go |= app.contains("sony");
   	
        	if( go ) 
        	{
        		Intent i = new Intent();
        		// The noToast path segment asks the service to kill quietly, since the screen is
        		// off.
        		i.setData( Uri.parse("/killall/noToast") );
        		ComponentName comp = new ComponentName(context.getPackageName(), context.getPackageName()+".TasKillerLauncher");
        		i.setComponent( comp );
        		context.startService( i );
        	}
        }    
    }
}
