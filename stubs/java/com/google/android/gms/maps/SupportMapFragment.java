/*
 * Stand-in for Google Maps' SupportMapFragment, which no reachable registry serves. A map renderer
 * is not rebuilt: the fragment's view is its GoogleMap's plain text (see GoogleMap).
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {
	private GoogleMap map;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		map = new GoogleMap(inflater.getContext());
		return map.view;
	}

	/** The map once the fragment's view exists, else null. */
	public final GoogleMap getMap() {
		return map;
	}
}
