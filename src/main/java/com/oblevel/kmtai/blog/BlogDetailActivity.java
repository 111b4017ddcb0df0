/*
 * Shows a blog post passed in the intent as a KmtaiDTO under "blog_dto". When the DTO already
 * carries HTML content, the post is rendered from it without fetching the page. If images are
 * allowed and the HTML contains <img tags, it is split at each tag into image and text views added
 * to llContent in order, and each image is downloaded on its own. Otherwise the HTML fills the
 * single content view, and the header image comes from the DTO's image URL or is looked up by
 * GetFeedImage. When there is no content, GetFeedContentAsyncTask fetches the page, extracts the
 * text and, if allowed, a lead image, then appends the text and loads the image. The share and
 * browser buttons use the post's link.
 */
package com.oblevel.kmtai.blog;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oblevel.kmtai.KmtaiApplication;
import com.oblevel.kmtai.KmtaiDTO;
import com.oblevel.kmtai.R;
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

public class BlogDetailActivity extends FragmentActivity {

	private KmtaiDTO dto;
	private TextView tvNewsContent;
	private TextView tvFeedTitle;
	private ImageView imgViewFeed;
	private ImageView imgBtnViewOnWebpage;
	private KmtaiApplication kmtaiApplication;
	private ImageView imgBtnViewShare;
	private LinearLayout llContent;
	private GetFeedContentAsyncTask asyncTask;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.news_detail_activity);
		
		tvNewsContent = (TextView) findViewById(R.id.tvNewsContent);
		tvFeedTitle = (TextView) findViewById(R.id.tvFeedTitle);
		imgViewFeed = (ImageView) findViewById(R.id.imgViewFeed);
		llContent=(LinearLayout)findViewById(R.id.llContent);
		kmtaiApplication=(KmtaiApplication) getApplicationContext();
		imgBtnViewShare = (ImageView) findViewById(R.id.imgBtnViewShare);
		imgBtnViewOnWebpage=(ImageView) findViewById(R.id.imgBtnViewOnWebpage);
		// get intent data
		Intent i = getIntent();
		
		// The cast assumes a KmtaiDTO was stored under "blog_dto". The listeners and tasks below
		// all read this one object.
		dto = (KmtaiDTO) i.getSerializableExtra("blog_dto");

		tvFeedTitle.setText(dto.getTitle());
		
		imgBtnViewOnWebpage.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				
				Intent internet = new Intent();
			    internet.setAction(Intent.ACTION_VIEW);
			    internet.addCategory(Intent.CATEGORY_BROWSABLE);
			    internet.setData(Uri.parse(dto.getRssFeedUrl()));
			    startActivity(internet);
			}});
		
		imgBtnViewShare.setClickable(true);
		imgBtnViewShare.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent shareIntent = new Intent();
					// Unlike the news screen, two spaces separate the link from the share string.
					String msgBody = new StringBuilder(String.valueOf(dto.getTitle())).append(" ").append(dto.getRssFeedUrl()).append("  ").append(getResources().getString(R.string.app_name_on_share)).toString();
					shareIntent.setAction(Intent.ACTION_SEND);
				    shareIntent.putExtra(Intent.EXTRA_TEXT,msgBody);
				    shareIntent.setType("text/plain");
				    startActivity(Intent.createChooser(shareIntent, "send"));
				}
			});
		//get the feed content
		try
		{
			// In effect this branch runs when the content is non-null and non-empty. A null or
			// empty content falls through to fetching the page.
			if(dto.getFeedContent()!=null && (dto.getFeedContent()==null || !dto.getFeedContent().isEmpty()))
			{
				//check if the feedcontent has image
				if((kmtaiApplication.isDownloadImageEnabled() || kmtaiApplication.isWifiEnabled()) && dto.getFeedContent().contains("<img"))
				{
					// The fixed text and image views are hidden because the views built below into
					// llContent take their place.
					tvNewsContent.setVisibility(View.GONE);
					imgViewFeed.setVisibility(View.GONE);
					// For "A<img src=\"x.jpg\">B", split gives "A" and " src=\"x.jpg\">B". The
					// first piece has no tag and is used as it is. Each later piece gets "<img "
					// put back in front of it.
					String[] textContArr=dto.getFeedContent().split("<img");
					
					// childIndex is the insert position in llContent. It starts at 0, so the built
					// views keep their order and come before any views llContent already holds.
					int childIndex=0;
		            boolean isFirstItem=true;
					for(String text:textContArr)
					{
						if(isFirstItem)
							isFirstItem=false;
						else
							text="<img "+text;
						String tmpUrl="";
						if(text.contains("src="))
						{
							tmpUrl = text.substring(text.indexOf("src="),text.indexOf("\"", text.indexOf("src=") + 5)).replace("src=", "").replace("\"", "");
		            	}
		            	
		            	if(!KmtaiHelper.IsNullOrEmpty(tmpUrl))
		            	{
		               
			                // The image view is inserted before the piece's text view, so each
			                // image appears above the text that follows its tag.
			                ImageView iv = new ImageView(BlogDetailActivity.this);
			                llContent.addView(iv,childIndex);			                
		            		DownloadImageTaskForRss taskForRss= new DownloadImageTaskForRss(iv);
		            		taskForRss.execute(tmpUrl);
		            		childIndex++;
		            	}
		            	
		                TextView tv = new TextView(BlogDetailActivity.this);
		                tv.setTypeface(KmtaiHelper.GetTamilTypeface(BlogDetailActivity.this));
		                // Each piece, including its img tag, is rendered through Html.fromHtml in
		                // a Tamil typeface.
		                tv.setText(Html.fromHtml(text));
		                tv.setTextColor(getResources().getColor(R.drawable.kmtai_text_color));
		                llContent.addView(tv,childIndex);		                
		                childIndex++;
		            }
				}else
				{
					// This branch runs when images are not allowed or the content has no <img tag.
					tvNewsContent.setText(Html.fromHtml(dto.getFeedContent()));
					//check if image download enabled; use the feed image if the dto already has it, else look it up
					if((kmtaiApplication.isDownloadImageEnabled() || kmtaiApplication.isWifiEnabled()))
					{
						// A stored image URL is used directly. Otherwise GetFeedImage looks one up
						// from the page.
						if(!KmtaiHelper.IsNullOrEmpty(dto.getFeedImgUrl()))
						{
							GetImage(dto);
						}
						else
						{
							GetFeedImage image=new GetFeedImage(BlogDetailActivity.this,dto);
							image.execute();
						}
					}
					
				}
			}
			else
			{	
				// Only this path assigns asyncTask, which is why onDestroy tests it for null.
				asyncTask=new GetFeedContentAsyncTask(this,dto);
				asyncTask.execute();
			}
		}
		
		catch(Exception e)
		{
			e.printStackTrace();
		}

	}

	// Leaving while the page loads stops that load and closes its dialog now.
	@Override
	protected void onDestroy() {
		if(asyncTask!=null)
		{
			asyncTask.cancel(true);
			asyncTask.pdia.dismiss();
		}
		super.onDestroy();
	}
	
	//get news feed image
		private void GetImage(KmtaiDTO dto)
		{
			// Only the URL is checked here: it must be non-null and non-empty. The settings are
			// checked by the callers, or inside the task that found the URL.
			if(dto.getFeedImgUrl()!=null && !dto.getFeedImgUrl().isEmpty())
			{
				DownloadImageTaskForRss taskForRss= new DownloadImageTaskForRss(imgViewFeed);
				taskForRss.execute(dto.getFeedImgUrl());
			}			
		}

		/**
		 * Downloads one URL on a background thread into a bitmap. Any exception leaves the result
		 * null, and that null is still set on the view.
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
		 * Newlines are tripled, as in "a\nb" becoming "a\n\n\nb", and the text is appended to the
		 * view's current text. Unlike the news screen, no Tamil conversion or typeface change is
		 * applied.
		 */
		public void updateUI(String msg) {
			
			System.out.println(msg);
			String s=msg.replace("\n", "\n\n\n");
			tvNewsContent.setText(tvNewsContent.getText() + s);
		}
		//for downloading news feed text
		private class GetFeedContentAsyncTask extends
		AsyncTask<Void, Void, KmtaiDTO> {
			private ProgressDialog pdia;
			private Context context;
			private KmtaiDTO dto;
			
			public GetFeedContentAsyncTask(Context ct,KmtaiDTO dto){
				this.context=ct;
				this.dto=dto;
			}
			
			@Override
			protected void onPreExecute() {
			super.onPreExecute();
			
				// The dialog is always created here, so pdia is set whenever onDestroy reaches it.
				pdia = new ProgressDialog(context);
				pdia.setMessage(getResources().getString(R.string.loading));
				pdia.show();
			}

			@Override
			protected KmtaiDTO doInBackground(Void... params) {
			
				try
				{
					URL url = new URL(dto.getRssFeedUrl());
					// Extract the article text from the HTML page
						String result = ArticleExtractor.INSTANCE.getText(url);
						// The text is extracted first. If getText throws, the outer catch also
						// skips the image lookup.
						dto.setFeedSummary(result);
						
							BoilerpipeExtractor extractor = CommonExtractors.ARTICLE_EXTRACTOR;
							ImageExtractor ie = ImageExtractor.INSTANCE;
							try {
								//if image download enabled then do below else don't try to fetch the image
								if(kmtaiApplication.isDownloadImageEnabled() || kmtaiApplication.isWifiEnabled() )
									{
									List<Image> imgUrls = ie.process(url, extractor);
									Collections.sort(imgUrls);
									if(imgUrls.size()>0)
									{
										// After sorting by Image's own ordering, only the first
										// entry's source is kept. An empty list leaves the DTO's
										// image URL as it was.
										if(imgUrls.get(0)!=null && imgUrls.get(0).getSrc()!=null)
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
				catch (Exception e) {
					e.printStackTrace();
				}
					
			// The DTO comes back in every case, so onPostExecute never receives null.
			return dto;
			}

			@Override
			protected void onPostExecute(KmtaiDTO dto) {
				if(dto.getFeedSummary()!=null)
				{
					Log.d("Kadalai Mittai", "testing this");
					updateUI(dto.getFeedSummary());
				}
				// The dialog is closed whether or not text was found, and then the header image is
				// attempted.
				pdia.dismiss();
				GetImage(dto);
			}

		}
		
		
		//for finding the news feed image
		private class GetFeedImage extends
		AsyncTask<Void, Void, KmtaiDTO> {
			private KmtaiDTO dto;
			
			public GetFeedImage(Context ct,KmtaiDTO dto){
				this.dto=dto;
			}
			
			@Override
			protected void onPreExecute() {
			super.onPreExecute();
			}

			@Override
			protected KmtaiDTO doInBackground(Void... params) {
			
				try
				{
					// This does the same lookup as the text task's image step, with no settings
					// test, because the only caller already checked them.
					URL url = new URL(dto.getRssFeedUrl());
							BoilerpipeExtractor extractor = CommonExtractors.ARTICLE_EXTRACTOR;
							ImageExtractor ie = ImageExtractor.INSTANCE;
							try {
								List<Image> imgUrls = ie.process(url, extractor);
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
				catch (Exception e) {
					e.printStackTrace();
				}
					
			return dto;
			}

			@Override
			protected void onPostExecute(KmtaiDTO dto) {
				// Only a found URL goes on to the download, and GetImage rejects an empty one as
				// well.
				if(dto.getFeedImgUrl()!=null)
				{
					GetImage(dto);
				}
			}

		}
}
