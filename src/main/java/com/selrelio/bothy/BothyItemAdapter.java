/*
 * Binds each Bothy in the caller's list to a row inflated from list_item, writing name, grid
 * reference, x,y, latitude, longitude and distance into whichever of those views the layout
 * contains. Because the list is the caller's own, reordering it and calling notifyDataSetChanged
 * redraws the rows in the new order.
 */
package com.selrelio.bothy;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class BothyItemAdapter extends ArrayAdapter<Bothy> {

	private ArrayList<Bothy> bothies;
	
	public BothyItemAdapter(Context context, int textViewResourceId, ArrayList<Bothy> bothies) {
		super(context, textViewResourceId, bothies);
		this.bothies = bothies;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row passed in by the ListView is reused; a row is inflated only when none is
		// given.
		View v = convertView;
		if(v==null) {
			LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.list_item, null);
		}
		
		Bothy bothy = bothies.get(position);
		
		if(bothy != null) {
			TextView name = (TextView)v.findViewById(R.id.name);
			TextView ref = (TextView)v.findViewById(R.id.ref);
			TextView xy = (TextView)v.findViewById(R.id.xy);
			TextView latitude = (TextView)v.findViewById(R.id.latitude);
			TextView longitude = (TextView)v.findViewById(R.id.longitude);
			TextView distance = (TextView)v.findViewById(R.id.distance);
			
			if(name != null) {
				name.setText(bothy.getName());
			}
			
			if(ref != null) {
				ref.setText(bothy.getRef());
			}
			
			if(xy != null) {
				xy.setText(bothy.getXy());
			}
			
			if(latitude != null) {
				latitude.setText(bothy.getLatitude().toString());
			}
			
			if(longitude != null) {
				longitude.setText(bothy.getLongitude().toString());
			}
			
			if(distance != null) {
				if(bothy.getDistance() != null) {
					// Example: a distance of 3.14159 shows as "3.14 km", and a bothy with no
					// distance yet shows "Unknown".
					distance.setText(String.format("%.2f", bothy.getDistance()) + " km");					
				} else {
					distance.setText("Unknown");
				}
			}
		}
		return v;
	}

}
