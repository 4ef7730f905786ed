/*
 * Turns the running app processes into the rows of a list and draws each row as a colored name
 * beside the app's icon. refresh() reads the running processes and maps each one to a package
 * name. It drops system-like packages and applies the ignore list, then attaches task IDs and
 * service components to the kept rows. refreshFromIgnoreList() instead fills the rows with the
 * ignored packages themselves. Both read _ignoreList, which starts null, so setIgnoreList must run
 * before either. The display setters only take effect the next time getView draws rows.
 */
package com.solrezo.TasKiller;

import android.app.ActivityManager;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class TaskListAdapter extends BaseAdapter
{
	private List<Task> _tasks = new ArrayList<Task>();
	private ActivityManager _mgr;
	private PackageManager _pm;
	private List<String> _ignoreList = null;
	private boolean _iconSize = false;
	private boolean _showIgnore = false;
	private boolean _iconMode = false;
	
	public TaskListAdapter(ActivityManager mgr, PackageManager pm)
	{
		_mgr = mgr;
		_pm = pm;
	}

	public void refreshFromIgnoreList()
	{
		_tasks.clear();
		
		// Ignored entries get importance 0 and no pid, so getView colors them only by the ignored
		// flag's absence and the switch default.
		for (int i = 0; i < _ignoreList.size(); i++)
		{
			String ActivityName = "";
			String ActivityPackage = "";
			Drawable ActivityImage;
			
			try
			{
				ActivityPackage = _ignoreList.get(i);
				ActivityName = (String) _pm.getApplicationLabel(_pm.getApplicationInfo(_ignoreList.get(i), 0));
				ActivityImage = _pm.getApplicationIcon(_ignoreList.get(i));
			}
			catch (Exception e)
			{
				ActivityImage = _pm.getDefaultActivityIcon();
			}

			// If the label lookup throws, ActivityName still holds its initial literal, so
			// packages that are no longer installed are left out.
			if (ActivityName != "")
			{
				_tasks.add(new Task(ActivityName, ActivityImage, ActivityPackage, 0, false));
			}
		}
	}
	
	public void refresh()
	{
		_tasks.clear();
		List<ActivityManager.RunningAppProcessInfo> infos;
		
		try
		{
			infos = _mgr.getRunningAppProcesses();
		}
		catch (OutOfMemoryError e)
		{
			return;
		}
		
		for (int i = 0; i < infos.size(); i++)
		{
			String ActivityName = "";
			String ActivityPackage = "";
			Drawable ActivityImage = null;
			
			try
			{
				ActivityPackage = infos.get(i).processName;
				// A process name such as "com.example:remote" is cut to "com.example" so the
				// package lookups succeed; names holding ":Capptain" are kept whole.
				if (ActivityPackage.contains(":") && !ActivityPackage.contains(":Capptain"))
				{
					ActivityPackage = ActivityPackage.split(":")[0];
				}
				
				ApplicationInfo appInfo = _pm.getApplicationInfo(ActivityPackage, 0);
				ActivityName = appInfo.loadLabel(_pm).toString();
			}
			catch (Exception e)
			{
				// When the lookup fails the raw package name becomes the label, so the row still
				// appears unless the filter below removes it.
				ActivityName = ActivityPackage;
			}

			try
			{
				ActivityImage = _pm.getApplicationIcon(ActivityPackage);
			}
			catch (Exception e)
			{
				ActivityImage = _pm.getDefaultActivityIcon();
			}

			if (ActivityName != "" && 
				!ActivityPackage.contains("com.google.process") &&
				!ActivityPackage.contains("com.android.phone") &&
				!ActivityPackage.contains("android.process") &&
				!ActivityPackage.contains("system") &&
				!ActivityPackage.contains("com.android.inputmethod") &&
				!ActivityPackage.contains("com.motorola.android.vvm") &&
				!ActivityPackage.contains("com.android.alarmclock") &&
				!ActivityPackage.contains("com.android.deskclock") && 
				!ActivityPackage.contains(":Ermin"))
			{
				// Ignored packages appear only when _showIgnore is set, and are flagged so getView
				// draws them in cyan.
				boolean ignored = _ignoreList.contains(ActivityPackage);

				Task ts = new Task(ActivityName, ActivityImage, ActivityPackage, infos.get(i).importance, false);
				ts.pid = infos.get(i).pid;
				
				if (!ignored)
				{
					_tasks.add(ts);
				}
				else
				{
					if (_showIgnore)
					{
						_tasks.add(ts);
						ts.setIgnored();
					}
				}
			}
		}

		
		// Every row whose package matches a task's top activity takes that task's id. If several
		// tasks match, the last one in the list wins.
		List<ActivityManager.RunningTaskInfo> tasks = _mgr.getRunningTasks(100);
		for (int i = 0; i < tasks.size(); i++)
		{
			for (int j = 0; j < _tasks.size(); j++)
			{
				if (_tasks.get(j).getPackage().equals(tasks.get(i).topActivity.getPackageName()))
				{
					
					_tasks.get(j).SetID(tasks.get(i).id);
				}
			}
		}

		// Rows are linked to services by pid, and the last matching service wins. A non-null
		// component later makes getView draw the name in italics.
		List<ActivityManager.RunningServiceInfo> services = _mgr.getRunningServices(100);
		for (int i = 0; i < services.size(); i++)
		{
			for (int j = 0; j < _tasks.size(); j++)
			{
				if(_tasks.get(j).pid == services.get(i).pid)
				{
					_tasks.get(j).component = services.get(i).service;
				}
			}
		}

		// Service components are dropped below API level 8
		if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.FROYO)
		{
			for (int j = 0; j < _tasks.size(); j++)
			{
				_tasks.get(j).component = null;
			}
		}
	}
	
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View row = convertView;
		
		if (row == null)
		{
			// Recycled rows keep the layout they were inflated with, so changing the icon mode
			// does not re-inflate existing rows.
			row = View.inflate(parent.getContext(), (_iconMode ? R.layout.listcellic : R.layout.listcell), null);
		}
		
		TextView v = (TextView) row.findViewById(R.id.txtTask);
		Task ts = _tasks.get(position);
		v.setText(ts.getName());
		v.setTextColor(Color.WHITE);
		v.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
		
		int status = ts.getStatus();
		// Importance values outside these four cases keep the white set above.
		switch (status)
		{
			case ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND:
				v.setTextColor(Color.YELLOW);
				break;
			case ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE:
				v.setTextColor(Color.GRAY);
				break;
			case ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND:
				v.setTextColor(Color.WHITE);
				break;
			case ActivityManager.RunningAppProcessInfo.IMPORTANCE_EMPTY:
				v.setTextColor(Color.GREEN);
				break;
		}
		
		if (ts.component != null)
		{
			v.setTypeface(Typeface.DEFAULT, Typeface.ITALIC);
		}
		
		// This check runs after the importance colors, so cyan overrides them.
		if (ts.getIgnored())
		{
			v.setTextColor(Color.CYAN);
		}
		
		ImageView img = (ImageView) row.findViewById(R.id.imgTask);
		img.setImageDrawable(ts.getImage());
		img.setAdjustViewBounds(true);
		// With large icons the width is capped at 64; otherwise the icon is capped at 32 by 32.
		// Icon mode then forces a centered 64-pixel image either way.
		if (_iconSize)
		{
			img.setMaxWidth(64);
			if (!_iconMode)
			{
				v.setTextSize(28);
			}
		}
		else
		{
			img.setMaxWidth(32);
			img.setMaxHeight(32);
		}
		
		if (_iconMode)
		{
			img.setMaxWidth(64);
			img.setMaxHeight(64);
			img.setMinimumWidth(64);
			img.setScaleType(ImageView.ScaleType.CENTER);
		}
	
		return row;
	}
	
	public int getCount()
	{
		return _tasks.size();
	}

	public Object getItem(int position)
	{
		return _tasks.get(position);
	}

	public long getItemId(int position)
	{
		// The position doubles as the id, so ids are not stable across refreshes.
		return position;
	}

	public void setIgnoreList(List<String> list)
	{
		_ignoreList = list;
	}

	public void setIconSize(boolean large)
	{
		_iconSize = large;
	}
	
	public void setShowIgnore(boolean show)
	{
		_showIgnore = show;
	}
	
	public void setDisplayIcons(boolean icons)
	{
		_iconMode = icons;
	}

	public void clear()
	{
		_tasks.clear();
		System.gc();
	}
}
