/*
 * Fills the map with one marker per provider row, titled with the bothy's name and with its ref as
 * the snippet, then moves the camera to coordinates passed in the intent if there are any. Tapping
 * an info window restarts BothyActivity with CLEAR_TOP and the marker's position as string extras.
 * The new instance runs the same extras check here and centres the map on that bothy.
 */
package com.selrelio.bothy;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Map with a marker per bothy in BothyProvider. It centres on the "latitude" and "longitude" extras
 * of its activity's intent, and a marker's info window opens BothyActivity on that bothy.
 */
public class BothyMapFragment extends SupportMapFragment {

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		GoogleMap map = getMap();

		// Queries every column of every row with no ordering, so markers are added in table order,
		// and columns are looked up by name.
		Cursor cursor = getActivity().getContentResolver().query(BothyProvider.CONTENT_URI, null, null, null, null);
		while (cursor.moveToNext()) {
			map.addMarker(new MarkerOptions()
					.position(new LatLng(cursor.getDouble(cursor.getColumnIndex("latitude")), cursor.getDouble(cursor.getColumnIndex("longitude"))))
					.title(cursor.getString(cursor.getColumnIndex("name")))
					.snippet(cursor.getString(cursor.getColumnIndex("ref"))));
		}
		cursor.close();

		// The list and the info window pass the coordinates as text
		Bundle extras = getActivity().getIntent().getExtras();
		if (extras != null && extras.containsKey("latitude") && extras.containsKey("longitude")) {
			// Both extras must be present. Each is parsed with Double.valueOf, so the text
			// "57.0225" centres the camera there at zoom 10.
			gotoBothy(Double.valueOf(extras.getCharSequence("latitude").toString()), Double.valueOf(extras.getCharSequence("longitude").toString()), 10);
		}

		map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
			public void onInfoWindowClick(Marker marker) {
				Intent intent = new Intent(getActivity(), BothyActivity.class);
				// The position is sent as strings to match the getCharSequence reading in the
				// extras check above.
				intent.putExtra("latitude", String.valueOf(marker.getPosition().latitude));
				intent.putExtra("longitude", String.valueOf(marker.getPosition().longitude));
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});
	}

	public void gotoBothy(Double latitude, Double longitude, int zoom) {
		getMap().animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), zoom));
	}
}
