package com.solrezo.TasKiller;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Not a test: the README's start command. Plays the host's part (running apps, their packages and
 * the free memory), starts TasKiller, prints what its grid shows and saves a screenshot.
 * -Dapps=package:importance,... names the running apps.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		ActivityManager am = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<ActivityManager.RunningAppProcessInfo>();
		for (String app : System.getProperty("apps", "com.android.browser:100,com.android.music:300,com.android.email:400,com.android.camera:500").split(",")) {
			String[] a = app.split(":");
			ActivityManager.RunningAppProcessInfo p = new ActivityManager.RunningAppProcessInfo(a[0], 1000 + processes.size(), new String[] { a[0] });
			p.importance = Integer.parseInt(a[1]);
			processes.add(p);
			PackageInfo info = new PackageInfo();
			info.packageName = a[0];
			info.applicationInfo = new ApplicationInfo();
			info.applicationInfo.packageName = a[0];
			info.applicationInfo.nonLocalizedLabel = a[0].substring(a[0].lastIndexOf('.') + 1);
			shadowOf(c.getPackageManager()).installPackage(info);
		}
		shadowOf(am).setProcesses(processes);
		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		memory.availMem = 150L * 1024 * 1024;
		shadowOf(am).setMemoryInfo(memory);

		TasKiller activity = Robolectric.buildActivity(TasKiller.class).setup().get();
		GridView grid = (GridView) activity.findViewById(R.id.Conteneur);
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			TextView row = (TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.txtTask);
			System.out.println(row.getText() + "  (" + ((Task) grid.getAdapter().getItem(i)).getPackage() + ", colour #" + Integer.toHexString(row.getCurrentTextColor()) + ")");
		}
		System.out.println(((TextView) activity.findViewById(R.id.txtMem)).getText());

		View window = activity.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new android.graphics.Canvas(shot));
		FileOutputStream out = new FileOutputStream("target/screenshot.png");
		shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("screenshot: target/screenshot.png");
	}
}
