/*
 * Starts BothyUpdateService on every broadcast it receives; onReceive does not check the intent's
 * action against ACTION_REFRESH_BOTHY_ALARM.
 */
package com.selrelio.bothy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BothyAlarmReceiver extends BroadcastReceiver {
	// Used to identify our special alarm Intent
	public static final String ACTION_REFRESH_BOTHY_ALARM = "com.selrelio.bothy.ACTION_REFRESH_BOTHY_ALARM";
	
	@Override
    public void onReceive(Context context, Intent intent) {
    	Intent startServiceIntent = new Intent(context, BothyUpdateService.class);
    	context.startService(startServiceIntent);
    }

}
