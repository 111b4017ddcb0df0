/*
 * Tests the post detail screen, its share intent and the post list rows, using posts built in code
 * rather than fetched. Each test runs with the default time zone set to UTC and restored
 * afterwards, so the formatted post times do not depend on the machine. share starts the detail
 * screen as its host would and returns the send intent that the chooser wraps.
 */
package com.oblevel.kmtai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mayuonline.tamilandroidunicodeutil.TamilUtil;
import com.oblevel.kmtai.fb.FbFeedDTO;
import com.oblevel.kmtai.fb.FbFeedDetailActivity;
import com.oblevel.kmtai.fb.FbFeedListAdapter;
import com.oblevel.kmtai.util.KmtaiHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Facebook posts: the post screen as its host starts it, its share rule, and the post rows.
 */
@RunWith(RobolectricTestRunner.class)
public class FbTest {

	/**
	 * The message holds a link, which the detail screen must turn into a clickable URL.
	 */
	private static final String MESSAGE = "புதிய செய்தி http://127.0.0.1/post";
	private TimeZone zone;

	@Before
	public void setUp() {
		// The default zone is JVM-wide, so it is saved here and put back in tearDown to keep other
		// tests unaffected.
		zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(zone);
	}

	/**
	 * objectId is null for a plain post, and set when a row should show a picture.
	 */
	private static FbFeedDTO post(String message, String objectId) {
		FbFeedDTO dto = new FbFeedDTO();
		dto.setFeedMessage(message);
		// an afternoon hour, in 24-hour form
		dto.setDtFeed("2014-05-06T12:30:00+0000");
		dto.setObjectId(objectId);
		return dto;
	}

	/** Opens the post screen, taps share and returns what the chooser was given. */
	private static Intent share(FbFeedDTO dto, Bitmap picture) {
		// The has-picture flag is derived from the bitmap, so a null picture means the screen gets
		// no image to share.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FbFeedDetailActivity.class)
				.putExtra("fb_feed_dto", dto).putExtra("fb_feed_has_bmp", picture != null).putExtra("fb_feed_img", picture);
		Activity screen = Robolectric.buildActivity(FbFeedDetailActivity.class, intent).setup().get();
		screen.findViewById(R.id.imgBtnViewShare).performClick();
		// The started activity is a chooser, and the intent it offers is carried in its
		// EXTRA_INTENT extra.
		return shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
	}

	@Test
	public void postScreenShowsTheConvertedMessageWithLinksAndTheDate() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FbFeedDetailActivity.class)
				.putExtra("fb_feed_dto", post(MESSAGE, null));
		Activity screen = Robolectric.buildActivity(FbFeedDetailActivity.class, intent).setup().get();

		TextView message = (TextView) screen.findViewById(R.id.tvFeedContent);
		// The shown text is converted for the Tamil typeface, but the link is still found in it
		// and kept as its original address.
		assertEquals(KmtaiHelper.GetTamilUnicode(MESSAGE), message.getText().toString());
		assertEquals("http://127.0.0.1/post", message.getUrls()[0].getURL());
		// The +0000 time is shown as 12:30 in 24-hour form under the UTC default.
		assertEquals("06-May-2014 12:30:00", ((TextView) screen.findViewById(R.id.txtFeedDate)).getText().toString());
		assertEquals(KmtaiHelper.GetTamilUnicode(screen.getString(R.string.title_fb_feed_detail)),
				((TextView) screen.findViewById(R.id.tvFbFeedTitle)).getText().toString());
		// No picture flag was sent, so the picture view is hidden.
		assertEquals(View.GONE, screen.findViewById(R.id.imgViewFeed).getVisibility());

		screen.findViewById(R.id.imgBtnViewShare).performClick();
		Intent shared = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// Sharing uses the original message, not the converted text, followed by the app's share
		// suffix.
		assertEquals(MESSAGE + screen.getString(R.string.app_name_on_share), shared.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void shareSendsThePictureOnlyWithAShortMessage() {
		// A 4×4 bitmap is enough to give the screen a picture to write out.
		Bitmap picture = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		String suffix = RuntimeEnvironment.getApplication().getString(R.string.app_name_on_share);

		// With no picture, the share is plain text with no stream.
		Intent textOnly = share(post("வணக்கம்", null), null);
		assertEquals("text/plain", textOnly.getType());
		assertNull(textOnly.getParcelableExtra(Intent.EXTRA_STREAM));

		Intent withPicture = share(post("வணக்கம்", null), picture);
		assertEquals("*/*", withPicture.getType());
		assertEquals("வணக்கம்" + suffix, withPicture.getStringExtra(Intent.EXTRA_TEXT));
		Uri file = withPicture.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("kmtai_share_image.png", file.getLastPathSegment());
		assertTrue(new File(file.getPath()).length() > 0);

		// This message is longer and also carries a link. Even with a picture, it is shared as
		// plain text alone.
		Intent longMessage = share(post(MESSAGE + " மேலும் விவரங்கள்", null), picture);
		assertEquals("text/plain", longMessage.getType());
		assertNull(longMessage.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void rowsCutLongMessagesAndShowPicturesOnlyForObjects() {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		StringBuilder longMessage = new StringBuilder();
		// Each added word is six characters, so the loop stops at 252, which is over the 200 the
		// rows keep.
		while (longMessage.length() < 250) {
			longMessage.append("தமிழ் ");
		}
		ArrayList<FbFeedDTO> posts = new ArrayList<FbFeedDTO>();
		posts.add(post("வணக்கம்", null));
		posts.add(post(longMessage.toString(), "42"));
		FbFeedListAdapter adapter = new FbFeedListAdapter(host, posts, host);
		ListView parent = new ListView(host);

		View shortRow = adapter.getView(0, null, parent);
		// Rows convert with mode 1 of TamilUtil, not with KmtaiHelper, which uses mode 0.
		assertEquals(TamilUtil.convertToTamil(1, "வணக்கம்"), ((TextView) shortRow.findViewById(R.id.txtItemSummary)).getText().toString());
		assertEquals("06-May-2014 12:30:00", ((TextView) shortRow.findViewById(R.id.txtFeedDate)).getText().toString());
		// A post with no objectId and no picture gets no picture view.
		assertEquals(View.GONE, shortRow.findViewById(R.id.imgFeedPic).getVisibility());

		// The picture is set before the row is built, since getView reads it when it binds.
		posts.get(1).setBmpImgFeed(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
		View longRow = adapter.getView(1, null, parent);
		// Only the first 200 characters are kept, followed by eight dots, and that cut text is
		// then converted.
		assertEquals(TamilUtil.convertToTamil(1, longMessage.substring(0, 200) + "........"),
				((TextView) longRow.findViewById(R.id.txtItemSummary)).getText().toString());
		assertEquals(View.VISIBLE, longRow.findViewById(R.id.imgFeedPic).getVisibility());

		// the row, recycled for a post whose picture has not come yet, shows no other's picture
		posts.add(post("வணக்கம்", "43"));
		// Post 43 has an objectId but no bitmap yet, so binding it into the row that showed post
		// 42's picture must clear that picture.
		adapter.getView(2, longRow, parent);
		assertNull(((ImageView) longRow.findViewById(R.id.imgFeedPic)).getDrawable());
	}
}
