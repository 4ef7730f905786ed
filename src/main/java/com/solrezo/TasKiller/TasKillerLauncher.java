/*
 * Runs as a command service: each start intent is expected to carry a path-like data URI, and
 * onStart tests its string for markers such as /kill/, /killall/, /show/, the refresh markers and
 * the autokill switches. The tests are not exclusive, so one URI can trigger several branches in
 * order. The widget providers build these URIs as PendingIntents, and this service answers by
 * killing packages, bringing tasks to front and redrawing the three widgets. runWidget and
 * stopWidget share the static runningWidget flag and one equal PendingIntent to start and cancel a
 * repeating refresh alarm.
 */
package com.solrezo.TasKiller;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class TasKillerLauncher extends Service{

	/**
	 * Held so the screen-off receiver can be unregistered before a new one is registered or when
	 * autokill is disabled.
	 */
	private BroadcastReceiver mScreenOffReceiver;
	/**
	 * Static, so it is shared across service instances in the process; it is cleared by stopWidget
	 * or when the process ends, and it keeps runWidget from scheduling the alarm twice.
	 */
	private static boolean runningWidget = false;
    @Override
    public IBinder onBind(Intent intent) {
		return null;
    }
    
    
    
    @Override
    public void onStart(Intent intent, int startId) {
    	
    	getPackageName().equals("com.solrezo.TasKillerFull");
    	
    	// A restart by the system brings no intent: no command runs.
    	if(intent == null)
    		intent = new Intent(null, Uri.EMPTY);
    	// Example: /kill/com.example.app takes only this branch, since /killall/ does not contain
    	// /kill/.
    	if(intent.getData().toString().contains("/kill/")){
        	// Stripping the marker leaves the package name: /kill/com.example.app gives
        	// com.example.app.
        	String app = intent.getData().toString().replace("/kill/", "");

	        ActivityManager mgr = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
	        mgr.restartPackage(app);	        	
        	TaskBarWidget.UpdateWidget(TasKillerLauncher.this);
        	// Any occurrence of widget in the URI, including inside the package name, also starts
        	// the refresh alarm; runWidget returns at once if it is already scheduled.
        	if(intent.getData().toString().contains("widget"))
    			runWidget(); 
        	
        }        
        	
    	if(intent.getData().toString().contains("/killall/")){
        	
        	TasKiller.KillAll(TasKillerLauncher.this);
        
			// Redraws the count widget and the mini bar, then the task bar, so all three reflect
			// the kill.
			TasKillerWidget.MajView(TasKillerLauncher.this);
			TasKillerMiniBar.MajView(TasKillerLauncher.this);

	      	TaskBarWidget.UpdateWidget(TasKillerLauncher.this);	        	

	      	// The widgets send /killall/ without noToast, so their taps show the toast; a sender
	      	// adds noToast to suppress it.
	      	if(!intent.getData().toString().contains("noToast"))
	      		Toast.makeText(TasKillerLauncher.this, R.string.allKilled, Toast.LENGTH_SHORT).show();
        }
        if(intent.getData().toString().contains("/show/")){
        	int id = 0;
        	String pk = "";
        	boolean number = true;
    		// A numeric suffix is read as a task id, e.g. /show/12 gives 12; anything else fails
    		// to parse, leaves number false and keeps the suffix as a package name.
    		try{ id = Integer.parseInt(intent.getData().toString().replace("/show/", "")); }
    		catch (Exception e){ number = false;
    							 pk = intent.getData().toString().replace("/show/", ""); }
    		try {
	        	if(number){
	    			// Reaches the default ActivityManagerNative instance and the proxy's
	    			// moveTaskToFront(int) through reflection; each failure is caught below and
	    			// only printed.
	    			Class activityManagerNative = Class.forName("android.app.ActivityManagerNative");
	    			
	    			Method getDefault = activityManagerNative.getMethod("getDefault");
	    			
	    			Object activityManager = getDefault.invoke(null);
	    			
	    			System.out.println("move to front : " + id);
	    			System.out.println("move data " + intent.getData().toString());
	    			Class activityManagerProxy = Class.forName("android.app.ActivityManagerProxy");
	    			
	    			Method moveTaskToFront = activityManagerProxy.getMethod("moveTaskToFront", int.class);
	    			moveTaskToFront.invoke(activityManager, id);
	    		} else{
					PackageManager pm = getPackageManager();
					// getLaunchIntentForPackage returns null for a package without a launcher
					// activity, and then nothing is started.
					Intent i = pm.getLaunchIntentForPackage(pk);
					if(pk != null && i != null)
						startActivity(i);		        		
				}
			} catch(ClassNotFoundException e){
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			} catch (ActivityNotFoundException e) {
				// Only startActivity can end here; the user gets a toast instead of a crash.
				Toast.makeText(this, "Unable to display this application", Toast.LENGTH_SHORT).show();
			}
        }	
        
        if(intent.getData().toString().contains("/taskbarRefresh/")){
			TaskBarWidget.UpdateWidget(TasKillerLauncher.this);
        }
        
        // Sent by the alarm from runWidget; it redraws the count widget and the mini bar but not
        // the task bar.
        if(intent.getData().toString().contains("/widgetRefresh/")){
        	
			TasKillerWidget.MajView(TasKillerLauncher.this);
			TasKillerMiniBar.MajView(TasKillerLauncher.this);
        }
        if(intent.getData().toString().contains("/enableautokill/")){

	      	IntentFilter filter = new IntentFilter();
	        filter.addAction(Intent.ACTION_SCREEN_OFF);
	        // Unregistering the previous receiver first keeps at most one registered when
	        // /enableautokill/ arrives again.
	        if(mScreenOffReceiver != null)
	        	unregisterReceiver(mScreenOffReceiver);
	        mScreenOffReceiver = new ScreenOffReceiver();
	        registerReceiver(mScreenOffReceiver, filter);
        }
        
        if(intent.getData().toString().contains("/disableautokill/")){
        	if(mScreenOffReceiver != null){       
		        unregisterReceiver(mScreenOffReceiver);    
        	}
        	// Cancels the alarm, then stops the service and ends the process, so no check after
        	// this branch runs.
        	stopWidget();
        	stopSelf();
        	System.exit(0);
        }
        
        if(intent.getData().toString().contains("/stopWidget/"))
        	stopWidget();
        if(intent.getData().toString().contains("/runWidget/")){
			runWidget();
        }
        // The service stays started between commands only while sleepkill is true; otherwise it
        // stops after handling this one.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        boolean sleepk = settings.getBoolean("sleepkill", false);
        if(!sleepk)
        	stopSelf();
    }

	private void runWidget() {
		
		if(runningWidget) return;
		runningWidget = true;
		Intent i=new Intent();       	
		i.setData(Uri.parse("/widgetRefresh/"));    	  	           
		ComponentName comp = new ComponentName(getPackageName(), getPackageName()+".TasKillerLauncher");
		i.setComponent(comp);            		 
		// Request code 0 with this data and component gives the same PendingIntent that stopWidget
		// cancels; FLAG_UPDATE_CURRENT reuses it instead of making another.
		PendingIntent pending = PendingIntent.getService(TasKillerLauncher.this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		// The rate is a string of milliseconds; the default 120000 means every two minutes, and a
		// non-numeric value makes parseInt throw.
		String rate = settings.getString("refresh_rate", "120000");
		int irate = Integer.parseInt(rate);

		// A rate of zero or less schedules nothing, yet runningWidget stays true until stopWidget
		// runs.
		if(irate >0){
    		AlarmManager amgr = (AlarmManager) getSystemService(ALARM_SERVICE);
    		// ELAPSED_REALTIME does not wake the device; the first refresh fires at once because
    		// the start time is now.
    		amgr.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(), irate, pending);
		}
	}

	/**
	 * Cancelling works because the rebuilt PendingIntent matches runWidget's in request code, data
	 * and component.
	 */
	private void stopWidget() {
		runningWidget = false;
		Intent i = new Intent();
		i.setData(Uri.parse("/widgetRefresh/"));
		ComponentName comp = new ComponentName(getPackageName(), getPackageName()+".TasKillerLauncher");
		i.setComponent(comp);
		PendingIntent pending = PendingIntent.getService(TasKillerLauncher.this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager amgr = (AlarmManager) getSystemService(ALARM_SERVICE);
		amgr.cancel(pending);
	}


}
