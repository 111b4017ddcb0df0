/*
 * Holds one feed post as strings, an optional decoded picture, and helpers that turn the raw
 * timestamp and long messages into display text. It is Serializable so a whole post can travel in
 * an Intent extra, but the picture field is transient and arrives null on the other side, so
 * callers send the bitmap separately.
 */
package com.oblevel.kmtai.fb;

import android.graphics.Bitmap;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class FbFeedDTO implements Serializable {
	private String feedMessage, imgUrl, pageId, dtFeed, objectId, postType;
	private transient Bitmap bmpImgFeed;
	private List<ImageDTO> listImageDto;
	private String videoUrl;
	
	/**
	 * Parses dtFeed as an ISO-style stamp with a numeric offset such as +0530. It then writes it
	 * in the device's time zone and locale as day, short month name, year and time. A stamp that
	 * will not parse gives an empty string.
	 */
	public String getFormattedDtFeed(){
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
		DateFormat outputDf = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
		String reportDate = "";

		Date date = new Date();

		try {
			date = df.parse(this.dtFeed);
			reportDate = outputDf.format(date);			
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		return reportDate;
	}
	
	/**
	 * Needs a message of at least 200 characters, since substring(0, 200) throws on anything
	 * shorter.
	 */
	public String getShortFeedMessage() {
		return feedMessage.substring(0, 200) + "........";
	}
	
	public String getFeedMessage() {
		return feedMessage;
	}
	public void setFeedMessage(String feedMessage) {
		this.feedMessage = feedMessage;
	}
	public String getImgUrl() {
		return imgUrl;
	}
	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}
	public String getPageId() {
		return pageId;
	}
	public void setPageId(String pageId) {
		this.pageId = pageId;
	}
	public String getDtFeed() {
		return dtFeed;
	}
	public void setDtFeed(String dtFeed) {
		this.dtFeed = dtFeed;
	}
	public Bitmap getBmpImgFeed() {
		return bmpImgFeed;
	}
	public void setBmpImgFeed(Bitmap bmpImgFeed) {
		this.bmpImgFeed = bmpImgFeed;
	}
	public String getPostType() {
		return postType;
	}
	public void setPostType(String postType) {
		this.postType = postType;
	}
	public String getObjectId() {
		return objectId;
	}
	public void setObjectId(String objectId) {
		this.objectId = objectId;
	}
}
