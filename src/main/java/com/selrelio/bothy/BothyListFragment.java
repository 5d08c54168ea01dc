/*
 * Lists bothies read from the content provider and starts the update service; when the launching
 * intent carries SEARCH_QUERY, only names containing that text are listed. The fragment listens on
 * the GPS and network providers and posts a fallback task to run ten seconds later. The first fix,
 * or else the fallback's newest last known location, sets the distances and re-sorts the shared
 * list; a fix also cancels the fallback and both listeners. Tapping a row either opens
 * BothyActivity with the row's coordinates or moves the host activity to them, depending on a
 * configuration string resource.
 */
package com.selrelio.bothy;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

public class BothyListFragment extends ListFragment {

	/**
	 * This is the same list object the adapter shows, so sorting it here reorders the rows.
	 */
	ArrayList<Bothy> bothylist;
	BothyItemAdapter adapter;
	Cursor cursor;
	private static final String TAG = "BOTHY";
	
	private Handler handler = new Handler(); 
	Runnable getLastLocation;
	LocationManager lm;
	AlertDialog.Builder builder;
	ProgressDialog dialog;
	
	/**
	 * Set once in onActivityCreated; they decide which providers are listened to and which last
	 * known locations the fallback reads.
	 */
	boolean gps_enabled=false;
	boolean network_enabled=false;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);		
		lm = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);

		if(lm == null) {
			lm = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);
		}

		// Any exception from the query leaves the flag false, so that provider is skipped
		// entirely.
		try{gps_enabled=lm.isProviderEnabled(LocationManager.GPS_PROVIDER);}catch(Exception ex){}
		try{network_enabled=lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);}catch(Exception ex){}


		// Zero minimum time and distance ask for updates as soon as possible; each listener
		// unregisters both listeners after the first fix.
		if(gps_enabled || network_enabled) {
			if(gps_enabled){lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListenerGps);}
			if(network_enabled){lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListenerNetwork);}
		}
		
		bothylist = new ArrayList<Bothy>();
		ContentResolver cr = getActivity().getContentResolver();
		Bundle extras = getActivity().getIntent().getExtras();

		if(extras != null && extras.containsKey("SEARCH_QUERY")) {
			String[] projection = {"name", "ref", "xy", "latitude", "longitude", "date"};
			String where = "name LIKE ?";
			// Percent signs on both sides match the text anywhere in the name, not just at its
			// start.
			String[] whereArgs = {"%" + extras.getString("SEARCH_QUERY") + "%"};
			String sortOrder = "name COLLATE LOCALIZED ASC";
			
			cursor = cr.query(BothyProvider.CONTENT_URI, projection, where, whereArgs, sortOrder);
		} else {	
			cursor = cr.query(BothyProvider.CONTENT_URI, null, null, null, null);
		}
		while (cursor.moveToNext()){

			String name = cursor.getString(cursor.getColumnIndex("name"));
			String ref = cursor.getString(cursor.getColumnIndex("ref"));
			String xy = cursor.getString(cursor.getColumnIndex("xy"));
			double latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
			double longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
			// Parsing with a ParsePosition returns null instead of throwing when the text is not
			// yyyy-MM-dd, so a bothy can get a null date.
			Date date = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).parse(cursor.getString(cursor.getColumnIndex("date")), new ParsePosition(0));

			Bothy bothy = new Bothy(name, ref, xy, latitude, longitude, date);
			bothylist.add(bothy);

		}
		cursor.close();
		
		adapter = new BothyItemAdapter(getActivity(), R.layout.list_item, bothylist);
		setListAdapter(adapter);
		// The service runs on its own; this list keeps only the rows read above and is not
		// reloaded here.
		refreshBothies();
		builder = new AlertDialog.Builder(getActivity());
		handler = new Handler();
		// Fallback if no location update arrives in time: use the newest last known location
		getLastLocation = new Runnable() {
			@Override
			public void run() {
				// Stopping both listeners first keeps a late fix from re-sorting the list after
				// the fallback has acted.
				lm.removeUpdates(locationListenerGps);
				lm.removeUpdates(locationListenerNetwork);
				
				Location net_loc = null, gps_loc = null, loc = null;
				if(gps_enabled) {
					gps_loc=lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				}
				if(network_enabled) {
					net_loc=lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				}

				// The newer fix wins by timestamp; on equal times the strict comparison picks the
				// network fix.
				if(gps_loc!=null && net_loc!=null){
					if(gps_loc.getTime()>net_loc.getTime()){
						loc=gps_loc;
					}
					else {
						loc=net_loc;
					}
				} else if(gps_loc!=null){
					loc=gps_loc;
				} else if(net_loc!=null) {
					loc=net_loc;
				}
				
				if(loc==null) {
					builder.setMessage("Please ensure you have location services switched on in your location and security settings")
					.setCancelable(true)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					})
					.setTitle("Unable to get your location")
					.setIcon(R.drawable.ic_list_bothy);

					AlertDialog alert = builder.create();
					// getActivity() returns null once the fragment is detached, and no dialog is
					// shown for a finishing activity.
					if(getActivity() != null && !getActivity().isFinishing()) {
						alert.show();	
					}
				} else {
					setCurrentLocation(loc);
				}
			}
		};
		handler.postDelayed(getLastLocation, 10 * 1000);
	}
	
	public void refreshBothies() {
		getActivity().startService(new Intent(getActivity(), BothyUpdateService.class));
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
    public void onListItemClick(ListView l, View view, int position, long id) {
        super.onListItemClick(l, view, position, id);
        // Stores tab index 0 under ACTION_BAR_INDEX in the activity's private preferences;
        // VersionedEditor picks apply or commit for the device.
        SharedPreferences.Editor editor = getActivity().getPreferences(Context.MODE_PRIVATE).edit();
        editor.putInt(BothyActivity.ACTION_BAR_INDEX, 0);
        VersionedEditor.getInstance().save(editor);
		Intent intent = new Intent(getActivity(), BothyActivity.class);
        // Passes the row's text, which is the Double.toString form written by the adapter, rather
        // than the Bothy object.
        intent.putExtra("latitude", ((TextView)view.findViewById(R.id.latitude)).getText());
        intent.putExtra("longitude", ((TextView)view.findViewById(R.id.longitude)).getText());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Cancels the pending fallback so no dialog or re-sort runs after the user has picked a
        // bothy.
        if(getLastLocation!=null){handler.removeCallbacks(getLastLocation);}
        // The selected_configuration resource decides: "layout" opens BothyActivity; otherwise the
        // host must be a BothyActivity, and its gotoBothy gets the parsed coordinates.
        if(getString(R.string.selected_configuration).equals("layout")) {
        	startActivity(intent);
        } else {
        	((BothyActivity)getActivity()).gotoBothy(Double.valueOf(((TextView)view.findViewById(R.id.latitude)).getText().toString()), Double.valueOf(((TextView)view.findViewById(R.id.longitude)).getText().toString()));
        }
    }
	
	private void setCurrentLocation(Location location) {
		
		// A null location changes nothing; otherwise each bothy gets its distance from this point
		// before BothyComparator orders the list and the adapter redraws.
		if(location != null) {
			for(Bothy bothy:bothylist) {
				bothy.setDistance(location.getLatitude(), location.getLongitude());
			}

			Collections.sort(bothylist, new BothyComparator());
			adapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Stops listening when the list goes before a fix arrived, as after a row click;
		// onActivityCreated listens again when the list comes back.
		lm.removeUpdates(locationListenerGps);
		lm.removeUpdates(locationListenerNetwork);
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.list, container, false);
	}
	
	LocationListener locationListenerGps = new LocationListener() {
	    // The first GPS fix cancels the fallback, updates the distances and stops both listeners,
	    // so later fixes are not applied.
	    public void onLocationChanged(Location location) {
	    	handler.removeCallbacks(getLastLocation);
	    	setCurrentLocation(location);
	    	lm.removeUpdates(this);
	    	lm.removeUpdates(locationListenerNetwork);
	    }
	    public void onStatusChanged(String provider, int status, Bundle extras) {}
	    public void onProviderEnabled(String provider) {}
	    public void onProviderDisabled(String provider) {}
	};
	
	LocationListener locationListenerNetwork = new LocationListener() {
	    // Works like the GPS listener: a network fix wins the same way and unregisters both
	    // listeners.
	    public void onLocationChanged(Location location) {
	    	handler.removeCallbacks(getLastLocation);
	    	setCurrentLocation(location);
	    	lm.removeUpdates(this);
	    	lm.removeUpdates(locationListenerGps);
	    }
	    public void onStatusChanged(String provider, int status, Bundle extras) {}
	    public void onProviderEnabled(String provider) {}
	    public void onProviderDisabled(String provider) {}
	};

}
