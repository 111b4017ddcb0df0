/*
 * Shows the entries of one feed, named by the starting intent, in a pull-to-refresh list, and
 * opens a detail screen for a tapped entry. On create and on each pull from the list's end,
 * GetRssFeedTask shows a progress dialog and parses the feed XML off the UI thread through
 * getAndroidPitRssFeed. It then appends the parsed items to blogFeeds, the list the adapter wraps,
 * and notifies the adapter. The static isRefreshInProgress flag is set before a pull starts a task
 * and is cleared in onPostExecute, so further pulls are ignored until then. While parsing, an
 * entry with a page link may start an ExtractImageLinkFromRss task that later fills in its image
 * address.
 */
package com.oblevel.kmtai.blog;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.oblevel.kmtai.FeedLinkDTO;
import com.oblevel.kmtai.KmMainActivity;
import com.oblevel.kmtai.KmtaiApplication;
import com.oblevel.kmtai.KmtaiDTO;
import com.oblevel.kmtai.KmtaiListAdapter;
import com.oblevel.kmtai.R;
import com.oblevel.kmtai.fb.FbFeedDTO;
import com.oblevel.kmtai.util.KmtaiHelper;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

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

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class BlogFeedActivity extends FragmentActivity implements OnItemClickListener, OnItemLongClickListener {

	static Context thisContext;
	private PullToRefreshListView mPullRefreshListView;
	static Activity thisActivity;
	private FeedLinkDTO feedSourceDTO;
	private ArrayList<KmtaiDTO> blogFeeds;
	private KmtaiApplication kmtaiApplication;
	private TextView tvFbPageTitle;
	private List<String> listFeedIds;
	/**
	 * Static, so the flag is shared by every instance of this screen, not held per activity.
	 */
	private static boolean isRefreshInProgress;
	private ArrayList<FbFeedDTO> fbFeeds;
	private KmtaiListAdapter adapter;
	private ImageView imgBtnHome;
	private ListView actualListView;
	static List<FeedLinkDTO> listFeedSource;

	private GetRssFeedTask getRssFeedTask;
	private ExtractImageLinkFromRss extractImageLinkFromRss;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fb_activity_new);

		thisActivity = this;
		thisContext = this;

		kmtaiApplication = (KmtaiApplication) getApplicationContext();
		listFeedIds = new ArrayList<String>();

		// The second assignment leaves thisContext holding the base context rather than the
		// activity, and that base context is what the title typeface lookup below receives.
		thisActivity = this;
		thisContext = getBaseContext();

		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
		// A refresh is triggered only by pulling past the bottom of the list.
		mPullRefreshListView.setMode(Mode.PULL_FROM_END);

		// This extra supplies the feed URL used by every load and the name shown as the title.
		feedSourceDTO = (FeedLinkDTO) getIntent().getSerializableExtra("FEED_SOURCE_BLOG");

		imgBtnHome = (ImageView) findViewById(R.id.imgBtnHome);
		imgBtnHome.setClickable(true);
		imgBtnHome.setOnClickListener(new OnClickListener()
		{
			 public void onClick(View v) {
				 	Intent intent = new Intent(getApplicationContext(), KmMainActivity.class);
		            // CLEAR_TOP brings back an existing main screen and removes the activities
		            // above it, and the EXIT extra goes along for that screen to read.
		            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		            intent.putExtra("EXIT", true);
		            startActivity(intent);
		         }
		});
		
		tvFbPageTitle = (TextView) findViewById(R.id.tvFbPageTitle);
		if (feedSourceDTO != null) {
			tvFbPageTitle.setTypeface(KmtaiHelper.GetTamilTypeface(thisContext));
			tvFbPageTitle.setText(KmtaiHelper.GetTamilUnicode(feedSourceDTO.getNameSource()));
		}

		blogFeeds = new ArrayList<KmtaiDTO>();
		
		// The adapter is handed blogFeeds itself, so changes to that list show only after
		// notifyDataSetChanged.
		adapter = new KmtaiListAdapter(thisActivity, blogFeeds, getApplicationContext());
		
		isRefreshInProgress = false;
		mPullRefreshListView.setOnRefreshListener(new OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				if (!isRefreshInProgress) {
					isRefreshInProgress = true;
					// Clearing and notifying first empties the screen at once, so a refresh
					// replaces the entries instead of appending a second copy.
					blogFeeds.clear();
					adapter.notifyDataSetChanged();
					getRssFeedTask = new GetRssFeedTask(BlogFeedActivity.this, blogFeeds, feedSourceDTO.getFeedUrl(), adapter);
					getRssFeedTask.execute();
				}
			}
		});

		// The library wraps a plain ListView, and item clicks and the adapter are attached to that
		// inner view.
		actualListView = mPullRefreshListView.getRefreshableView();
		actualListView.setLongClickable(true);
		actualListView.setOnItemClickListener(this);
		actualListView.setOnItemLongClickListener(this);
		if (actualListView != null) {
			actualListView.setAdapter(adapter);
		}

		// The first load starts directly, without waiting for a pull.
		getRssFeedTask = new GetRssFeedTask(this, blogFeeds, feedSourceDTO.getFeedUrl(),adapter);
		getRssFeedTask.execute();
	}

	/**
	 * Leaving the screen while the feed loads stops the load and closes its dialog now.
	 */
	@Override
	protected void onDestroy() {
		// After cancel, AsyncTask calls onCancelled instead of onPostExecute, so the dismiss in
		// onPostExecute would never run and the dialog is closed here.
		getRssFeedTask.cancel(true);
		getRssFeedTask.pdia.dismiss();
		super.onDestroy();
	}
	
	/**
	 * Loads the feed in the background between a progress dialog on the UI thread and the list
	 * update, which also ends the refresh state.
	 */
	private class GetRssFeedTask extends AsyncTask<Void, Void, ArrayList<KmtaiDTO>> {

		private Context context;
		private ProgressDialog pdia;
		String listFeedUrl;
		KmtaiListAdapter adapter;
		
		/**
		 * The list argument is not kept; onPostExecute appends to the activity's blogFeeds field.
		 */
		public GetRssFeedTask(Context contextValue, ArrayList<KmtaiDTO> listBlogDto, String listFeedUrl,
				KmtaiListAdapter adapterValue) {
			context = contextValue;
			this.listFeedUrl = listFeedUrl;
			adapter = adapterValue;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// The dialog is built on the context passed in, the activity, since a dialog needs an
			// activity window to show in.
			pdia = new ProgressDialog(context);
			pdia.setMessage(getResources().getString(R.string.loading));
			pdia.show();

		}

		@Override
		protected ArrayList<KmtaiDTO> doInBackground(Void... params) {
			ArrayList<KmtaiDTO> result = new ArrayList<KmtaiDTO>();
			try {
				// Items are gathered apart from the list the adapter shows. They join it only in
				// onPostExecute, on the UI thread, where the adapter is told.
				result.addAll(getAndroidPitRssFeed(listFeedUrl));
				
			} catch (IOException e) {
				// On an I/O failure the result stays empty, so nothing is added and the dialog
				// still closes.
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(ArrayList<KmtaiDTO> rssFeed) {
			
			if(rssFeed != null){
				blogFeeds.addAll(rssFeed);
				adapter.notifyDataSetChanged();
			}
			pdia.dismiss();
			// Ending the pull animation and clearing the flag last lets the next pull start a new
			// load.
			mPullRefreshListView.onRefreshComplete();
			isRefreshInProgress = false;
		}
	}

	/**
	 * Runs on the background thread. A malformed URL or a failure to close the stream is thrown to
	 * the caller. Any failure while fetching or parsing is printed and returns the entries built
	 * so far, for example the first three of ten if the fourth entry fails.
	 */
	private ArrayList<KmtaiDTO> getAndroidPitRssFeed(String url) throws IOException {
		ArrayList<KmtaiDTO> arrKmtaiDTO = new ArrayList<KmtaiDTO>();
		InputStream is = null;
		try {
			URL _url = new URL(url);

			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				// keep the parser from fetching external entities
				try {
					factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
					factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (ParserConfigurationException e) {
					// parser doesn't support these features
				}
				DocumentBuilder builder = factory.newDocumentBuilder();
				is = _url.openStream();
				Document doc = builder.parse(new InputSource(is));
				// Merging adjacent text nodes lets an element's first child carry its text as one
				// node rather than split pieces.
				doc.getDocumentElement().normalize();
				System.out.println("testing this xml");
				// Only Atom-style entry elements are read, so a feed whose items use other tag
				// names yields an empty list.
				NodeList entries = doc.getElementsByTagName("entry");
				int numberOfEntries = entries.getLength();
				for (int i = 0; i < numberOfEntries; i++) {
					Node entryNode     = entries.item(i);
				    KmtaiDTO kmtaiDTO = new KmtaiDTO();
					NodeList nodeChild = entryNode.getChildNodes();
					String nameOfNode=null;
					int cLength = nodeChild.getLength();
				         for(int j=0;j<cLength;j++)
				         {
				        	 // Whitespace between child elements appears as text nodes named
				        	 // #text, which match no case below and are skipped.
				        	 nameOfNode =  nodeChild.item(j).getNodeName();
					         String key=null;
					         
					          if(nodeChild.item(j).getFirstChild() != null){
					        	  // For an element child with nested elements, such as author with
					        	  // a name inside, the first child is an element whose node value
					        	  // is null, so key stays null.
					        	  key = nodeChild.item(j).getFirstChild().getNodeValue();
					          }
					          
					          if("link".equals(nameOfNode)){
					        	  // A link without a rel attribute is an alternate link.
					        	  Node rel = nodeChild.item(j).getAttributes().getNamedItem("rel");
					        	  // For other rel values key keeps the first child's value, which
					        	  // is null for an empty link element such as rel="self", so that
					        	  // link is skipped. When several alternate links appear, the last
					        	  // one wins.
					        	  if(rel == null || rel.getNodeValue().equals("alternate")){
					        		  key = nodeChild.item(j).getAttributes().getNamedItem("href").getNodeValue();
					        	  }
					          }
						         if(key != null){
						         // pubDate and updated both set the date, so whichever comes later
						         // in the entry overwrites the other.
						         if("title".equals(nameOfNode)){
						        	 kmtaiDTO.setTitle(key);
						         }else if("content".equals(nameOfNode)){
						        	 kmtaiDTO.setFeedContent(key);
						         }
						         else if("pubDate".equals(nameOfNode)){
						        	 kmtaiDTO.setFeedDateAsString(key);
						         }
						         else if("updated".equals(nameOfNode)){
						        	 kmtaiDTO.setFeedDateAsString(key);
						         }
						         else if("summary".equals(nameOfNode)){
						        	 kmtaiDTO.setFeedSummary(key);
						         }
						         else if("author".equals(nameOfNode) || "dc:creator".equals(nameOfNode)){
						        	 // author entries are skipped
						         }else if("link".equals(nameOfNode)){
						        	 kmtaiDTO.setRssFeedUrl(key);
						         }else if("thumbnail".equals(nameOfNode)){
						        	
						         }
						         }
				         }
				         // with images allowed, the entry's page is searched for its image address
				         if ((kmtaiApplication.isDownloadImageEnabled() || kmtaiApplication.isWifiEnabled())
				        		 && !KmtaiHelper.IsNullOrEmpty(kmtaiDTO.getRssFeedUrl())) {
								// The task runs on its own and sets the image address on this same
								// DTO object after it is already in the returned list.
								extractImageLinkFromRss = new ExtractImageLinkFromRss(kmtaiDTO,adapter);
								extractImageLinkFromRss.execute(kmtaiDTO.getFeedImgUrl());

							}
						
						// Every entry is added, even one in which no field matched.
						arrKmtaiDTO.add(kmtaiDTO);
				  }
				return arrKmtaiDTO;
			}catch(Exception ex){
				System.out.println(ex.getMessage());
			}
		} finally {
			if (is != null) {
				is.close();
			}
		}
		return arrKmtaiDTO;
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
		// Positions here are offset by one against the adapter, so the first feed row arrives as
		// position 1 and maps to item 0.
		KmtaiDTO kmtaiDTO = (KmtaiDTO) adapter.getItem(position - 1);
		Intent newsDetailActivityIntent = new Intent(thisActivity, BlogDetailActivity.class);
		newsDetailActivityIntent.putExtra("blog_dto", kmtaiDTO);
		startActivityForResult(newsDetailActivityIntent, 0);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		// Returning false leaves the long press unconsumed.
		return false;
	}

	/**
	 * Finds an image for one entry by fetching the entry's page and running the article extractor
	 * over it.
	 */
	private class ExtractImageLinkFromRss extends AsyncTask<String, Void, String> {
		KmtaiDTO kmtaiDTO;
		KmtaiListAdapter adapter;

		public ExtractImageLinkFromRss(KmtaiDTO kmtaiDTO,KmtaiListAdapter adapter) {
			this.kmtaiDTO = kmtaiDTO;
			this.adapter = adapter;
		}

		protected String doInBackground(String... urls) {
			BoilerpipeExtractor extractor = CommonExtractors.ARTICLE_EXTRACTOR;
			ImageExtractor ie = ImageExtractor.INSTANCE;
			List<Image> imgs;
			String strImg = "";
			try {
				// The page address comes from the DTO's feed link, not from the execute arguments.
				URL url = new URL(kmtaiDTO.getRssFeedUrl());
				imgs = ie.process(url, extractor);
				// The images are sorted in their natural order and the first one's src is kept.
				// With no images, or on any listed error, the empty string is returned.
				Collections.sort(imgs);
				if (imgs.size() > 0 && imgs.get(0) != null && imgs.get(0).getSrc() != null) {
					strImg = imgs.get(0).getSrc();
				}
			} catch (MalformedURLException e1) {
				e1.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			} catch (BoilerpipeProcessingException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			}

			return strImg;
		}

		protected void onPostExecute(String result) {
			// Only the DTO is changed, and the adapter is not notified here.
			this.kmtaiDTO.setFeedImgUrl(result);
		}
	}

	/**
	 * Downloads a bitmap from the URL given as the first argument and stores it on the DTO. On any
	 * failure the bitmap stays null and null is stored.
	 */
	private class DownloadImageTaskForRss extends AsyncTask<String, Void, Bitmap> {
		KmtaiDTO kmtaiDTO;
		KmtaiListAdapter adapter;

		public DownloadImageTaskForRss(KmtaiDTO kmtaiDTO, KmtaiListAdapter adapter) {
			this.kmtaiDTO = kmtaiDTO;
			this.adapter = adapter;
		}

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

		protected void onPostExecute(Bitmap result) {
			kmtaiDTO.setFeedBmpImg(result);
			// Runs on the UI thread, so the adapter can be told to redraw the row with its new
			// image.
			adapter.notifyDataSetChanged();
		}
	}
}
