/*
 * Runs the news screens against a local server, starting from the seeded main screen. It covers
 * subcategory and source pages, the page picker, a source with no pages, a failing feed, top news,
 * the article screen with its image and share rules, and the article pager. startNext checks which
 * activity a tap started and builds it from that intent, and page reaches a ListView inside the
 * pager.
 */
package com.oblevel.kmtai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.oblevel.kmtai.TestSupport.Server;
import com.oblevel.kmtai.db.KmtaiDAO;
import com.oblevel.kmtai.news.NewsDetailPagerActivity;
import com.oblevel.kmtai.util.KmtaiHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * News: pages by subcategory and by source with the page picker, top news, the article screen and
 * the article pager, all fed by a local server.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {

	/**
	 * The %s takes the picture's address on the local server. Navigation and footer blocks sit
	 * around the article block holding the heading, two paragraphs and the picture.
	 */
	private static final String ARTICLE = "<html><head><title>x</title></head><body><div id=\"nav\"><a href=\"/\">முகப்பு</a></div>"
			+ "<div id=\"article\"><h1>மழை</h1>"
			+ "<p>சென்னையில் இன்று காலை முதல் பலத்த மழை பெய்து வருகிறது. பல இடங்களில் சாலைகளில் தண்ணீர் தேங்கியுள்ளது, போக்குவரத்து பாதிக்கப்பட்டுள்ளது.</p>"
			+ "<img src=\"%s\" width=\"400\" height=\"300\">"
			+ "<p>வானிலை ஆய்வு மையம் அடுத்த இரண்டு நாட்களுக்கு கனமழை தொடரும் என்று தெரிவித்துள்ளது. மக்கள் பாதுகாப்பாக இருக்குமாறு கேட்டுக்கொள்ளப்பட்டுள்ளனர்.</p>"
			+ "</div><div id=\"footer\">© 2014</div></body></html>";

	private Server server;

	@Before
	public void setUp() throws Exception {
		// Each test starts its own server and stops it in tearDown, so registered paths and hit
		// counts begin empty.
		server = TestSupport.serveLinks();
	}

	@After
	public void tearDown() {
		server.stop();
		// The proxy properties are JVM-wide and would send later tests' requests to a server that
		// has stopped.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	private Activity startMain() {
		return Robolectric.buildActivity(KmMainActivity.class).setup().get();
	}

	/**
	 * The started activity's intent is taken as it was recorded, so the new screen gets the same
	 * extras the tap put in.
	 */
	private <T extends Activity> T startNext(Activity from, Class<T> type) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(type, next).setup().get();
	}

	/**
	 * A null view is enough, because the click handlers read only the position.
	 */
	private static void tapRow(ListView list, int position) {
		list.performItemClick(null, position, position);
	}

	// the pager adds the current page first, then its neighbour
	private static ListView page(Activity news, int index) {
		return (ListView) ((ViewPager) news.findViewById(R.id.pager)).getChildAt(index).findViewById(R.id.listnews);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void bySubcategoryListsOnePagePerLinkAndFollowsThePage() throws Exception {
		// The first subcategory has two addresses at one publisher, and its second page is at
		// another publisher.
		server.put("/rss.dinamalar.com/?cat=ara1", TestSupport.rss("முதல் செய்தி", "http://x/1"))
				.put("/rss.dinamalar.com/?cat=ara2", TestSupport.rss("இரண்டாம் செய்தி", "http://x/2"))
				.put("/www.dinamani.com/rss/tamilnadu.xml", TestSupport.rss("மூன்றாம் செய்தி", "http://x/3"));
		Activity main = startMain();
		// a category header opens nothing
		tapRow((ListView) main.findViewById(R.id.list), 0);
		assertNull(shadowOf(main).getNextStartedActivity());
		// Row 1 is the first subcategory under the first header.
		tapRow((ListView) main.findViewById(R.id.list), 1);
		KmtaiNewsActivity news = startNext(main, KmtaiNewsActivity.class);

		// The counter is one-based, with one page for each feed link of the subcategory.
		assertEquals("1 of 2", text(news, R.id.pageNumber));
		assertEquals(KmtaiHelper.GetTamilUnicode("தமிழகம்"), text(news, R.id.tvNewsListPageTitle1));
		assertEquals(KmtaiHelper.GetTamilUnicode("தினமலர்"), text(news, R.id.tvNewsListPageTitle2));
		// Feeds load asynchronously, so the test waits for both items to arrive.
		ListView first = page(news, 0);
		TestSupport.waitFor(() -> first.getAdapter() != null && first.getAdapter().getCount() == 2);
		// both addresses of the link are read, in order
		assertEquals("முதல் செய்தி", ((KmtaiDTO) first.getAdapter().getItem(0)).getTitle());
		assertEquals("இரண்டாம் செய்தி", ((KmtaiDTO) first.getAdapter().getItem(1)).getTitle());
		// The item keeps the publisher's name unconverted. Only the title views are converted.
		assertEquals("தினமலர்", ((KmtaiDTO) first.getAdapter().getItem(0)).getFeedSource());

		((ViewPager) news.findViewById(R.id.pager)).setCurrentItem(1);
		// Moving the pager updates the counter and the publisher title to the new page's link.
		assertEquals("2 of 2", text(news, R.id.pageNumber));
		assertEquals(KmtaiHelper.GetTamilUnicode("தினமணி"), text(news, R.id.tvNewsListPageTitle2));
	}

	@Test
	public void bySourceShowsThePickerAtOnceAndAPickMovesThePager() throws Exception {
		Activity main = startMain();
		// This switches the same list to sources, so row 0 is now the first source and not a
		// header.
		main.findViewById(R.id.btnSources).performClick();
		tapRow((ListView) main.findViewById(R.id.list), 0);
		KmtaiNewsActivity news = startNext(main, KmtaiNewsActivity.class);
		// The picker is shown through a fragment transaction, which only runs once the main looper
		// is idle.
		shadowOf(Looper.getMainLooper()).idle();

		// newFragment is the tag the news screen gives the picker, which opens unasked when pages
		// are by source.
		Dialog picker = ((DialogFragment) news.getFragmentManager().findFragmentByTag("newFragment")).getDialog();
		assertTrue(picker.isShowing());
		ListView names = ((AlertDialog) picker).getListView();
		// Three pages for this source, named by their categories in converted form.
		assertEquals(3, names.getAdapter().getCount());
		assertEquals(KmtaiHelper.GetTamilUnicode("முக்கிய செய்திகள்"), names.getAdapter().getItem(0));
		assertEquals(KmtaiHelper.GetTamilUnicode("விளையாட்டுச் செய்திகள்"), names.getAdapter().getItem(2));

		// Tapping row 2 reaches returnValue(2). That moves the pager to index 2, so the counter
		// reads 3 of 3.
		tapRow(names, 2);
		assertEquals(2, ((ViewPager) news.findViewById(R.id.pager)).getCurrentItem());
		assertEquals("3 of 3", text(news, R.id.pageNumber));
		assertEquals(KmtaiHelper.GetTamilUnicode("விளையாட்டுச் செய்திகள்"), text(news, R.id.tvNewsListPageTitle1));
	}

	@Test
	public void aPublisherWithoutNewsCategoriesOpensWithNoPages() throws Exception {
		KmtaiDAO dao = new KmtaiDAO(RuntimeEnvironment.getApplication());
		dao.open();
		// The insert adds an active source numbered 7 and one type 1 link for it, with 'x' as its
		// address.
		dao.updateSourcesOnSynch("20150101;INSERT INTO T_SOURCE (CD_SOURCE, CD_ACTIVE, NM_SOURCE) VALUES (7, 1, 'புதியது');"
				+ "INSERT INTO T_LINKS (ID_LINK, DTTM_LAST_UPDATE, CD_TYPE, CD_SOURCE, CD_CATEGORY, LINK) VALUES (10, 1, 1, 7, 1, 'x')", null);
		dao.close();
		Activity main = startMain();
		main.findViewById(R.id.btnSources).performClick();
		// Row 2 of the source list is expected to be the source just inserted.
		tapRow((ListView) main.findViewById(R.id.list), 2);
		KmtaiNewsActivity news = startNext(main, KmtaiNewsActivity.class);
		// The screen still opens, but its pager has zero pages.
		assertEquals(0, ((ViewPager) news.findViewById(R.id.pager)).getAdapter().getCount());
	}

	@Test
	public void leavingAScreenWhileItLoadsClosesItsDialog() throws Exception {
		Activity main = startMain();
		tapRow((ListView) main.findViewById(R.id.list), 1);
		// This intent is kept and not started here. The top news intent below is taken the same
		// way.
		Intent pages = shadowOf(main).getNextStartedActivity();
		main.findViewById(R.id.btnTopNews).performClick();
		Intent top = shadowOf(main).getNextStartedActivity();
		KmtaiDTO item = new KmtaiDTO();
		item.setRssFeedUrl(server.url("/p1"));
		// The article intents point at /p1. The pager gets its items as an Object array, the form
		// NewsDetailPagerActivity reads from news_list.
		TestSupport.leaveWhileLoading(pages, top,
				new Intent(main, NewsDetailActivity.class).putExtra("news_dto", item),
				new Intent(main, NewsDetailPagerActivity.class).putExtra("news_list", new Object[] { item }));
	}

	@Test
	public void aFeedThatFailsLeavesAnEmptyPageAndClosesTheDialog() throws Exception {
		Activity main = startMain();
		tapRow((ListView) main.findViewById(R.id.list), 2);
		KmtaiNewsActivity news = startNext(main, KmtaiNewsActivity.class);
		// Row 2 is the second subcategory, and its feed path has no registered body. The test
		// waits for that single request and for the loading dialog to close.
		TestSupport.waitFor(() -> server.hits("/rss.dinamalar.com/?cat=ind1") == 1
				&& !ShadowDialog.getLatestDialog().isShowing());

		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading instanceof ProgressDialog);
		assertFalse(loading.isShowing());
		// The failed page gets an adapter with no rows rather than none.
		ListAdapter rows = page(news, 0).getAdapter();
		assertEquals(0, rows.getCount());
	}

	@Test
	public void topNewsListsTheItemsOfTheFirstPageAddresses() throws Exception {
		// Top news reads absolute addresses, so the proxy properties send those requests to the
		// local server. There they are keyed by the full address, unlike the host-prefixed paths
		// the other tests use.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		server.put("http://rss.dinamalar.com/?cat=ara1", TestSupport.rss("முதல் செய்தி", "http://x/1"))
				.put("http://rss.dinamalar.com/?cat=pu1", TestSupport.rss("இரண்டாம் செய்தி", "http://x/2"));
		Activity main = startMain();
		main.findViewById(R.id.btnTopNews).performClick();
		Activity top = startNext(main, NewsActivity.class);
		ListView list = (ListView) top.findViewById(R.id.newslist);
		TestSupport.waitFor(() -> list.getAdapter() != null);

		// Two items, one from each of the two addresses.
		assertEquals(2, list.getAdapter().getCount());
		// the ad stand-in leaves the list its room on the screen
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(list.getHeight() > 0);
		KmtaiDTO first = (KmtaiDTO) list.getAdapter().getItem(0);
		assertEquals("முதல் செய்தி", first.getTitle());
		// The item's source is the string resource, not a name read from the feed.
		assertEquals(top.getString(R.string.dinamalar), first.getFeedSource());
		// getView with no recycled row builds a fresh row to check the converted title.
		TextView title = (TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.txtItemTitle);
		assertEquals(KmtaiHelper.GetTamilUnicode("இரண்டாம் செய்தி"), title.getText().toString());
	}

	private NewsDetailActivity openArticle(Intent intent) throws Exception {
		NewsDetailActivity article = Robolectric.buildActivity(NewsDetailActivity.class, intent).setup().get();
		// the text task reads the page, then the image task reads it again
		TestSupport.waitFor(() -> server.hits("/p1") == 2 && text(article, R.id.tvNewsContent).length() > 0);
		TestSupport.waitFor(() -> server.hits("/pic.png") > 0);
		return article;
	}

	@Test
	public void articleShowsItsTextLoadsItsImageOnlyWhenAllowedAndShares() throws Exception {
		// The feed item links to /p1. The picture's bytes come from one of the app's drawables, so
		// it decodes as a real image.
		server.put("/rss.dinamalar.com/?cat=ara1", TestSupport.rss("மழை", server.url("/p1")))
				.put("/p1", String.format(ARTICLE, server.url("/pic.png")))
				.put("/pic.png", java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("src/main/res/drawable/btn_home.png")));
		Activity main = startMain();
		tapRow((ListView) main.findViewById(R.id.list), 1);
		KmtaiNewsActivity news = startNext(main, KmtaiNewsActivity.class);
		ListView first = page(news, 0);
		TestSupport.waitFor(() -> first.getAdapter() != null && first.getAdapter().getCount() > 0);
		tapRow(first, 0);
		Intent intent = shadowOf(news).getNextStartedActivity();

		// Image downloads are off by default and Wi-Fi is not flagged, so this first opening
		// should not fetch the picture.
		NewsDetailActivity article = openArticle(intent);
		assertEquals("மழை", text(article, R.id.tvFeedTitle));
		assertTrue(text(article, R.id.tvNewsContent).contains(KmtaiHelper.GetTamilUnicode("சென்னையில் இன்று காலை முதல் பலத்த மழை")));
		// No request reached the picture, and the image view stays empty.
		assertEquals(0, server.hits("/pic.png"));
		assertNull(((ImageView) article.findViewById(R.id.imgViewFeed)).getDrawable());

		// The share button starts a chooser, whose EXTRA_INTENT holds the text: title, a space,
		// the page address, then the suffix.
		article.findViewById(R.id.imgBtnViewShare).performClick();
		Intent share = shadowOf(article).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("மழை " + server.url("/p1") + article.getString(R.string.app_name_on_share),
				share.getStringExtra(Intent.EXTRA_TEXT));

		((KmtaiApplication) RuntimeEnvironment.getApplication()).setDownloadImageEnabled(true);
		// With downloads switched on, a fresh screen fetches the picture once and shows it.
		assertNotNull(((ImageView) openArticle(intent).findViewById(R.id.imgViewFeed)).getDrawable());
		assertEquals(1, server.hits("/pic.png"));

		((KmtaiApplication) RuntimeEnvironment.getApplication()).setDownloadImageEnabled(false);
		// Downloads are off again, but the Wi-Fi flag that KmtaiApplication reads is now true.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("isWifiEnabled", true).commit();
		// The picture is fetched a second time, so either switch on its own is enough to load it.
		assertNotNull(((ImageView) openArticle(intent).findViewById(R.id.imgViewFeed)).getDrawable());
		assertEquals(2, server.hits("/pic.png"));
	}

	@Test
	public void articlePagerShowsOnePagePerItem() throws Exception {
		server.put("/p1", String.format(ARTICLE, server.url("/pic.png")));
		// Two items are made, but only /p1 is served. The checks below read only the first page.
		Object[] items = new Object[2];
		for (int i = 0; i < items.length; i++) {
			KmtaiDTO dto = new KmtaiDTO();
			dto.setTitle("செய்தி " + i);
			dto.setRssFeedUrl(server.url("/p" + (i + 1)));
			items[i] = dto;
		}
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewsDetailPagerActivity.class)
				.putExtra("news_list", items);
		Activity pager = Robolectric.buildActivity(NewsDetailPagerActivity.class, intent).setup().get();
		// The pager's first child is the first item's page, because the current page is added
		// first.
		android.view.View first = ((ViewPager) pager.findViewById(R.id.pager)).getChildAt(0);
		TextView content = (TextView) first.findViewById(R.id.tvNewsContent);
		TestSupport.waitFor(() -> content.getText().length() > 0);

		// The title comes from the item itself and the text from its /p1 page.
		assertEquals("செய்தி 0", ((TextView) first.findViewById(R.id.tvFeedTitle)).getText().toString());
		assertTrue(content.getText().toString().contains("வானிலை ஆய்வு மையம்"));
	}
}
