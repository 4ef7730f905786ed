/*
 * Lists running tasks in a grid and lets the user kill, ignore or bring forward each one, or kill
 * them all at once. onCreate upgrades stored preferences by their saved "version", builds a
 * TaskListAdapter from the default SharedPreferences, and wires up the grid, context menu,
 * kill-all button, notifications and ad banner. Commands reach the TasKillerLauncher service as
 * Intents whose data path names the action, such as "/runWidget/" or "/show/<id>". The ignore list
 * is kept as one "@"-joined preference string that the static helpers read and rewrite. Display
 * settings are re-read each time the window regains focus, so changes made in the settings screen
 * take effect on return.
 */
package com.solrezo.TasKiller;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.solrezo.TasKiller.action.ActionItem;
import com.solrezo.TasKiller.action.QuickAction;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TasKiller extends Activity {

	/**
	 * Shared by the grid and every action; the ids handed to CloseApp, ShowApp, IgnoreApp and
	 * ForceKill are used as positions into this adapter.
	 */
	private TaskListAdapter _tasks;
	public static final boolean FULL_VERSION=true;
	/**
	 * True gives a multi-column icon grid, false a single-column list; reloaded from "iconsmode"
	 * on every focus gain.
	 */
	private boolean _iconMode=true;
	/**
	 * When the stored "version" is below this value, the one-time upgrade block in onCreate runs
	 * and then stores this value. Raising it makes existing installs run that block once more.
	 */
	private static final int VERSION_BUG=55; 
	// Placeholder salt
	private static final byte[] AERand={0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        SharedPreferences settings=PreferenceManager.getDefaultSharedPreferences(this);
        // A missing key reads as 1, so a fresh install takes the base-list branch and also every
        // "version <" branch below. Because PutInIgnoreList never checks for duplicates, it ends
        // with "com.android.launcher2" listed twice.
        int version=settings.getInt("version",1);
        
        // Création liste des ignorés
        if (version==1)
        	AddBaseIgnoreList();
        
        // ******** AJOUTS AUTOMATIQUES DANS LA LISTE DES IGNORES SI VERSION DIFFERENTE ********
    	if (version<25)
    	{
    		// Nettoyage
            RemoveFromIgnoreList(this,"com.solrezo.KeepScreen");
            // Each removal drops only the first occurrence. Removing before AddBaseIgnoreList
            // keeps each upgrade from adding one more copy of every base entry.
            RemoveFromIgnoreList(this,"com.solrezo.KeepScreenLite");
            RemoveFromIgnoreList(this,"com.android.launcher");
            RemoveFromIgnoreList(this,"com.htc.launcher");
            RemoveFromIgnoreList(this,"com.htc.android.mail");
            RemoveFromIgnoreList(this,"com.solrezo.TasKiller");
            RemoveFromIgnoreList(this,"com.solrezo.TasKillerFull");
            
    		AddBaseIgnoreList();
    	}
    	if (version<31)
    	{
    		// Appended for installs saved before version 31, which predate this entry in the base
    		// list.
    		PutInIgnoreList("com.android.launcher2");
    	}    	
        if (version<VERSION_BUG)
        {
        	// The dialog shown by Changelog does not block, so the commit below runs at once. Each
        	// later launch skips this block because "version" now equals VERSION_BUG.
        	SharedPreferences.Editor ed=settings.edit();
    		ed.putInt("version",VERSION_BUG);
    		ed.putInt("adSenseMessage",2);
    		if (FULL_VERSION)
    			Changelog();
    			
    		ed.commit();
        }
        
        // ******** Liste des taches ********
        PackageManager pm = getPackageManager();

        ActivityManager am = (ActivityManager)this.getSystemService(Context.ACTIVITY_SERVICE);
        _tasks = new TaskListAdapter(am,pm);
        // The adapter is configured from preferences before its first refresh, so the initial list
        // is already filtered and sized.
        _tasks.setIgnoreList(GetIgnoreList(this));
        _tasks.setIconSize(settings.getBoolean("icons",true));
        _iconMode=settings.getBoolean("iconsmode",true);
        _tasks.setDisplayIcons(_iconMode);
        _tasks.setShowIgnore(settings.getBoolean("show_ignored",false));
        
        _tasks.refresh();

        GridView liste = (GridView)this.findViewById(R.id.Conteneur);
        
        if (_iconMode)
        {
	        DisplayMetrics metrics = new DisplayMetrics();
	        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
	        // The screen width decides the grid density: 480 px gives 5 columns and 320 px gives
	        // 3.
	        if (metrics.widthPixels>400)
	        	liste.setNumColumns(5);
	        else
	        	liste.setNumColumns(3);
        }
        else
        {
        	liste.setNumColumns(1);
        }
        liste.setAdapter(_tasks);
        
        liste.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {

			public void onItemClick(AdapterView<?> arg0, View v, int arg2,
					long arg3) {
				// The row id is cast to int and used as an adapter position.
				CloseApp((int)arg3,v);
			}
        });
        
	    // Icon mode
	    if (_iconMode)
	    {
	    	// Icon mode uses a fixed column width of 64 in addition to the column count set above.
	    	liste.setColumnWidth(64);
	    }
        // Menu contextuel
        registerForContextMenu(liste);
        // Item ids 0, 1 and 2 are decoded by onContextItemSelected as show, ignore and force-kill;
        // keep both places in step.
        liste.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener(){
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				menu.add(0, 0, 0, v.getResources().getString(R.string.mainSwitch));
				menu.add(0, 1, 0, v.getResources().getString(R.string.mainIgnore));
				menu.add(0, 2, 0, v.getResources().getString(R.string.mainForceKill));
			}
        });
        
        // *** Bouton KILLALL
        final ImageButton btKill = (ImageButton)findViewById(R.id.btKillAll);
        boolean themeOk=false;
        if (settings.getBoolean("theme", false))
        	themeOk = new File("/sdcard/TasKiller/widgetX.png").isFile();
        if (themeOk)
        {
        	Bitmap bm=BitmapFactory.decodeFile("/sdcard/TasKiller/widgetX.png");
		  	btKill.setImageBitmap(bm);
        }
        btKill.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// Kills from a fresh static adapter rather than _tasks, then closes the screen.
				KillAll(TasKiller.this);
				finish();
			}
		});
        
        // *** Mode Service
        if (!settings.getBoolean("disable_notification", true))
        	NotifyService();
        
        // *** Execution de l'action
        ExecuteAction();
        
        // Adsense
        boolean connected=false;
		// Ads are shown only under this package name and only when mobile or wifi reports
		// CONNECTED; a device without a mobile network is judged by its wifi alone.
		if (getPackageName().equals("com.solrezo.TasKiller"))
		{
			ConnectivityManager mgr = (ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE);
			try
			{
				// getNetworkInfo returns null for mobile on devices without that network type; the
				// null check lets wifi decide. A null wifi result throws inside the try, leaving
				// the mobile result as the answer.
				NetworkInfo mobile=mgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				if (mobile != null && mobile.getState() == NetworkInfo.State.CONNECTED)
					connected=true;
				if (mgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.CONNECTED)
					connected=true;
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			// While an ad is requested, the kill button is disabled. The ad listener re-enables it
			// as soon as an ad arrives or fails, and this delayed task re-enables it after 4000 ms
			// in any case.
			if (connected)
				btKill.setEnabled(false);
			btKill.postDelayed(new Runnable(){

				public void run() {
					btKill.setEnabled(true);
				}
				
			},4000);
		
			adSensify(connected);
		}
		else
		{
			adSensify(false);
		}
		
		// The service start runs on a separate thread. TasKillerLauncher is addressed by name and
		// told to run the widget through the "/runWidget/" data path.
		new Thread(new Runnable(){

			public void run() {
				Intent i=new Intent();
				i.setData(Uri.parse("/runWidget/"));
				ComponentName comp=new ComponentName(getPackageName(),getPackageName()+".TasKillerLauncher");
				i.setComponent(comp);
				startService(i);
			}
			
		}).start();
		
		// *** AUTOKILL ***
		runAutoKill(this);
		
		if (getPackageName().equals("com.solrezo.TasKillerFull"))
		{
			long pday=PreferenceManager.getDefaultSharedPreferences(this).getLong("piracy_day",0);
			Date dnow=new Date();
			Date pd=new Date();
			pd.setTime(pday);
			pd.before(dnow);
		}
    }
    
    /**
     * Turns on the "sleepkill" feature once per process. It asks the launcher service for
     * "/enableautokill/" and posts notification 667, which cancels itself when tapped and reopens
     * this activity.
     */
    public static void runAutoKill(final Context context)
    {
    	// The static flag is set below and never cleared in this class, so later calls in the same
    	// process do nothing, even after "Kill me" sends "/disableautokill/".
    	if (autokill)
    		return;
    	if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("sleepkill",false))
    	{
    		autokill=true;
			Log.d("AUTOKILL","feature is ON");
    		Thread threadb=new Thread(new Runnable(){
	
				public void run() {
					Intent i=new Intent();
					i.setData(Uri.parse("/enableautokill/"));
					ComponentName comp=new ComponentName(context.getPackageName(),context.getPackageName()+".TasKillerLauncher");
					i.setComponent(comp);
					context.startService(i);
				}
			});
    		threadb.start();
    	 
    		NotificationManager nmgr=(NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
    	      Notification n = new Notification(R.drawable.skull_icon3b,
    	    		  						   context.getResources().getString(R.string.app_name),
    	    		  						   System.currentTimeMillis());
    	      n.flags=Notification.FLAG_AUTO_CANCEL;

    	      CharSequence contentTitle = context.getResources().getString(R.string.app_name);
    	      CharSequence contentText = "AutoKill ON";
    	      Intent notificationIntent = new Intent(context, TasKiller.class);
    	      PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0); 
    	     
    	      n.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
    	      final int HELLO_ID = 667;
    	      nmgr.notify(HELLO_ID, n); 
    	}
    }
    /**
     * With ok true, shows the banner and requests an ad whose keywords are three fixed words plus
     * the name of every listed task. With ok false, hides the banner so it takes no space.
     */
    private void adSensify(boolean ok)
	{
    	AdView adView = (AdView)this.findViewById(R.id.adview); 
		if (ok)
		{
			adView.setVisibility(View.VISIBLE);
	    	  
	    	  // Initiate a generic request to load it with an ad
	    	  AdRequest adSenseSpec=new AdRequest();
	    	  
	    	  // Pas de mode test
	    	  adSenseSpec.setTesting(false);
	    	  adSenseSpec.addKeyword("android");
	    	  adSenseSpec.addKeyword("phone");
	    	  adSenseSpec.addKeyword("application");
	    	  
	    	  for (int ix=0;ix<_tasks.getCount();ix++)
	    	  {
	    		  try
	    		  {
	    			  // A failure on one task is printed and skipped, so the remaining names are
	    			  // still added.
	    			  adSenseSpec.addKeyword(((Task)_tasks.getItem(ix)).getName());
	    		  }
	    		  catch(Exception exe)
	    		  {
	    			  exe.printStackTrace();
	    		  }
	    	  }
	    	  adView.setVisibility(View.VISIBLE);
	    	  adView.loadAd(adSenseSpec);

	    	  // The listener is attached after loadAd. Both the receive and failure callbacks
	    	  // re-enable the kill button that onCreate disabled.
	    	  adView.setAdListener(new AdListener()
	    	  {

				public void onDismissScreen(Ad arg0) {
				}

				public void onFailedToReceiveAd(Ad arg0, AdRequest.ErrorCode arg1) {
					ImageButton btKill = (ImageButton)findViewById(R.id.btKillAll);
					btKill.setEnabled(true);
				}
	
				public void onLeaveApplication(Ad arg0) {
				}
	
				public void onPresentScreen(Ad arg0) {
				}
	
				public void onReceiveAd(Ad arg0) {
					ImageButton btKill = (ImageButton)findViewById(R.id.btKillAll);
					btKill.setEnabled(true);
				}	    		  
	    	  });
		}
		else
			adView.setVisibility(View.GONE);
	}
    /**
     * Ajoute les applis systemes "classiques" dans la liste des ignorés
     */
    private void AddBaseIgnoreList()
    {
    	PutInIgnoreList("com.solrezo.KeepScreen");
    	PutInIgnoreList("com.solrezo.KeepScreenLite");
    	PutInIgnoreList("com.android.launcher");
    	PutInIgnoreList("com.android.launcher2");
    	PutInIgnoreList("com.htc.launcher");
    	PutInIgnoreList("com.htc.android.mail");
    	PutInIgnoreList("com.solrezo.TasKiller");
    	PutInIgnoreList("com.solrezo.TasKillerFull");
    }

    /**
     * Builds a fixed-text dialog. It is called from the upgrade block and from the About dialog's
     * changelog button.
     */
    private void Changelog()
    {
    	AlertDialog.Builder b = new AlertDialog.Builder(this);
    	b.setTitle(R.string.mainChangelogTitle);
    	b.setIcon(android.R.drawable.ic_menu_info_details);
    	b.setMessage("Battery draining fix...next update : android 4.1 support.");
    	
    	b.setNeutralButton(R.string.mainAboutClose, null);
    	b.show();
    }
    
    /**
     * Propose les actions (kill, ignorer, afficher) pour une appli,
     * ou la ferme directement en mode "onekill"
     */
    private void CloseApp(final int ID,View v)
    {
    	final ActivityManager mgr=(ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
	   
		final String app=((Task)_tasks.getItem(ID)).getPackage();
		ActionItem kill = new ActionItem();
		
		kill.setTitle(getResources().getString(R.string.action_kill));
		kill.setIcon(getResources().getDrawable(R.drawable.action_kill));
		
		
		ActionItem ignore = new ActionItem();
		ignore.setTitle(getResources().getString(R.string.mainIgnore));
		ignore.setIcon(getResources().getDrawable(R.drawable.action_ignore));
		
		ActionItem disp = new ActionItem();
		disp.setTitle(getResources().getString(R.string.mainSwitch));
		disp.setIcon(getResources().getDrawable(R.drawable.action_display));
		
		final QuickAction action=new QuickAction(v);
		
		kill.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View arg0) 
			{
				action.dismiss();
				
				// This app's own entry is never killed directly: the launcher is told
				// "/stopWidget/" and the activity finishes.
				if (app.equals(getPackageName()))
	    		{
	    			Intent i=new Intent();
	    			i.setData(Uri.parse("/stopWidget/"));
	    			ComponentName comp=new ComponentName(getPackageName(),TasKillerLauncher.class.getCanonicalName());
	    			i.setComponent(comp);
	    			startService(i);
	    			finish();
	    		}
		    	else
		    	{
		    		Task ts=(Task)_tasks.getItem(ID);
		    		// A task that carries a component is not killed here; the system
		    		// running-services settings screen is opened instead.
		    		if (ts.component!=null)
		    		{
		    			Intent i=new Intent();
		    			ComponentName comp=new ComponentName("com.android.settings", "com.android.settings.RunningServices");
		    			i.setComponent(comp);
		    			startActivity(i);
		    		}
		    		else
		    		{
		    			ForceKill(ID);
		    		}
		    		// Reloads the list and the free-memory text after the kill attempt.
		    		refreshTasks();
		    	}
				
			}
		});
		
		ignore.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View arg0) {
				action.dismiss();
				
				IgnoreApp(ID);
			}	
		});
		
		disp.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View arg0) {
				action.dismiss();
				
				ShowApp(ID);
			}
			
		});
		
		action.addActionItem(kill);
		action.addActionItem(ignore);
		action.addActionItem(disp);
		
		action.setAnimStyle(3);
		
		boolean onekill=PreferenceManager.getDefaultSharedPreferences(this).getBoolean("onekill",false);
		if (!onekill)
		{
			action.show();
		}
		else
		{
			if (app.equals(getPackageName()))
    		{
    			Intent i=new Intent();
    			i.setData(Uri.parse("/stopWidget/"));
    			ComponentName comp=new ComponentName(getPackageName(),TasKillerLauncher.class.getCanonicalName());
    			i.setComponent(comp);
    			startService(i);
    			finish();
    		}
	    	else
	    	{
	    		Task ts=(Task)_tasks.getItem(ID);
	    		if (ts.component!=null)
	    		{
	    			Intent i=new Intent();
	    			ComponentName comp=new ComponentName("com.android.settings", "com.android.settings.RunningServices");
	    			i.setComponent(comp);
	    			try
	    			{
	    				startActivity(i);
	    			}
	    			catch(ActivityNotFoundException anf)
	    			{
	    				anf.printStackTrace();
	    			}
	    		}
	    		else
	    		{
	    			mgr.restartPackage(app);
	    		}
	    		refreshTasks();
	    	}
		}
    }
    
    /**
     * Asks the launcher service to bring a task forward with "/show/<task id>". For a task whose
     * id is 0 the package name is sent instead, as in "/show/com.example.app". Any exception from
     * building or starting the Intent is swallowed, and the list is refreshed afterwards.
     */
    private void ShowApp(int ID)
	{
		int tid=((Task)_tasks.getItem(ID)).getID();
		try
		{
			Intent i=new Intent();
			i.setData(Uri.parse("/show/"+tid));
			if (tid==0) // root process tasks
			i.setData(Uri.parse("/show/"+((Task)_tasks.getItem(ID)).getPackage()));
			
			ComponentName comp=new ComponentName(this.getPackageName(),this.getPackageName()+".TasKillerLauncher");
			i.setComponent(comp);
			startService(i);
		}
		catch(Exception e)
		{
		}
		_tasks.refresh();
		_tasks.notifyDataSetChanged();
	}
    
    /**
     * Maps the context-menu ids registered in onCreate to actions on the long-pressed row, whose
     * id is used as a position. Always returns true, so unknown ids are consumed without effect.
     */
    public boolean onContextItemSelected(MenuItem item) {
	    int i=item.getItemId();
	    AdapterView.AdapterContextMenuInfo info= (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
	    switch(i)
	    {
	    	case 0 : ShowApp((int)info.id);break;
	    	case 1 : IgnoreApp((int)info.id);break;
	    	case 2 : ForceKill((int)info.id);break;
	    	default: break;
	    }
	    return true;
    }
    
    /**
     * Force la fermeture d'une appli
     * @param id
     */
    private void ForceKill(int id)
    {
    	ActivityManager mgr=(ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		final String app=((Task)_tasks.getItem(id)).getPackage();
		
    	List<ActivityManager.RunningAppProcessInfo> infos = mgr.getRunningAppProcesses();
    	for (int i=0;i<infos.size();i++) {
    		String ActivityPackage = infos.get(i).processName;
            if (ActivityPackage.equals(app)) 
            {
            	String[] packageNames = infos.get(i).pkgList;
                for (String s : packageNames) 
                {
                	Log.d("TASKFORCE",s);
                	mgr.restartPackage(s);
                }
                break;
            }
    	}

		_tasks.refresh();
    	_tasks.notifyDataSetChanged();
    }
    
    /**
     * Ajoute l'appli à la liste des applis ignorées
     * @param position
     */
    private void IgnoreApp(int position)
    {
    	// Persists the package first, then reloads the adapter's ignore list from preferences so
    	// both stay in step.
    	String app=((Task)_tasks.getItem(position)).getPackage();
    	this.PutInIgnoreList(app);
    	_tasks.setIgnoreList(GetIgnoreList(this));
    }
    
    /**
     * Splits the stored "@"-joined string. An absent or empty preference gives a single empty
     * element rather than an empty list.
     */
    public static List<String> GetIgnoreList(Context c)
    {
    	List<String> list=new ArrayList<String>();
    	String liste=PreferenceManager.getDefaultSharedPreferences(c).getString("ignore","");
    	String[] enums=liste.split("@");
    	for (int i=0;i<enums.length;i++)
    		list.add(enums[i]);
    	return list;
    }
    
    /**
     * Removes the first matching entry and rejoins with "@" only between entries. A leading empty
     * element therefore adds nothing: ["", "a"] becomes "a".
     */
    public static void RemoveFromIgnoreList(Context c,String app)
    {
    	List<String> list=GetIgnoreList(c);
    	list.remove(app);
    	String liste="";
    	for (int i=0;i<list.size();i++)
    	{
    		if (liste.length()>0)
    			liste+="@";
    		liste+=list.get(i);
    	}
    	SharedPreferences settings=PreferenceManager.getDefaultSharedPreferences(c); 
		SharedPreferences.Editor ed=settings.edit();
		ed.putString("ignore",liste);
		ed.commit();
    }
    
    /**
     * Reads, appends and rewrites the whole list without checking for duplicates. On an empty
     * preference, ["", "x"] is saved as "x".
     */
    public void PutInIgnoreList(String app)
    {
    	List<String> list=GetIgnoreList(this);
    	list.add(app);
    	String liste="";
    	for (int i=0;i<list.size();i++)
    	{
    		if (liste.length()>0)
    			liste+="@";
    		liste+=list.get(i);
    	}
    	SharedPreferences settings=PreferenceManager.getDefaultSharedPreferences(this); 
		SharedPreferences.Editor ed=settings.edit();
		ed.putString("ignore",liste);
		ed.commit();
    }
    
	/**
	 * Runs only after onCreate has built _tasks, each time focus returns, for example after the
	 * settings screen closes. It re-reads every display and ignore setting, resizes the grid and
	 * redraws it.
	 */
	public void onWindowFocusChanged(boolean focus)
	{
		if (_tasks!=null)
		{
			if (focus==true)
			{
				SharedPreferences settings=PreferenceManager.getDefaultSharedPreferences(this);
		        _tasks.setIconSize(settings.getBoolean("icons",true));
			    _tasks.setIgnoreList(GetIgnoreList(this));
				_tasks.setShowIgnore(settings.getBoolean("show_ignored",false));
					
			    _iconMode=settings.getBoolean("iconsmode",true);
				GridView liste = (GridView)this.findViewById(R.id.Conteneur);
				if (_iconMode)
				{
					DisplayMetrics metrics = new DisplayMetrics();
			        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			        if (metrics.widthPixels>400)
			        	liste.setNumColumns(5);
			        else
			        	liste.setNumColumns(3);
				}
				else
				{
					liste.setNumColumns(1);
				}
		        _tasks.setDisplayIcons(_iconMode);
				_tasks.refresh();
				_tasks.notifyDataSetChanged();
				if (!settings.getBoolean("disable_notification", true))
					NotifyService();
				else
				{
					// 666 is the id NotifyService uses, so turning the option back on removes the
					// persistent notification on return.
					NotificationManager mgr=(NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
					mgr.cancel(666);
				}
				// Only an ignore preference equal to this single package name is handled: that
				// entry is removed and the base list is written in its place.
				if (settings.getString("ignore", "").equals(rootApp))
				{
					RemoveFromIgnoreList(this,rootApp);
					AddBaseIgnoreList();
				}
			}
		}
	}
	private String rootApp="com.popol.reset";
    /**
     * Adds five items: settings, FAQ, skins, about and "Kill me". Each handler returns false, so
     * the default item handling still runs after it.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
    	boolean result = super.onCreateOptionsMenu(menu);
    	
    	MenuItem ignore=menu.add(R.string.mainSettings);
    	ignore.setIcon(android.R.drawable.ic_menu_preferences);
    	ignore.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
    	{
			public boolean onMenuItemClick(MenuItem arg0) {
				
				Intent i=new Intent();
				// The settings activity is addressed by class name within this package. Its
				// changes are picked up by onWindowFocusChanged when this activity regains focus.
				ComponentName comp=new ComponentName(TasKiller.this.getPackageName(),PreferenceList.class.getName());
				i.setComponent(comp);
				i.setAction(Intent.ACTION_MAIN);
				startActivityForResult(i,0);
				
				return false;
			}
		});
    	
    	MenuItem faq=menu.add("Faq");
    	faq.setIcon(android.R.drawable.ic_menu_help);
    	faq.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
    	{
			public boolean onMenuItemClick(MenuItem arg0) {
				
				Intent i=new Intent();
				ComponentName comp=new ComponentName(TasKiller.this.getPackageName(),getPackageName()+".Help");
				i.setComponent(comp);
				i.setAction(Intent.ACTION_MAIN);
				startActivityForResult(i,0);
				
				return false;
			}
		});


		MenuItem skins=menu.add("Skins");
    	skins.setIcon(R.drawable.skins);
    	skins.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
    	{
			public boolean onMenuItemClick(MenuItem arg0) {
				PreferenceList.loadSkins(TasKiller.this);
				return false;
			}
		});

    	MenuItem apropos=menu.add(R.string.mainAbout);
    	apropos.setIcon(android.R.drawable.ic_menu_info_details);
    	apropos.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
    	{
    		public boolean onMenuItemClick(MenuItem item) {
    			AlertDialog.Builder b = new AlertDialog.Builder(TasKiller.this);
    			b.setTitle(R.string.mainAbout);
    			b.setIcon(android.R.drawable.ic_menu_info_details);
    			b.setMessage(R.string.mainAboutMessage);
    			b.setNeutralButton(R.string.mainAboutClose, null);
    			b.setPositiveButton(R.string.mainChangelogTitle, new DialogInterface.OnClickListener()
    			{
					public void onClick(DialogInterface dialog, int which) {
						Changelog();
					}
				});
    			b.show();
    			return false;
    		}
		});
    	MenuItem skip=menu.add("Kill me");
    	skip.setIcon(android.R.drawable.ic_menu_delete);
    	skip.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
    	{
    		public boolean onMenuItemClick(MenuItem item) {

    			Intent i=new Intent();
    			i.setData(Uri.parse("/disableautokill/"));
    			// Asks the launcher service for "/disableautokill/"; the static autokill flag
    			// stays as it is.
    			ComponentName comp=new ComponentName(getPackageName(),TasKillerLauncher.class.getCanonicalName());
    			i.setComponent(comp);
    			startService(i);
    			return false;
    		}
		});
    	
    	return result;
	}
    /**
     * Process-wide guard for runAutoKill, shared by every Context that calls it.
     */
    private static boolean autokill=false;
    
    /**
     * Builds its own adapter from the stored ignore list, so it works from any Context without
     * this screen. It restarts each listed package that is neither ignored nor containing this
     * app's package name.
     */
    public static void KillAll(Context c)
    {
    	PackageManager pm = c.getPackageManager();

        TaskListAdapter tasks = new TaskListAdapter((ActivityManager)c.getSystemService(Context.ACTIVITY_SERVICE),pm);
        
        tasks.setIgnoreList(GetIgnoreList(c));
        
        tasks.setIconSize(false);
        tasks.refresh();
        
    	int n=tasks.getCount();
    	ActivityManager mgr=(ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
    	
    	for(int i=0;i<n;i++)
    	{
    		String app=((Task)tasks.getItem(i)).getPackage();
    		boolean ignored=((Task)tasks.getItem(i)).getIgnored();
    		// The test is a substring match, so under package "com.solrezo.TasKiller" an entry
    		// "com.solrezo.TasKillerFull" is skipped too.
    		if (!app.contains(c.getPackageName()) && !ignored)
    		{
    			mgr.restartPackage(app);
    		}
    	}
    }
    
    /**
     * Counts the non-ignored entries of a fresh adapter. With "show_ignored" on, ignored tasks
     * appear in the list but are still left out of the count.
     */
    public static int getTasksCount(Context c)
    {
    	boolean showIgnore=PreferenceManager.getDefaultSharedPreferences(c).getBoolean("show_ignored",false);
    	PackageManager pm = c.getPackageManager();
    	TaskListAdapter tasks = new TaskListAdapter((ActivityManager)c.getSystemService(Context.ACTIVITY_SERVICE),pm);
        
        tasks.setIgnoreList(GetIgnoreList(c));
        tasks.setShowIgnore(showIgnore);
        tasks.setIconSize(false);
        
        tasks.refresh();
        int count=0;
        
        for(int i=0;i<tasks.getCount();i++)
    	{
    		boolean ignored=((Task)tasks.getItem(i)).getIgnored();
    		if (!ignored)
    			count++;
    	}
        return count;
    }

    /**
     * Rafraichit la liste des taches
     */
    private void ExecuteAction()
    {
    	refreshTasks();
    }
    
    /**
     * Reloads the grid, then shows available memory in whole megabytes by integer division. For
     * example, 157286400 bytes / 1024 / 1024 gives "150 M".
     */
    private void refreshTasks()
    {
    	_tasks.refresh();
		_tasks.notifyDataSetChanged();	
		
		ActivityManager.MemoryInfo mInfo =  new ActivityManager.MemoryInfo();
	    ActivityManager activityManager =   (ActivityManager) getSystemService(ACTIVITY_SERVICE);
	    activityManager.getMemoryInfo(mInfo);
	    TextView mem=(TextView)this.findViewById(R.id.txtMem);
	    mem.setText(getResources().getString(R.string.availMemory)+" "+String.valueOf(mInfo.availMem / 1024/1024)+" M");
    }
    /**
     * Affiche le service dans la barre des notifications
     */
    private void NotifyService()
    {
		NotificationManager nmgr=(NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
      Notification n = new Notification(R.drawable.skull_icon3b,
    		  						   getResources().getString(R.string.app_name),
    		  						   System.currentTimeMillis());
      n.flags=Notification.FLAG_NO_CLEAR;  

      CharSequence contentTitle = getResources().getString(R.string.app_name);
      CharSequence contentText = getResources().getString(R.string.notification);
      Intent notificationIntent = new Intent(this, TasKiller.class);
      PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0); 
     
      n.setLatestEventInfo(this, contentTitle, contentText, contentIntent);
      final int HELLO_ID = 666;
      nmgr.notify(HELLO_ID, n); 
    }
    
    public void onDestroy()
    {
    	// Releases the adapter's contents when the activity is destroyed.
    	super.onDestroy();
    	_tasks.clear();
    }
}
