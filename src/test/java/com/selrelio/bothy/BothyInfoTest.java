/*
 * Checks the Info screen. On a normal screen each of three tabs shows one string resource in
 * InfoFragmentContainer. On a large screen all three texts appear together with no tabs. The
 * selected tab survives a rotation but goes back to the first tab once the activity is finished
 * and built again.
 */
package com.selrelio.bothy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.actionbarsherlock.app.ActionBar;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The Info screen. */
@RunWith(RobolectricTestRunner.class)
public class BothyInfoTest {

	private static List<String> shown(BothyInfo info) {
		// Idles the main looper so that the fragment for the newly selected tab is attached before
		// its texts are read.
		shadowOf(Looper.getMainLooper()).idle();
		return AppTestSupport.texts(info.findViewById(R.id.InfoFragmentContainer));
	}

	@Test
	public void eachTabShowsItsText() {
		BothyInfo info = Robolectric.buildActivity(BothyInfo.class).setup().get();
		ActionBar bar = info.getSupportActionBar();
		assertEquals(3, bar.getTabCount());
		String[] tabs = { "Coverage", "Bothy Code", "EULA" };
		int[] texts = { R.string.coverage_text, R.string.bothy_code_text, R.string.terms_text };
		for (int i = 0; i < 3; i++) {
			bar.setSelectedNavigationItem(i);
			assertEquals(tabs[i], bar.getTabAt(i).getText());
			// Exactly one text must show at a time, so the previous tab's fragment has to be gone.
			assertEquals(Arrays.asList(info.getString(texts[i])), shown(info));
		}
	}

	@Test
	@Config(qualifiers = "large")
	public void aLargeScreenShowsAllThreeTextsAtOnce() {
		BothyInfo info = Robolectric.buildActivity(BothyInfo.class).setup().get();
		// Standard navigation means there are no tabs. The texts are read from the whole content
		// view and must come in coverage, bothy code, EULA order.
		assertEquals(ActionBar.NAVIGATION_MODE_STANDARD, info.getSupportActionBar().getNavigationMode());
		assertEquals(Arrays.asList(info.getString(R.string.coverage_text), info.getString(R.string.bothy_code_text), info.getString(R.string.terms_text)),
				AppTestSupport.texts(info.getWindow().getDecorView().findViewById(android.R.id.content)));
	}

	@Test
	public void theChosenTabIsKeptOverARotationAndForgottenWhenTheScreenIsFinished() {
		ActivityController<BothyInfo> controller = Robolectric.buildActivity(BothyInfo.class).setup();
		controller.get().getSupportActionBar().setSelectedNavigationItem(2);

		controller = AppTestSupport.rotate(controller, BothyInfo.class);
		assertEquals(2, controller.get().getSupportActionBar().getSelectedNavigationIndex());
		assertEquals(Arrays.asList(controller.get().getString(R.string.terms_text)), shown(controller.get()));

		// After a real finish the next instance starts on tab 0, which shows the coverage text.
		controller.get().finish();
		controller.pause().stop().destroy();
		BothyInfo again = Robolectric.buildActivity(BothyInfo.class).setup().get();
		assertEquals(0, again.getSupportActionBar().getSelectedNavigationIndex());
		assertTrue(shown(again).get(0).startsWith("The bundled list covers"));
	}
}
