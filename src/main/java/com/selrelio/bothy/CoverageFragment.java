/*
 * Shows the static coverage_fragment layout, inflated without attaching so the fragment manager
 * can add it to the container.
 */
package com.selrelio.bothy;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class CoverageFragment extends Fragment {

	public static String ACTION_BAR_INDEX = "ACTION_BAR_INDEX";
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.coverage_fragment, container, false);
	}
}
