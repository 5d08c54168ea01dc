/*
 * Helpers shared by the Robolectric tests. They drive options menus, read back the texts that
 * views and list rows show, rotate an activity through saved state, and run BothyUpdateService
 * while a separate JVM process serves a JSON file over HTTP on FEED_PORT. rows idles the main
 * looper first, so that pending list updates are applied before anything is read.
 */
package com.selrelio.bothy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

import java.io.File;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** What the tests share: the options menu as ABS builds it, the screens' texts, a rotation, the feed. */
final class AppTestSupport {
	/**
	 * Both startFeed and the hand-written server in BothyUpdateServiceTest listen on this fixed
	 * local port, so those tests cannot run in parallel.
	 */
	static final int FEED_PORT = 8765;

	/** Taps the item of the activity's options menu; ABS builds that menu through onCreatePanelMenu. */
	static void tapMenu(Activity activity, int itemId) {
		// A fresh MenuBuilder is filled by onCreatePanelMenu so that findItem can locate itemId.
		// An id that is not in the menu passes null on to onMenuItemSelected.
		Menu menu = new MenuBuilder(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(itemId));
	}

	/** Each text that the view and its children show, in order. */
	static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		// Collects texts depth-first. Views that are neither a TextView nor a group add nothing,
		// so images and empty containers leave no trace in the result.
		if (view instanceof TextView) {
			texts.add(((TextView) view).getText().toString());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return texts;
	}

	/** The list's rows, each as the texts that its views show. */
	static List<List<String>> rows(Activity activity) {
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		List<List<String>> rows = new ArrayList<List<String>>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			rows.add(texts(list.getAdapter().getView(i, null, list)));
		}
		return rows;
	}

	/** Taps a list row as the user would. */
	static void tapRow(Activity activity, int position) {
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		// getView builds a new row view rather than taking the one on screen, and the position is
		// passed as the row id as well.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	/** A rotation in the order that a targetSdk 17 app gets: state saved before onStop. */
	static <T extends Activity> ActivityController<T> rotate(ActivityController<T> controller, Class<T> type) {
		Bundle state = new Bundle();
		// State is saved between pause and stop. The same Bundle then feeds create,
		// restoreInstanceState and postCreate of a new instance built from the old intent.
		controller.pause().saveInstanceState(state).stop().destroy();
		return Robolectric.buildActivity(type, controller.getIntent()).create(state).start()
				.restoreInstanceState(state).postCreate(state).resume().visible();
	}

	/** Runs the update service for the intent while the feed stand-in serves the file. */
	static void runServiceWithFeed(File file, Intent intent) throws Exception {
		Process feed = startFeed(file);
		try {
			Robolectric.buildIntentService(BothyUpdateService.class, intent).create().handleIntent();
		} finally {
			// destroy followed by waitFor makes sure the process has exited and freed the port
			// before the next test starts.
			feed.destroy();
			feed.waitFor();
		}
	}

	/** The feed stand-in, run as the README runs it, serving the file on this machine. */
	private static Process startFeed(File file) throws Exception {
		Process feed = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/feed/FeedServer.java",
				String.valueOf(FEED_PORT), file.getPath()).inheritIO().start();
		// Tries a TCP connect up to 300 times at 100 ms intervals, about 30 seconds, and returns
		// as soon as the server accepts a connection.
		for (int i = 0; i < 300; i++) {
			try (Socket socket = new Socket("127.0.0.1", FEED_PORT)) {
				return feed;
			} catch (java.io.IOException notYet) {
				Thread.sleep(100);
			}
		}
		feed.destroy();
		throw new IllegalStateException("the feed stand-in did not start");
	}
}
