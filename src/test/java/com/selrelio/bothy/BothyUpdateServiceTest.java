/*
 * Runs BothyUpdateService against different feed setups and checks the provider afterwards. A JSON
 * feed syncs the table by name, a 404 or a missing server loads the six bundled bothies, and a
 * body that arrives after a delay following its headers is still parsed. The auto-update
 * preferences schedule or cancel a repeating alarm.
 */
package com.selrelio.bothy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** The update service and its alarm. */
@RunWith(RobolectricTestRunner.class)
public class BothyUpdateServiceTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * One feed entry using the keys the service reads, with every value as a string: name, os grid
	 * ref, x,y, latitude and longitude.
	 */
	private static final String PEANMEANACH = "{\"name\": \"Peanmeanach\", \"os grid ref\": \"NM 712 805\", \"x,y\": \"171200,780500\", \"latitude\": \"56.8854\", \"longitude\": \"-5.7885\"}";

	private void runService() {
		Robolectric.buildIntentService(BothyUpdateService.class, new Intent(app, BothyUpdateService.class)).create().handleIntent();
	}

	/**
	 * Only name and date are set, so all other columns stay null.
	 */
	private void insert(String name, String date) {
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("date", date);
		app.getContentResolver().insert(BothyProvider.CONTENT_URI, values);
	}

	/** "name ref date" for each stored bothy, in name order. */
	private List<String> stored() {
		Cursor cursor = app.getContentResolver().query(BothyProvider.CONTENT_URI, new String[] { "name", "ref", "date" }, null, null, "name");
		List<String> rows = new ArrayList<String>();
		while (cursor.moveToNext()) {
			rows.add(cursor.getString(0) + " " + cursor.getString(1) + " " + cursor.getString(2));
		}
		cursor.close();
		return rows;
	}

	@Test
	public void aFeedRunInsertsNewBothiesRedatesKnownOnesDeletesTheRestNotifiesAndBroadcasts() throws Exception {
		File file = folder.newFile("bothies.json");
		Files.write(file.toPath(), ("[{\"name\": \"Corrour\", \"os grid ref\": \"NN 981 958\", \"x,y\": \"298100,795800\", \"latitude\": \"57.0412\", \"longitude\": \"-3.6869\"},"
				+ PEANMEANACH + "]")
				.getBytes(StandardCharsets.UTF_8));
		// Corrour already exists without a ref, and Old Hut is not in the feed.
		insert("Corrour", "2000-01-01");
		insert("Old Hut", "2000-01-01");
		AppTestSupport.runServiceWithFeed(file, new Intent(app, BothyUpdateService.class));

		List<String> rows = stored();
		assertEquals(2, rows.size());
		// Today's date is taken from the last word of the new row rather than computed, so the
		// test does not depend on the date format.
		String today = rows.get(1).substring(rows.get(1).lastIndexOf(' ') + 1);
		assertNotEquals("2000-01-01", today);
		// The known Corrour keeps its null ref but gets the new date, Old Hut has been deleted,
		// and Peanmeanach is inserted with the feed's ref.
		assertEquals("Corrour null " + today, rows.get(0));
		assertEquals("Peanmeanach NM 712 805 " + today, rows.get(1));

		List<Notification> notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		// Only the newly inserted bothy produces a notification.
		assertEquals(1, notifications.size());
		assertEquals("Peanmeanach", shadowOf(notifications.get(0)).getContentTitle().toString());
		assertEquals(BothyUpdateService.BOTHIES_REFRESHED, shadowOf(app).getBroadcastIntents().get(0).getAction());
	}

	@Test
	public void aFeedAnswering404FallsBackToTheBundledBothies() throws Exception {
		// The file does not exist, so the feed has nothing to serve and the service must load the
		// six bundled bothies.
		AppTestSupport.runServiceWithFeed(new File(folder.getRoot(), "missing.json"), new Intent(app, BothyUpdateService.class));
		List<String> rows = stored();
		assertEquals(6, rows.size());
		assertTrue(rows.get(0), rows.get(0).startsWith("Corrour NN 981 958 "));
	}

	@Test
	public void withNoFeedServerTheBundledBothiesAreLoaded() {
		// Nothing listens on FEED_PORT here, so the connection fails and the bundled list is
		// loaded.
		runService();
		assertEquals(6, stored().size());
	}

	@Test
	public void aFeedWhoseBodyComesAfterItsHeadersIsStillRead() throws Exception {
		byte[] body = ("[" + PEANMEANACH + "]").getBytes(StandardCharsets.UTF_8);
		// Binds the loopback address on FEED_PORT with a backlog of 1, for one hand-written
		// response.
		try (ServerSocket server = new ServerSocket(AppTestSupport.FEED_PORT, 1, InetAddress.getLoopbackAddress())) {
			Thread slowFeed = new Thread(() -> {
				try (Socket client = server.accept()) {
					OutputStream out = client.getOutputStream();
					out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
					out.flush();
					// The headers are flushed and the body follows 500 ms later, so a reader that
					// stopped at the first available bytes would see an empty body.
					Thread.sleep(500);
					out.write(body);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
			slowFeed.start();
			runService();
			// join ensures the writer has finished before the try block closes the server socket.
			slowFeed.join();
		}
		List<String> rows = stored();
		assertEquals(1, rows.size());
		assertTrue(rows.get(0), rows.get(0).startsWith("Peanmeanach NM 712 805 "));
	}

	@Test
	public void autoUpdateSetsARepeatingAlarmThatStartsTheServiceAndOffCancelsIt() {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("PREF_AUTO_UPDATE", true).putString("PREF_UPDATE_FREQ", "360").commit();
		runService();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		assertEquals(1, alarms.getScheduledAlarms().size());
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
		// PREF_UPDATE_FREQ is in minutes, so 360 becomes 360 × 60 × 1000 = 21,600,000 ms.
		assertEquals(360 * 60 * 1000L, alarm.getIntervalMs());

		// Firing the alarm and idling the looper must start the service again.
		alarms.fireAlarm(alarm);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(BothyUpdateService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("PREF_AUTO_UPDATE", false).commit();
		// With auto update off, a run cancels the alarm and leaves none scheduled.
		runService();
		assertEquals(0, alarms.getScheduledAlarms().size());
	}
}
