/*
 * Shows one news item passed in the launching intent as a serialized KmtaiDTO under "news_dto".
 * The title is shown at once, and the article text and a lead image are pulled from the item's web
 * page in the background. onCreate starts two GetFeedContentAsyncTask runs on the same DTO object.
 * Mode 1 extracts the article text with boilerpipe and appends it to the content view while a
 * progress dialog shows. Mode 2 finds the page's images, stores the first one's source in the DTO
 * and passes it to GetImage, which downloads it only when the application's image or wifi setting
 * allows. The home, share and open-in-browser buttons work from the same DTO.
 */
package com.oblevel.kmtai;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblevel.kmtai.util.KmtaiHelper;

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
import java.util.Collections;
import java.util.List;

import org.xml.sax.SAXException;

public class NewsDetailActivity extends FragmentActivity {

	private KmtaiDTO dto;
	private TextView tvNewsContent;
	private TextView tvFeedTitle;
	private ImageView imgViewFeed;
	private ImageView imgBtnViewOnWebpage;
	private ImageView imgBtnViewShare;
	private ImageView imgBtnHome;
	private KmtaiApplication kmtaiApplication;
	private GetFeedContentAsyncTask textTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.news_detail_activity);

		kmtaiApplication=(KmtaiApplication) getApplicationContext();
		tvNewsContent = (TextView) findViewById(R.id.tvNewsContent);
		tvFeedTitle = (TextView) findViewById(R.id.tvFeedTitle);
		imgViewFeed = (ImageView) findViewById(R.id.imgViewFeed);
		imgBtnViewOnWebpage = (ImageView) findViewById(R.id.imgBtnViewOnWebpage);
		imgBtnViewShare = (ImageView) findViewById(R.id.imgBtnViewShare);

		// get intent data
		Intent i = getIntent();
		
		// The cast assumes the caller stored a KmtaiDTO under "news_dto". This one object is
		// shared by the click listeners and by both background tasks, which write their results
		// into it.
		dto = (KmtaiDTO) i.getSerializableExtra("news_dto");

		tvFeedTitle.setText(dto.getTitle());
		
		imgBtnHome=(ImageView)findViewById(R.id.imgBtnHome);
		imgBtnHome.setClickable(true);
		imgBtnHome.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(),KmMainActivity.class);
                // With FLAG_ACTIVITY_CLEAR_TOP, an existing KmMainActivity is brought forward and
                // the activities above it are finished. An EXIT extra set to true is passed along
                // to it.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("EXIT", true);
                startActivity(intent);
            }
        });
		
		imgBtnViewShare.setClickable(true);
		imgBtnViewShare.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent shareIntent = new Intent();
					// The message is the title, a space, the link, and then the share string
					// appended with no separator. String.valueOf turns a null title into the text
					// "null".
					String msgBody = new StringBuilder(String.valueOf(dto.getTitle())).append(" ").append(dto.getRssFeedUrl()).append(getResources().getString(R.string.app_name_on_share)).toString();
				    shareIntent.setAction(Intent.ACTION_SEND);
				    shareIntent.putExtra(Intent.EXTRA_TEXT,msgBody);
				    shareIntent.setType("text/plain");
				    startActivity(Intent.createChooser(shareIntent, "send"));
				}
			});
		
		imgBtnViewOnWebpage.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				
				Intent internet = new Intent();
			    internet.setAction(Intent.ACTION_VIEW);
			    internet.addCategory(Intent.CATEGORY_BROWSABLE);
			    // ACTION_VIEW with the BROWSABLE category hands the item's link to an app that can
			    // open web pages.
			    internet.setData(Uri.parse(dto.getRssFeedUrl()));
			    startActivity(internet);
			}});
		
		try
		{
			// Only the text task is kept in a field, so onDestroy can cancel it and close its
			// dialog. The image task below is not tracked.
			textTask = new GetFeedContentAsyncTask(this,dto,1);
			textTask.execute();
			
			new GetFeedContentAsyncTask(this,dto,2).execute();
		}
		
		catch(Exception e)
		{
			e.printStackTrace();
		}

	}

	// Leaving while the text loads stops that load and closes its dialog now.
	@Override
	protected void onDestroy() {
		textTask.cancel(true);
		textTask.pdia.dismiss();
		super.onDestroy();
	}
	
	//get news feed image
	private void GetImage(KmtaiDTO dto)
	{
		//if image download enabled then do below else don't try to fetch the image
		if(kmtaiApplication.isDownloadImageEnabled() || kmtaiApplication.isWifiEnabled() )
		if(dto.getFeedImgUrl()!=null && !dto.getFeedImgUrl().isEmpty())
		{
			// This line is reached only when one of the two application settings allows images and
			// the DTO holds a non-empty image URL. The bitmap goes into the single header image
			// view.
			DownloadImageTaskForRss taskForRss= new DownloadImageTaskForRss(imgViewFeed);
			taskForRss.execute(dto.getFeedImgUrl());
		}			
	}

	/**
	 * Downloads one URL on a background thread and decodes it into a bitmap. On any exception the
	 * result stays null, and onPostExecute passes that null on to the view.
	 */
	private class DownloadImageTaskForRss extends AsyncTask<String, Void, Bitmap> {
	    ImageView imgV;

	    public DownloadImageTaskForRss(ImageView imgV) {
	        this.imgV = imgV;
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
	        imgV.setImageBitmap(result);
	    }
	}
	
	/**
	 * Each newline becomes three newlines to space paragraphs apart, so "a\nb" becomes "a\n\n\nb".
	 * The text is appended to what the view already shows, and the combined string is passed
	 * through GetTamilUnicode in a Tamil typeface.
	 */
	public void updateUI(String msg) {
		
		System.out.println(msg);
		String s=msg.replace("\n", "\n\n\n");
		tvNewsContent.setTypeface(KmtaiHelper.GetTamilTypeface(this));
		tvNewsContent.setText(KmtaiHelper.GetTamilUnicode(tvNewsContent.getText()
				+ s));
	}
	
	/**
	 * One task class serves both modes, chosen by extractType. Each mode reads the DTO's link and
	 * writes one field back into the same DTO.
	 */
	private class GetFeedContentAsyncTask extends
	AsyncTask<Void, Void, KmtaiDTO> {
		private ProgressDialog pdia;
		private Context context;
		private KmtaiDTO dto;
		private int extractType; //1-Text 2-Image
		
		public GetFeedContentAsyncTask(Context ct,KmtaiDTO dto,int extractType){
			this.context=ct;
			this.dto=dto;
			this.extractType=extractType;
		}
		
		@Override
		protected void onPreExecute() {
		super.onPreExecute();
		if(extractType==1)
		{
			// The dialog is created only in text mode, so pdia stays null for the image task.
			pdia = new ProgressDialog(context);
			pdia.setMessage(getResources().getString(R.string.loading));
			pdia.show();
		}
		}

		@Override
		protected KmtaiDTO doInBackground(Void... params) {
		
			try
			{
				// A bad link throws here and is caught by the outer catch. The DTO then comes back
				// unchanged.
				URL url = new URL(dto.getRssFeedUrl());
				if(extractType==1)
				{//get text
					// Extract the article text from the HTML page
					String result = ArticleExtractor.INSTANCE.getText(url);
					dto.setFeedSummary(result);
				}
				else  //get image
				{
					BoilerpipeExtractor extractor = CommonExtractors.ARTICLE_EXTRACTOR;
					ImageExtractor ie = ImageExtractor.INSTANCE;
					try {
						List<Image> imgUrls = ie.process(url, extractor);
						// The images are ordered by Image's own ordering, and only the first one's
						// source is kept. An empty list leaves the image URL untouched.
						Collections.sort(imgUrls);
						if(imgUrls.size()>0)
						{
							if(imgUrls.get(0)!=null && imgUrls.get(0).getSrc()!=null)
								dto.setFeedImgUrl(imgUrls.get(0).getSrc());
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
			}
			catch (Exception e) {
				e.printStackTrace();
			}
				
		// The DTO is returned even after a failure, so onPostExecute always receives a non-null
		// object.
		return dto;
		}

		@Override
		protected void onPostExecute(KmtaiDTO dto) {
			if(extractType==1)
			{
				// A null summary skips the append, but the dialog is still closed.
				if(dto.getFeedSummary()!=null)
				{
					Log.d("Kadalai Mittai", "testing this");
					updateUI(dto.getFeedSummary());
				}
					pdia.dismiss();
			}
			else
			{
				// GetImage checks the settings and the URL again before any download.
				GetImage(dto);
			}
		}

	}
	
}
