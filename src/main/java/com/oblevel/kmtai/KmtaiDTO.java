/*
 * Carries one news or blog item between the screens that list, show and share it. It is a plain
 * holder whose setters store values without checks or conversion, so each reader handles null
 * fields itself.
 */
package com.oblevel.kmtai;

import android.graphics.Bitmap;

import java.io.Serializable;

/**
 * One news or blog item. Serializable so it can travel as an intent extra; the bitmap is
 * transient and is not carried.
 */
public class KmtaiDTO implements Serializable {
	private String title;
	/**
	 * The address of the item's own page. For a blog entry it is the entry's alternate link rather
	 * than its replies link, as BlogTest checks.
	 */
	private String rssFeedUrl;
	private String feedDateAsString;
	/**
	 * Starts empty and can be filled later, once the item's page has been searched for a picture.
	 */
	private String feedImgUrl;
	/**
	 * Stored unconverted; KmtaiListAdapter converts it for the Tamil typeface only when it draws
	 * the row.
	 */
	private String feedSource;
	private String feedSummary;
	private String feedContent;
	private transient Bitmap feedBmpImg;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getRssFeedUrl() {
		return rssFeedUrl;
	}

	public void setRssFeedUrl(String rssFeedUrl) {
		this.rssFeedUrl = rssFeedUrl;
	}

	/**
	 * Kept exactly as the feed wrote it, such as an Atom updated value, with no parsing.
	 */
	public String getFeedDateAsString() {
		return feedDateAsString;
	}

	public void setFeedDateAsString(String feedDateAsString) {
		this.feedDateAsString = feedDateAsString;
	}

	public String getFeedImgUrl() {
		return feedImgUrl;
	}

	public void setFeedImgUrl(String feedImgUrl) {
		this.feedImgUrl = feedImgUrl;
	}

	public String getFeedSource() {
		return feedSource;
	}

	public void setFeedSource(String feedSource) {
		this.feedSource = feedSource;
	}

	public String getFeedSummary() {
		return feedSummary;
	}

	public void setFeedSummary(String feedSummary) {
		this.feedSummary = feedSummary;
	}

	public String getFeedContent() {
		return feedContent;
	}

	public void setFeedContent(String feedContent) {
		this.feedContent = feedContent;
	}

	public Bitmap getFeedBmpImg() {
		return feedBmpImg;
	}

	public void setFeedBmpImg(Bitmap feedBmpImg) {
		this.feedBmpImg = feedBmpImg;
	}
}
