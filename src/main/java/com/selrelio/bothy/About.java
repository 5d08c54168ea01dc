/*
 * Builds the About screen by putting the app name, the installed version from
 * BothyActivity.getVersionName and a blank line in front of the text that the about layout already
 * holds.
 */
package com.selrelio.bothy;

import android.os.Bundle;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;

/**
 * Tells what the app is and which version of it is installed.
 */
public class About extends SherlockActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		TextView text = (TextView) findViewById(R.id.about_text);
		text.setText(getString(R.string.app_name) + " " + BothyActivity.getVersionName(this) + "\n\n" + text.getText());
	}
}
