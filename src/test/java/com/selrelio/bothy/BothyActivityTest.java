/*
 * Robolectric tests of the main screen and the screens around it. They cover the first-start load
 * of six bundled bothies keyed on the stored VERSION_NAME, the Map and List tabs and how they
 * survive rotation and pause, the shared options menu, the Back key, the About text, and how
 * preferences changed on another screen reach the main activity when it receives a result. Each
 * test builds fresh activities and reads the provider through the application's content resolver.
 */
package com.selrelio.bothy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCloseGuard;

/** Start, menus, About and Preferences. */
@RunWith(RobolectricTestRunner.class)
public class BothyActivityTest {

	/**
	 * Counts every provider row and closes the cursor, so that CloseGuard does not report this
	 * helper's own cursor.
	 */
	private static int bothyCount() {
		Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(BothyProvider.CONTENT_URI, null, null, null, null);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	@Test
	public void firstStartLoadsTheBundledBothiesStartsTheServiceAndShowsMapAndListTabs() {
		BothyActivity activity = Robolectric.buildActivity(BothyActivity.class).setup().get();

		assertEquals(6, bothyCount());
		// CloseGuard records resources that were never closed. The test fails if one of them was a
		// cursor opened from within initializeBothies.
		for (Throwable open : ShadowCloseGuard.getErrors()) {
			String trace = Log.getStackTraceString(open);
			assertFalse(trace, trace.contains("AbstractCursor.close") && trace.contains("initializeBothies"));
		}
		// Stores the version name, which a later start compares to decide whether to load the
		// bundled bothies again.
		assertEquals("1.0", prefs().getString("VERSION_NAME", null));
		assertEquals(BothyUpdateService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
		ActionBar bar = activity.getSupportActionBar();
		assertEquals(ActionBar.NAVIGATION_MODE_TABS, bar.getNavigationMode());
		assertEquals("Map", bar.getTabAt(0).getText());
		assertEquals("List", bar.getTabAt(1).getText());
		assertEquals(0, bar.getSelectedNavigationIndex());
	}

	@Test
	public void bundledBothiesAreLoadedAgainOnlyForANewVersionName() {
		Robolectric.buildActivity(BothyActivity.class).setup();
		// Emptying the table shows whether the next start reloads. With the same version name
		// stored it must not, so the count stays 0.
		RuntimeEnvironment.getApplication().getContentResolver().delete(BothyProvider.CONTENT_URI, null, null);

		Robolectric.buildActivity(BothyActivity.class).setup();
		assertEquals(0, bothyCount());

		// An older stored version name makes the next start reload all six bothies and store 1.0
		// again.
		prefs().edit().putString("VERSION_NAME", "0.9").commit();
		Robolectric.buildActivity(BothyActivity.class).setup();
		assertEquals(6, bothyCount());
		assertEquals("1.0", prefs().getString("VERSION_NAME", null));
	}

	@Test
	public void theChosenTabIsSelectedOnResumeAndKeptOverARotation() {
		ActivityController<BothyActivity> controller = Robolectric.buildActivity(BothyActivity.class).setup();
		controller.get().getSupportActionBar().setSelectedNavigationItem(1);

		// After rotation the List tab is still selected and its six rows are already there.
		controller = AppTestSupport.rotate(controller, BothyActivity.class);
		assertEquals(1, controller.get().getSupportActionBar().getSelectedNavigationIndex());
		assertEquals(6, AppTestSupport.rows(controller.get()).size());

		// A pause followed by a resume must not reset the selection to the Map tab.
		controller.pause().resume();
		assertEquals(1, controller.get().getSupportActionBar().getSelectedNavigationIndex());
	}

	private static void assertMenuOpens(Activity from, int itemId, Class<?> screen) {
		AppTestSupport.tapMenu(from, itemId);
		Intent started = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), started.getComponent().getClassName());
	}

