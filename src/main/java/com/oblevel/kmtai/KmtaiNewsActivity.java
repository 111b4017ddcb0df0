/*
 * Shows news from a set of RSS feed links as swipeable pages, one page per link. onCreate reads a
 * sub-category or source code from the launching intent and loads the matching links through
 * KmtaiDAO into a static list that sizes the pager. Page swipes and picks from ListDialogFragment
 * (through returnValue) move the pager and refresh the title and "n of m" labels. When a page's
 * view is made, it starts a background task that downloads and parses every URL of its link into
 * KmtaiDTO items, then shows them through an adapter kept in a static list indexed by page. Static
 * fields pass the activity, context and links to the fragments, so onCreate must run before any
 * page is built.
 */
package com.oblevel.kmtai;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.oblevel.kmtai.db.KmtaiDAO;
import com.mayuonline.tamilandroidunicodeutil.TamilUtil;

import de.l3s.boilerpipe.BoilerpipeExtractor;
import de.l3s.boilerpipe.BoilerpipeProcessingException;
import de.l3s.boilerpipe.document.Image;
import de.l3s.boilerpipe.extractors.CommonExtractors;
import de.l3s.boilerpipe.sax.ImageExtractor;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class KmtaiNewsActivity extends FragmentActivity implements
		ListDialogFragment.ListPickerListener {
	/**
	 * Feed links for the current intent, one per page, static so the pager adapter and page
	 * fragments can read it; it is replaced on every onCreate.
	 */
	static List<FeedLinkDTO> listFeedLink;
	SectionsPagerAdapter mSectionsPagerAdapter;
	/**
	 * Set in onCreate; fragments use it to build list adapters.
	 */
	static Activity thisActivity;
	ViewPager mViewPager;
	private static TextView tvNewsListPageTitle1;
	private static TextView tvNewsListPageTitle2;
	static Context thisContext;
	private static ImageView imgSelectNewsSource;
	private ImageView imgBtnHome;
	private static TextView pageNumber;
	static List<KmtaiDTO> listNews;
	/**
	 * Link count taken after loading; the PlaceholderFragment constructor reads it to pad
	 * adaptersList, so it must be set before the pager makes any page.
	 */
	static int pages;

	public List<FeedLinkDTO> getlistFeedLink() {
		return listFeedLink;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.news_activity_pager);
		thisActivity = this;
		thisContext = getBaseContext();
		imgSelectNewsSource = (ImageView) findViewById(R.id.imgSelectNewsSource);
		imgBtnHome = (ImageView) findViewById(R.id.imgBtnHome);
		imgBtnHome.setClickable(true);
		imgBtnHome.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With FLAG_ACTIVITY_CLEAR_TOP, activities above KmMainActivity are removed when
				// it is already in the task; the EXIT extra is left for KmMainActivity to read.
				Intent intent = new Intent(getApplicationContext(),
						KmMainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("EXIT", true);
				startActivity(intent);
			}
		});
		Typeface tf = Typeface.createFromAsset(thisActivity.getAssets(),
				"fonts/Bamini.ttf");
		tvNewsListPageTitle1 = (TextView) findViewById(R.id.tvNewsListPageTitle1);
		tvNewsListPageTitle1.setTypeface(tf);
		tvNewsListPageTitle2 = (TextView) findViewById(R.id.tvNewsListPageTitle2);
		tvNewsListPageTitle2.setTypeface(tf);
		pageNumber = (TextView) findViewById(R.id.pageNumber);

		// Both extras default to 0, which means not given; when both are set, the sub-category
		// wins.
		int cdSubCategory = getIntent().getIntExtra("CD_SUB_CATEGORY", 0);
		int cdSource = getIntent().getIntExtra("CD_SOURCE", 0);
		// The DAO is closed in finally, so it is closed even when a lookup throws.
		KmtaiDAO kmtaiDAO = new KmtaiDAO(thisContext);
		kmtaiDAO.open();
		// Starting with an empty list means that no extras or a failed lookup still leave a
		// non-null list of size 0, which gives zero pages instead of a null pointer in getCount.
		listFeedLink = new ArrayList<FeedLinkDTO>();
		listNews = new ArrayList<KmtaiDTO>();
		try {
			if (cdSubCategory != 0) {
				listFeedLink = kmtaiDAO.retrieveNewsLinksByCat(cdSubCategory);
				// Links listed by category are flagged true and links listed by source are flagged
				// false.
				SetListType(listFeedLink, true);
			} else if (cdSource != 0) {
				listFeedLink = kmtaiDAO.retrieveNewsLinksBySource(cdSource);
				SetListType(listFeedLink, false);
			}
		} catch (Exception e) {
			System.out.println(e.getMessage());
		} finally {
			kmtaiDAO.close();
		}

		// Must come before the adapter is created, since fragments built by the pager read pages
		// in their constructor.
		pages = listFeedLink.size();
		mSectionsPagerAdapter = new SectionsPagerAdapter(
				getSupportFragmentManager());
		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(mSectionsPagerAdapter);

		imgSelectNewsSource.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ListDialogFragment newFragment = new ListDialogFragment();
				newFragment.show(thisActivity.getFragmentManager(),
						"newFragment");
			}
		});

		// Titles are set only when there is a feed link: neither extra set, no links, or a failed
		// lookup leave the list empty and the layout's own text stays.
		if (listFeedLink.size() > 0) {
			tvNewsListPageTitle1.setText(TamilUtil.convertToTamil(0, listFeedLink
					.get(0).getNameSubCategory()));
			pageNumber.setText("1 of " + listFeedLink.size());
			tvNewsListPageTitle2.setText(TamilUtil.convertToTamil(0, listFeedLink
					.get(0).getNameSource()));
		}
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {

			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				// Guards against a position beyond the list; for example, position 2 with 5 links
				// shows "3 of 5" and the third link's names.
				if (position >= 0 && position < listFeedLink.size()) {
					tvNewsListPageTitle2.setText(TamilUtil.convertToTamil(0,
							listFeedLink.get(position).getNameSource()));
					pageNumber
							.setText((position + 1) + " of " + listFeedLink.size());
					tvNewsListPageTitle1.setText(TamilUtil.convertToTamil(0,
							listFeedLink.get(position).getNameSubCategory()));
				}
			}
		});
		// Opening by source shows the picker at once, so the user chooses a page before reading.
		if(cdSource!=0){
			ListDialogFragment newFragment = new ListDialogFragment();
			newFragment.show(thisActivity.getFragmentManager(),
					"newFragment");
		}
	}

	/**
	 * Sets the same view flag on every link in the given list; an empty list is left as it is.
	 */
	private void SetListType(List<FeedLinkDTO> listFeedLink, boolean value) {
		for (FeedLinkDTO feedLinkDTO : listFeedLink) {
			feedLinkDTO.setSourceView(value);
		}
	}

	/**
	 * Callback from ListDialogFragment; the value is used as a zero-based pager index.
	 */
	@Override
	public void returnValue(int value) {
		mViewPager.setCurrentItem(value);
	}

	/**
	 * FragmentPagerAdapter asks getItem only for positions that have no fragment yet in the
	 * fragment manager; getCount follows the live size of listFeedLink.
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter {

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// return PlaceholderFragment
			return PlaceholderFragment.newInstance(position + 1);
		}

		@Override
		public int getCount() {
			return listFeedLink.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Only positions 0 to 2 get a title and any other position gets null; the on-screen
			// titles come from the TextViews instead.
			Locale l = Locale.getDefault();
			switch (position) {
			case 0:
				return getString(R.string.title_section1).toUpperCase(l);
			case 1:
				return getString(R.string.title_section2).toUpperCase(l);
			case 2:
				return getString(R.string.title_section3).toUpperCase(l);
			}
			return null;
		}
	}

	/**
	 * A placeholder fragment containing a simple view.
	 */
	public static class PlaceholderFragment extends Fragment implements
			AdapterView.OnItemClickListener {
		private ListView listview;
		private KmtaiListAdapter adapter;
		/**
		 * Static, so it is shared by every page and outlives the activity; entry i is the adapter
		 * for page i.
		 */
		private static ArrayList<KmtaiListAdapter> adaptersList = new ArrayList<KmtaiListAdapter>();
		private GetRssFeedTask getRssFeedTask;

		/**
		 * The fragment argument representing the section number for a fragment.
		 */
		private static final String ARG_SECTION_NUMBER = "section_number";

		/**
		 * Returns a new instance of this fragment for the given section number.
		 */
		public static PlaceholderFragment newInstance(int sectionNumber) {
			PlaceholderFragment fragment = new PlaceholderFragment();
			Bundle args = new Bundle();
			args.putInt(ARG_SECTION_NUMBER, sectionNumber);
			fragment.setArguments(args);
			return fragment;
		}

		public PlaceholderFragment() {
			// Pads adaptersList with empty adapters up to pages entries and keeps entries already
			// present; for example, with pages 3 and one entry, two empty adapters are added.
			for (int i = 0; i < pages; i++) {
				KmtaiListAdapter kmtaiListAdapter = new KmtaiListAdapter(
						thisActivity, new ArrayList<KmtaiDTO>(),
						thisActivity.getBaseContext());
				if (adaptersList.size() <= i) {
					adaptersList.add(kmtaiListAdapter);
					if (listview != null)
						listview.setAdapter(adaptersList.get(i));
				}
			}
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			int pageNumber = getArguments().getInt(ARG_SECTION_NUMBER) - 1;
			View rootView = inflater.inflate(R.layout.news_activity_pager_frag,
					container, false);
			// The click listener needs the list view; each page looks up its tapped item in its
			// own adapter.
			listview = (ListView) rootView.findViewById(R.id.listnews);
			listview.setOnItemClickListener(this);
			// A new task is made each time the view is created, so a page made again fetches its
			// feed again.
			getRssFeedTask = new GetRssFeedTask(getActivity().getBaseContext(),
					listFeedLink.get(pageNumber));
			getRssFeedTask.execute();

			return rootView;
		}

		/**
		 * The page's view goes with its screen or off the pager: its load stops, its dialog closes
		 * now, and a view made again loads the feed again.
		 */
		@Override
		public void onDestroyView() {
			// cancel(true) may interrupt the download, and then onPostExecute does not run, so the
			// dialog is closed here.
			getRssFeedTask.cancel(true);
			getRssFeedTask.pdia.dismiss();
			super.onDestroyView();
		}

		/**
		 * This method is used for being called from the <code>onPostExecute()</code> of the <code>AsyncTask</code>
		 * class to map the RSS element into <code>KmtaiListAdapter</code> Object
		 * @param arrKmtaiDTO
		 */
		public void parseRssFeedtoKmtaiDTO(ArrayList<KmtaiDTO> arrKmtaiDTO) {

			int pageNumber = getArguments().getInt(ARG_SECTION_NUMBER) - 1;
			KmtaiListAdapter kmtaiListAdapter = new KmtaiListAdapter(
					thisActivity, arrKmtaiDTO, thisActivity.getBaseContext());
			// Replaces this page's adapter if the index exists, otherwise appends it; the append
			// lands on the right index only when the list already holds every earlier page.
			if (adaptersList.size() > pageNumber) {
				adaptersList.set(pageNumber, kmtaiListAdapter);
				if (listview != null)
					listview.setAdapter(adaptersList.get(pageNumber));
			} else {
				adaptersList.add(kmtaiListAdapter);
				if (listview != null)
					listview.setAdapter(adaptersList.get(pageNumber));
			}

			// Each item is tagged with the name of the source it came from; the notify that
			// follows redraws the list.
			for (KmtaiDTO dto : arrKmtaiDTO) {
				dto.setFeedSource(listFeedLink.get(pageNumber).getNameSource());
			}
			adaptersList.get(pageNumber).notifyDataSetChanged();
		}

		/**
		 * Fetches and parses one feed URL; each <item> element becomes a KmtaiDTO with its title,
		 * pubDate and link, and the other tags found are only printed. A parse or read error is
		 * caught inside, keeping the items already added. A malformed URL is thrown as an
		 * IOException to the caller, and the stream is closed in every case.
		 */
		private ArrayList<KmtaiDTO> getAndroidPitRssFeed(String strUrl)
				throws IOException {
			InputStream in = null;
			ArrayList<KmtaiDTO> arrKmtaiDTO = new ArrayList<KmtaiDTO>();
			try {
				URL url = new URL(strUrl);

				try {
					DocumentBuilderFactory dbFactory = DocumentBuilderFactory
							.newInstance();
					// do not resolve external entities where the parser allows it
					try {
						// Both features are set before the builder is made; a parser that does not
						// support them throws, the error is ignored, and parsing goes on with the
						// parser's defaults.
						dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
						dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					} catch (ParserConfigurationException ignored) {
					}
					DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
					in = url.openStream();
					Document doc = null;

					doc = dBuilder.parse(new InputSource(in));
					// Normalizing merges adjacent text nodes, so the first child of a plain-text
					// element carries its whole text.
					doc.getDocumentElement().normalize();
					System.out.println("testing this xml");
					NodeList nodeList = doc.getElementsByTagName("item");

					int elementCount = nodeList.getLength();

					for (int i = 0; i < elementCount; i++) {
						Node fstNode = nodeList.item(i);

						KmtaiDTO kmtaiDTO = new KmtaiDTO();
						NodeList chldNodeList = fstNode.getChildNodes();

						int chldElelemntCount = chldNodeList.getLength();

						for (int x = 0; x < chldElelemntCount; x++) {
							String chilNodeName = chldNodeList.item(x)
									.getNodeName();
							String chilNodeText = null;

							// Only the first child's value is read; an empty element gives null
							// and is skipped below.
							if (chldNodeList.item(x).getFirstChild() != null) {

								chilNodeText = chldNodeList.item(x)
										.getFirstChild().getNodeValue();
							}

							if (chilNodeText != null) {
								if ("title".equals(chilNodeName)) {
									System.out.println(chilNodeText);
									kmtaiDTO.setTitle(chilNodeText);
								} else if ("content:encoded"
										.equals(chilNodeName)) {
									System.out.println(chilNodeText);
								} else if ("pubDate".equals(chilNodeName)) {
									// The printed pubDate drops " +0000", but the stored date
									// keeps the text unchanged.
									System.out.println(chilNodeText.replace(
											" +0000", ""));
									kmtaiDTO.setFeedDateAsString(chilNodeText);
								} else if ("author".equals(chilNodeName)
										|| "dc:creator"
												.equals(chilNodeName)) {
									System.out.println(chilNodeText);
								} else if ("link".equals(chilNodeName)) {
									System.out.println(chilNodeText);
									kmtaiDTO.setRssFeedUrl(chilNodeText);
								} else if ("thumbnail"
										.equals(chilNodeName)) {
									System.out.println(chilNodeText);
								}
							}
						}

						// Each item is added even when none of its children matched, so it can
						// have no title or link.
						arrKmtaiDTO.add(kmtaiDTO);
					}

				} catch (Exception e) {
					System.out.println("Something is going wrong here !!! "
							+ e.getMessage());
				}

			} finally {
				if (in != null) {
					in.close();
				}
			}

			return arrKmtaiDTO;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			int pageNumber = getArguments().getInt(ARG_SECTION_NUMBER) - 1;
			// The item comes from this page's adapter in adaptersList, which holds the same
			// position order as the list shown.
			KmtaiDTO c = (KmtaiDTO) adaptersList.get(pageNumber).getItem(
					position);

			if (c != null) {
				Intent newsDetailActivityIntent = new Intent(getActivity(),
						NewsDetailActivity.class);

				// The item is passed whole as an extra, so KmtaiDTO must be Serializable or
				// Parcelable; the request code 0 goes with the launch.
				newsDetailActivityIntent.putExtra("news_dto", c);

				startActivityForResult(newsDetailActivityIntent, 0);
			}
		}

		/**
		 * Loads the RSS feeds of one feed link and hands the items to this page's list.
		 */
		private class GetRssFeedTask extends
				AsyncTask<Void, Void, ArrayList<KmtaiDTO>> {

			/**
			 * Made in onPreExecute; onDestroyView dismisses it through this field when the page
			 * goes away mid-load.
			 */
			private ProgressDialog pdia;
			private Context context;
			FeedLinkDTO feedSourceDTO;

			public GetRssFeedTask(Context context, FeedLinkDTO dto) {
				this.context = context;
				this.feedSourceDTO = dto;
			}

			@Override
			protected void onPreExecute() {

				super.onPreExecute();
				pdia = new ProgressDialog(getActivity());
				pdia.setMessage(getResources().getString(R.string.loading));
				pdia.show();
			}

			@Override
			protected ArrayList<KmtaiDTO> doInBackground(Void... urls) {
				// Reads the link's URLs in order into one list. An IOException from any URL stops
				// the loop and returns the items already gathered, so a bad second URL still shows
				// the first feed's items.
				ArrayList<KmtaiDTO> arrLstKmtaiDTO = new ArrayList<KmtaiDTO>();
				try {
					// handle multiple RSS Links
					for (String strUrl : feedSourceDTO.getFeedUrls()) {
						// call to RSS Feed Parser
						arrLstKmtaiDTO.addAll(getAndroidPitRssFeed(strUrl));
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				return arrLstKmtaiDTO;
			}

			@Override
			protected void onPostExecute(ArrayList<KmtaiDTO> result) {

				// Runs on the UI thread only when the task was not cancelled; the dialog is closed
				// after the items are handed over.
				if (result != null) {

					// call parseRssFeedtoKmtaiDTO(result) to map result into
					// KmtaiDTO
					parseRssFeedtoKmtaiDTO(result);

				}

				pdia.dismiss();
			}
		}

		/**
		 * This class is responsible for downloading the news thumb image
		 */
		private class DownloadImageTaskForRss extends
				AsyncTask<String, Void, Bitmap> {
			KmtaiDTO kmtaiDTO;
			KmtaiListAdapter adapter;

			public DownloadImageTaskForRss(KmtaiDTO kmtaiDTO,
					KmtaiListAdapter adapter) {
				this.kmtaiDTO = kmtaiDTO;
				this.adapter = adapter;
			}

			@Override
			protected Bitmap doInBackground(String... urls) {
				String urldisplay = urls[0];
				Bitmap mIcon11 = null;
				try {
					// If decoding throws, close is skipped; the stream is left for the catch
					// block's logging path.
					InputStream in = new java.net.URL(urldisplay).openStream();
					mIcon11 = BitmapFactory.decodeStream(in);
					in.close();
				} catch (Exception e) {
					Log.e("Error", e.getMessage());
					e.printStackTrace();
				}
				return mIcon11;
			}

			protected void onPostExecute(Bitmap result) {

				kmtaiDTO.setFeedBmpImg(result);
				adapter.notifyDataSetChanged();
			}
		}

		/**
		 * Finds an image for an item by running boilerpipe's article extractor over the page at
		 * the item's link. The found images are sorted by Image's own ordering, and the first
		 * source is taken. The result is the empty string when none is found or on any listed
		 * error.
		 */
		private class ExtractImageLinkFromRss extends
				AsyncTask<String, Void, String> {
			KmtaiDTO kmtaiDTO;
			KmtaiListAdapter adapter;

			public ExtractImageLinkFromRss(KmtaiDTO kmtaiDTO,
					KmtaiListAdapter adapter) {

				this.kmtaiDTO = kmtaiDTO;
				this.adapter = adapter;
			}

			@Override
			protected String doInBackground(String... arg0) {

				final BoilerpipeExtractor extractor = CommonExtractors.ARTICLE_EXTRACTOR;
				final ImageExtractor ie = ImageExtractor.INSTANCE;
				URL url;
				String max = "";
				try {

					url = new URL(kmtaiDTO.getRssFeedUrl());
					List<Image> imgs = ie.process(url, extractor);
					// Sorting first means index 0 is the image that Image's comparison ranks
					// first.
					Collections.sort(imgs);
					if (imgs.size() > 0 && imgs.get(0) != null
							&& imgs.get(0).getSrc() != null) {
						max = imgs.get(0).getSrc();

					}
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (BoilerpipeProcessingException e) {
					e.printStackTrace();
				} catch (SAXException e) {
					e.printStackTrace();
				}

				return max;
			}

			protected void onPostExecute(String result) {

				// The download runs only after a source was found, so an item without an image
				// link never starts a second task.
				kmtaiDTO.setFeedImgUrl(result);
				if (kmtaiDTO.getFeedImgUrl() != null
						&& kmtaiDTO.getFeedImgUrl() != "")
					new DownloadImageTaskForRss(kmtaiDTO, adapter)
							.execute(kmtaiDTO.getFeedImgUrl());
			}
		}
	}
}
