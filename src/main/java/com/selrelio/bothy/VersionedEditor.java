/*
 * Saves preference edits by apply from Gingerbread on and by commit before it, choosing the
 * implementation once.
 */
package com.selrelio.bothy;

import android.content.SharedPreferences;
import android.os.Build;

public abstract class VersionedEditor {
	public static VersionedEditor getInstance() {
		return SingletonHolder.INSTANCE;
	}
	
	public abstract void save(SharedPreferences.Editor editor);
	
	/**
	 * Its static block runs once, on the first getInstance call.
	 */
	private static class SingletonHolder {
		private static VersionedEditor INSTANCE;
		static {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				INSTANCE = new GingerbreadEditor();
			} else {
				INSTANCE = new FallbackEditor();
			}
		}
	}

}
