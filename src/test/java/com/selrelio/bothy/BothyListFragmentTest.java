/*
 * Robolectric tests of the List tab, driven through BothyActivity with a shadow LocationManager.
 * They cover each row's six texts, listening for a location only while the list is showing, the
 * first fix sorting rows by distance, the 10-second fallback to the newest last-known location or
 * else an error dialog, and a search intent that filters names. Locations are put in with
 * simulateLocation and setLastKnownLocation, and time is moved forward with idleFor.
 */
package com.selrelio.bothy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

/** The List tab: rows, distances and search. */
@RunWith(RobolectricTestRunner.class)
public class BothyListFragmentTest {

	private static ShadowLocationManager locations() {
		return shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
	}

	/**
	 * The time field lets the fallback choose the newer of two last-known locations.
	 */
	private static Location location(String provider, double latitude, double longitude, long time) {
		Location location = new Location(provider);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(time);
		return location;
	}

	private static BothyActivity listTab() {
		BothyActivity activity = Robolectric.buildActivity(BothyActivity.class).setup().get();
		// Index 1 is the List tab, and idling lets its fragment build the rows.
		activity.getSupportActionBar().setSelectedNavigationItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** Names in row order, each distance checked to be "N.NN km" and not less than the row's before. */
	private static List<String> namesNearestFirst(BothyActivity activity) {
		List<String> names = new ArrayList<String>();
		double last = 0;
		for (List<String> row : AppTestSupport.rows(activity)) {
			// Column 5 is the distance text. It must have exactly two decimals and must not be
			// less than the row before, which proves the rows are sorted nearest first.
			assertTrue(row.get(5), row.get(5).matches("\\d+\\.\\d\\d km"));
			double km = Double.parseDouble(row.get(5).replace(" km", ""));
			assertTrue(km >= last);
			last = km;
			names.add(row.get(0));
		}
		return names;
	}

	@Test
	public void eachBothyIsARowWithItsDetailsAndAnUnknownDistance() {
		BothyActivity activity = listTab();
		List<List<String>> rows = AppTestSupport.rows(activity);
		assertEquals(6, rows.size());
		// Before any fix the distance column reads Unknown. The other five columns are name, ref,
		// x,y, latitude and longitude as stored.
		assertEquals(Arrays.asList("Corrour", "NN 981 958", "298100,795800", "57.0412", "-3.6869", "Unknown"), rows.get(0));
		// The stored yyyy-MM-dd date is read back as that day
		BothyListFragment list = (BothyListFragment) activity.getSupportFragmentManager().findFragmentByTag(BothyListFragment.class.getName());
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
		// Both dates are compared as yyyy-MM-dd text, so the time of day does not matter, and the
		// bundled rows must carry today's date.
		assertEquals(day.format(new Date()), day.format(list.bothylist.get(0).getDate()));
	}

	@Test
	public void leavingTheListBeforeAFixStopsListeningForOne() {
		locations().setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		ActivityController<BothyActivity> controller = Robolectric.buildActivity(BothyActivity.class).setup();
		controller.get().getSupportActionBar().setSelectedNavigationItem(1);
		AppTestSupport.rows(controller.get());
		// With GPS enabled, exactly one listener is registered once the list is showing.
		assertEquals(1, locations().getRequestLocationUpdateListeners().size());

		// A row opens the main screen with CLEAR_TOP, which finishes this one
		AppTestSupport.tapRow(controller.get(), 0);
		controller.pause().stop().destroy();
		// Once the activity is destroyed without ever getting a fix, no listener is left
		// registered.
		assertEquals(0, locations().getRequestLocationUpdateListeners().size());
	}

	@Test
	public void theFirstFixGivesDistancesInKmNearestFirst() {
		locations().setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		BothyActivity activity = listTab();

		// A fix at 54.75, -2.47 puts Greg's Hut first at 5.47 km and Warnscale Head second.
		locations().simulateLocation(location(LocationManager.GPS_PROVIDER, 54.75, -2.47, 1000));
		List<String> names = namesNearestFirst(activity);
		assertEquals(Arrays.asList("Greg's Hut", "Warnscale Head"), names.subList(0, 2));
		assertEquals("5.47 km", AppTestSupport.rows(activity).get(0).get(5));

		// Only the first fix counts
		locations().simulateLocation(location(LocationManager.GPS_PROVIDER, 57.02, -5.54, 2000));
		assertEquals(names, namesNearestFirst(activity));
	}

	@Test
	public void withNoFixIn10SecondsTheNewerLastKnownLocationIsUsed() {
		locations().setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		locations().setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		// The GPS location (time 1000) is older than the network one (time 2000), so the network
		// position at 57.02, -5.54 must win.
		locations().setLastKnownLocation(LocationManager.GPS_PROVIDER, location(LocationManager.GPS_PROVIDER, 54.75, -2.47, 1000));
		locations().setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location(LocationManager.NETWORK_PROVIDER, 57.02, -5.54, 2000));
		BothyActivity activity = listTab();

		// Nine seconds is still inside the wait, so distances stay Unknown. Two more seconds pass
		// the 10-second mark.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
		assertEquals("Unknown", AppTestSupport.rows(activity).get(0).get(5));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("Sourlies", namesNearestFirst(activity).get(0));
		// Because a usable last-known location existed, no error dialog is shown.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void withNoLocationAtAllADialogSaysSo() {
		BothyActivity activity = listTab();
		// No provider is enabled and there is no last-known location, so after 11 seconds the
		// dialog appears.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Unable to get your location", shadowOf(dialog).getTitle().toString());
		assertEquals("Unknown", AppTestSupport.rows(activity).get(0).get(5));
	}

	private static List<String> searchFor(String query) {
		Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query);
		BothyActivity activity = Robolectric.buildActivity(BothyActivity.class, search).setup().get();
		// A search intent selects the List tab straight away.
		assertEquals(1, activity.getSupportActionBar().getSelectedNavigationIndex());
		List<String> names = new ArrayList<String>();
		for (List<String> row : AppTestSupport.rows(activity)) {
			names.add(row.get(0));
		}
		return names;
	}

	@Test
	public void aSearchListsOnlyTheNamesContainingItInNameOrderOnTheListTab() {
		// Corrour and Ryvoan contain no e and drop out, and the matches come back in name order. A
		// query that matches nothing gives an empty list.
		assertEquals(Arrays.asList("Greg's Hut", "Shenavall", "Sourlies", "Warnscale Head"), searchFor("e"));
		assertEquals(Arrays.asList(), searchFor("Bealach"));
	}
}
