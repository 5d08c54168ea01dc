/*
 * Saves preference edits with apply, which writes to disk asynchronously; used from Gingerbread
 * on.
 */
package com.selrelio.bothy;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;

@SuppressLint("NewApi")
public class GingerbreadEditor extends VersionedEditor {

	@Override
	public void save(SharedPreferences.Editor editor) {
		editor.apply();
	}
}
