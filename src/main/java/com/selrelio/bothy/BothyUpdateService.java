/*
 * Refreshes the bothy table in the content provider on a worker thread each time the service is
 * started. onCreate prepares the alarm PendingIntent and a shared notification builder.
 * onHandleIntent then sets or cancels the repeating alarm from the preferences and downloads the
 * feed, or reads the bundled JSON when the request does not return 200. For each entry it inserts
 * or re-dates the row, posts a notification and deletes rows dated before today. A
 * BOTHIES_REFRESHED broadcast follows once refreshBothies returns.
 */
package com.selrelio.bothy;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BothyUpdateService extends IntentService {
	public static String TAG = "BOTHY_UPDATE_SERVICE";
	/**
	 * Action of the broadcast sent after refreshBothies returns, whether or not it loaded any
	 * data.
	 */
	public static String BOTHIES_REFRESHED = "com.selrelio.bothy.BOTHIES_REFRESHED";
	public static final int NOTIFICATION_ID = 1;
	
	private AlarmManager alarmManager;
	private PendingIntent alarmIntent;
	private NotificationCompat.Builder bothyNotificationBuilder;
	/**
	 * Dates are stored as yyyy-MM-dd text, so string comparison in deleteOldBothies follows date
	 * order.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
	
	public BothyUpdateService(String name) {
		super(name);
	}
	
	public BothyUpdateService() {
		super("BothyUpdateService");
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	/**
	 * Looks up rows by exact name: a new name inserts every field, and a known one only gets
	 * today's date, which keeps it from deletion.
	 */
	private void addNewBothy(Bothy _bothy) {
		ContentResolver cr = getContentResolver();
		String w = "name = ?";
		String[] whereArgs = {_bothy.getName()};
		Cursor q = cr.query(BothyProvider.CONTENT_URI, null, w, whereArgs, null);
		
		ContentValues values = new ContentValues();
		
		if (q.getCount() == 0) {
			values.put("name", _bothy.getName());
			values.put("ref", _bothy.getRef());
			values.put("xy", _bothy.getXy());
			values.put("latitude", _bothy.getLatitude());
			values.put("longitude", _bothy.getLongitude());
			values.put("date", sdf.format(_bothy.getDate()));
			cr.insert(BothyProvider.CONTENT_URI, values);
		} else {
			values.put("date", sdf.format(_bothy.getDate()));
			cr.update(BothyProvider.CONTENT_URI, values, w, whereArgs);
		}
		
		// Each call reuses NOTIFICATION_ID, so each notification replaces the last and the one
		// left shows the last bothy processed.
		broadcastNotification(_bothy);
		q.close();
	}
	
	private void deleteOldBothies() {
		ContentResolver cr = getContentResolver();
		// Removes every row whose date is earlier than today, that is, entries not refreshed
		// today.
		String w = "date < \"" + sdf.format(new Date()) + "\"";
		cr.delete(BothyProvider.CONTENT_URI, w, null);
	}
	
	public void refreshBothies() {
		try {
			InputStream is;
			String bothyFeed = getString(R.string.bothy_feed);
			URL url = new URL(bothyFeed);
			
			URLConnection connection = url.openConnection();
			HttpURLConnection httpConnection = (HttpURLConnection)connection;

			// The value stays -1 when getResponseCode throws, which sends the read to the bundled
			// file.
			int responseCode = -1;
			try {
				responseCode = httpConnection.getResponseCode();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			// Any status other than 200, or no answer at all, falls back to the bundled file.
			if(responseCode == HttpURLConnection.HTTP_OK) {
				is = httpConnection.getInputStream();
			} else {
				// Feed not available, so use the bundled resource file
				is = getResources().openRawResource(R.raw.bothies);
			}
			// The stream is read to its end however few bytes have arrived yet; an empty one fails
			// as bad JSON below.
			BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8);
			StringBuilder sb = new StringBuilder();
			String line = null;
			while((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
			String jsontext = sb.toString();
			// Expects the bundled file's format: a JSON array of objects with string fields name,
			// "os grid ref", "x,y", latitude and longitude; a missing key or bad JSON throws and
			// ends the whole run.
			JSONArray bothies = new JSONArray(jsontext);
			for(int i = 0; i < bothies.length(); i++) {
				JSONObject jsonBothy = bothies.getJSONObject(i);
				String name = jsonBothy.getString("name");
				String ref = jsonBothy.getString("os grid ref");
				String xy = jsonBothy.getString("x,y");
				Double latitude = Double.valueOf(jsonBothy.getString("latitude"));
				Double longitude = Double.valueOf(jsonBothy.getString("longitude"));
				
				try {
					// Formatting then parsing today's date drops the time of day, leaving midnight
					// in the default time zone.
					Date date = sdf.parse(sdf.format(new Date()));
					Bothy bothy = new Bothy(name, ref, xy, latitude, longitude, date);
					addNewBothy(bothy);
					deleteOldBothies();
					
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
			is.close();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// Converts minutes to milliseconds: the default "60" gives 60 * 60 * 1000 = 3,600,000 ms,
		// and the long literal makes the last multiplication long arithmetic.
		long interval = Integer.parseInt(prefs.getString(PreferencesActivity.PREF_UPDATE_FREQ, "60")) * 60 * 1000L;
		if (prefs.getBoolean(PreferencesActivity.PREF_AUTO_UPDATE, false)) {
			// ELAPSED_REALTIME does not wake the device; the first alarm comes one interval from
			// now, and inexact timing lets the system batch alarms.
			alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + interval, interval, alarmIntent);
		} else {
			alarmManager.cancel(alarmIntent);
		}
		// This runs after the alarm is set, so a failed download does not stop future alarms.
		refreshBothies();
		sendBroadcast(new Intent(BOTHIES_REFRESHED));
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		Intent intentToFire = new Intent(BothyAlarmReceiver.ACTION_REFRESH_BOTHY_ALARM);
		// The alarm fires a broadcast with BothyAlarmReceiver's refresh action; the same request
		// code and intent give a matching PendingIntent, so cancel in onHandleIntent removes the
		// alarm set earlier.
		alarmIntent = PendingIntent.getBroadcast(this, 0, intentToFire, 0);
		bothyNotificationBuilder = new NotificationCompat.Builder(this);
		bothyNotificationBuilder
		    .setAutoCancel(true)
		    .setTicker("Bothy detected")
		    .setSmallIcon(R.drawable.ic_stat_notify_bothy);
	}
	
	/**
	 * Updates the builder shared from onCreate with this bothy's name and grid reference, and
	 * makes a tap open BothyActivity.
	 */
	private void broadcastNotification(Bothy bothy) {
		Intent startActivityIntent = new Intent(this, BothyActivity.class);
		PendingIntent launchIntent = PendingIntent.getActivity(this, 0, startActivityIntent, 0);
		bothyNotificationBuilder
			.setContentIntent(launchIntent)
			.setContentTitle(bothy.getName())
			.setContentText(bothy.getRef());
		NotificationManager notificationManager =(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(NOTIFICATION_ID, bothyNotificationBuilder.getNotification());
	}
}
