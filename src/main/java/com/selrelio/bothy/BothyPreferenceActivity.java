/*
 * Shows the preference screen from the userpreferences XML and reports start and stop to
 * EasyTracker. Its action bar menu opens the home, info or about activity, or a preference screen.
 */
package com.selrelio.bothy;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;

public class BothyPreferenceActivity extends SherlockPreferenceActivity {
	private static final int SHOW_PREFERENCES = 1;
	
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// addPreferencesFromResource is deprecated, hence the warning suppression on this method.
		addPreferencesFromResource(R.xml.userpreferences);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getSupportMenuInflater();
		menuInflater.inflate(R.menu.preferences_menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		// True marks the item as handled; unknown ids fall to default and return false.
		boolean result = true;
		Intent intent;
		switch(item.getItemId()) {
			case R.id.menu_home:
				intent = new Intent(this, BothyActivity.class);
				// CLEAR_TOP reuses an existing instance in the task and drops the activities above
				// it.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				break;
			case R.id.menu_info:
				intent = new Intent(this, BothyInfo.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				break;
			case R.id.menu_about:
				intent = new Intent(this, About.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				break;
			case R.id.menu_preferences:
				// Below Honeycomb PreferencesActivity is opened, otherwise this class again, with
				// SHOW_PREFERENCES as the request code.
				Class<?> clazz = Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB
						? PreferencesActivity.class
						: BothyPreferenceActivity.class;
				
				Intent i = new Intent(this, clazz);
			    startActivityForResult(i, SHOW_PREFERENCES);
			    break;
			default:
				result = false;
		}
		return result;
	}
	
	@Override
    public void onStart() {
        super.onStart();
        // activityStart here pairs with activityStop in onStop for session tracking.
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }
}