	@Test
	public void everyScreensMenuOpensHomeInfoAboutAndPreferences() {
		// The same four menu items must work on the main screen, the Info screen and both
		// preference screens.
		Activity[] screens = {
				Robolectric.buildActivity(BothyActivity.class).setup().get(),
				Robolectric.buildActivity(BothyInfo.class).setup().get(),
				Robolectric.buildActivity(BothyPreferenceActivity.class).setup().get(),
				Robolectric.buildActivity(PreferencesActivity.class).setup().get() };
		for (Activity screen : screens) {
			assertMenuOpens(screen, R.id.menu_home, BothyActivity.class);
			assertMenuOpens(screen, R.id.menu_info, BothyInfo.class);
			assertMenuOpens(screen, R.id.menu_about, About.class);
			assertMenuOpens(screen, R.id.menu_preferences, BothyPreferenceActivity.class);
		}
	}

	@Test
	public void backOnTheMainAndInfoScreensOpensTheMainScreen() {
		Activity[] screens = {
				Robolectric.buildActivity(BothyActivity.class).setup().get(),
				Robolectric.buildActivity(BothyInfo.class).setup().get() };
		for (Activity screen : screens) {
			screen.onBackPressed();
			Intent started = shadowOf(screen).getNextStartedActivity();
			assertEquals(BothyActivity.class.getName(), started.getComponent().getClassName());
			// Back starts a new main screen with CLEAR_TOP instead of finishing this one, so
			// isFinishing stays false.
			assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
			assertFalse(screen.isFinishing());
		}
	}

	@Test
	public void aboutTellsTheAppsNameAndVersion() {
		About about = Robolectric.buildActivity(About.class).setup().get();
		String text = ((TextView) about.findViewById(R.id.about_text)).getText().toString();
		// The app name and the version come first, followed by the layout's own text.
		assertTrue(text, text.startsWith("Bothies 1.0\n\n"));
		assertTrue(text, text.contains("mountain bothies"));
	}

	@Test
	@SuppressWarnings("deprecation")
	public void preferencesAreStoredAndReadAgainWhenTheMainScreenRestartsTheService() {
		BothyActivity main = Robolectric.buildActivity(BothyActivity.class).setup().get();
		// Defaults before any preference is stored: auto update is off and the frequency is 60
		// minutes.
		assertFalse(main.autoUpdateChecked);
		assertEquals(60, main.updateFreq);
		AppTestSupport.tapMenu(main, R.id.menu_preferences);
		Intent opened = shadowOf(main).getNextStartedActivityForResult().intent;

		// Both preference screens read the same keys and offer the same four frequencies, in
		// minutes.
		for (Class<? extends PreferenceActivity> screenClass : Arrays.asList(BothyPreferenceActivity.class, PreferencesActivity.class)) {
			PreferenceActivity screen = Robolectric.buildActivity(screenClass).setup().get();
			ListPreference freq = (ListPreference) screen.findPreference(PreferencesActivity.PREF_UPDATE_FREQ);
			assertEquals("60", freq.getValue());
			assertEquals(Arrays.asList("15", "60", "360", "1440"), Arrays.asList(freq.getEntryValues()));
			assertFalse(((CheckBoxPreference) screen.findPreference(PreferencesActivity.PREF_AUTO_UPDATE)).isChecked());
		}
		// The screen built from the started intent turns auto update on and sets the frequency to
		// 15.
		PreferenceActivity screen = Robolectric.buildActivity(BothyPreferenceActivity.class, opened).setup().get();
		((CheckBoxPreference) screen.findPreference(PreferencesActivity.PREF_AUTO_UPDATE)).setChecked(true);
		((ListPreference) screen.findPreference(PreferencesActivity.PREF_UPDATE_FREQ)).setValue("15");

		// Clearing earlier service starts means the last assertion sees only the restart caused by
		// the result.
		shadowOf(main).clearStartedServices();
		// Even a cancelled result makes the main screen read the preferences again, giving
		// autoUpdateChecked true and updateFreq 15, and starts the service again.
		shadowOf(main).receiveResult(opened, Activity.RESULT_CANCELED, null);
		assertTrue(main.autoUpdateChecked);
		assertEquals(15, main.updateFreq);
		assertEquals(BothyUpdateService.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());
	}
}
