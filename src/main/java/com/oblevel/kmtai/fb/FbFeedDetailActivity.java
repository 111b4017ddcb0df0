/*
 * Shows one feed post in full, in a Tamil typeface with clickable web links, and lets the user
 * share it or go home. The post arrives as a serialized FbFeedDTO. Its picture, if any, comes in a
 * separate parcelable extra flagged by a boolean and is put back into the DTO. The share step
 * decides what to send by whether the DTO holds a bitmap.
 */
package com.oblevel.kmtai.fb;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.text.util.Linkify;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.oblevel.kmtai.KmMainActivity;
import com.oblevel.kmtai.R;
import com.oblevel.kmtai.util.KmtaiHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

public class FbFeedDetailActivity extends FragmentActivity {
	private TextView tvFeedContent;
	private ImageView imgViewFeed;
	private	TextView tvFbFeedTitle, txtFeedDate;
	private ImageView imgBtnViewShare;
	private ImageView imgBtnHome;
	
	private FbFeedDTO dto;
	
	private RelativeLayout rlForAdView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fb_feed_detail);

		tvFeedContent = (TextView) findViewById(R.id.tvFeedContent);
		imgViewFeed = (ImageView) findViewById(R.id.imgViewFeed);

		tvFbFeedTitle = (TextView) findViewById(R.id.tvFbFeedTitle);
		txtFeedDate = (TextView) findViewById(R.id.txtFeedDate);

		tvFbFeedTitle.setTypeface(KmtaiHelper.GetTamilTypeface(this));
		tvFbFeedTitle.setText(KmtaiHelper.GetTamilUnicode(getResources().getString(R.string.title_fb_feed_detail)));
		
		imgBtnViewShare = (ImageView) findViewById(R.id.imgBtnViewShare);
		
		imgBtnHome = (ImageView) findViewById(R.id.imgBtnHome);
		imgBtnHome.setClickable(true);
		imgBtnHome.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), KmMainActivity.class);
				// CLEAR_TOP brings back an existing KmMainActivity in this task and finishes the
				// activities above it, instead of stacking a new copy.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("EXIT", true);
				startActivity(intent);
			}
		});

		dto =  (FbFeedDTO) getIntent().getSerializableExtra("fb_feed_dto");

		// Any failure while filling the views, including a missing DTO, is printed and leaves the
		// screen partly empty instead of closing it.
		try {
			tvFeedContent.setTypeface(KmtaiHelper.GetTamilTypeface(this));
			tvFeedContent.setText(KmtaiHelper.GetTamilUnicode(dto.getFeedMessage()));			

			boolean hasImg = getIntent().getBooleanExtra("fb_feed_has_bmp", false);
			
			if(hasImg) {
				Bitmap bitmap = getIntent().getParcelableExtra("fb_feed_img");
				imgViewFeed.setImageBitmap(bitmap);	
				// Needed because bmpImgFeed is transient and was dropped when the DTO was
				// serialized into the Intent.
				dto.setBmpImgFeed(bitmap);
			}else {
				imgViewFeed.setVisibility(View.GONE);
			}
			
			txtFeedDate.setText(dto.getFormattedDtFeed());	

		} catch (Exception e) {
			e.printStackTrace();
		}

		imgBtnViewShare.setClickable(true);

		imgBtnViewShare.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ShareContentBasedOnContentTypeAndSize();				
			}
		});

		// Runs after the text is set, because Linkify scans the text already in the view.
		Linkify.addLinks(tvFeedContent, Linkify.WEB_URLS);
	}
	
	/**
	 * Picks what to share from the DTO. A picture with a message under 30 characters (say 12) is
	 * case 3, image plus text. A picture with a longer message is case 4, and no picture is case
	 * 2; both of these send text only. Each case appends the app_name_on_share string to the
	 * message.
	 */
	private void ShareContentBasedOnContentTypeAndSize() {
		Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND);

		int contentNature;

		if(dto.getBmpImgFeed() != null){
			if(dto.getFeedMessage().length() < 30){
				contentNature = 3;
			}else {
				contentNature = 4;
			}
		}else{
			contentNature = 2;
		}

		switch (contentNature) {
		case 2: {

			shareIntent.putExtra(
					Intent.EXTRA_TEXT, 
					dto.getFeedMessage() +
					getResources().getString(R.string.app_name_on_share));
			shareIntent.setType("text/plain");

			break;
		}
		case 3: {

			// Stays null if writing the file fails; the text is still shared.
			Uri bmpUri = null;
			try {
				// Each share writes over the same PNG in the public Downloads folder.
				File file =  new File(
						Environment.getExternalStoragePublicDirectory(
								Environment.DIRECTORY_DOWNLOADS),
						"kmtai_share_image.png");
				file.getParentFile().mkdirs();
				FileOutputStream out = new FileOutputStream(file);
				// PNG is lossless, so the quality hint of 90 is ignored.
				dto.getBmpImgFeed().compress(Bitmap.CompressFormat.PNG, 90, out);
				out.close();
				bmpUri = Uri.fromFile(file);				
			} catch (Exception e) {
				e.printStackTrace();
			}

			shareIntent.putExtra(
					Intent.EXTRA_TEXT, 
					dto.getFeedMessage() +
					getResources().getString(R.string.app_name_on_share));
			shareIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
			shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);            
			// A wildcard type lets the chooser offer apps that accept either the text or the
			// image.
			shareIntent.setType("*/*");

			break;
		}
		case 4: {

			shareIntent.putExtra(
					Intent.EXTRA_TEXT, 
					dto.getFeedMessage() +
					getResources().getString(R.string.app_name_on_share));
			shareIntent.setType("text/plain");

			break;
		}

		default:
			break;
		}

		startActivity(Intent.createChooser(shareIntent, "send"));

	}
	
	/**
	 * Fetches a bitmap from a URL off the UI thread, giving null on any failure. onPostExecute, on
	 * the UI thread, stores the result in the DTO and shows it in the given view.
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
			dto.setBmpImgFeed(result);
			imgV.setImageBitmap(result);
		}
	}

}
