/*
 * Saves preference edits with commit, which writes synchronously; used below Gingerbread.
 */
package com.selrelio.bothy;

import android.content.SharedPreferences;

public class FallbackEditor extends VersionedEditor {
	
	@SuppressWarnings("deprecation")
	@Override
	public void save(SharedPreferences.Editor editor) {
		editor.commit();
	}
}
