/*
 * Shows the news of one subcategory as swipeable pages, one per feed source read from the database
 * in onCreate. Each page is a PlaceholderFragment that, when its view is made, fetches every RSS
 * address of its source on a background task, parses the items and puts them in a list adapter
 * kept in a static list indexed by page. The fragments reach the source list, page count and
 * activity through static fields, so onCreate must fill them before the pager adapter builds any
 * page. Swiping or a pick in the source dialog changes page and the second title, and tapping an
 * item opens its detail screen.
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

public class CopyOfKmtaiNewsActivityNew extends FragmentActivity implements ListDialogFragment.ListPickerListener {
	/**
	 * Static so the static fragment class can read it; onCreate replaces it with a new list each
	 * time, and getCount and every page index go through it.
	 */
	static List<FeedLinkDTO> listFeedSource = null;
	static List<KmtaiDTO> listNews = null;
	/**
	 * Set in onCreate; fragments use it to build adapters and the source dialog uses its fragment
	 * manager.
	 */
	static Activity thisActivity;
	static Context thisContext;
	private static ImageView imgSelectNewsSource;
	private static TextView tvNewsListPageTitle1;
	private static TextView tvNewsListPageTitle2;
	private ImageView imgBtnHome;
	private AdView gadvw;
	private RelativeLayout rlForAdView;
	/**
	 * Copied from the source count before the pager is set up; each fragment constructor reads it
	 * to give every page an adapter slot.
	 */
	static int pages = 0;
	/**
	 * The {@link android.support.v4.view.PagerAdapter} that will provide
	 * fragments for each of the sections. We use a
	 * {@link FragmentPagerAdapter} derivative, which will keep every
	 * loaded fragment in memory. If this becomes too memory intensive, it
	 * may be best to switch to a
	 * {@link android.support.v4.app.FragmentStatePagerAdapter}.
	 */
	SectionsPagerAdapter mSectionsPagerAdapter;

	/**
	 * The {@link ViewPager} that will host the section contents.
	 */
	ViewPager mViewPager;

	public List<FeedLinkDTO> getlistFeedSource() {
		return listFeedSource;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.news_activity_pager);

		thisActivity = this;
		// Base context, used here to open the database.
		thisContext = this.getBaseContext();

		imgSelectNewsSource = (ImageView) findViewById(R.id.imgSelectNewsSource);
		imgBtnHome = (ImageView) findViewById(R.id.imgBtnHome);
		imgBtnHome.setClickable(true);
		imgBtnHome.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent(getApplicationContext(),
						KmMainActivity.class);

				// With CLEAR_TOP, any activities above the main screen in the task are closed, and
				// the EXIT extra travels with the intent.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("EXIT", true);
				startActivity(intent);

			}
		});


		Typeface tf = Typeface.createFromAsset(thisActivity.getAssets(), "fonts/Bamini.ttf");
		tvNewsListPageTitle1 = (TextView) findViewById(R.id.tvNewsListPageTitle1);
		tvNewsListPageTitle1.setTypeface(tf);
		tvNewsListPageTitle2 = (TextView) findViewById(R.id.tvNewsListPageTitle2);
		tvNewsListPageTitle2.setTypeface(tf);
		
		// Ad banner container
		rlForAdView = (RelativeLayout) findViewById(R.id.rlForAdView);
		gadvw = new AdView(this);
		
		// process data cd_subcategary and get all sources text and image based
		// on the list of source which is subcategory
		int cdSubCategory = this.getIntent().getIntExtra("CD_SUB_CATEGORY", 0);

		// To get source data FIRST look into DB and get all the data
		KmtaiDAO kmtaiDAO = new KmtaiDAO(thisContext);

		// open the db connection
		kmtaiDAO.open();
		// Both lists start empty so that, if retrieval throws, the exception is dropped, the pager
		// gets zero pages and the titles stay unset.
		listFeedSource = new ArrayList<FeedLinkDTO>();
		listNews = new ArrayList<KmtaiDTO>();
		try {

			listFeedSource = kmtaiDAO.retrieveNewsLinksByCat(cdSubCategory);
		} catch (Exception e) {

		} finally {
			// always close database after use Important
			kmtaiDAO.close();
		}

		// Must come before the pager adapter is created, because the fragments it builds size
		// adaptersList from this value.
		pages = listFeedSource.size();
		
		// Create the adapter that will return a fragment for each feed source.
		mSectionsPagerAdapter = new SectionsPagerAdapter(
				getSupportFragmentManager());

		// Set up the ViewPager with the sections adapter.
		mViewPager = (ViewPager) findViewById(R.id.pager);

		mViewPager.setAdapter(mSectionsPagerAdapter);

		gadvw.setAdSize(AdSize.BANNER);
		gadvw.setAdUnitId(KmtaiHelper.AD_UNIT_ID);
			
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		gadvw.setLayoutParams(params);
				
		// The banner is sized, given its unit and attached to its container before the ad request
		// is sent.
		rlForAdView.addView(gadvw);
		AdRequest adRequest = new AdRequest.Builder().build();
		gadvw.loadAd(adRequest);

		// To capture click event on image button and list source DIALOG
		imgSelectNewsSource.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// get the Dialog Fragment

				ListDialogFragment newFragment = new ListDialogFragment();
				// Uses the platform fragment manager rather than the support one; the picked index
				// comes back through returnValue.
				newFragment.show(thisActivity.getFragmentManager(), "newFragment");
			}
		});

		// to set title, when there is a source
		if (listFeedSource.size() > 0) {
			// The first title is set once from the first source; only the second title follows
			// page changes.
			tvNewsListPageTitle1.setText( TamilUtil.convertToTamil(0,listFeedSource.get(0).getNameSubCategory()));
			tvNewsListPageTitle2.setText(TamilUtil.convertToTamil(0,listFeedSource.get(0).getNameSource()));
		}
		// to set for selecting different page
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageSelected(int pageIndex) {

				// Checks the index against the current source list before reading a name from it.
				if (pageIndex >= 0 && pageIndex < listFeedSource.size()) {
					tvNewsListPageTitle2.setText(TamilUtil.convertToTamil(0,listFeedSource.get(pageIndex).getNameSource()));
				}
			}

			@Override
			public void onPageScrollStateChanged(int pageIndex) {
				
			}
		});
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
		 * Pages are numbered from one in the fragment arguments and read back minus one, so
		 * position 2 becomes section 3 and that fragment loads listFeedSource.get(2).
		 */
		@Override
		public Fragment getItem(int position) {
			// getItem is called to instantiate the fragment for the given
			// page.
			// Return a PlaceholderFragment (defined as a static inner class
			// below).
			return PlaceholderFragment
					.newInstance(position + 1);
		}

		@Override
		public int getCount() {
			// Reads the live list size rather than pages, so the count matches whatever onCreate
			// last stored.
			return listFeedSource.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Only the first three positions have titles from string resources, upper-cased in the
			// default locale; later positions get null.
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

	@Override
	public void returnValue(int value) {
		// The value chosen in the dialog is used directly as the page index.
		mViewPager.setCurrentItem(value);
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
		 * Static and indexed by page number, so all page fragments share it and it outlives any
		 * one of them; an entry stays until parseRssFeedtoKmtaiDTO overwrites it.
		 */
		private static ArrayList<KmtaiListAdapter> adaptersList = new ArrayList<KmtaiListAdapter>();
		private ListView listview;
		private KmtaiListAdapter adapter;
		private GetRssFeedTask getRssFeedTask;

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
		 * Gives each page index without a slot an empty adapter; existing slots are left alone and
		 * the adapters built for them are dropped. With pages at 3 and an empty list, three empty
		 * adapters are added.
		 */
		public PlaceholderFragment() {
			for (int i = 0; i < pages; i++) {
		        KmtaiListAdapter adapter = new KmtaiListAdapter(thisActivity,
		        		new ArrayList<KmtaiDTO>(), thisActivity.getBaseContext());

		        if (adaptersList.size() <= i) {
		            adaptersList.add(adapter);

		            if (listview != null) {
		                listview.setAdapter(adaptersList.get(i));
		            }
		        }
		    }
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			
			// Zero-based index into listFeedSource and adaptersList.
			final int pageNumber = getArguments().getInt(ARG_SECTION_NUMBER) - 1;

			View rootView = inflater.inflate(
					R.layout.news_activity_pager_frag, container, false);
			listview = (ListView) rootView.findViewById(R.id.listnews);
			listview.setOnItemClickListener(this);

			
			// async task added
			getRssFeedTask = new GetRssFeedTask(getActivity()
					.getBaseContext(), listFeedSource.get(pageNumber));
			getRssFeedTask.execute();

			return rootView;
		}

		/**
		 * The page's view goes with its screen or off the pager: its load stops, its dialog closes
		 * now, and a view made again loads again.
		 */
		@Override
		public void onDestroyView() {
			getRssFeedTask.cancel(true);
			getRssFeedTask.pdia.dismiss();
			super.onDestroyView();
		}

		/**
		 * Runs on the UI thread from onPostExecute. Wraps the fetched items in a new adapter,
		 * replaces this page's slot or appends when the list is shorter, and attaches it to the
		 * list view. Appending lands at the right index only when the list holds exactly
		 * pageNumber entries.
		 */
		public void parseRssFeedtoKmtaiDTO(ArrayList<KmtaiDTO> arrKmtaiDTO) {

			final int pageNumber = getArguments().getInt(ARG_SECTION_NUMBER) - 1;
			KmtaiListAdapter adapter_new = new KmtaiListAdapter(thisActivity,
	        		arrKmtaiDTO, thisActivity.getBaseContext());
			
			if (adaptersList.size() > pageNumber) {
	             adaptersList.set(pageNumber, adapter_new);
	            if (listview != null) {
	                listview.setAdapter(adaptersList.get(pageNumber));
	            }
	            
	        } else {
	            adaptersList.add(adapter_new);
	            
	            if (listview != null) {
	                listview.setAdapter(adaptersList.get(pageNumber));
	            }
	        }

			// Each item is stamped with its source name after the adapter is attached; the notify
			// call below then redraws the list with the names in place.
			for (KmtaiDTO kmtaiDTO : arrKmtaiDTO) {
				kmtaiDTO.setFeedSource(listFeedSource.get(pageNumber).getNameSource());
			}
			
			adaptersList.get(pageNumber).notifyDataSetChanged();
		}

		/**
		 * Fetches one feed address and returns one entry per item element. Network and parse
		 * errors inside are swallowed, and whatever items were collected before the failure are
		 * returned; a malformed address or an error while closing the stream is thrown as
		 * IOException.
		 */
		private ArrayList<KmtaiDTO> getAndroidPitRssFeed(String url)
				throws IOException {

			ArrayList<KmtaiDTO> arrKmtaiDTO = new ArrayList<KmtaiDTO>();
			InputStream in = null;
			try {
				URL urlfeed = new URL(url);
				try {
					DocumentBuilderFactory factory = DocumentBuilderFactory
							.newInstance();
					try {
						// keep remote feeds from pulling in external entities
						factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
						factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					} catch (ParserConfigurationException e) {
						// feature not supported by this parser
					}
					DocumentBuilder builder = factory.newDocumentBuilder();
					in = urlfeed.openStream();
					Document doc = builder.parse(new InputSource(in));

					// normalize merges adjacent text nodes, so the first child of each field holds
					// its whole text.
					doc.getDocumentElement().normalize();

					System.out.println("testing this xml");
					// Matches item elements at any depth, in document order.
					NodeList listOfItems = doc.getElementsByTagName("item");
					int totalItems = listOfItems.getLength();
					for (int i = 0; i < totalItems; i++) {
						// Make object for each item currentnode represents
						// entire item's details
						Node currentNode = listOfItems.item(i);

						KmtaiDTO kmtaiDTO = new KmtaiDTO();

						NodeList nodeChild = currentNode.getChildNodes();
						int cLength = nodeChild.getLength();
						for (int j = 0; j < cLength; j++) {
							String nodeName = nodeChild.item(j).getNodeName();
							// Only the first child's value is read; a field with no children, or
							// whose first child is an element with no value, is skipped.
							String nodeString = null;
							
							if (nodeChild.item(j).getFirstChild() != null) {
								nodeString = nodeChild.item(j).getFirstChild().getNodeValue();
							}

							if (nodeString != null) {

								// Only title, pubDate and link are stored on the entry; the other
								// recognised fields are only printed.
								if ("title".equals(nodeName)) {

									System.out.println(nodeString);
									kmtaiDTO.setTitle(nodeString);

								} else if ("content:encoded".equals(nodeName)) {
									System.out.println(nodeString);

								} else if ("pubDate".equals(nodeName)) {
									// The printout drops " +0000", but the stored date keeps the
									// raw string.
									System.out.println(nodeString.replace(" +0000", ""));
									kmtaiDTO.setFeedDateAsString(nodeString);

								} else if ("author".equals(nodeName)
										|| "dc:creator".equals(nodeName)) {
									System.out.println(nodeString);

								} else if ("link".equals(nodeName)) {
									System.out.println(nodeString);
									kmtaiDTO.setRssFeedUrl(nodeString);

								} else if ("thumbnail".equals(nodeName)) {
									System.out.println(nodeString);

								}
								
							}
							
						}
						// Added even when no field matched, so an item with no title or link still
						// yields an empty entry.
						arrKmtaiDTO.add(kmtaiDTO);
					}

					return arrKmtaiDTO;
				} catch (Exception e) {
				}
			} finally {
				if (in != null) {
					in.close();
				}
			}
			return arrKmtaiDTO;
		}

		private class GetRssFeedTask extends
				AsyncTask<Void, Void, ArrayList<KmtaiDTO>> {

			private Context context;
			/**
			 * Kept as a field so onDestroyView can close it.
			 */
			private ProgressDialog pdia;
			FeedLinkDTO feedSourceDTO;

			public GetRssFeedTask(Context context, FeedLinkDTO feedSourceDTO) {
				this.context = context;
				this.feedSourceDTO = feedSourceDTO;

			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// Shown over the hosting activity and dismissed in onPostExecute whatever the
				// result, or in onDestroyView when the page goes first.
				pdia = new ProgressDialog(getActivity());
				pdia.setMessage("Loading...");
				pdia.show();
			}

			@Override
			protected ArrayList<KmtaiDTO> doInBackground(Void... params) {
				ArrayList<KmtaiDTO> result = new ArrayList<KmtaiDTO>();
				try {
					// A source can hold several space-separated addresses, and their items are
					// joined in that order. An IOException stops the loop and keeps the items from
					// earlier addresses.
					for(String feedUrl : feedSourceDTO.getFeedUrls()){
						result.addAll(getAndroidPitRssFeed(feedUrl));
					}
					return result;
				} catch (IOException e) {
					e.printStackTrace();
				}

				return result;
			}

			@Override
			protected void onPostExecute(ArrayList<KmtaiDTO> rssFeed) {
				// AsyncTask calls onPostExecute only when the task was not cancelled, so a page
				// whose view was destroyed does not get its adapter replaced here.
				if (rssFeed != null) {
					parseRssFeedtoKmtaiDTO(rssFeed);
				}
				pdia.dismiss();
			}

		}

		
		/**
		 * Downloads one image from urls[0] and decodes it; on any failure the bitmap stays null.
		 * The result, null included, is stored on the item and the adapter is told to redraw.
		 */
		private class DownloadImageTaskForRss extends AsyncTask<String, Void, Bitmap> {
			KmtaiDTO kmtaiDTO;

			KmtaiListAdapter adapter;

			public DownloadImageTaskForRss(KmtaiDTO kmtaiDTO,
					KmtaiListAdapter adapter) {
				this.kmtaiDTO = kmtaiDTO;
				this.adapter = adapter;
			}

			protected Bitmap doInBackground(String... urls) {
				String urldisplay = urls[0];
				Bitmap imgBitmap = null;
				try {
					InputStream in = new java.net.URL(urldisplay).openStream();
					
					imgBitmap = BitmapFactory.decodeStream(in);
					in.close();
				} catch (Exception e) {
					Log.e("Error", e.getMessage());
					e.printStackTrace();
				}
				return imgBitmap;
			}

			protected void onPostExecute(Bitmap result) {
				kmtaiDTO.setFeedBmpImg(result);
				adapter.notifyDataSetChanged();
			}
		}

		/**
		 * Ignores its argument and reads the item's own link page, asks boilerpipe's image
		 * extractor for the images in the article content, sorts them by Image's own ordering and
		 * keeps the first source, or an empty string when there is none or an error occurs.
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

			protected String doInBackground(String... urls) {
				BoilerpipeExtractor extractor = CommonExtractors.ARTICLE_EXTRACTOR;
				ImageExtractor ie = ImageExtractor.INSTANCE;
				String imageURL = "";
				try {
					URL url = new URL(kmtaiDTO.getRssFeedUrl());

					List<Image> imgs = ie.process(url,
							extractor);
					Collections.sort(imgs);

					if (imgs.size() > 0 && imgs.get(0) != null) {
						if (imgs.get(0).getSrc() != null) {
							imageURL = imgs.get(0).getSrc();
						}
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
				return imageURL;
			}

			/**
			 * Stores the found address, then starts the image download only when an address was
			 * found.
			 */
			protected void onPostExecute(String result) {
				kmtaiDTO.setFeedImgUrl(result);
				
				if(kmtaiDTO.getFeedImgUrl()!=null && kmtaiDTO.getFeedImgUrl() !=""){
					new DownloadImageTaskForRss(kmtaiDTO, adapter).execute(kmtaiDTO
						.getFeedImgUrl());
				}
			}
	}

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) { 

			final int pageNumber = getArguments().getInt(ARG_SECTION_NUMBER) - 1;
			

			// Reads the tapped item from this page's slot in the shared adapter list.
			KmtaiDTO c = (KmtaiDTO) adaptersList.get(pageNumber).getItem(position);
		Intent newsDetailActivityIntent = new Intent(getActivity(),
		NewsDetailActivity.class);
		newsDetailActivityIntent.putExtra("news_dto", c);
		// Request code 0; no result handling appears in this class.
		startActivityForResult(newsDetailActivityIntent, 0);
		}
	}

}
