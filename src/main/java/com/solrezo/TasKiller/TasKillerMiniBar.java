/*
 * Draws a mini task bar widget: a bitmap holding a background and a grid of icons for running
 * tasks, the free memory, and a tap that sends /killall/?source=minibar to TasKillerLauncher.
 * Enabling the widget starts that service with /runWidget/, whose repeating /widgetRefresh/ alarm
 * calls MajView again, as do update requests from the system.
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
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import java.util.List;

public class TasKillerMiniBar extends AppWidgetProvider {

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
		
		RemoteViews updateViews = new RemoteViews(c.getPackageName(), R.layout.minibar);      
   
		// Width is 142 dp converted to pixels and rounded: at density 1.5 it is 142 * 1.5 + 0.5 =
		// 213.5, cast to 213; the height stays 72 pixels at any density.
		float SCALE = c.getResources().getDisplayMetrics().density;
		int width = (int) (142.00f * SCALE + 0.5f);
		int height = 72;
		
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);

	    // The taskbar drawable is stretched over the whole bitmap as background before LoadTasks
	    // paints icons on top.
	    Drawable draw = c.getResources().getDrawable(R.drawable.taskbar);
	    draw.setBounds(0, 0, width, height);
	    draw.draw(canvas);	
	    canvas.drawARGB(0, 0, 0, 0);
		
	    LoadTasks(c, bitmap);	    
	    
		updateViews.setImageViewBitmap(R.id.MiniBar, bitmap);		
		
    	Intent intent = new Intent();
    	ComponentName comp = new ComponentName(c.getPackageName(), c.getPackageName()+".TasKillerLauncher");
		intent.setComponent(comp);
	    	  	    
    	intent.setData(Uri.parse("/killall/?source=minibar"));
		  	           
    	// Its data differs from the other widgets' killall URIs, so sharing request code 0 does
    	// not make one PendingIntent replace another.
    	PendingIntent pending = PendingIntent.getService(c, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    	updateViews.setOnClickPendingIntent(R.id.MiniBar, pending);
    	
		ActivityManager activityManager = (ActivityManager)c.getSystemService(Context.ACTIVITY_SERVICE);
	    ActivityManager.MemoryInfo mInfo = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(mInfo);
	    
	    // availMem is in bytes; two integer divisions give whole megabytes, e.g. 157286400 shows
	    // 150 M.
	    updateViews.setTextViewText(R.id.txtMem, String.valueOf(mInfo.availMem/1024/1024) + " M");
	    
		ComponentName thisWidget = new ComponentName(c, TasKillerMiniBar.class);
	    AppWidgetManager manager = AppWidgetManager.getInstance(c);
	    manager.updateAppWidget(thisWidget, updateViews);   
						
	}

	/**
	 * Fills the grid from a fresh TaskListAdapter and clears the adapter when done.
	 */
	private static void LoadTasks(final Context context, Bitmap bitmap) {
				
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		boolean ignore = settings.getBoolean("show_ignored", false);        
		
        final PackageManager pm = context.getPackageManager();
        final TaskListAdapter tasks = new TaskListAdapter((ActivityManager) context.getSystemService((Context.ACTIVITY_SERVICE)), pm);
        
    	List<String> ign = TasKiller.GetIgnoreList(context);
        // This app's package goes on the ignore list, and the loop below skips it as well.
        ign.add(context.getPackageName());
    	
        tasks.setIgnoreList(ign);
        tasks.setIconSize(false);
        tasks.setShowIgnore(ignore);
        tasks.refresh();

        Paint paint = new Paint();
        boolean hi = false;
        // Screens wider than 320 pixels get 7 columns and up to 14 icons, others 5 columns and up
        // to 10, so two rows either way.
        if(context.getResources().getDisplayMetrics().widthPixels > 320) hi = true;
        
        int taskCount = 10;
        if(hi)
        	taskCount = 14;
        
        int tc = 0;
        for (int x = 0; x < tasks.getCount() && tc < taskCount; x++) {
        	
			if(((Task)tasks.getItem(x)).getPackage().equals(context.getPackageName()))continue;

			Bitmap b = null;
			// An ALPHA_8 bitmap keeps only the icon's alpha, so an ignored task shows as a
			// single-colour shape in the paint's colour.
			if(((Task)tasks.getItem(x)).getIgnored())
				b = Bitmap.createBitmap(32, 32, Bitmap.Config.ALPHA_8);
			else
				b = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);			
			Canvas c = new Canvas(b);			
				
        	// The drawable's bounds are saved and restored around the 32 by 32 draw, so other
        	// users of the same drawable keep their size.
        	Rect backup = ((Task)tasks.getItem(x)).getImage().copyBounds();
        	((Task)tasks.getItem(x)).getImage().setBounds(0, 0, 32, 32);
        	((Task)tasks.getItem(x)).getImage().draw(c);
        	((Task)tasks.getItem(x)).getImage().setBounds(backup);
        	
			Canvas c2 = new Canvas(bitmap);
			
			Rect source = new Rect(0, 0, 32, 32);
			// Each 32 pixel icon is scaled into a 28 pixel cell offset by 6 and 8; on a wide
			// screen tc 8 is column 1, row 1, giving dest 34,36 to 62,64.
			int px = (tc % (hi?7:5)) * 28 + 6;
			int py = (tc / (hi?7:5)) * 28 + 8;
			Rect dest = new Rect(px, py, px + 28, py + 28);
			c2.drawBitmap(b, source, dest, paint);

			tc++;
			
		}	
        tasks.clear();
	}		
}
