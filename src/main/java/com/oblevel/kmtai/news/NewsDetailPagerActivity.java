/*
 * Pages through a list of news items, one fragment per item, with a banner ad under the pager. The
 * activity copies the items from an Intent extra into a static list, and the static fragments read
 * that list by page index. Each page shows its item's title at once, then starts two background
 * tasks on that item. One extracts the article's main text from the item's URL and appends it
 * while a progress dialog shows. The other looks for a lead image URL and then downloads that
 * image into the page.
 */
package com.oblevel.kmtai.news;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.oblevel.kmtai.KmtaiDTO;
import com.oblevel.kmtai.R;
import com.oblevel.kmtai.util.KmtaiHelper;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import de.l3s.boilerpipe.BoilerpipeExtractor;
import de.l3s.boilerpipe.BoilerpipeProcessingException;
import de.l3s.boilerpipe.document.Image;
import de.l3s.boilerpipe.extractors.ArticleExtractor;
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

import org.xml.sax.SAXException;

public class NewsDetailPagerActivity extends FragmentActivity {
	SectionsPagerAdapter mSectionsPagerAdapter;
	/**
	 * Static so the static fragment class can reach it. onCreate refills it before the pager
	 * adapter is set, so pages read the current Intent's items.
	 */
	static List<KmtaiDTO> listNews;
	static int pages;

	ViewPager mViewPager;
	static Activity thisActivity;
	static Context thisContext;

