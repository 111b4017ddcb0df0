/*
 * Robolectric tests for the settings screen, the publisher editor, the connectivity receiver and
 * the source-sync and link queries of KmtaiDAO. Every test starts from a fresh database, because
 * setUp clears the DbHelper singleton. The openSettings and tap helpers drive the screens the way
 * a user would: a click on a view or list row, and the activity it starts is read back from the
 * Robolectric shadow. The DAO tests open the DAO themselves and close it in a finally block, so a
 * failed assertion still releases the database.
 */
package com.oblevel.kmtai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.oblevel.kmtai.db.KmtaiDAO;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Settings: the image switch, the publisher lists and their effect on the main screen, the Wi-Fi
 * flag, the dated source sync, and the links read for the lists.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private KmtaiApplication app;

	@Before
	public void setUp() throws Exception {
		// Clearing the singleton makes the next DbHelper lookup build a new helper for this test's
		// application, so data written by one test never reaches the next.
		TestSupport.resetDatabase();
		app = (KmtaiApplication) RuntimeEnvironment.getApplication();
	}

	private ListView openSettings(Activity main) {
		main.findViewById(R.id.btnSettings).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		KmtaiSettings settings = Robolectric.buildActivity(KmtaiSettings.class, intent).setup().get();
		// Runs the work queued during activity setup, so the list is filled before it is returned.
		shadowOf(Looper.getMainLooper()).idle();
		return settings.getListView();
	}

	/**
	 * Clicks one row and returns the activity it started, or null when the click starts none, as
	 * with the image toggle in row 0.
	 */
	private static Intent tap(ListView list, int position) {
		// The row view comes straight from the adapter, and the position also serves as the item
		// id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		return shadowOf((Activity) list.getContext()).getNextStartedActivity();
	}

	@Test
	public void settingsSwitchImagesAndOpenEachPublisherType() {
		ListView settings = openSettings(Robolectric.buildActivity(KmMainActivity.class).setup().get());
		// Image download begins disabled, and each tap on row 0 flips it.
		assertFalse(app.isDownloadImageEnabled());
		tap(settings, 0);
		assertTrue(app.isDownloadImageEnabled());
		tap(settings, 0);
		assertFalse(app.isDownloadImageEnabled());

		// Rows 1 to 3 each open the publisher editor, with publisher_type equal to the row number.
		for (int type = 1; type <= 3; type++) {
			Intent publishers = tap(settings, type);
			assertEquals(KmtaiViewEditPublishers.class.getName(), publishers.getComponent().getClassName());
			assertEquals(type, publishers.getIntExtra("publisher_type", 0));
		}
	}

	@Test
	public void aPublisherSwitchedOffLeavesTheMainScreen() {
		ActivityController<KmMainActivity> mainController = Robolectric.buildActivity(KmMainActivity.class).setup();
		KmMainActivity main = mainController.get();
		main.findViewById(R.id.btnSources).performClick();
		ListView sources = (ListView) main.findViewById(R.id.list);
		assertEquals(2, sources.getAdapter().getCount());

		Intent intent = tap(openSettings(main), 1);
		ListView publishers = (ListView) Robolectric.buildActivity(KmtaiViewEditPublishers.class, intent).setup().get()
				.findViewById(R.id.list);
		assertEquals(2, publishers.getAdapter().getCount());
		// A null convertView makes the adapter build a fresh row, so the checkbox shows the
		// current state; the lookup is repeated after the tap for the same reason.
		CheckBox first = (CheckBox) publishers.getAdapter().getView(0, null, publishers).findViewById(R.id.chkActive);
		assertTrue(first.isChecked());
		tap(publishers, 0);
		first = (CheckBox) publishers.getAdapter().getView(0, null, publishers).findViewById(R.id.chkActive);
		assertFalse(first.isChecked());

		// Pausing and resuming the main screen makes it reload its sources, which drops the count
		// from 2 to 1.
		mainController.pause().resume();
		assertEquals(1, sources.getAdapter().getCount());
		assertEquals("தினமணி", ((FeedSourceDTO) sources.getAdapter().getItem(0)).getSourceName());
	}

	@Test
	public void headedListsOfNothingShowOneBlankRow() {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		ListView list = new ListView(host);
		for (BaseAdapter empty : new BaseAdapter[] { new KmtaiListWithHeaderAdapter(host, new ArrayList<Object>(), host, 1),
				new KmtaiListCatSourceAdapter(host, new ArrayList<Object>(), host) }) {
			assertEquals(1, empty.getCount());
			// An empty list still yields one row, and its title is blank.
			assertEquals("", ((TextView) empty.getView(0, null, list).findViewById(R.id.txtItemTitle)).getText().toString());
		}
	}

	@Test
	public void connectivityChangesStoreWhetherTheNetworkIsWifi() {
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		for (int type : new int[] { ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE }) {
			// A connected, available network of the given type with subtype 0 becomes the active
			// one before the broadcast.
			shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
					NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
			app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
			// The receiver runs only when the looper is idled, so the flag is checked after this
			// call.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(type == ConnectivityManager.TYPE_WIFI, app.isWifiEnabled());
		}
	}

	@Test
	public void syncAppliesOnlyNewerDatedContent() {
		// %<d reuses the one argument, so formatting with 7 adds source 7 and link 7 of type 2 for
		// that source.
		String addSource = "INSERT INTO T_SOURCE (CD_SOURCE, CD_ACTIVE, NM_SOURCE) VALUES (%d, 1, 'புதியது');"
				+ "INSERT INTO T_LINKS (ID_LINK, DTTM_LAST_UPDATE, CD_TYPE, CD_SOURCE, CD_CATEGORY, LINK) VALUES (%<d, 1, 2, %<d, 3, 'page');";
		KmtaiDAO dao = new KmtaiDAO(app);
		dao.open();
		try {
			// Each script begins with a yyyymmdd date and a semicolon.
			dao.updateSourcesOnSynch("20150101;" + String.format(addSource, 7), "20150101;DELETE FROM T_SOURCE WHERE CD_SOURCE = 3;");
			assertEquals(20150101, dao.getSourceLastUpdate());
			assertEquals(2, dao.retrieveAllSourcesByType(2).size());
			assertEquals(7, dao.retrieveAllSourcesByType(2).get(1).getSourceIndex());

			dao.updateSourcesOnSynch("20150101;" + String.format(addSource, 8), null);
			dao.updateSourcesOnSynch("20141231;" + String.format(addSource, 9), null);
			dao.updateSourcesOnSynch("undated;" + String.format(addSource, 10), null);
			// Scripts dated the same day, an earlier day, or with no readable date add nothing,
			// and the stored date stays 20150101.
			assertEquals(2, dao.retrieveAllSourcesByType(2).size());
			assertEquals(20150101, dao.getSourceLastUpdate());
		} finally {
			dao.close();
		}
	}

	@Test
	public void linksByCategoryAndFacebookLinksAreReadFromTheirRows() {
		KmtaiDAO dao = new KmtaiDAO(app);
		dao.open();
		try {
			// Category 2 is expected to return the two sport feeds from the seeded rows.
			List<FeedLinkDTO> sport = dao.retrieveNewsLinksByCategory(2);
			assertEquals(2, sport.size());
			assertEquals("http://rss.dinamalar.com/?cat=spt1", sport.get(0).getFeedUrl());
			assertEquals(2, sport.get(1).getCdSource());

			List<FeedLinkDTO> pages = dao.retrieveFbLinks();
			assertEquals(2, pages.size());
			assertEquals("vikatanweb", pages.get(0).getFeedUrl());
			assertEquals(3, pages.get(0).getCdCategory());
		} finally {
			dao.close();
		}
	}
}
