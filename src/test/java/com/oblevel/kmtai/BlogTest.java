/*
 * Runs the blog screens against a local server that serves one Atom feed and the pages its entries
 * link to. openBlog reaches the feed through the main screen's blog list, and openEntry starts the
 * detail screen from whatever intent a tap produces. Further tests cover the list's
 * pull-to-refresh, leaving the screen while it loads, and how an entry's content is laid out with
 * image downloads switched on and off.
 */
package com.oblevel.kmtai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.oblevel.kmtai.TestSupport.Server;
import com.oblevel.kmtai.blog.BlogDetailActivity;
import com.oblevel.kmtai.blog.BlogFeedActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Blogs: the Atom entries of a blog from the main screen's blog list, and the entry screen with
 * and without images.
 */
@RunWith(RobolectricTestRunner.class)
public class BlogTest {

	/**
	 * The path begins with the blog's host name, which is where the seeded blog link is served on
	 * the local server.
	 */
	private static final String FEED_PATH = "/tamilkavithaigal.blogspot.com/feeds/posts/default";

	private Server server;
	private String feed;

	@Before
	public void setUp() throws Exception {
		server = TestSupport.serveLinks();
		// The HTML is escaped so it survives as the text of the Atom content element, which is
		// declared type='html'. After parsing it reads paragraph, image, paragraph, and each piece
		// becomes its own view in the entry screen.
		String content = "&lt;p&gt;முதல் பத்தி&lt;/p&gt;&lt;img src=\"" + server.url("/pic.png")
				+ "\"&gt;&lt;p&gt;இரண்டாம் பத்தி&lt;/p&gt;";
		// The first entry has a replies link and an alternate link, plus a summary and content.
		// The second has only a link without rel and no content, so its screen must fetch its
		// page.
		feed = "<?xml version='1.0' encoding='UTF-8'?><feed xmlns='http://www.w3.org/2005/Atom'><title>t</title>"
						+ "<entry><title>மழைக் கவிதை</title><updated>2014-06-06T10:00:00.000+05:30</updated>"
						+ "<summary>மழை</summary><content type='html'>" + content + "</content>"
						+ "<link rel='replies' href='" + server.url("/c1") + "'/><link rel='alternate' href='" + server.url("/b1") + "'/></entry>"
						+ "<entry><title>வெயில் கவிதை</title><updated>2014-06-05T10:00:00.000+05:30</updated>"
						+ "<link href='" + server.url("/b2") + "'/></entry></feed>";
		// Both pages hold the same image and long paragraphs. The second page's text is what the
		// screen falls back to for the entry with no content.
		server.put(FEED_PATH, feed)
				.put("/b1", "<html><body><div><h1>மழை</h1><p>மழைக் காலம் வந்தது. வானம் இருண்டு மேகங்கள் கூடின, இடி முழக்கத்துடன் பெருமழை பெய்தது.</p>"
						+ "<img src=\"" + server.url("/pic.png") + "\" width=\"400\" height=\"300\">"
						+ "<p>ஏரிகள் நிரம்பின, உழவர்கள் மகிழ்ந்தனர். வயல்களில் நாற்று நடும் பணி தொடங்கியது, ஊரெங்கும் பசுமை.</p></div></body></html>")
				.put("/b2", "<html><body><div><h1>வெயில்</h1><p>கோடை வெயில் கொளுத்துகிறது. மரங்களின் நிழல் தேடி மக்கள் ஒதுங்குகின்றனர், தண்ணீர் தேவை அதிகரித்துள்ளது.</p>"
						+ "<p>மாலை நேரத்தில் கடற்கரையில் கூட்டம் அலைமோதுகிறது. குழந்தைகள் மணலில் விளையாடி மகிழ்கின்றனர், காற்று இதமாக வீசுகிறது.</p></div></body></html>");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private ListView openBlog() throws Exception {
		Activity main = Robolectric.buildActivity(KmMainActivity.class).setup().get();
		main.findViewById(R.id.btnBlogs).performClick();
		ListView blogs = (ListView) main.findViewById(R.id.list);
		// a header row, then the blog
		blogs.performItemClick(null, 1, 1);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(BlogFeedActivity.class.getName(), intent.getComponent().getClassName());
		Activity feed = Robolectric.buildActivity(BlogFeedActivity.class, intent).setup().get();
		// The list sits inside the pull-to-refresh widget, and that widget's ListView wraps its
		// adapter with header views.
		ListView entries = ((PullToRefreshListView) feed.findViewById(R.id.pull_refresh_list)).getRefreshableView();
		// Entries load off the main thread, so this waits until the wrapped adapter has rows.
		// Through the wrapping adapter, position 0 is the header and entries start at position 1.
		TestSupport.waitFor(() -> ((HeaderViewListAdapter) entries.getAdapter()).getWrappedAdapter().getCount() > 0);
		return entries;
	}

	/**
	 * entries' context is the feed activity, and that activity records the intent the tap starts.
	 */
	private BlogDetailActivity openEntry(ListView entries, int position) {
		entries.performItemClick(null, position, position);
		Intent intent = shadowOf((Activity) entries.getContext()).getNextStartedActivity();
		return Robolectric.buildActivity(BlogDetailActivity.class, intent).setup().get();
	}

	@Test
	public void blogListShowsTheEntriesAndOpensTheFirst() throws Exception {
		ListView entries = openBlog();
		assertEquals(2, ((HeaderViewListAdapter) entries.getAdapter()).getWrappedAdapter().getCount());
		// The date string is the Atom updated value, unchanged.
		KmtaiDTO first = (KmtaiDTO) entries.getAdapter().getItem(1);
		assertEquals("மழைக் கவிதை", first.getTitle());
		assertEquals(server.url("/b1"), first.getRssFeedUrl());
		assertEquals("2014-06-06T10:00:00.000+05:30", first.getFeedDateAsString());
		assertEquals("மழை", first.getFeedSummary());

		BlogDetailActivity detail = openEntry(entries, 1);
		assertEquals("மழைக் கவிதை", ((TextView) detail.findViewById(R.id.tvFeedTitle)).getText().toString());

		// pulling the list's end up loads the feed again, as it now is
		server.put(FEED_PATH, feed.replace("</feed>", "<entry><title>பனிக் கவிதை</title>"
				+ "<link rel='alternate' href='" + server.url("/b3") + "'/></entry></feed>"));
		// The server now answers with a third entry added after the first two.
		PullToRefreshListView pull = (PullToRefreshListView) ((Activity) entries.getContext()).findViewById(R.id.pull_refresh_list);
		pull(pull);
		TestSupport.waitFor(() -> !pull.isRefreshing());
		assertFalse(pull.isRefreshing());
		// Three rows and not five, so a refresh replaces the list with the feed as it now is, in
		// feed order, rather than appending to it.
		assertEquals(3, ((HeaderViewListAdapter) entries.getAdapter()).getWrappedAdapter().getCount());
		assertEquals("மழைக் கவிதை", ((KmtaiDTO) entries.getAdapter().getItem(1)).getTitle());
		assertEquals("வெயில் கவிதை", ((KmtaiDTO) entries.getAdapter().getItem(2)).getTitle());
		assertEquals("பனிக் கவிதை", ((KmtaiDTO) entries.getAdapter().getItem(3)).getTitle());
	}

	@Test
	public void leavingABlogScreenWhileItLoadsClosesItsDialog() throws Exception {
		ListView entries = openBlog();
		Activity list = (Activity) entries.getContext();
		// Position 2 is the second entry, which has no content, so its detail screen is still
		// loading its page when the test leaves.
		entries.performItemClick(null, 2, 2);
		TestSupport.leaveWhileLoading(list.getIntent(), shadowOf(list).getNextStartedActivity());
	}

	/** A finger down near the widget's bottom edge, up by 300 px in steps, then lifted. */
	private static void pull(View widget) {
		float x = widget.getWidth() / 2f;
		// Starting 10 px above the bottom edge keeps the touch inside the widget. Ten moves of 30
		// px, 20 ms apart, then carry it 300 px up by the time it lifts at 220 ms.
		float y = widget.getHeight() - 10;
		long time = SystemClock.uptimeMillis();
		widget.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int step = 1; step <= 10; step++) {
			widget.dispatchTouchEvent(MotionEvent.obtain(time, time + step * 20, MotionEvent.ACTION_MOVE, x, y - step * 30, 0));
		}
		widget.dispatchTouchEvent(MotionEvent.obtain(time, time + 220, MotionEvent.ACTION_UP, x, y - 300, 0));
	}

