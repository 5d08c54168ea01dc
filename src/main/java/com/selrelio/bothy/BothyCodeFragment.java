/*
 * Bothy code tab fragment that only inflates bothy_code_fragment, passing false so the fragment
 * manager attaches the view to its container.
 */
package com.selrelio.bothy;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class BothyCodeFragment extends Fragment {

	public static String ACTION_BAR_INDEX = "ACTION_BAR_INDEX";
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			
		return inflater.inflate(R.layout.bothy_code_fragment, container, false);
	}

}
