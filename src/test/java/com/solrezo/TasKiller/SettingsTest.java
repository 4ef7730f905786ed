/*
 * Exercises the settings screen, the ignore-list editor, the skin picker, the FAQ page and the
 * skin downloader hand-off through Robolectric activities. Preference clicks go straight to
 * onPreferenceTreeClick, and dialogs are answered by pressing their buttons and idling the main
 * looper. Results are read from the default shared preferences, started activities and services,
 * toasts and files under /sdcard/TasKiller.
 */
package com.solrezo.TasKiller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.ListPreference;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private static void click(PreferenceList act, String key) {
		// Uses the screen as parent, the same entry point a touch on that preference reaches.
		act.onPreferenceTreeClick(act.getPreferenceScreen(), act.findPreference(key));
	}

	/** Presses a button of the dialog shown last. */
	private static void answer(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		// Runs work the button handler posted to the main looper before the test reads its
		// effects.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void settingsHoldEveryKeyAndEachClickWorks() throws Exception {
		ActivityController<PreferenceList> screen = Robolectric.buildActivity(PreferenceList.class).setup();
		PreferenceList act = screen.get();
		for (String key : "icons iconsmode show_ignored disable_notification onekill sleepkill killboot theme btIgnoreList btResetIgnore btExportSkin".split(" "))
			assertNotNull(key, act.findPreference(key));
		ListPreference rate = (ListPreference) act.findPreference("refresh_rate");
		// The stored default rate is 120000, and "0" must be offered as a choice; LauncherTest
		// shows that 0 schedules no refresh.
		assertEquals("120000", rate.getValue());
		assertTrue(Arrays.asList(rate.getEntryValues()).contains("0"));
		click(act, "btIgnoreList");
		assertEquals(IgnoreList.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
		click(act, "sleepkill");
		assertEquals(act.getString(R.string.resetforoption), ShadowToast.getTextOfLatestToast());
		click(act, "btResetIgnore");
		// Confirming the reset stores the marker "com.popol.reset" rather than an empty string;
		// TasKillerTest shows the main screen replacing that marker with its base list.
		answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals("com.popol.reset", Host.prefs().getString("ignore", ""));
		assertEquals(act.getString(R.string.settingsMsgIgnoreClear), ShadowToast.getTextOfLatestToast());
		click(act, "btExportSkin");
		assertEquals("Themes", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// Drains earlier service starts so only those caused by destroying the screen remain: the
		// widget is stopped, then started again, in that order.
		Host.services();
		screen.destroy();
		assertEquals(Arrays.asList("/stopWidget/", "/runWidget/"), Host.services());
	}

	@Test
	public void ignoreListShowsInstalledIgnoredAppsAndRemovesThem() throws Exception {
		Host.run("a.one:100", "a.two:100", "a.three:100");
		// not.there is never installed, so only three rows show although four names are stored.
		Host.prefs().edit().putString("ignore", "a.one@not.there@a.two@a.three").commit();
		IgnoreList act = Robolectric.buildActivity(IgnoreList.class).setup().get();
		ListView list = act.getListView();
		assertEquals(3, list.getAdapter().getCount());
		shadowOf(Looper.getMainLooper()).idle();
		// The popup's first row removes the tapped package, a.one, from the stored string; the
		// uninstalled not.there stays in it.
		list.performItemClick(list.getChildAt(0), 0, 0);
		ViewGroup track = (ViewGroup) shadowOf(Host.app()).getLatestPopupWindow().getContentView().findViewById(R.id.tracks);
		assertEquals("Remove", ((TextView) track.getChildAt(0).findViewById(R.id.title)).getText().toString());
		track.getChildAt(0).performClick();
		assertEquals("not.there@a.two@a.three", Host.prefs().getString("ignore", ""));
		ContextMenuBuilder menu = new ContextMenuBuilder(act);
		act.onCreateContextMenu(menu, list, null);
		assertEquals("Remove", menu.findItem(0).getTitle().toString());
		act.onContextItemSelected(Host.contextItem(0, 1));
		assertEquals("not.there@a.two", Host.prefs().getString("ignore", ""));
		assertEquals(1, list.getAdapter().getCount());
	}

	@Test
	public void skinSelectorListsFiveSkinsAndCopiesTheChosenOne() throws Exception {
		String[] files = { "widget.png", "widget1.png", "widget2.png", "widget3.png", "widget4.png", "widget5.png", "widgetX.png", "taskbar.png" };
		new File("/sdcard").mkdirs();
		// Old copies are deleted first so the byte comparison below can only pass on files copied
		// by this test's choice.
		for (String f : files)
			new File("/sdcard/TasKiller/" + f).delete();
		SkinSelector act = Robolectric.buildActivity(SkinSelector.class).setup().get();
		ListView list = act.getListView();
		assertEquals(5, list.getAdapter().getCount());
		for (int i = 0; i < 5; i++)
			assertNotNull(((BitmapDrawable) ((ImageView) list.getAdapter().getView(i, null, list).findViewById(R.id.SkinImage)).getDrawable()).getBitmap());
		// Position 1 picks the skin stored under skins/eclair in the assets; each of the eight
		// copied files must equal its asset byte for byte, and the picker then finishes.
		list.performItemClick(null, 1, 1);
		answer(AlertDialog.BUTTON_POSITIVE);
		for (String f : files)
			assertArrayEquals(f, act.getAssets().open("skins/eclair/" + f).readAllBytes(), Files.readAllBytes(new File("/sdcard/TasKiller/" + f).toPath()));
		assertTrue(act.isFinishing());
	}

	@Test
	public void helpLoadsTheFaqPageFromTheAssets() throws Exception {
		Help act = Robolectric.buildActivity(Help.class).setup().get();
		// Help sets a bare WebView as its content, so it is the content frame's first child.
		WebView page = (WebView) ((ViewGroup) act.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("file:///android_asset/help.html", shadowOf(page).getLastLoadedUrl());
		assertTrue(act.getAssets().open("help.html").readAllBytes().length > 0);
	}

	@Test
	public void loadSkinsOpensTheDownloaderOrItsMarketPage() throws Exception {
		PreferenceList act = Robolectric.buildActivity(PreferenceList.class).setup().get();
		PreferenceList.loadSkins(act);
		// Without the downloader package installed, confirming the dialog opens its market details
		// page.
		answer(AlertDialog.BUTTON_POSITIVE);
		Intent market = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.solrezo.tsd", market.getDataString());
		Host.install("com.solrezo.tsd");
		// Once the package is installed, the downloader starts with no dialog answered, with the
		// ADS extra set, and the theme preference is switched on.
		PreferenceList.loadSkins(act);
		Intent downloader = shadowOf(act).getNextStartedActivity();
		assertEquals("com.solrezo.tsd.TaskillerDownloader", downloader.getComponent().getClassName());
		assertTrue(downloader.getBooleanExtra("ADS", false));
		assertTrue(Host.prefs().getBoolean("theme", false));
	}
}
