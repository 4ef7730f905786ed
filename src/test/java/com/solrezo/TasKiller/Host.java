package com.solrezo.TasKiller;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.RemoteViews;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part for the tests: running apps, installed packages, free memory, and a record of
 * the packages the app restarts.
 */
public class Host {

	/**
	 * Packages passed to killBackgroundProcesses, in call order; run clears it.
	 */
	public static final List<String> killed = new ArrayList<String>();

	@Implements(ActivityManager.class)
	public static class Kills extends ShadowActivityManager {
		@Implementation
		protected void killBackgroundProcesses(String packageName) {
			killed.add(packageName);
		}
	}

	/** Robolectric updates bound widgets by id only; as a launcher would, this also does it by provider. */
	@Implements(AppWidgetManager.class)
	public static class Widgets extends ShadowAppWidgetManager {
		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			// The shadow's private map of bound widgets, read by name through reflection.
			Map<Integer, ?> bound = ReflectionHelpers.getField(this, "widgetInfos");
			// Matched by provider class name, so every bound widget of that provider gets the
			// views.
			for (Integer id : bound.keySet())
				if (getAppWidgetProviderFor(id).getClass().getName().equals(provider.getClassName()))
					updateAppWidget(id, views);
		}
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static ActivityManager am() {
		return (ActivityManager) app().getSystemService(Application.ACTIVITY_SERVICE);
	}

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app());
	}

	/** Runs "package:importance" apps, one process each (pid 1000 + n); the top task is the first. */
	static void run(String... apps) throws Exception {
		killed.clear();
		clear(TasKiller.class, "autokill");
		clear(TasKillerLauncher.class, "runningWidget");
		List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<ActivityManager.RunningAppProcessInfo>();
		for (String a : apps) {
			String[] p = a.split(":");
			String pkg = p[0];
			ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(pkg, 1000 + processes.size(), new String[] { pkg });
			// The importance is always the last part, so both "pkg:importance" and
			// "pkg:proc:importance" parse.
			info.importance = Integer.parseInt(p[p.length - 1]);
			// With three parts the middle one names the process: "com.example.mail:remote:100"
			// runs as "com.example.mail:remote".
			if (p.length == 3)
				info.processName = pkg + ":" + p[1];
			processes.add(info);
			install(pkg);
		}
		shadowOf(am()).setProcesses(processes);
		ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
		top.topActivity = new ComponentName(apps.length > 0 ? apps[0].split(":")[0] : "com.android.launcher", "Main");
		// Tests expect "/show/7" for the top task, so its id must stay 7.
		top.id = 7;
		List<ActivityManager.RunningTaskInfo> tasks = new ArrayList<ActivityManager.RunningTaskInfo>();
		tasks.add(top);
		shadowOf(am()).setTasks(tasks);
		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		// 157286400 bytes is 150 × 1024 × 1024, which the app shows as "150 M".
		memory.availMem = 157286400;
		shadowOf(am()).setMemoryInfo(memory);
	}

	/** Static flags outlive a test in one JVM. */
	private static void clear(Class<?> c, String name) throws Exception {
		Field flag = c.getDeclaredField(name);
		flag.setAccessible(true);
		flag.set(null, false);
	}

	/** Installs pkg, labelled by the last part of its name, unless its name says it is not installed. */
	static void install(String pkg) {
		// A "not." package still runs but has no package entry, for tests of unknown apps.
		if (pkg.startsWith("not."))
			return;
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		// For example, "com.example.mail" is labelled "mail".
		info.applicationInfo.nonLocalizedLabel = pkg.substring(pkg.lastIndexOf('.') + 1);
		shadowOf(app().getPackageManager()).installPackage(info);
	}

	/** A context menu item chosen on row pos. */
	static MenuItem contextItem(int item, final int pos) {
		return new RoboMenuItem(item) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				// Position and id are both pos; no view is given.
				return new AdapterView.AdapterContextMenuInfo(null, pos, pos);
			}
		};
	}

	/** The data of every service started since the last call. */
	static List<String> services() {
		List<String> data = new ArrayList<String>();
		Intent i;
		// Drains the queue, so each started service is returned only once.
		while ((i = shadowOf(app()).getNextStartedService()) != null)
			data.add(String.valueOf(i.getData()));
		return data;
	}

	/** Services started within a second, for those that the app starts from its own threads. */
	static List<String> servicesSoon(String expected) throws InterruptedException {
		List<String> data = services();
		// Up to 50 polls of 20 ms, about one second. Returns early once expected appears, and
		// returns what was found even if it never does.
		for (int n = 0; n < 50 && !data.contains(expected); n++) {
			Thread.sleep(20);
			data.addAll(services());
		}
		return data;
	}
}
