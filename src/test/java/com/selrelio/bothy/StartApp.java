/*
 * Starts BothyActivity under Robolectric with a launcher intent, runs the service it starts
 * against the bundled bothies.json, then walks the action bar tabs, printing each tab's title and
 * content. It ends by re-selecting tab 1 and drawing the whole window into a PNG. After each tab
 * change the main looper is idled, so the views are read only once that change has run.
 */
package com.selrelio.bothy;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.actionbarsherlock.app.ActionBar;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start under Robolectric, as the launcher starts it: prints what the main screen shows
 * and saves it as target/start.png. Run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class StartApp {

	@Test
	public void start() throws Exception {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(RuntimeEnvironment.getApplication(), BothyActivity.class);
		// setup() takes the activity through create, start, post-create, resume and visible, as a
		// real launch does.
		BothyActivity activity = Robolectric.buildActivity(BothyActivity.class, launch).setup().get();
		// The service that the app starts, with the feed stand-in serving the bundled file
		AppTestSupport.runServiceWithFeed(new File("src/main/res/raw/bothies.json"), shadowOf(activity).getNextStartedService());

		System.out.println("Title: " + activity.getTitle());
		ActionBar bar = activity.getSupportActionBar();
		// Tabs go from last to first, so tab 0 is selected last.
		for (int i = bar.getTabCount() - 1; i >= 0; i--) {
			bar.setSelectedNavigationItem(i);
			shadowOf(Looper.getMainLooper()).idle();
			System.out.println("Tab " + i + ": " + bar.getTabAt(i).getText());
			// Tab 1 is read as rows; every other tab is read as the texts inside
			// BothyFragmentContainer.
			List<?> shown = i == 1 ? AppTestSupport.rows(activity) : AppTestSupport.texts(activity.findViewById(R.id.BothyFragmentContainer));
			for (Object line : shown) {
				System.out.println("  " + line);
			}
		}
		bar.setSelectedNavigationItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		View root = activity.getWindow().getDecorView();

		// Measure and layout come first, so that draw uses bounds of 1080 by 1920 pixels, the same
		// size as the bitmap.
		root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 1080, 1920);
		Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and the target folder must already exist,
		// or FileOutputStream throws.
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			// PNG is lossless, so the quality of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Saved target/start.png");
	}
}
