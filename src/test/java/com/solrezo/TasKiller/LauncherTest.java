/*
 * Drives the launcher service, the home-screen widgets and the boot and screen-off paths through
 * Robolectric, with Host standing in for the running apps, installed packages and free memory.
 * Each command is a service start whose intent carries only a data URI such as "/killall/". Each
 * test checks the effect through Host's kill record, the shadow alarm manager, toasts,
 * notifications or the views of bound widgets. Widget views are created once and read again after
 * later commands, so the assertions see updates pushed to those widgets.
 */
package com.solrezo.TasKiller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

	/**
	 * The intent has no action; its data URI, such as "/kill/com.example.mail", is the whole
	 * command.
	 */
	private static Intent command(String data) {
		return new Intent(null, Uri.parse(data));
	}

	/**
	 * Creates a fresh service instance on each call and delivers one start command with id 1; a
	 * test that needs later commands on the same instance keeps the returned controller.
	 */
	private static ServiceController<TasKillerLauncher> send(String data) {
		return Robolectric.buildService(TasKillerLauncher.class, command(data)).create().startCommand(0, 1);
	}

	/**
	 * Alarms the shadow alarm manager holds right now; the stop and disable tests expect this list
	 * to be empty afterwards.
	 */
	private static List<ShadowAlarmManager.ScheduledAlarm> alarms() {
		return shadowOf((AlarmManager) Host.app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
	}

	/**
	 * The data string of the intent wrapped by an alarm's PendingIntent, which is the command the
	 * alarm will send.
	 */
	private static String data(ShadowAlarmManager.ScheduledAlarm alarm) {
		return shadowOf(alarm.operation).getSavedIntent().getDataString();
	}

	/**
	 * Binds a new widget of the provider with the given layout and returns its view; later updates
	 * to that widget show up in the same view, so one view can be checked before and after a
	 * command.
	 */
	private static View widget(Class<? extends AppWidgetProvider> provider, int layout) {
		AppWidgetManager manager = AppWidgetManager.getInstance(Host.app());
		return shadowOf(manager).getViewFor(shadowOf(manager).createWidget(provider, layout));
	}

	/**
	 * The resource id an ImageView's drawable was created from, so a counter image compares as
	 * R.drawable.ct_2 rather than as pixels.
	 */
	private static int imageRes(View widget, int id) {
		return shadowOf(((ImageView) widget.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static String text(View widget, int id) {
		return ((TextView) widget.findViewById(id)).getText().toString();
	}

	/** What a tap on the view starts. */
	private static List<String> tap(View widget, int id) {
		// Drains the started-service queue first, so the returned list holds only what the click
		// itself started.
		Host.services();
		widget.findViewById(id).performClick();
		return Host.services();
	}

	private static boolean screenOffReceiver() {
		for (ShadowApplication.Wrapper w : shadowOf(Host.app()).getRegisteredReceivers())
			if (w.broadcastReceiver instanceof ScreenOffReceiver)
				return true;
		return false;
	}

	@Test
	public void killAllKillsUpdatesTheWidgetAndToastsUnlessAskedNot() throws Exception {
		// game is ignored, so the first run has one countable task (ct_1); adding chat makes two,
		// and killall must restart exactly mail and chat.
		Host.prefs().edit().putString("ignore", "com.example.game").commit();
		Host.run("com.example.mail:100", "com.example.game:400");
		View counter = widget(TasKillerWidget.class, R.layout.widget);
		assertEquals(R.drawable.ct_1, imageRes(counter, R.id.ImageView01));
		Host.run("com.example.mail:100", "com.example.game:400", "com.example.chat:400");
		send("/killall/");
		assertEquals(Arrays.asList("com.example.mail", "com.example.chat"), Host.killed);
		// The counter, bound before the second run, is updated by killall without a tap: it shows
		// ct_2 because Host only records kills and leaves the process list as it was.
		assertEquals(R.drawable.ct_2, imageRes(counter, R.id.ImageView01));
		assertEquals(Host.app().getString(R.string.allKilled), ShadowToast.getTextOfLatestToast());
		// With "noToast" as the last path part no second toast appears, so the count stays at the
		// one from the first killall.
		send("/killall/noToast");
		assertEquals(1, ShadowToast.shownToastCount());
	}

	@Test
	public void killAndShowPackage() throws Exception {
		Host.run("com.example.mail:100");
		send("/kill/com.example.mail");
		assertEquals(Arrays.asList("com.example.mail"), Host.killed);
		ComponentName main = new ComponentName("com.example.mail", "com.example.mail.Main");
		// Registers a launcher activity for the package so "/show/<package>" has a main activity
		// to resolve and start.
		shadowOf(Host.app().getPackageManager()).addActivityIfNotPresent(main);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(Host.app().getPackageManager()).addIntentFilterForActivity(main, filter);
		send("/show/com.example.mail");
		assertEquals(main, shadowOf(Host.app()).getNextStartedActivity().getComponent());
	}

	@Test
	public void runWidgetRepeatsRefreshAtTheRateAndStopWidgetCancels() throws Exception {
		Host.run();
		// With no refresh_rate stored, the repeating interval is 120000 ms, the default that
		// SettingsTest also reads from the list preference.
		send("/runWidget/");
		assertEquals(1, alarms().size());
		assertEquals(120000, alarms().get(0).getIntervalMs());
		assertEquals("/widgetRefresh/", data(alarms().get(0)));
		send("/stopWidget/");
		assertTrue(alarms().isEmpty());
		// A rate of "0" means no repeating refresh, so runWidget then schedules nothing.
		Host.prefs().edit().putString("refresh_rate", "0").commit();
		send("/runWidget/");
		assertTrue(alarms().isEmpty());
	}

	@Test
	public void autoKillRegistersReceiverAndDisablingExits() throws Exception {
		Host.run();
		Host.prefs().edit().putBoolean("sleepkill", true).commit();
		// Keeps the controller so every later command reaches the same service instance and its
		// registered receiver.
		ServiceController<TasKillerLauncher> service = send("/enableautokill/");
		assertTrue(screenOffReceiver());
		service.withIntent(command("/runWidget/")).startCommand(0, 2);
		// The legacy onStart with a null intent must neither drop the receiver nor stop the
		// service.
		service.get().onStart(null, 3);
		assertTrue(screenOffReceiver());
		assertFalse(shadowOf(service.get()).isStoppedBySelf());
		// disableautokill ends the process with System.exit; this security manager allows every
		// permission check but turns the exit into a SecurityException carrying the status, so the
		// test survives and can read it.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			service.withIntent(command("/disableautokill/")).startCommand(0, 4);
			fail("no exit");
		} catch (SecurityException exit) {
			assertEquals("exit 0", exit.getMessage());
		} finally {
			// Removed in finally so the exit trap cannot reach later tests in the same JVM.
			System.setSecurityManager(null);
		}
		// Before exiting, the service has unregistered the receiver and cancelled the widget
		// alarm.
		assertFalse(screenOffReceiver());
		assertTrue(alarms().isEmpty());
	}

	@Test
	public void refreshCommandsUpdateTheWidgets() throws Exception {
		Host.run("a.one:100");
		View counter = widget(TasKillerWidget.class, R.layout.widget);
		View bar = widget(TaskBarWidget.class, R.layout.taskbar);
		Host.run("a.one:100", "a.two:100");
		send("/widgetRefresh/");
		assertEquals(R.drawable.ct_2, imageRes(counter, R.id.ImageView01));
		// widgetRefresh redraws only the counter; the task bar's second slot has no kill action
		// until taskbarRefresh runs.
		assertTrue(tap(bar, R.id.barImg2).isEmpty());
		send("/taskbarRefresh/");
		assertEquals(Arrays.asList("/kill/a.two"), tap(bar, R.id.barImg2));
	}

	@Test
	public void counterWidgetShowsTasksNotIgnoredAndKillsAllOnTap() throws Exception {
		// The ignored a.one is not counted, so one running app shows the plain ct image; six
		// unignored apps out of seven show ct_x.
		Host.prefs().edit().putString("ignore", "a.one").commit();
		Host.run("a.one:100");
		assertEquals(R.drawable.ct, imageRes(widget(TasKillerWidget.class, R.layout.widget), R.id.ImageView01));
		Host.run("a.one:100", "a.two:100", "a.three:100", "a.four:100", "a.five:100", "a.six:100", "a.seven:100");
		View counter = widget(TasKillerWidget.class, R.layout.widget);
		assertEquals(R.drawable.ct_x, imageRes(counter, R.id.ImageView01));
		// Host reports 157286400 bytes free; 157286400 / 1048576 = 150, shown as "150 M".
		assertEquals("150 M", text(counter, R.id.txtMem));
		assertEquals(Arrays.asList("/killall/?source=widget"), tap(counter, R.id.ImageView01));
	}

	@Test
	public void counterWidgetShowsTheSkinFilesWithThemeOn() throws Exception {
		// Writes two 8x8 PNG skin files; with theme on, the counter image has the file's width of
		// 8.
		new File("/sdcard/TasKiller").mkdirs();
		for (String f : new String[] { "widget.png", "widget1.png" }) {
			FileOutputStream out = new FileOutputStream("/sdcard/TasKiller/" + f);
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		}
		Host.prefs().edit().putBoolean("theme", true).commit();
		Host.run("a.one:100");
		View counter = widget(TasKillerWidget.class, R.layout.widget);
		assertEquals(8, ((BitmapDrawable) ((ImageView) counter.findViewById(R.id.ImageView01)).getDrawable()).getBitmap().getWidth());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void miniBarDrawsTaskIconsOnTheBarAndKillsAllOnTap() throws Exception {
		Host.run("a.one:100");
		View mini = widget(TasKillerMiniBar.class, R.layout.minibar);
		Bitmap bar = ((BitmapDrawable) ((ImageView) mini.findViewById(R.id.MiniBar)).getDrawable()).getBitmap();
		// With one app running, the sample at x 20 must differ from the one at x 48, while the
		// samples at 48 and 76 along the 142-pixel bar match each other.
		assertEquals(142, bar.getWidth());
		assertTrue(bar.getPixel(20, 22) != bar.getPixel(48, 22));
		assertEquals(bar.getPixel(48, 22), bar.getPixel(76, 22));
		assertEquals("150 M", text(mini, R.id.txtMem));
		assertEquals(Arrays.asList("/killall/?source=minibar"), tap(mini, R.id.MiniBar));
	}

	@Test
	public void taskBarPutsEachTaskInASlotThatKillsIt() throws Exception {
		Host.run("a.one:100", "a.two:100");
		View bar = widget(TaskBarWidget.class, R.layout.taskbar);
		// Slots follow the process order: barImg1 kills a.one, barImg2 a.two, and barImg3 has no
		// task and starts nothing.
		assertEquals(Arrays.asList("/kill/a.one"), tap(bar, R.id.barImg1));
		assertEquals(Arrays.asList("/kill/a.two"), tap(bar, R.id.barImg2));
		assertTrue(tap(bar, R.id.barImg3).isEmpty());
		assertNotNull(((ImageView) bar.findViewById(R.id.barImg10)).getDrawable());
		assertEquals(Arrays.asList("/killall/"), tap(bar, R.id.barImgX));
		assertEquals(Arrays.asList("/taskbarRefresh/"), tap(bar, R.id.barImgRefresh));
		assertEquals("150 M", text(bar, R.id.txtMemory));
		Host.run("a.three:100");
		// With an empty task list, a refresh still fills slot 1 from the running processes, now
		// a.three alone.
		shadowOf(Host.am()).setTasks(new ArrayList<ActivityManager.RunningTaskInfo>());
		send("/taskbarRefresh/");
		assertEquals(Arrays.asList("/kill/a.three"), tap(bar, R.id.barImg1));
	}

	@Test
	public void bootSchedulesKillOnlyWithKillbootAndAlwaysRunsAutoKill() throws Exception {
		Host.run();
		Host.prefs().edit().putBoolean("sleepkill", true).commit();
		// sleepkill on and killboot off: boot schedules nothing but still posts notification 667.
		new BootReceiver().onReceive(Host.app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertTrue(alarms().isEmpty());
		NotificationManager notifications = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(shadowOf(notifications).getNotification(667));
		Host.prefs().edit().putBoolean("killboot", true).commit();
		long now = System.currentTimeMillis();
		// With killboot on, boot sets one RTC_WAKEUP alarm about 15000 ms ahead; the 1000 ms
		// tolerance covers the time between reading the clock and scheduling.
		new BootReceiver().onReceive(Host.app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().get(0);
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		assertEquals(now + 15000, alarm.getTriggerAtMs(), 1000);
		assertEquals("/killall/?source=boot", data(alarm));
	}
}
