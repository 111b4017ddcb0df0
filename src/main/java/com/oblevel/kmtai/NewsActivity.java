/*
 * Shows news items for category 1, loaded from the feed URLs in a string-array resource, with a
 * banner ad below the list. GetRssFeedTask shows a progress dialog, then downloads and parses each
 * URL off the UI thread with a DOM reader. On completion it appends the items to
 * CustomListViewValuesArr and calls parseRssFeedtoKmtaiDTO. That method binds the adapter and
 * starts a DownloadImageTaskForRss for each item with an image URL; each task stores its bitmap on
 * the item and refreshes the adapter. Tapping an item opens NewsDetailActivity with that item.
 */
package com.oblevel.kmtai;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.oblevel.kmtai.util.KmtaiHelper;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import de.l3s.boilerpipe.BoilerpipeExtractor;
import de.l3s.boilerpipe.BoilerpipeProcessingException;
import de.l3s.boilerpipe.document.Image;
import de.l3s.boilerpipe.extractors.CommonExtractors;
import de.l3s.boilerpipe.sax.ImageExtractor;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class NewsActivity extends Activity implements
		AdapterView.OnItemClickListener {

	private KmtaiListAdapter adapter;
	/**
	 * Shared item list: GetRssFeedTask appends to it on the UI thread, and the adapter is built
	 * over it in parseRssFeedtoKmtaiDTO.
	 */
	private ArrayList<KmtaiDTO> CustomListViewValuesArr;
	private ListView list = null;
	/**
	 * One ImageView is passed to every image task; the tasks only keep it and draw nothing into
	 * it.
	 */
	private ImageView imgFeedTest;
	private RelativeLayout rlForAdView;
	private AdView gadvw;
	/**
	 * Kept so onDestroy can cancel it; stays null for any category other than 1.
	 */
	private GetRssFeedTask getRssFeedTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.news_activity);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		rlForAdView = (RelativeLayout) findViewById(R.id.rlForAdView);
		gadvw = new AdView(this);

		Intent intentVal = getIntent();
		int cdNewsCategory = intentVal.getIntExtra("CD_NEWS_CATEGORY", 0);
		imgFeedTest = new ImageView(getApplicationContext());
		CustomListViewValuesArr = new ArrayList<KmtaiDTO>();
		list = (ListView) findViewById(R.id.newslist);
		list.setOnItemClickListener(this);
		// Only category 1 loads feeds; any other value, including the default 0 when the extra is
		// missing, leaves the list empty while the ad still loads.
		if (cdNewsCategory == 1) {
			String[] sArrFeedUrls = this.getResources().getStringArray(
					R.array.firstpagenews);
			List<String> listFeedUrls = new ArrayList<String>();
			for (String sFeedUrls : sArrFeedUrls) {
				listFeedUrls.add(sFeedUrls);
			}
			getRssFeedTask = new GetRssFeedTask(NewsActivity.this,
					CustomListViewValuesArr, listFeedUrls);
			getRssFeedTask.execute();
		}

		gadvw.setAdSize(AdSize.BANNER);
		gadvw.setAdUnitId(KmtaiHelper.AD_UNIT_ID);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		gadvw.setLayoutParams(lp);
		rlForAdView.addView(gadvw);

		// Requests from the emulator are marked as coming from a test device.
		AdRequest adRequest = new AdRequest.Builder()
				.addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();
		gadvw.loadAd(adRequest);
	}

	/**
	 * Leaving the screen while the feeds load stops the load and closes its dialog now.
	 */
	@Override
	protected void onDestroy() {
		if (getRssFeedTask != null) {
			getRssFeedTask.cancel(true);
			getRssFeedTask.pdia.dismiss();
		}
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, final View view,
			int position, long id) {
		// Uses the activity's adapter, which exists once parseRssFeedtoKmtaiDTO has run; before
		// that the list has no adapter and no rows to tap.
		KmtaiDTO selectedFeedDTO = (KmtaiDTO) adapter.getItem(position);
		Intent newsDetailActivityIntent = new Intent(this,
				NewsDetailActivity.class);
		// putExtra with an object requires KmtaiDTO to be Serializable or Parcelable.
		newsDetailActivityIntent.putExtra("news_dto", selectedFeedDTO);
		startActivityForResult(newsDetailActivityIntent, 0);
	}

	/**
	 * Runs on the UI thread from GetRssFeedTask.onPostExecute: builds a new adapter over the
	 * shared list, sets each item's source to a fixed resource string, and starts an image
	 * download for each item whose image URL passes the check.
	 */
	public void parseRssFeedtoKmtaiDTO() {
		adapter = new KmtaiListAdapter(this, CustomListViewValuesArr,
				getBaseContext());
		if (list != null) {
			list.setAdapter(adapter);
		}
		for (KmtaiDTO newRssItem : CustomListViewValuesArr) {
			newRssItem.setFeedSource(this.getResources().getString(
					R.string.dinamalar));
			if (newRssItem.getFeedImgUrl() != null
					&& newRssItem.getFeedImgUrl() != "") {
				// Each download holds this adapter, so its completion refreshes the list showing
				// the item.
				new DownloadImageTaskForRss(newRssItem, imgFeedTest, adapter)
						.execute(newRssItem.getFeedImgUrl());
			}
		}
	}

	/**
	 * Finds an image for an item by running Boilerpipe's image extractor over its article page,
	 * then chains a DownloadImageTaskForRss for the chosen image.
	 */
	private class ExtractImageLinkFromRss extends
			AsyncTask<String, Void, String> {
		KmtaiDTO kmtaiDTO;
		KmtaiListAdapter adapter;
		ImageView imgV;

		public ExtractImageLinkFromRss(KmtaiDTO kmtaiDTO, ImageView imgV,
				KmtaiListAdapter adapter) {
			this.kmtaiDTO = kmtaiDTO;
			this.imgV = imgV;
			this.adapter = adapter;
		}

		@Override
		protected String doInBackground(String... urls) {
			final BoilerpipeExtractor extractor = CommonExtractors.ARTICLE_EXTRACTOR;
			final ImageExtractor imageExtractor = ImageExtractor.INSTANCE;
			String imageUrl = "";
			try {
				// The page fetched is the item's link; the URLs passed to execute are not read.
				URL url = new URL(kmtaiDTO.getRssFeedUrl());
				List<Image> imgUrls = imageExtractor.process(url, extractor);
				// Image's compareTo decides which image ends up first, and only that one is taken.
				Collections.sort(imgUrls);
				if (imgUrls.size() > 0 && imgUrls.get(0) != null
						&& imgUrls.get(0).getSrc() != null) {
					imageUrl = imgUrls.get(0).getSrc();
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (BoilerpipeProcessingException e) {
				e.printStackTrace();
			} catch (org.xml.sax.SAXException e) {
				e.printStackTrace();
			}
			// Any caught failure leaves the empty string, so the result is never null.
			return imageUrl;
		}

		@Override
		protected void onPostExecute(String result) {
			// Overwrites the item's image URL even with an empty result; the download uses the
			// activity's shared ImageView.
			kmtaiDTO.setFeedImgUrl(result);
			if (kmtaiDTO.getFeedImgUrl() != null
					&& kmtaiDTO.getFeedImgUrl() != "") {
				new DownloadImageTaskForRss(kmtaiDTO, imgFeedTest, adapter)
						.execute(kmtaiDTO.getFeedImgUrl());
			}
		}
	}

	/**
	 * Downloads one image into a Bitmap off the UI thread and attaches it to its item.
	 */
	private class DownloadImageTaskForRss extends
			AsyncTask<String, Void, Bitmap> {
		KmtaiDTO kmtaiDTO;
		KmtaiListAdapter adapter;
		ImageView imgV;

		public DownloadImageTaskForRss(KmtaiDTO kmtaiDTO, ImageView imgV,
				KmtaiListAdapter adapter) {
			this.kmtaiDTO = kmtaiDTO;
			this.imgV = imgV;
			this.adapter = adapter;
		}

		protected Bitmap doInBackground(String... urls) {
			String urldisplay = urls[0];
			Bitmap mIcon11 = null;
			try {
				// Only the first URL passed to execute is used.
				InputStream in = new java.net.URL(urldisplay).openStream();
				mIcon11 = BitmapFactory.decodeStream(in);
				in.close();
			} catch (Exception e) {
				// On any failure null is returned and stored on the item.
				Log.e("Error", e.getMessage());
				e.printStackTrace();
			}
			return mIcon11;
		}

		protected void onPostExecute(Bitmap result) {
			kmtaiDTO.setFeedBmpImg(result);
			// Runs on the UI thread, so the row for this item can redraw with the new bitmap.
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Fetches and parses all feed URLs in doInBackground and hands the combined items to the
	 * activity in onPostExecute.
	 */
	private class GetRssFeedTask extends
			AsyncTask<Void, Void, ArrayList<KmtaiDTO>> {

		private Context context;
		private ProgressDialog pdia;
		List<String> listFeedUrl;

		public GetRssFeedTask(Context context,
				ArrayList<KmtaiDTO> CustomListViewValuesArr,
				List<String> listFeedUrl) {
			super();
			// The list argument is not stored; results reach the activity's list through
			// onPostExecute.
			this.context = context;
			this.listFeedUrl = listFeedUrl;
		}

		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog uses the activity context; onDestroy dismisses it if the activity goes
			// away first.
			pdia = new ProgressDialog(this.context);
			pdia.setMessage(getResources().getString(R.string.loading));
			pdia.show();
		}

		@Override
		protected ArrayList<KmtaiDTO> doInBackground(Void... params) {
			ArrayList<KmtaiDTO> result = new ArrayList<KmtaiDTO>();
			// Feeds are read in array order and their items concatenated; an IOException for one
			// URL is printed and the rest still load.
			for (String sFeedUrl : listFeedUrl) {
				try {
					result.addAll(getAndroidPitRssFeed(sFeedUrl));
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return result;
		}

		/**
		 * Pull-parser path: parses an RSS string whose root is rss, down through channel to its
		 * items, skipping all other elements.
		 */
		@SuppressWarnings("unused")
		private ArrayList<KmtaiDTO> parse(String input)
				throws XmlPullParserException, IOException {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser xpp = factory.newPullParser();
			xpp.setInput(new StringReader(input));
			xpp.nextTag(); // Skip leading text
			return readRss(xpp);
		}

		private ArrayList<KmtaiDTO> readRss(XmlPullParser xpp)
				throws XmlPullParserException, IOException {
			ArrayList<KmtaiDTO> kmaiDtoArr = new ArrayList<KmtaiDTO>();
			// require throws XmlPullParserException unless the parser is on an rss start tag.
			xpp.require(XmlPullParser.START_TAG, null, "rss");
			// Children are consumed fully by readChannel or skip, so the first END_TAG seen here
			// is the end tag of rss itself.
			while (xpp.next() != XmlPullParser.END_TAG) {
				if (xpp.getEventType() != XmlPullParser.START_TAG) {
					continue;
				}
				String name = xpp.getName();
				// Looks for the channel tag
				if (name.equals("channel")) {
					kmaiDtoArr.addAll(readChannel(xpp));
				} else {
					skip(xpp);
				}
			}
			return kmaiDtoArr;
		}

		private ArrayList<KmtaiDTO> readChannel(XmlPullParser xpp)
				throws IOException, XmlPullParserException {
			ArrayList<KmtaiDTO> kmaiDtoArr = new ArrayList<KmtaiDTO>();
			xpp.require(XmlPullParser.START_TAG, null, "channel");
			while (xpp.next() != XmlPullParser.END_TAG) {
				if (xpp.getEventType() != XmlPullParser.START_TAG) {
					continue;
				}
				String name = xpp.getName();
				// Looks for the item tag
				if (name.equals("item")) {
					kmaiDtoArr.add(readItem(xpp));
				} else {
					skip(xpp);
				}
			}
			return kmaiDtoArr;
		}

		/**
		 * Each child of item is read to its own end tag by readTagText or skip, so the loop stops
		 * on the end tag of item.
		 */
		private KmtaiDTO readItem(XmlPullParser xpp)
				throws XmlPullParserException, IOException {
			KmtaiDTO newRssItem = new KmtaiDTO();
			xpp.require(XmlPullParser.START_TAG, null, "item");
			while (xpp.next() != XmlPullParser.END_TAG) {
				if (xpp.getEventType() != XmlPullParser.START_TAG) {
					continue;
				}
				String name = xpp.getName();
				if (name.equals("title")) {
					newRssItem.setTitle(readTagText(xpp, "title"));
				} else if (name.equals("pubDate")) {
					newRssItem.setFeedDateAsString(readTagText(xpp, "pubDate"));
				} else if (name.equals("link")) {
					newRssItem.setRssFeedUrl(readTagText(xpp, "link"));
				} else if (name.equals("description")) {
					String htmlFormattedDescValue = readTagText(xpp,
							"description");
					// For a description holding src='img/a.jpg', the substring runs from src=' up
					// to just before .jpg', the src=' prefix is removed and .jpg added back,
					// giving img/a.jpg. The .jpg test comes first, so it wins when both extensions
					// appear. If either marker is absent, indexOf gives -1 and substring throws.
					if (htmlFormattedDescValue.contains(".jpg")) {
						String imageURL2 = htmlFormattedDescValue.substring(
								htmlFormattedDescValue.indexOf("src='"),
								htmlFormattedDescValue.indexOf(".jpg'"))
								.replace("src='", "").concat(".jpg");
						newRssItem.setFeedImgUrl(imageURL2);
					} else if (htmlFormattedDescValue.contains(".png")) {
						String imageURL2 = htmlFormattedDescValue.substring(
								htmlFormattedDescValue.indexOf("src='"),
								htmlFormattedDescValue.indexOf(".png'"))
								.replace("src='", "").concat(".png");
						newRssItem.setFeedImgUrl(imageURL2);
					}
				} else {
					skip(xpp);
				}
			}
			return newRssItem;
		}

		/**
		 * Reads the text of the element named pTagName and leaves the parser on that element's end
		 * tag.
		 */
		private String readTagText(XmlPullParser xpp, String pTagName)
				throws IOException, XmlPullParserException {
			xpp.require(XmlPullParser.START_TAG, null, pTagName);
			String text = readText(xpp);
			xpp.require(XmlPullParser.END_TAG, null, pTagName);
			return text;
		}

		/**
		 * Builds a KmtaiDTO holding only the title element's text.
		 */
		private KmtaiDTO readTitle(XmlPullParser xpp) throws IOException,
				XmlPullParserException {
			xpp.require(XmlPullParser.START_TAG, null, "title");
			String title = readText(xpp);
			KmtaiDTO kDTO = new KmtaiDTO();
			kDTO.setTitle(title);
			xpp.require(XmlPullParser.END_TAG, null, "title");
			return kDTO;
		}

		/**
		 * Returns the element's text and moves to its end tag; an empty element returns "" with
		 * the parser already on its end tag.
		 */
		private String readText(XmlPullParser xpp) throws IOException,
				XmlPullParserException {
			String result = "";
			if (xpp.next() == XmlPullParser.TEXT) {
				result = xpp.getText();
				xpp.nextTag();
			}
			return result;
		}

		/**
		 * Consumes the current element and all its descendants and throws IllegalStateException
		 * unless called on a start tag. Depth counts open tags: for <a><b/></a> starting at a, b's
		 * start raises depth to 2, its end lowers it to 1, a's end reaches 0 and the parser stops
		 * on a's end tag.
		 */
		private void skip(XmlPullParser xpp) throws XmlPullParserException,
				IOException {
			if (xpp.getEventType() != XmlPullParser.START_TAG) {
				throw new IllegalStateException();
			}
			int depth = 1;
			while (depth != 0) {
				switch (xpp.next()) {
				case XmlPullParser.END_TAG:
					depth--;
					break;
				case XmlPullParser.START_TAG:
					depth++;
					break;
				}
			}
		}

		/**
		 * Runs on the UI thread; AsyncTask does not call it after cancel, in which case onDestroy
		 * dismisses the dialog.
		 */
		protected void onPostExecute(ArrayList<KmtaiDTO> feed) {
			if (feed != null) {
				Log.d("Kadalai Mittai", "testing this");
				CustomListViewValuesArr.addAll(feed);
				parseRssFeedtoKmtaiDTO();
			}
			pdia.dismiss();
		}
	}

	/**
	 * DOM path used by GetRssFeedTask: reads one URL into a Document and turns each item element
	 * into a KmtaiDTO with title, pubDate and link; other children are only printed or ignored.
	 */
	private ArrayList<KmtaiDTO> getAndroidPitRssFeed(String sFeedUrl)
			throws IOException {

		InputStream inputStream = null;
		ArrayList<KmtaiDTO> arrKmtaiDTO = new ArrayList<KmtaiDTO>();
		try {
			URL url = new URL(sFeedUrl);
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Keep external entities of remote feeds from being resolved
			try {
				dbf.setFeature(
						"http://xml.org/sax/features/external-general-entities",
						false);
			} catch (ParserConfigurationException ignored) {
			}
			try {
				dbf.setFeature(
						"http://xml.org/sax/features/external-parameter-entities",
						false);
			} catch (ParserConfigurationException ignored) {
			}
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = null;
			inputStream = url.openStream();
			doc = db.parse(new InputSource(inputStream));
			doc.getDocumentElement().normalize();
			System.out.println("testing this xml");

			// getElementsByTagName searches the whole document, so item elements are found at any
			// depth, in document order.
			NodeList nodeList = doc.getElementsByTagName("item");

			int lengthNodeList = nodeList.getLength();
			for (int i = 0; i < lengthNodeList; i++) {
				Node node = nodeList.item(i);
				KmtaiDTO rssFeedItem = new KmtaiDTO();
				NodeList childNodes = node.getChildNodes();
				int childNodeLen = childNodes.getLength();
				for (int j = 0; j < childNodeLen; j++) {
					String sNodeName = childNodes.item(j).getNodeName();
					String sNodeString = null;
					// Only the first child node's value is taken; for a text or CDATA child that
					// is its text, and for an element child it is null, so the field is skipped.
					if (childNodes.item(j).getFirstChild() != null) {
						sNodeString = childNodes.item(j).getFirstChild()
								.getNodeValue();
					}
					if (sNodeString != null) {
						if ("title".equals(sNodeName)) {
							System.out.println(sNodeString);
							rssFeedItem.setTitle(sNodeString);
						} else if ("content:encoded".equals(sNodeName)) {
							System.out.println(sNodeString);
						} else if ("pubDate".equals(sNodeName)) {
							// The printed date drops " +0000", but the stored date keeps the full
							// string.
							System.out.println(sNodeString.replace(" +0000", ""));
							rssFeedItem.setFeedDateAsString(sNodeString);
						} else if ("author".equals(sNodeName)
								|| "dc:creator".equals(sNodeName)) {
							System.out.println(sNodeString);
						} else if ("link".equals(sNodeName)) {
							System.out.println(sNodeString);
							rssFeedItem.setRssFeedUrl(sNodeString);
						} else if ("thumbnail".equals(sNodeName)) {
							System.out.println(sNodeString);
						}
					}
				}
				// Each item element is added, even if none of its fields were set.
				arrKmtaiDTO.add(rssFeedItem);
			}
		} catch (Exception e2) {
		} finally {
			// Any exception ends parsing and returns the items collected so far, an empty list if
			// the fetch or parse failed; the stream is closed however the try exits.
			if (inputStream != null) {
				inputStream.close();
			}
		}
		return arrKmtaiDTO;
	}
}
