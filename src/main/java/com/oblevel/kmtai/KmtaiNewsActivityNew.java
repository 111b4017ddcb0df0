/*
 * Shows one swipeable page per feed source of the subcategory passed in the intent, and each page
 * fetches and parses that source's RSS items into a list. onCreate loads the sources from KmtaiDAO
 * into the static listFeedSource and sets pages from its size, then attaches SectionsPagerAdapter,
 * which builds a PlaceholderFragment for each position. Each fragment's onCreateView starts a
 * GetRssFeedTask that downloads every feed URL of its source in the background, parses them with
 * getAndroidPitRssFeed, and hands the items to parseRssFeedtoKmtaiDTO, which installs a new
 * adapter in that page's slot of the shared adaptersList. The static fields are read by the static
 * fragment class, so onCreate must fill them before any fragment is built. Tapping a row opens
 * NewsDetailActivity, and the source picker dialog returns a page index through returnValue.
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.oblevel.kmtai.db.KmtaiDAO;
import com.oblevel.kmtai.util.KmtaiHelper;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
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

public class KmtaiNewsActivityNew extends FragmentActivity implements
		ListDialogFragment.ListPickerListener {
	/**
	 * The first title shows the first source's subcategory name; the second title follows the
	 * selected page's source name.
	 */
	private static TextView tvNewsListPageTitle1;
	private static TextView tvNewsListPageTitle2;
	private RelativeLayout rlForAdView;
	/**
	 * Number of feed sources. The PlaceholderFragment constructor reads it to pad adaptersList
	 * with one empty adapter per page.
	 */
	static int pages;
	/**
	 * Static so that the static nested fragment class and its tasks can reach the activity; both
	 * fields are set at the start of onCreate.
	 */
	static Activity thisActivity;
	static Context thisContext;

	private AdView gadvw;

	static List<KmtaiDTO> listNews;
	/**
	 * One entry per pager page, with list index equal to page position; fragments index it by
	 * section number minus one.
	 */
	static List<FeedLinkDTO> listFeedSource;

	/**
	 * Returns the same static list the pager uses, so an index into it is also a page position.
	 */
	public List<FeedLinkDTO> getlistFeedSource() {
		return listFeedSource;
	}

	/**
	 * The {@link android.support.v4.view.PagerAdapter} that will provide
	 * fragments for each of the sections. We use a {@link FragmentPagerAdapter}
	 * derivative, which will keep every loaded fragment in memory. If this
	 * becomes too memory intensive, it may be best to switch to a
	 * {@link android.support.v4.app.FragmentStatePagerAdapter}.
	 */
	SectionsPagerAdapter mSectionsPagerAdapter;

	/**
	 * The {@link ViewPager} that will host the section contents.
	 */
	ViewPager mViewPager;
	private ImageView imgBtnHome;
	private static ImageView imgSelectNewsSource;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.news_activity_pager);
		// These statics must be set before the pager creates fragments, because the fragment
		// constructor builds adapters with thisActivity.
		thisActivity = this;
		thisContext = this.getBaseContext();
		
		imgSelectNewsSource = (ImageView) findViewById(R.id.imgSelectNewsSource);
		
		imgBtnHome = (ImageView) findViewById(R.id.imgBtnHome);
		imgBtnHome.setClickable(true);
		imgBtnHome.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(),
						KmMainActivity.class);
				// CLEAR_TOP returns to an existing KmMainActivity by finishing the activities
				// above it; the EXIT extra is left for KmMainActivity to read.
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				i.putExtra("EXIT", true);
				startActivity(i);				
			}
		});

		Typeface tf = Typeface.createFromAsset(thisActivity.getAssets(),
				"fonts/Bamini.ttf");

		tvNewsListPageTitle1 = (TextView) findViewById(R.id.tvNewsListPageTitle1);
		tvNewsListPageTitle1.setTypeface(tf);
		tvNewsListPageTitle2 = (TextView) findViewById(R.id.tvNewsListPageTitle2);
		tvNewsListPageTitle2.setTypeface(tf);
		rlForAdView = (RelativeLayout) findViewById(R.id.rlForAdView);
		gadvw = new AdView(this);

		// Defaults to 0 when the extra is absent.
		int cdSubCategory = getIntent().getIntExtra(
				"CD_SUB_CATEGORY", 0);

		KmtaiDAO kmtaiDAO = new KmtaiDAO(thisContext);
		kmtaiDAO.open();

		listFeedSource = new ArrayList<FeedLinkDTO>();
		listNews = new ArrayList<KmtaiDTO>();

		// If retrieval throws, listFeedSource stays the empty list from above, so pages and the
		// pager count are both 0.
		try {
			listFeedSource = kmtaiDAO.retrieveNewsLinksByCat(cdSubCategory);

		} catch (Exception e) {
		} finally
		{
			// Closing in finally releases the database whether or not retrieval threw.
			kmtaiDAO.close();	
		}
		
		// Must be set before the pager adapter is attached, because fragment construction reads
		// pages.
		pages = listFeedSource.size();

		mSectionsPagerAdapter = new SectionsPagerAdapter(
				getSupportFragmentManager());

		// Set up the ViewPager with the sections adapter.
		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(mSectionsPagerAdapter);

		gadvw.setAdSize(AdSize.BANNER);
		gadvw.setAdUnitId(KmtaiHelper.AD_UNIT_ID);		
		
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);		
		gadvw.setLayoutParams(layoutParams);

		rlForAdView.addView(gadvw);
		AdRequest adRequest = new AdRequest.Builder()
				  .build();
		
		gadvw.loadAd(adRequest);
		
		imgSelectNewsSource.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
	            ListDialogFragment newFragment = new ListDialogFragment();
	            // Uses the platform fragment manager, not the support one. The chosen index comes
	            // back through returnValue.
	            newFragment.show(thisActivity.getFragmentManager(), "newFragment");
			}
		});

		// With no sources, both titles keep the text from the layout.
		if (listFeedSource.size() > 0) {
			tvNewsListPageTitle1.setText(TamilUtil.convertToTamil(0,
					listFeedSource.get(0).getNameSubCategory()));
			tvNewsListPageTitle2.setText(TamilUtil.convertToTamil(0,
					listFeedSource.get(0).getNameSource()));
		}
		
		// Show the source name of the selected page
		mViewPager
				.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
					@Override
					public void onPageSelected(int position) {
						// Bounds-checks against listFeedSource because the pager count and the
						// list are read separately.
						if (position >= 0 && position<listFeedSource.size()) {
							tvNewsListPageTitle2
									.setText(TamilUtil.convertToTamil(0,
											listFeedSource.get(position)
													.getNameSource()));
						}
					}

					@Override
					public void onPageScrolled(int arg0, float arg1, int arg2) {
					}

					@Override
					public void onPageScrollStateChanged(int arg0) {
					}
				});
	}

	

	@Override
	public void returnValue(int value) {
		// value is used as a page position; it matches an index into listFeedSource.
		mViewPager.setCurrentItem(value);
	}

	/**
	 * Holds only the most recently started fetch, so onDestroy cancels that one task and no
	 * earlier ones; each page stops its own fetch in onDestroyView.
	 */
	private static PlaceholderFragment.GetRssFeedTask getRssFeedTask;
	private static PlaceholderFragment.DownloadImageTaskForRss downloadImageTaskForRss;

	@Override
	protected void onDestroy() {
		// cancel(true) also interrupts the background thread; once cancelled, onPostExecute does
		// not run for that task.
		if (getRssFeedTask != null) {
			getRssFeedTask.cancel(true);
		}

		super.onDestroy();
	}

	/**
	 * A placeholder fragment containing a simple view.
	 */
	public static class PlaceholderFragment extends Fragment implements
			AdapterView.OnItemClickListener {
		/**
		 * The fragment argument representing the section number for a fragment.
		 */
		private static final String ARG_SECTION_NUMBER = "section_number";
		/**
		 * Shared by all page fragments and indexed by page number; slot i holds the adapter for
		 * page i and is replaced after each fetch. For example, with pages = 3 the first fragment
		 * constructed adds three empty adapters, and later fragments add none.
		 */
		private static ArrayList<KmtaiListAdapter> adaptersList = new ArrayList<KmtaiListAdapter>();
		private KmtaiListAdapter adapter;
		private ListView listview;
		/**
		 * This fragment's own fetch, kept separately because the static getRssFeedTask is
		 * overwritten by each page that creates its view.
		 */
		private GetRssFeedTask pageTask;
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

		/**
		 * Pads adaptersList with empty adapters up to pages entries and leaves existing slots
		 * alone, so that index lookups by page number work before any fetch finishes.
		 */
		public PlaceholderFragment() {
			KmtaiListAdapter kmtaiListAdapter;
			for (int i = 0; i < pages; i++) {
				kmtaiListAdapter = new KmtaiListAdapter(thisActivity,
						new ArrayList<KmtaiDTO>(),
						thisActivity.getBaseContext());
				if (adaptersList.size() <= i) {
					adaptersList.add(kmtaiListAdapter);
					if (listview != null) {
						listview.setAdapter(adaptersList.get(i));
					}
				}
			}
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			// For example, section number 1 gives page 0, which reads listFeedSource.get(0) and
			// adaptersList slot 0.
			int pageNumber = getArguments().getInt(ARG_SECTION_NUMBER) - 1;

			View rootView = inflater.inflate(
					R.layout.news_activity_pager_frag, container, false);

			listview = (ListView) rootView.findViewById(R.id.listnews);

			listview.setOnItemClickListener(this);

			getRssFeedTask = new GetRssFeedTask(getActivity().getBaseContext(),
					listFeedSource.get(pageNumber));

			// execute() runs onPreExecute on this thread before returning, so pageTask.pdia exists
			// by the time onDestroyView dismisses it.
			getRssFeedTask.execute();
			pageTask = getRssFeedTask;

			return rootView;
		}

		/**
		 * The page's view goes with its screen or off the pager: its fetch stops, its dialog closes
		 * now, and a view made again fetches again.
		 */
		@Override
		public void onDestroyView() {
			pageTask.cancel(true);
			pageTask.pdia.dismiss();
			super.onDestroyView();
		}

		/**
		 * Runs on the UI thread from GetRssFeedTask.onPostExecute. It wraps the fetched items in a
		 * new adapter and either replaces the page's slot or appends when the list is shorter; an
		 * append lands at pageNumber only when the list is exactly pageNumber long. For example,
		 * page 2 with three slots uses set(2, ...).
		 */
		public void parseRssFeedtoKmtaiDTO(ArrayList<KmtaiDTO> arrKmtaiDTO) {
			int pageNumber = getArguments().getInt(ARG_SECTION_NUMBER) - 1;

			KmtaiListAdapter kmtaiListAdapter = new KmtaiListAdapter(
					thisActivity, arrKmtaiDTO,
					thisActivity.getBaseContext());
			if (adaptersList.size() > pageNumber) {
				adaptersList.set(pageNumber, kmtaiListAdapter);
				if (listview != null) {
					listview.setAdapter(adaptersList.get(pageNumber));
				}
			} else {
				adaptersList.add(kmtaiListAdapter);
				if (listview != null) {
					listview.setAdapter(adaptersList.get(pageNumber));
				}
			}

			// Stamps each item with the page's source name after the adapter is installed, and
			// notifyDataSetChanged below redraws the rows.
			for (KmtaiDTO kmtaiDTO : arrKmtaiDTO) {
				kmtaiDTO.setFeedSource(listFeedSource.get(
						pageNumber).getNameSource());
			}

			adaptersList.get(pageNumber).notifyDataSetChanged();
		}

		/**
		 * Downloads one feed and builds a DOM. Each item element becomes a KmtaiDTO carrying
		 * title, raw pubDate and link; other tags are only printed. Parse and read errors are
		 * caught inside and return the items built so far (none if parsing failed). A malformed
		 * URL or a failing close propagates as IOException.
		 */
		private ArrayList<KmtaiDTO> getAndroidPitRssFeed(String feedUrl)
				throws IOException {
			InputStream in = null;

			ArrayList<KmtaiDTO> arrKmtaiDTO = new ArrayList<KmtaiDTO>();

			try {
				URL url = new URL(feedUrl);
				try {
					DocumentBuilderFactory factory = DocumentBuilderFactory
							.newInstance();
					// Do not resolve external entities of the downloaded feed
					try {
						// If the parser rejects these feature names, the exception is ignored and
						// parsing proceeds with the parser's defaults.
						factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
						factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					} catch (ParserConfigurationException pce) {
					}
					DocumentBuilder builder = factory.newDocumentBuilder();

					in = url.openStream();
					Document doc = builder
							.parse(new InputSource(in));
					// Merges adjacent text nodes, so a child's first child holds its whole text
					// run.
					doc.getDocumentElement().normalize();

					System.out.println("testing this xml");

					// Matches item elements at any depth, in document order.
					NodeList list = doc.getElementsByTagName("item");

					for (int i = 0, len = list.getLength(); i < len; i++)

					{
						Node currentNode = list.item(i);
						KmtaiDTO kmtaiDTO = new KmtaiDTO();

						NodeList nodeChild = currentNode.getChildNodes();

						// Child lists include whitespace text nodes, whose names match no branch.
						// An element whose first child is another element has a null node value
						// and is skipped.
						for (int j = 0, jLen = nodeChild.getLength(); j < jLen; j++) {
							String nodeNamechild = nodeChild.item(j)
									.getNodeName();
							String nodeStringChild = null;

							if (nodeChild.item(j).getFirstChild() != null)
								nodeStringChild = nodeChild.item(j)
										.getFirstChild().getNodeValue();

							if (nodeStringChild != null) {

								if (("title").equals(nodeNamechild)) {
									System.out.println(nodeStringChild);
									kmtaiDTO.setTitle(nodeStringChild);
								} else if (("content:encoded")
										.equals(nodeNamechild)) // This contains html format of images and content
								{
									System.out.println(nodeStringChild);
								} else if (("pubDate").equals(nodeNamechild)) {
									System.out.println(nodeStringChild.replace(
											" +0000", ""));
									// Stores the full pubDate string; the " +0000" removal above
									// affects only the printed copy.
									kmtaiDTO.setFeedDateAsString(nodeStringChild);
								} else if (("author").equals(nodeNamechild)
										|| ("dc:creator").equals(nodeNamechild)) {
									System.out.println(nodeStringChild);
								} else if (("link").equals(nodeNamechild)) {
									System.out.println(nodeStringChild);
									kmtaiDTO.setRssFeedUrl(nodeStringChild);
								} else if (("thumbnail").equals(nodeNamechild)) {
									System.out.println(nodeStringChild);
								}
							}
						}

						// Each item is added even if none of its fields matched.
						arrKmtaiDTO.add(kmtaiDTO);
					}
				} catch (Exception ex) {
				}
			} finally {
				if (in != null) {
					in.close();
				}
			}

			return arrKmtaiDTO;
		}

		@Override
		public void onItemClick(AdapterView<?> adapter, View arg1, int position,
				long arg3) {
			int pageNumber = getArguments().getInt(ARG_SECTION_NUMBER) - 1;

			// Reads the item from this page's shared adapter slot, which is the adapter
			// parseRssFeedtoKmtaiDTO set on this list view.
			KmtaiListAdapter kmtaiListAdapter = adaptersList.get(pageNumber);

			KmtaiDTO kmtaiDTO = (KmtaiDTO) kmtaiListAdapter.getItem(position);
            Intent newsDetailActivityIntent = new Intent(getActivity(), NewsDetailActivity.class);
            // Putting the DTO in an extra requires KmtaiDTO to be Serializable or Parcelable.
            newsDetailActivityIntent.putExtra("news_dto", kmtaiDTO);
            startActivityForResult(newsDetailActivityIntent, 0);
		}

		/**
		 * Fetches the article at the item's link, lists its images with boilerpipe's
		 * ImageExtractor over the article extractor, sorts them by Image's natural order, and
		 * returns the first src. Any failure returns "".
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
			protected String doInBackground(String... params) {

				// choose your extractor
				BoilerpipeExtractor extractor = CommonExtractors.ARTICLE_EXTRACTOR;
				// you'll need an ImageExtractor:
				ImageExtractor ie = ImageExtractor.INSTANCE;

				String imageUrl = "";

				try {
					// calls the extractor, and the ImageExtractor:
					URL url = new URL(kmtaiDTO.getRssFeedUrl());
					List<Image> imgUrls = ie.process(url, extractor);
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
				} catch (SAXException e) {
					e.printStackTrace();
				}

				return imageUrl;
			}

			@Override
			protected void onPostExecute(String result) {
				kmtaiDTO.setFeedImgUrl(result);
				if (kmtaiDTO.getFeedImgUrl() != null
						&& kmtaiDTO.getFeedImgUrl() != "") {
					// When a URL came back, the download task fetches the bitmap for the same item
					// and adapter.
					new DownloadImageTaskForRss(kmtaiDTO, adapter)
							.execute(kmtaiDTO.getFeedImgUrl());
				}
			}
		}

		/**
		 * Downloads and decodes one image. On failure it yields null, which is still stored on the
		 * item before the adapter redraws.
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
					InputStream in = new java.net.URL(urldisplay).openStream();
					mIcon11 = BitmapFactory.decodeStream(in);
					in.close();
				} catch (Exception e) {
					Log.e("Error", e.getMessage());
					e.printStackTrace();
				}
				return mIcon11;
			}

			@Override
			protected void onPostExecute(Bitmap result) {
				kmtaiDTO.setFeedBmpImg(result);
				adapter.notifyDataSetChanged();
			}
		}

		/**
		 * Fetches every feed URL of one source in the background and concatenates the items, which
		 * are shown on this fragment's page.
		 */
		private class GetRssFeedTask extends
				AsyncTask<Void, Void, ArrayList<KmtaiDTO>> {
			FeedLinkDTO feedSourceDTO;
			private ProgressDialog pdia;
			private Context context;

			public GetRssFeedTask(Context context, FeedLinkDTO feedSourceDTO) {
				this.context = context;
				this.feedSourceDTO = feedSourceDTO;
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// Built from getActivity(), so the fragment must be attached when the task starts.
				pdia = new ProgressDialog(getActivity());
				pdia.setMessage(getResources().getString(R.string.loading));
				pdia.show();
			}

			@Override
			protected ArrayList<KmtaiDTO> doInBackground(Void... params) {
				ArrayList<KmtaiDTO> result = new ArrayList<KmtaiDTO>();
				try {
					// Items are appended in the order of getFeedUrls. An IOException ends the
					// loop, and items already collected are kept.
					for (String strFeedUrl : feedSourceDTO.getFeedUrls()) {
						result.addAll(getAndroidPitRssFeed(strFeedUrl));
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				return result;
			}

			@Override
			protected void onPostExecute(ArrayList<KmtaiDTO> rssFeed) {
				if (rssFeed != null) {
					parseRssFeedtoKmtaiDTO(rssFeed);
				}

				// The dialog is dismissed even when no items arrived.
				pdia.dismiss();
			}
		}
	}

	/**
	 * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
	 * one of the sections/tabs/pages.
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter {

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		/**
		 * Position + 1 because section numbers are 1-based.
		 */
		@Override
		public Fragment getItem(int position) {
			// getItem is called to instantiate the fragment for the given
			// page.
			return PlaceholderFragment.newInstance(position + 1);
		}

		/**
		 * Reads the live static list, so the count matches the sources loaded in onCreate.
		 */
		@Override
		public int getCount() {
			// One page per feed source
			return listFeedSource.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			Locale l = Locale.getDefault();
			// Only positions 0–2 have titles; any other position returns null. Titles are
			// upper-cased in the default locale.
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

}