	@Test
	public void entryScreenLaysOutPicturesWithImagesOnAndTextOtherwise() throws Exception {
		((KmtaiApplication) RuntimeEnvironment.getApplication()).setDownloadImageEnabled(true);
		// The switch is set on the application object before the list opens, because the list
		// reads it while it loads.
		ListView entries = openBlog();
		// with images on, the list looks up each entry's picture on its page
		KmtaiDTO first = (KmtaiDTO) entries.getAdapter().getItem(1);
		// The picture address comes from the /b1 page, not the feed, and arrives after the rows
		// do, so the test waits for it.
		TestSupport.waitFor(() -> first.getFeedImgUrl() != null);
		assertEquals(server.url("/pic.png"), first.getFeedImgUrl());
		LinearLayout content = (LinearLayout) openEntry(entries, 1).findViewById(R.id.llContent);
		// The first view is text before the img tag, the second is the picture and the third is
		// the text after it, in the app's text colour.
		TextView firstPiece = (TextView) content.getChildAt(0);
		assertTrue(firstPiece.getText().toString().contains("முதல் பத்தி"));
		assertEquals(RuntimeEnvironment.getApplication().getResources().getColor(R.drawable.kmtai_text_color),
				firstPiece.getCurrentTextColor());
		assertTrue(content.getChildAt(1) instanceof ImageView);
		assertTrue(((TextView) content.getChildAt(2)).getText().toString().contains("இரண்டாம் பத்தி"));
		// Exactly one request reaches the picture: the entry screen's own download, made after it
		// lays out the pieces.
		TestSupport.waitFor(() -> server.hits("/pic.png") > 0);
		assertEquals(1, server.hits("/pic.png"));

		((KmtaiApplication) RuntimeEnvironment.getApplication()).setDownloadImageEnabled(false);
		// With images off, the whole content goes into the single text view, including the
		// paragraph after the image.
		BlogDetailActivity asText = openEntry(entries, 1);
		assertEquals(View.VISIBLE, asText.findViewById(R.id.tvNewsContent).getVisibility());
		assertTrue(((TextView) asText.findViewById(R.id.tvNewsContent)).getText().toString().contains("இரண்டாம் பத்தி"));

		BlogDetailActivity noContent = openEntry(entries, 2);
		TextView text = (TextView) noContent.findViewById(R.id.tvNewsContent);
		// The second entry has no content, so the screen fills the text view from its /b2 page
		// once that has loaded.
		TestSupport.waitFor(() -> text.getText().length() > 0);
		assertTrue(text.getText().toString().contains("கோடை வெயில் கொளுத்துகிறது"));
	}
}
