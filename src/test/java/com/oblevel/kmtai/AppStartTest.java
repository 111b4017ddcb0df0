package com.oblevel.kmtai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app from its launcher: the splash shows the app name, hands over to the main screen
 * after two seconds, and the main screen lists the seeded categories. Prints what it lists.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.resetDatabase();
	}

	@Test
	public void splashOpensMainScreenWithSeededLists() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.oblevel.kmtai");
		Activity splash = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
				.setup().get();
		TextView title = (TextView) splash.findViewById(R.id.tvSplashTitle);
		// the app name in the Bamini encoding that the splash typeface draws
		assertEquals("jkpo; nra;jpfs;", title.getText().toString());
		System.out.println("Splash: " + splash.getString(R.string.app_name));

		ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(KmMainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());

		Activity main = Robolectric.buildActivity(KmMainActivity.class, next).setup().get();
		ListAdapter rows = ((ListView) main.findViewById(R.id.list)).getAdapter();
		System.out.println("Main screen:");
		StringBuilder shown = new StringBuilder();
		for (int i = 0; i < rows.getCount(); i++) {
			// a header row has no item: its category is the one of the row under it
			FeedCatDTO row = (FeedCatDTO) rows.getItem(i);
			shown.append(row == null ? ((FeedCatDTO) rows.getItem(i + 1)).getCatName() : "    " + row.getSubCatName())
					.append('\n');
		}
		System.out.print(shown);
		assertEquals("செய்திகள்\n    தமிழகம்\n    இந்தியா\nவிளையாட்டு\n    கிரிக்கெட்\n", shown.toString());
	}
}
