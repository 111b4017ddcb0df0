/*
 * Holds one news source: its index, name, an image reference string, the decoded bitmap and an
 * active flag. As an IListDTO it presents its index and name.
 */
package com.oblevel.kmtai;

import android.graphics.Bitmap;

public class FeedSourceDTO implements IListDTO {
	private int sourceIndex;
	private String sourceName;
	private String imgSource;
	private Bitmap imgSourceBmp;
	private boolean isActive;
	
	public String getSourceName() {
		return sourceName;
	}
	
	public void setSourceName(String sourceName) {
		this.sourceName = sourceName;
	}
	
	public int getSourceIndex() {
		return sourceIndex;
	}
	
	public void setSourceIndex(int sourceIndex) {
		this.sourceIndex = sourceIndex;
	}
	
	public String getImgSource() {
		return imgSource;
	}
	
	public void setImgSource(String imgSource) {
		this.imgSource = imgSource;
	}
	
	/**
	 * Returns the stored bitmap field; no decoding happens here.
	 */
	public Bitmap getFeedBmpImg() {
		return imgSourceBmp;
	}
	
	public void setFeedBmpImg(Bitmap feedBmpImg) {
		this.imgSourceBmp = feedBmpImg;
	}

	@Override
	public int getItemIndex() {
		return getSourceIndex();
	}

	@Override
	public String getItemValue() {
		return getSourceName();
	}

	public boolean isActive() {
		return isActive;
	}

	public void setActive(boolean isActive) {
		this.isActive = isActive;
	}
}
