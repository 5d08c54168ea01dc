/*
 * Stand-in for Google Maps' GoogleMap, which no reachable registry serves. A map renderer is not
 * rebuilt: the map shows as plain text, a line telling where the camera points, then a line for
 * each marker, its title. Tapping a marker's line is tapping that marker's info window.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public final class GoogleMap {
	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	final LinearLayout view;
	private final TextView camera;
	private OnInfoWindowClickListener infoWindowClickListener;

	GoogleMap(Context context) {
		view = new LinearLayout(context);
		view.setOrientation(LinearLayout.VERTICAL);
		camera = new TextView(context);
		camera.setText("Camera: not moved");
		view.addView(camera);
	}

	/**
	 * Options with no position are accepted here, unlike Google Maps, which throws
	 * IllegalArgumentException.
	 */
	public Marker addMarker(MarkerOptions options) {
		final Marker marker = new Marker(options);
		TextView line = new TextView(view.getContext());
		line.setText("Marker: " + marker.getTitle());
		line.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (infoWindowClickListener != null) {
					infoWindowClickListener.onInfoWindowClick(marker);
				}
			}
		});
		view.addView(line);
		return marker;
	}

	/**
	 * The camera moves at once here, unlike Google Maps, which animates it over time.
	 */
	public void animateCamera(CameraUpdate update) {
		camera.setText("Camera: " + update.target.latitude + ", " + update.target.longitude + " zoom " + update.zoom);
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		infoWindowClickListener = listener;
	}
}
