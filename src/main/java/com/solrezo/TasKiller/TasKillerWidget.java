/*
 * Draws the count widget: an image chosen by the number of running tasks, one per count from 0 to
 * 5 and a shared one above that, plus free memory and a tap that sends /killall/?source=widget to
 * TasKillerLauncher. Images come from the app's drawables, or from PNG files under
 * /sdcard/TasKiller when the theme preference is on. Enabling the widget starts that service with
 * /runWidget/ for periodic redraws.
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
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import java.io.File;

public class TasKillerWidget extends AppWidgetProvider {

	@Override
	public void onEnabled(Context context){
    	Intent i = new Intent();       	
    	i.setData(Uri.parse("/runWidget/"));	   	           
    	ComponentName comp = new ComponentName(context.getPackageName(), context.getPackageName()+".TasKillerLauncher");
    	i.setComponent(comp);           		 
    	
    	context.startService(i);
	}
	@Override
	public void onDisabled(Context context){
	}
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		MajView(context);
	}

	public static void MajView(Context c) { 
		
		RemoteViews updateViews = new RemoteViews(c.getPackageName(), R.layout.widget);      
		boolean withTheme = false;
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(c);
		// The theme applies only when the preference is set and widget.png exists as a file; that
		// file serves the zero count, and the other counts read widget1.png to widget5.png or
		// widgetX.png from the same folder.
		if(settings.getBoolean("theme", false)){
			File f = new File("/sdcard/TasKiller/widget.png");
			withTheme = f.isFile();
		}

		// Counts above 5, and any negative count, fall to default and use the X image.
		switch(TasKiller.getTasksCount(c)){
			case 0:
				if(withTheme){
					Bitmap bmp = BitmapFactory.decodeFile("/sdcard/TasKiller/widget.png");
					updateViews.setImageViewBitmap(R.id.ImageView01, bmp);
				}
				else
					updateViews.setImageViewResource(R.id.ImageView01, R.drawable.ct);
				break;
			case 1:
				if(withTheme){
					Bitmap bmp = BitmapFactory.decodeFile("/sdcard/TasKiller/widget1.png");
					updateViews.setImageViewBitmap(R.id.ImageView01, bmp);
				}
				else
					updateViews.setImageViewResource(R.id.ImageView01, R.drawable.ct_1);
				break;
			case 2:
				if(withTheme){
					Bitmap bmp = BitmapFactory.decodeFile("/sdcard/TasKiller/widget2.png");
					updateViews.setImageViewBitmap(R.id.ImageView01, bmp);
				}
				else
					updateViews.setImageViewResource(R.id.ImageView01, R.drawable.ct_2);
				break;
			case 3:
				if(withTheme){
					Bitmap bmp = BitmapFactory.decodeFile("/sdcard/TasKiller/widget3.png");
					updateViews.setImageViewBitmap(R.id.ImageView01, bmp);
				}
				else
					updateViews.setImageViewResource(R.id.ImageView01, R.drawable.ct_3);
				break;
			case 4:
				if(withTheme){
					Bitmap bmp = BitmapFactory.decodeFile("/sdcard/TasKiller/widget4.png");
					updateViews.setImageViewBitmap(R.id.ImageView01, bmp);
				}
				else
					updateViews.setImageViewResource(R.id.ImageView01, R.drawable.ct_4);
				break;
			case 5:
				if(withTheme){
					Bitmap bmp = BitmapFactory.decodeFile("/sdcard/TasKiller/widget5.png");
					updateViews.setImageViewBitmap(R.id.ImageView01, bmp);
				}
				else
					updateViews.setImageViewResource(R.id.ImageView01, R.drawable.ct_5);
				break;
			default:
				if(withTheme){
					Bitmap bmp = BitmapFactory.decodeFile("/sdcard/TasKiller/widgetX.png");
					updateViews.setImageViewBitmap(R.id.ImageView01, bmp);
				}
				else
					updateViews.setImageViewResource(R.id.ImageView01, R.drawable.ct_x);
			
		}
		
		ComponentName thisWidget = new ComponentName(c, TasKillerWidget.class);
	       
    	Intent intent = new Intent();
    	ComponentName comp = new ComponentName(c.getPackageName(), c.getPackageName()+".TasKillerLauncher");
		intent.setComponent(comp);
	    	  	    
    	// No noToast here, so the launcher shows its all-killed toast after this tap.
    	intent.setData(Uri.parse("/killall/?source=widget"));
		  	           
    	// Request code 0 is shared with the mini bar's tap; the different data URI keeps the two
    	// PendingIntents apart.
    	PendingIntent pending = PendingIntent.getService(c, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    	updateViews.setOnClickPendingIntent(R.id.ImageView01, pending);
    	
		ActivityManager activityManager = (ActivityManager)c.getSystemService(Context.ACTIVITY_SERVICE);
	    ActivityManager.MemoryInfo mInfo = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(mInfo);
	    
	    // Integer division of the byte count rounds the megabytes down.
	    updateViews.setTextViewText(R.id.txtMem, String.valueOf(mInfo.availMem/1024/1024) + " M");
	    
	    AppWidgetManager manager = AppWidgetManager.getInstance(c);
	    
	    // A NullPointerException from the update is printed and that redraw is dropped instead of
	    // failing the caller.
	    try{
			manager.updateAppWidget(thisWidget, updateViews);
	    } catch(NullPointerException n){
	    	n.printStackTrace();
	    }
	}
	

}
