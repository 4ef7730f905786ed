/*
 * Builds the task bar widget: a background, up to ten icon slots for running tasks, free memory,
 * and buttons that send /kill/<package>, /killall/ and /taskbarRefresh/ to TasKillerLauncher. That
 * service calls UpdateWidget again after each of these taps, so the bar redraws with the new task
 * list. The background comes from /sdcard/TasKiller/taskbar.png when the theme is on, otherwise
 * from a drawable.
 */
package com.solrezo.TasKiller;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import java.io.File;
import java.util.List;

public class TaskBarWidget extends AppWidgetProvider {
	
	@Override
	public void onUpdate(Context c, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
	    
		UpdateWidget(c);
	}

	public static void UpdateWidget(Context c) { 
		
		boolean withTheme;       
		RemoteViews updateViews = new RemoteViews(c.getPackageName(), R.layout.taskbar);      
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(c);
		boolean ignore = settings.getBoolean("show_ignored", false);		
        		
		withTheme = false;          
        // Theme mode depends on the count widget's widgetX.png existing; taskbar.png is then
        // checked separately, and the built-in background is used if it is missing.
        if(settings.getBoolean("theme", false)){
        	File f = new File("/sdcard/TasKiller/widgetX.png");
        	withTheme = f.isFile();        	        	
        }
        	
        if(withTheme){
        	File f = new File("/sdcard/TasKiller/taskbar.png");
        	if(f.isFile()){
				Bitmap bmp = BitmapFactory.decodeFile("/sdcard/TasKiller/taskbar.png");
				updateViews.setImageViewBitmap(R.id.poke, bmp);
        	}
        	else
        		updateViews.setImageViewResource(R.id.poke, R.drawable.taskbar_back_lava);       		
        }
        else
        	updateViews.setImageViewResource(R.id.poke, R.drawable.taskbar_back_lava);
        
		ActivityManager activityManager = (ActivityManager)c.getSystemService(Context.ACTIVITY_SERVICE);
		// Asks for the single top task; an empty list gives an empty package name.
		List<ActivityManager.RunningTaskInfo> top = activityManager.getRunningTasks(1);
		String topact = top.isEmpty() ? "" : top.get(0).topActivity.getPackageName();

		if(!isOk(topact))return;
		
        final PackageManager pm = c.getPackageManager();
        final TaskListAdapter tasks = new TaskListAdapter((ActivityManager) c.getSystemService((Context.ACTIVITY_SERVICE)), pm);
        
    	List<String> ign = TasKiller.GetIgnoreList(c);
        // The bar's own app goes on the ignore list and is also skipped in the loop below.
        ign.add(c.getPackageName());
    	
        tasks.setIgnoreList(ign);
        tasks.setIconSize(false);
        tasks.setShowIgnore(ignore);
        tasks.refresh();
        
        int tc = 0;
        // Tasks skipped for being this app use no slot, so tc, not x, picks the slot, and at most
        // ten are filled.
        for (int x = 0; x < tasks.getCount() && tc < 10; x++) {
	       	
			if(((Task)tasks.getItem(x)).getPackage().equals(c.getPackageName()))continue;

			Bitmap b = null;
			// Ignored tasks keep only their icon's alpha channel.
			if(((Task)tasks.getItem(x)).getIgnored())
				b = Bitmap.createBitmap(32, 32, Bitmap.Config.ALPHA_8);
			else
				b = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);			
			Canvas c2 = new Canvas(b);			
				
        	// Bounds are saved and restored so the shared drawable keeps its size elsewhere after
        	// the 32 by 32 draw.
        	Rect backup = ((Task)tasks.getItem(x)).getImage().copyBounds();
        	((Task)tasks.getItem(x)).getImage().setBounds(0, 0, 32, 32);
        	((Task)tasks.getItem(x)).getImage().draw(c2);
        	((Task)tasks.getItem(x)).getImage().setBounds(backup);
        	
        		// Slots are reached as barImg1 + tc, which relies on barImg1 to barImg10 being
        		// consecutive ids in the generated R class.
        		updateViews.setImageViewBitmap(R.id.barImg1 + tc, b);

        	Intent i = new Intent();       	
        	// The data differs per package, so each slot's PendingIntent stays distinct under
        	// request code 0.
        	i.setData(Uri.parse("/kill/" + ((Task)tasks.getItem(x)).getPackage()));	   	           
        	ComponentName comp = new ComponentName(c.getPackageName(), c.getPackageName()+".TasKillerLauncher");
        	i.setComponent(comp);           		 
        	PendingIntent pending = PendingIntent.getService(c, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
        
        		updateViews.setOnClickPendingIntent(R.id.barImg1 + tc, pending);  
    	       
			tc++;
			
		}
        tasks.clear();
        
        // Leftover slots, e.g. 7 to 9 counting from 0 when seven tasks were shown, get a new
        // bitmap that starts fully transparent, so old icons do not linger.
        for (int x = tc; x < 10; x++) {
        	Bitmap b = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
    		updateViews.setImageViewBitmap(R.id.barImg1 + x, b);
        }	

	    ActivityManager.MemoryInfo mInfo = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(mInfo);
	    
	    updateViews.setTextViewText(R.id.txtMemory, String.valueOf(mInfo.availMem/1024/1024) + " M");
	    
        	Intent i = new Intent();       	
        	// No noToast in this URI, so the launcher shows its all-killed toast.
        	i.setData(Uri.parse("/killall/"));	   	           
        	ComponentName comp = new ComponentName(c.getPackageName(), c.getPackageName()+".TasKillerLauncher");
        	i.setComponent(comp);           		 
        
        	PendingIntent pending = PendingIntent.getService(c, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
        
        	updateViews.setOnClickPendingIntent(R.id.barImgX, pending);
	    
           	Intent i2 = new Intent();       	
        	i2.setData(Uri.parse("/taskbarRefresh/"));	   	           
        	ComponentName comp2 = new ComponentName(c.getPackageName(), c.getPackageName()+".TasKillerLauncher");
        	i2.setComponent(comp2);           		 
        
        	// pending is reused for the refresh button; the /taskbarRefresh/ data makes it a
        	// separate PendingIntent.
        	pending = PendingIntent.getService(c, 0, i2, PendingIntent.FLAG_UPDATE_CURRENT);
        
        	updateViews.setOnClickPendingIntent(R.id.barImgRefresh, pending);
        
		ComponentName thisWidget = new ComponentName(c, TaskBarWidget.class);
	    AppWidgetManager manager = AppWidgetManager.getInstance(c);
	    manager.updateAppWidget(thisWidget, updateViews);   		    	
	}
	
	private static boolean isOk(String topact){

	       return true;	
	}
	
}
