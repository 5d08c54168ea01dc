/*
 * Tests the map through the texts its view exposes: one "Camera:" line, then one "Marker:" line
 * per bothy, on phone-sized and large screens. A tapped list row or marker info window must start
 * a new BothyActivity with CLEAR_TOP and string coordinate extras. startedFrom checks that intent
 * and builds the activity from it, and that activity's map tab must then show the camera moved to
 * those coordinates at zoom 10.
 */
package com.selrelio.bothy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;

import com.actionbarsherlock.app.ActionBar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The map, a list row to the map, and the large-screen layout. */
@RunWith(RobolectricTestRunner.class)
public class BothyMapFragmentTest {

	private static List<String> map(BothyActivity activity, String tagOrNull) {
		shadowOf(Looper.getMainLooper()).idle();
		// A null tag means the large-screen layout, where the map is found by its id rather than
		// as a tab fragment tagged with its class name.
		Fragment map = tagOrNull == null ? activity.getSupportFragmentManager().findFragmentById(R.id.BothyMapFragment)
				: activity.getSupportFragmentManager().findFragmentByTag(tagOrNull);
		return AppTestSupport.texts(map.getView());
	}

	private static List<String> mapTab(BothyActivity activity) {
		assertEquals(0, activity.getSupportActionBar().getSelectedNavigationIndex());
		return map(activity, BothyMapFragment.class.getName());
	}

	private static BothyActivity startedFrom(BothyActivity activity, String latitude, String longitude) {
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(BothyActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(latitude, started.getExtras().getCharSequence("latitude").toString());
		assertEquals(longitude, started.getExtras().getCharSequence("longitude").toString());
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		// Building the activity from the started intent gives it the same extras a real relaunch
		// would receive.
		return Robolectric.buildActivity(BothyActivity.class, started).setup().get();
	}

	@Test
	public void aListRowTappedOnAPhoneOpensTheMapTabOnThatBothy() {
		BothyActivity activity = Robolectric.buildActivity(BothyActivity.class).setup().get();
		activity.getSupportActionBar().setSelectedNavigationItem(1);
		AppTestSupport.rows(activity);
		// Row 3 must pass 57.0225, -5.5399 into the new intent as text.
		AppTestSupport.tapRow(activity, 3);

		BothyActivity onMap = startedFrom(activity, "57.0225", "-5.5399");
		assertEquals("Camera: 57.0225, -5.5399 zoom 10.0", mapTab(onMap).get(0));
	}

	@Test
	public void theMapTabHasAMarkerPerBothyAndAnInfoWindowOpensTheMapOnIt() {
		BothyActivity activity = Robolectric.buildActivity(BothyActivity.class).setup().get();
		List<String> map = mapTab(activity);
		// With no extras the camera has not moved, and the markers follow table order.
		assertEquals(Arrays.asList("Camera: not moved", "Marker: Corrour", "Marker: Ryvoan", "Marker: Shenavall",
				"Marker: Sourlies", "Marker: Greg's Hut", "Marker: Warnscale Head"), map);

		ArrayList<View> marker = new ArrayList<View>();
		activity.getSupportFragmentManager().findFragmentByTag(BothyMapFragment.class.getName()).getView()
				.findViewsWithText(marker, "Marker: Greg's Hut", View.FIND_VIEWS_WITH_TEXT);
		// Clicking the marker's view fires the info window listener for Greg's Hut.
		marker.get(0).performClick();

		BothyActivity onMap = startedFrom(activity, "54.7009", "-2.4726");
		assertEquals("Camera: 54.7009, -2.4726 zoom 10.0", mapTab(onMap).get(0));
	}

	@Test
	@Config(qualifiers = "large")
	public void onALargeScreenListAndMapShowSideBySideAndARowMovesTheMap() {
		BothyActivity activity = Robolectric.buildActivity(BothyActivity.class).setup().get();
		assertEquals(ActionBar.NAVIGATION_MODE_STANDARD, activity.getSupportActionBar().getNavigationMode());
		assertEquals(6, AppTestSupport.rows(activity).size());
		assertEquals(7, map(activity, null).size());

		AppTestSupport.tapRow(activity, 1);
		// On a large screen a row moves the map in place and starts no activity. Row 1 centres it
		// on 57.1825, -3.6553.
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals("Camera: 57.1825, -3.6553 zoom 10.0", map(activity, null).get(0));
	}
}