	private RelativeLayout rlForAdView;
	private AdView gadvw;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.news_detail_pager);

		thisActivity = this;
		thisContext = getBaseContext();

		rlForAdView = (RelativeLayout) findViewById(R.id.rlForAdView);

		gadvw = new AdView(this);

		listNews = new ArrayList<KmtaiDTO>();

		// The extra is an array of KmtaiDTO objects; each element is cast back into listNews.
		Object[] listNewsArr = (Object[]) getIntent().getSerializableExtra("news_list");

		for (Object dto : listNewsArr) {
			listNews.add((KmtaiDTO) dto);
		}

		mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(mSectionsPagerAdapter);

		pages = listNews.size();

		// Start loading the ad in the background.
		gadvw.setAdSize(AdSize.BANNER);
		gadvw.setAdUnitId(KmtaiHelper.AD_UNIT_ID);

		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		gadvw.setLayoutParams(layoutParams);
		rlForAdView.addView(gadvw);

		AdRequest adRequest = new AdRequest.Builder().build();
		gadvw.loadAd(adRequest);

	}

	public class SectionsPagerAdapter extends FragmentPagerAdapter {

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Section numbers are 1-based; onCreateView subtracts 1 to get back the list index.
			return PlaceholderFragment.newInstance(position + 1);
		}

		@Override
		public int getCount() {
			return listNews.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			Locale l = Locale.getDefault();
			// Only the first three pages get a title; any later position returns null.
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

	public static class PlaceholderFragment extends Fragment {
		private static final String ARG_SECTION_NUMBER = "section_number";
		private TextView tvNewsContent, tvFeedTitle;
		private ImageView imgViewFeed;
		private GetFeedContentAsyncTask textTask;

		public static PlaceholderFragment newInstance(int sectionNumber) {
			PlaceholderFragment fragment = new PlaceholderFragment();
			Bundle args = new Bundle();
			args.putInt(ARG_SECTION_NUMBER, sectionNumber);
			fragment.setArguments(args);
			return fragment;
		}

		public PlaceholderFragment() {
			for (int i = 0; i < pages; i++) {

			}
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {

			int pageNumber = getArguments().getInt(ARG_SECTION_NUMBER) - 1;

			View rootView = inflater.inflate(R.layout.news_detail_pager_frag,
					container, false);


			tvNewsContent = (TextView) rootView.findViewById(R.id.tvNewsContent);
			tvFeedTitle = (TextView) rootView.findViewById(R.id.tvFeedTitle);
			imgViewFeed = (ImageView) rootView.findViewById(R.id.imgViewFeed);
			tvFeedTitle.setText(listNews.get(pageNumber).getTitle());

			try {
				// Only the text task is kept in a field, since it owns the progress dialog that
				// onDestroyView must close.
				textTask = new GetFeedContentAsyncTask(thisContext, listNews.get(pageNumber), 1);
				textTask.execute();
				// Both tasks work on the same KmtaiDTO from the shared list and write their
				// results into it. Under AsyncTask's default serial executor, the image task
				// starts only after the text task finishes.
				new GetFeedContentAsyncTask(thisContext, listNews.get(pageNumber), 2).execute();
			} catch (Exception e) {
				e.printStackTrace();
			}

			return rootView;
		}

		/**
		 * The page's view goes with its screen or off the pager: its text load stops, its dialog
		 * closes now, and a view made again loads the text again.
		 */
		@Override
		public void onDestroyView() {
			// A cancelled task never reaches onPostExecute, so its dialog has to be dismissed here
			// or it would stay up.
			textTask.cancel(true);
			textTask.pdia.dismiss();
			super.onDestroyView();
		}

		private void GetImage(KmtaiDTO dto) {

			// A null or empty URL means no image is known, and the image view is left as it is.
			if (dto.getFeedImgUrl() != null && !dto.getFeedImgUrl().isEmpty()) {
				new DownloadImageTaskForRss(imgViewFeed).execute(dto.getFeedImgUrl());
			}

		}

		public void updateUI(String msg) {

			// Doubling each line break puts a blank line between paragraphs: "a\nb" becomes
			// "a\n\nb". The result is added after whatever the view already shows.
			String s = msg.replace("\n", "\n\n");

			tvNewsContent.setText(tvNewsContent.getText() + s);

		}

		/**
		 * Downloads a bitmap off the UI thread, giving null on any failure. It sets the bitmap on
		 * the view handed in when the task was created.
		 */
		private class DownloadImageTaskForRss extends AsyncTask<String, Void, Bitmap> {
			ImageView imgV;

			public DownloadImageTaskForRss(ImageView imgV) {
				this.imgV = imgV;
			}
			@Override
			protected Bitmap doInBackground(String... params) {
				String urldisplay = params[0];
				Bitmap mIcon11 = null;
				try {
					InputStream in = new URL(urldisplay).openStream();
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
				imgV.setImageBitmap(result);
			}
		}

		// Extracts the article text (type 1) or its lead image (type 2)
		private class GetFeedContentAsyncTask extends AsyncTask<Void, Void, KmtaiDTO> {
			private KmtaiDTO dto;
			private Context context;
			private ProgressDialog pdia;
			private int extractType;


			public GetFeedContentAsyncTask(Context context, KmtaiDTO dto, int extractType) {
				this.context = context;
				this.dto = dto;
				this.extractType = extractType;
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();

				// Only the text task shows a dialog, and its onPostExecute is the one that
				// dismisses it, or onDestroyView when the page goes first.
				if(extractType == 1) {
					pdia = new ProgressDialog(getActivity()); 
					pdia.setMessage(getResources().getString(R.string.loading));
					pdia.show();
				}
			}

			@Override
			protected KmtaiDTO doInBackground(Void... arg0) {

				try {

					// A malformed or missing URL lands in the outer catch, and the DTO comes back
					// unchanged.
					URL url = new URL(dto.getRssFeedUrl());

					if(extractType == 1) {

						// ArticleExtractor fetches the page and keeps only the text it judges to
						// be the main article.
						String result = ArticleExtractor.INSTANCE.getText(url);

						dto.setFeedSummary(result);
					}else {

						final BoilerpipeExtractor extractor = CommonExtractors.ARTICLE_EXTRACTOR;				
						final ImageExtractor ie = ImageExtractor.INSTANCE;

						List<Image> imgUrls;
						try {

							imgUrls = ie.process(url, extractor);
							// Sorted by Image's natural order; the first entry's src, when
							// present, becomes the feed image URL.
							Collections.sort(imgUrls);

							// When no image is found, the DTO keeps any feed image URL it already
							// had, and GetImage later uses that one.
							if(imgUrls.size() > 0 && imgUrls.get(0) != null){ 

								if(imgUrls.get(0).getSrc() != null) {
									dto.setFeedImgUrl(imgUrls.get(0).getSrc());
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

					}

				} catch (Exception e) {
					e.printStackTrace();
				}
				return dto;
			}

			@Override
			protected void onPostExecute(KmtaiDTO dto) {

				if(extractType == 1) {
					// A null summary means extraction failed; the dialog is still dismissed below.
					if (dto.getFeedSummary() != null) {

						Log.d("Kadalai Mittai", "testing this");	
						updateUI(dto.getFeedSummary());
					}

					pdia.dismiss();

				}else {
					GetImage(dto);
				}

			}
		}

	}

}
