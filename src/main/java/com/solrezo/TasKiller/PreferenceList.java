/*
 * Settings screen built from R.xml.prefs. onPreferenceTreeClick dispatches on the clicked
 * preference's key: it opens the ignore list activity, warns that an option needs a reset, clears
 * the ignore list after confirmation, or starts the theme flow. loadSkins is static and searches
 * the installed packages to decide between launching the theme downloader and offering its store
 * page. When the activity is destroyed, it sends the TasKillerLauncher service a stop-widget
 * request and then a run-widget request, in that order.
 */
package com.solrezo.TasKiller;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import java.util.List;

public class PreferenceList extends PreferenceActivity {

	
	  @Override
      public void onCreate(Bundle savedInstanceState) {
          super.onCreate(savedInstanceState);

          addPreferencesFromResource(R.xml.prefs);
          
      }
	  
	
	@Override
	public boolean onPreferenceTreeClick (PreferenceScreen preferenceScreen, Preference p )
	
	{
		// Each key is tested in its own if; since the keys differ, at most one branch runs per
		// click.
		if( p.getKey().equals("btIgnoreList") )
		{
			Intent i = new Intent();
			ComponentName comp = new ComponentName(getPackageName(), getPackageName()+".IgnoreList");
			i.setComponent( comp );
			i.setAction("android.intent.action.MAIN");
			startActivityForResult( i, 0);
		}
		
		if( p.getKey().equals("sleepkill" ))
		{
			Toast.makeText( this, R.string.resetforoption, Toast.LENGTH_LONG ).show();
		}
		
		if( p.getKey().equals("btResetIgnore" ) )
		{
			
			AlertDialog.Builder b = new AlertDialog.Builder( this );
			b.setTitle( "Ignore List");
			b.setIcon( android.R.drawable.ic_delete );
			b.setMessage("Warning !\n ignore list will be deleted.");
			// A null listener on Cancel just closes the dialog without touching the stored list.
			b.setNegativeButton("Cancel", null );
			b.setPositiveButton("Ok", new android.content.DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which) 
						{
							SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences( PreferenceList.this );
							SharedPreferences.Editor ed = settings.edit();
							// The ignore list is stored as a single string under "ignore"; the
							// reset overwrites it with a fixed string rather than removing the
							// key.
							ed.putString("ignore", "com.popol.reset");
							// commit writes synchronously, so the stored value has changed before
							// the toast appears.
							ed.commit();
							Toast.makeText( PreferenceList.this, R.string.settingsMsgIgnoreClear, Toast.LENGTH_SHORT ).show();
						}
					}
					);
			b.show();
		}
		
		if( p.getKey().equals("btExportSkin" ) )
		{
			loadSkins( this );
		}
		
		// Returning false leaves the click to the framework's default handling, such as toggling a
		// checkbox or opening a nested screen.
		return false;
	}
	
	/**
	 * Opens the theme downloader when package com.solrezo.tsd is installed, otherwise asks whether to
	 * open its market page. Static so callers can pass any Context, though the dialog branch needs
	 * one able to show dialogs.
	 */
	public static void loadSkins( Context context )
	{
		PackageManager pm = context.getPackageManager();
		// Flag 0 asks only for basic package info, which is enough to compare package names.
		List<PackageInfo> packs = pm.getInstalledPackages(0);
		boolean tsdExists = false;
		
		for( PackageInfo pack : packs )
		{
			if( pack.packageName.equals("com.solrezo.tsd"))
			{
				tsdExists = true;
				// Stops at the first match, since one hit is enough.
				break;
			}
		}

		if( tsdExists )
		{
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences( context );
			// The "theme" preference is set to true before the downloader starts.
			settings.edit().putBoolean("theme", true).commit();
			Intent intent = new Intent();
			// The ADS extra is true unless this app's package name contains "Full".
			intent.putExtra("ADS", !context.getPackageName().contains("Full"));
			intent.setComponent( new ComponentName("com.solrezo.tsd","com.solrezo.tsd.TaskillerDownloader"));
			context.startActivity( intent );	
		}
		else
		{
			AlertDialog.Builder b = new AlertDialog.Builder( context );
			b.setTitle( "Themes" );
			b.setIcon(android.R.drawable.ic_menu_save);
			b.setMessage( context.getResources().getString(R.string.themeWarning) );
			b.setNegativeButton( R.string.no, null );
			b.setPositiveButton( R.string.yes, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog,int which)
				{
					dialog.dismiss();
					Intent i = new Intent();
					i.setAction(Intent.ACTION_VIEW);
					// The positive button opens the downloader's store page with ACTION_VIEW.
					i.setData(Uri.parse("market://details?id=com.solrezo.tsd"));
					context.startActivity( i );
				}
			});
			b.show();
		}
	}
	

	@Override
	protected void onDestroy()
	{
		Intent i = new Intent();
		i.setData( Uri.parse("/stopWidget/" ) );
		ComponentName comp = new ComponentName(getPackageName(), getPackageName()+".TasKillerLauncher");
		i.setComponent( comp );
		// Both requests go to the same service as separate startService calls, with stop issued
		// before run.
		startService( i );
		Intent i1 = new Intent();
		i1.setData( Uri.parse("/runWidget/" ) );
		ComponentName comp1 = new ComponentName(getPackageName(), getPackageName()+".TasKillerLauncher");
		i1.setComponent( comp1 );
		startService( i1 );
		// super.onDestroy is called only after both service requests have been sent.
		super.onDestroy();
	}
}
