/*
 * Drives the main TasKiller screen, its task list adapter, the ignore-list helpers, the screen-off
 * receiver and the notifications through Robolectric, with Host playing the running apps,
 * packages, top task and free memory. Each test seeds preferences, calls Host.run or start, then
 * acts through the grid, the quick-action popup, menus or focus changes. Outcomes are read from
 * Host's kill record, started services and activities, the "@"-joined ignore string in shared
 * preferences, notifications 666 and 667, and the row views' text colour and style.
 */
package com.solrezo.TasKiller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class TasKillerTest {

	private TasKiller start(String... apps) throws Exception {
		Host.run(apps);
		TasKiller act = Robolectric.buildActivity(TasKiller.class).setup().get();
		// Idles the main looper after setup so work posted during start-up has run before any
		// assertion.
		shadowOf(Looper.getMainLooper()).idle();
		return act;
	}

	private static GridView grid(TasKiller act) {
		return (GridView) act.findViewById(R.id.Conteneur);
	}

	/** Taps row pos; the quick action's rows, or null when no popup shows. */
	private static ViewGroup tap(TasKiller act, int pos) {
		GridView grid = grid(act);
		// Goes through the grid's item click path as a touch would; the latest popup window is
		// then the quick action that click opened, if any.
		grid.performItemClick(grid.getChildAt(pos), pos, pos);
		PopupWindow popup = shadowOf(Host.app()).getLatestPopupWindow();
		return popup == null ? null : (ViewGroup) popup.getContentView().findViewById(R.id.tracks);
	}

	private static String title(ViewGroup track, int n) {
		return ((TextView) track.getChildAt(n).findViewById(R.id.title)).getText().toString();
	}

	/** A service running in process pid. */
	private static void service(int pid, String pkg) {
		ActivityManager.RunningServiceInfo service = new ActivityManager.RunningServiceInfo();
		service.pid = pid;
		service.service = new ComponentName(pkg, "Service");
		// Replaces the whole running-service list with this one entry; Host.run gives the nth app
		// pid 1000 + n, so pid 1000 is the first app and 1001 the second.
		shadowOf(Host.am()).setServices(Collections.singletonList(service));
	}

	private static NotificationManager notifications() {
		return (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private static void network(NetworkInfo.State state) {
		ConnectivityManager cm = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Only the mobile network takes the given state; wifi is always reported disconnected.
		for (int type : new int[] { ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI })
			shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(null, type, 0, true, type == ConnectivityManager.TYPE_MOBILE ? state : NetworkInfo.State.DISCONNECTED));
	}

	@Test
	public void startListsRunningAppsAndMemoryAndSeedsIgnoreList() throws Exception {
		TasKiller act = start("com.example.mail:100", "com.example.game:400");
		GridView grid = grid(act);
		assertEquals(2, grid.getAdapter().getCount());
		assertEquals("mail", ((Task) grid.getAdapter().getItem(0)).getName());
		assertEquals("game", ((TextView) grid.getChildAt(1).findViewById(R.id.txtTask)).getText().toString());
		assertEquals(3, grid.getNumColumns());
		// Host's 157286400 free bytes are 150 MiB, shown as "Available memory: 150 M"; row names
		// are the labels Host installs, the last part of each package name.
		assertEquals("Available memory: 150 M", ((TextView) act.findViewById(R.id.txtMem)).getText().toString());
		// A first start with no stored version seeds the ignore list with a base list holding
		// com.solrezo.KeepScreen, stores version 55 and shows the changelog.
		assertTrue(Host.prefs().getString("ignore", "").contains("com.solrezo.KeepScreen@"));
		assertEquals(55, Host.prefs().getInt("version", 0));
		assertEquals("Changelog", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void olderVersionGetsLauncher2IgnoredAndListModeHasOneColumn() throws Exception {
		// With version 30 stored, the existing ignore string gets "@com.android.launcher2"
		// appended instead of being seeded, and iconsmode off lays the list out in one column.
		Host.prefs().edit().putInt("version", 30).putString("ignore", "com.example.game").putBoolean("iconsmode", false).commit();
		TasKiller act = start("com.example.mail:100");
		assertEquals("com.example.game@com.android.launcher2", Host.prefs().getString("ignore", ""));
		assertEquals(1, grid(act).getNumColumns());
	}

	@Test
	public void tapKillRestartsEveryPackageOfTheProcess() throws Exception {
		TasKiller act = start("com.example.mail:100");
		ViewGroup track = tap(act, 0);
		// The popup offers Kill, Ignore and Switch to in that order; children 0, 1 and 2 are those
		// actions in the tests below.
		assertEquals(Arrays.asList("Kill", "Ignore", "Switch to"), Arrays.asList(title(track, 0), title(track, 1), title(track, 2)));
		track.getChildAt(0).performClick();
		assertEquals(Arrays.asList("com.example.mail"), Host.killed);
	}

	@Test
	public void tapKillOnServiceRowOpensRunningServices() throws Exception {
		// A running service in pid 1000, the sync app's process, turns Kill into opening the
		// system's running services screen, and nothing is killed.
		service(1000, "com.example.sync");
		TasKiller act = start("com.example.sync:300");
		tap(act, 0).getChildAt(0).performClick();
		assertEquals("com.android.settings.RunningServices", shadowOf(act).getNextStartedActivity().getComponent().getClassName());
		assertEquals(Collections.emptyList(), Host.killed);
	}

	@Test
	public void tapKillOnOwnRowStopsWidgetAndCloses() throws Exception {
		// With show_ignored on, the app's own package is row 0; killing it stops the widget and
		// finishes the screen instead of killing the package.
		Host.prefs().edit().putBoolean("show_ignored", true).commit();
		TasKiller act = start("com.solrezo.TasKiller:100");
		tap(act, 0).getChildAt(0).performClick();
		assertTrue(Host.services().contains("/stopWidget/"));
		assertTrue(act.isFinishing());
		assertEquals(Collections.emptyList(), Host.killed);
	}

	@Test
	public void tapIgnoreAndSwitchTo() throws Exception {
		TasKiller act = start("com.example.mail:100", "com.example.game:400");
		Host.services();
		// Row 0 is the top task, whose id Host sets to 7, so Switch to sends "/show/7"; row 1 is
		// not the top task and is sent by package name.
		tap(act, 0).getChildAt(2).performClick();
		tap(act, 1).getChildAt(2).performClick();
		assertEquals(Arrays.asList("/show/7", "/show/com.example.game"), Host.services());
		tap(act, 1).getChildAt(1).performClick();
		assertTrue(Host.prefs().getString("ignore", "").endsWith("@com.example.game"));
	}

	@Test
	public void oneKillKillsAtOnceWithoutPopup() throws Exception {
		Host.prefs().edit().putBoolean("onekill", true).commit();
		TasKiller act = start("com.example.mail:100");
		// With onekill on, a tap kills straight away and opens no popup, so tap returns null.
		assertNull(tap(act, 0));
		assertEquals(Arrays.asList("com.example.mail"), Host.killed);
	}

	@Test
	public void longPressMenuSwitchesIgnoresAndForceKills() throws Exception {
		TasKiller act = start("com.example.mail:100", "com.example.game:400");
		Host.services();
		// Context item 0 switches to the row (here the top task, so "/show/7"), item 1 ignores it
		// and item 2 kills it.
		act.onContextItemSelected(Host.contextItem(0, 0));
		assertEquals(Arrays.asList("/show/7"), Host.services());
		act.onContextItemSelected(Host.contextItem(1, 1));
		assertTrue(Host.prefs().getString("ignore", "").endsWith("@com.example.game"));
		act.onContextItemSelected(Host.contextItem(2, 1));
		assertEquals(Arrays.asList("com.example.game"), Host.killed);
	}

	@Test
	public void killAllSparesIgnoredAndThisAppThenCloses() throws Exception {
		Host.prefs().edit().putString("ignore", "com.example.game").commit();
		// game is ignored and com.solrezo.TasKillerPro is spared too, leaving mail as the only
		// package killed before the screen finishes.
		TasKiller act = start("com.example.mail:100", "com.example.game:400", "com.solrezo.TasKillerPro:400");
		act.findViewById(R.id.btKillAll).performClick();
		assertEquals(Arrays.asList("com.example.mail"), Host.killed);
		assertTrue(act.isFinishing());
	}

	@Test
	public void optionsMenu() throws Exception {
		TasKiller act = start("com.example.mail:100");
		// Items 0 to 4 open settings, the Help activity by class name, the themes dialog, the
		// about dialog whose positive button leads to the changelog, and the service command that
		// disables auto kill.
		RoboMenu menu = new RoboMenu(act);
		act.onCreateOptionsMenu(menu);
		((RoboMenuItem) menu.getItem(0)).click();
		assertEquals(PreferenceList.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
		((RoboMenuItem) menu.getItem(1)).click();
		assertEquals("com.solrezo.TasKiller.Help", shadowOf(act).getNextStartedActivity().getComponent().getClassName());
		((RoboMenuItem) menu.getItem(2)).click();
		assertEquals("Themes", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		((RoboMenuItem) menu.getItem(3)).click();
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("About", shadowOf(about).getTitle().toString());
		about.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Changelog", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		((RoboMenuItem) menu.getItem(4)).click();
		assertTrue(Host.services().contains("/disableautokill/"));
	}

	@Test
	public void notificationFollowsSettingAndResetRestoresBaseList() throws Exception {
		Host.prefs().edit().putBoolean("disable_notification", false).commit();
		TasKiller act = start("com.example.mail:100");
		// With the setting off, status notification 666 carries FLAG_NO_CLEAR.
		assertTrue((shadowOf(notifications()).getNotification(666).flags & Notification.FLAG_NO_CLEAR) != 0);
		Host.prefs().edit().putBoolean("disable_notification", true).putString("ignore", "com.popol.reset").commit();
		// Regaining focus rereads preferences: notification 666 is cancelled, and the reset marker
		// "com.popol.reset" is replaced by the base list.
		act.onWindowFocusChanged(true);
		assertNull(shadowOf(notifications()).getNotification(666));
		assertTrue(Host.prefs().getString("ignore", "").startsWith("com.solrezo.KeepScreen@"));
	}

	@Test
	public void adsShowWhenConnectedAndHoldKillButtonFourSeconds() throws Exception {
		// With mobile data connected the ad view shows and the kill-all button stays disabled
		// until four seconds of main-looper time pass.
		network(NetworkInfo.State.CONNECTED);
		TasKiller act = start("com.example.mail:100");
		View kill = act.findViewById(R.id.btKillAll);
		assertEquals(View.VISIBLE, act.findViewById(R.id.adview).getVisibility());
		assertFalse(kill.isEnabled());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertTrue(kill.isEnabled());
	}

	@Test
	public void noAdsWithoutNetwork() throws Exception {
		network(NetworkInfo.State.DISCONNECTED);
		TasKiller act = start("com.example.mail:100");
		assertEquals(View.GONE, act.findViewById(R.id.adview).getVisibility());
		assertTrue(act.findViewById(R.id.btKillAll).isEnabled());
	}

	@Test
	public void autoKillStartsServiceAndNotifies() throws Exception {
		Host.prefs().edit().putBoolean("sleepkill", true).commit();
		start("com.example.mail:100");
		// The service start comes from another thread, so servicesSoon polls up to 50 rounds of 20
		// ms.
		assertTrue(Host.servicesSoon("/enableautokill/").contains("/enableautokill/"));
		assertTrue((shadowOf(notifications()).getNotification(667).flags & Notification.FLAG_AUTO_CANCEL) != 0);
	}

	@Test
	public void screenOffKillsAllOnlyWithAHomeScreenOnTop() throws Exception {
		// Screen off with a game on top starts nothing, with com.android.launcher2 on top it
		// starts a silent killall, and with no task at all it starts nothing.
		Host.run("com.example.game:100");
		new ScreenOffReceiver().onReceive(Host.app(), new Intent(Intent.ACTION_SCREEN_OFF));
		assertEquals(Collections.emptyList(), Host.services());
		Host.run("com.android.launcher2:100");
		new ScreenOffReceiver().onReceive(Host.app(), new Intent(Intent.ACTION_SCREEN_OFF));
		assertEquals(Arrays.asList("/killall/noToast"), Host.services());
		shadowOf(Host.am()).setTasks(Collections.<ActivityManager.RunningTaskInfo>emptyList());
		new ScreenOffReceiver().onReceive(Host.app(), new Intent(Intent.ACTION_SCREEN_OFF));
		assertEquals(Collections.emptyList(), Host.services());
	}

	@Test
	public void showIgnoredPutsIgnoredAppsInTheList() throws Exception {
		Host.prefs().edit().putString("ignore", "com.example.game").putBoolean("show_ignored", true).commit();
		TasKiller act = start("com.example.mail:100", "com.example.game:400");
		assertEquals(2, grid(act).getAdapter().getCount());
		assertTrue(((Task) grid(act).getAdapter().getItem(1)).getIgnored());
		// Turning show_ignored off and regaining focus rebuilds the list without game, and
		// getTasksCount agrees with the grid's one row.
		Host.prefs().edit().putBoolean("show_ignored", false).commit();
		act.onWindowFocusChanged(true);
		assertEquals(1, grid(act).getAdapter().getCount());
		assertEquals(1, TasKiller.getTasksCount(act));
	}

	@Test
	public void ignoreListJoinsWithAtKeepsDuplicatesAndRemovesTheFirstCopy() throws Exception {
		TasKiller act = start("com.example.mail:100");
		Host.prefs().edit().putString("ignore", "").commit();
		// An empty stored string splits into one empty entry, not an empty list.
		assertEquals(Arrays.asList(""), TasKiller.GetIgnoreList(act));
		act.PutInIgnoreList("a.b");
		act.PutInIgnoreList("c.d");
		act.PutInIgnoreList("a.b");
		assertEquals("a.b@c.d@a.b", Host.prefs().getString("ignore", ""));
		TasKiller.RemoveFromIgnoreList(act, "a.b");
		assertEquals(Arrays.asList("c.d", "a.b"), TasKiller.GetIgnoreList(act));
	}

	@Test
	public void refreshCutsProcessNamesLeavesSystemOutAndMatchesTasksAndServices() throws Exception {
		// The first two entries get process names with a suffix after a second colon; at pids 1000
		// and 1001, mail is the top task and chat's process runs the service.
		Host.run("com.example.mail:remote:100", "com.example.chat:Capptain:100", "com.android.phone:100", "android.system.ui:100", "not.installed:400");
		service(1001, "com.example.chat");
		TaskListAdapter tasks = new TaskListAdapter(Host.am(), Host.app().getPackageManager());
		tasks.setIgnoreList(Arrays.asList("com.example.other"));
		tasks.refresh();
		// com.android.phone and android.system.ui are left out, so five processes give three
		// tasks.
		assertEquals(3, tasks.getCount());
		Task mail = (Task) tasks.getItem(0), chat = (Task) tasks.getItem(1), unknown = (Task) tasks.getItem(2);
		// mail is named by its label though its process is com.example.mail:remote, takes the top
		// task's id 7, and has no service component.
		assertEquals("mail", mail.getName());
		assertEquals(7, mail.getID());
		assertNull(mail.component);
		// chat keeps its full process name and gets the service component matched by pid 1001; the
		// uninstalled package is named by its package name.
		assertEquals("com.example.chat:Capptain", chat.getName());
		assertEquals(new ComponentName("com.example.chat", "Service"), chat.component);
		assertEquals("not.installed", unknown.getName());
	}

	@Test
	public void rowsColouredByImportanceServicesItalicIgnoredCyan() throws Exception {
		service(1001, "a.two");
		Host.prefs().edit().putString("ignore", "a.five").putBoolean("show_ignored", true).commit();
		TasKiller act = start("a.one:100", "a.two:300", "a.three:400", "a.four:500", "a.five:100");
		// Importance 100, 300, 400 and 500 give yellow, gray, white and green, and the ignored
		// a.five is cyan despite importance 100.
		int[] colours = { Color.YELLOW, Color.GRAY, Color.WHITE, Color.GREEN, Color.CYAN };
		for (int i = 0; i < colours.length; i++) {
			TextView text = (TextView) grid(act).getAdapter().getView(i, null, grid(act)).findViewById(R.id.txtTask);
			assertEquals(colours[i], text.getCurrentTextColor());
			// Only row 1 is italic: a.two, whose pid 1001 runs a service.
			assertEquals(i == 1, text.getTypeface() != null && text.getTypeface().getStyle() == Typeface.ITALIC);
		}
	}
}
