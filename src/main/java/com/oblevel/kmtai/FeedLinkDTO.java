/*
 * Holds one feed entry from the database: category, subcategory, source and type codes with their
 * names, plus a feed address field that may hold several addresses separated by spaces. As an
 * IListDTO it shows either its source or its subcategory, chosen by isSourceView.
 */
package com.oblevel.kmtai;

import java.io.Serializable;

public class FeedLinkDTO implements Serializable, IListDTO {

	public int cdCategory;
	public int cdFeed;
	public int cdSource;
	public int cdSubCategory;
	public int cdType;
	public String feedUrl;
	public String nameCategory;
	public String nameSource;
	public String nameSubCategory;
	public boolean isSourceView;
	
	/**
	 * Splits on each single space, so "A B" gives two addresses and "A  B" gives three, the middle
	 * one empty; unlike getFeedUrl, nothing is trimmed.
	 */
	public String[] getFeedUrls(){
		return feedUrl.split(" ");
	}
	public String getFeedUrl(){
		return feedUrl.trim();
	}
	
	public void setFeedUrl(String feedUrl) {
		this.feedUrl = feedUrl;
	}
	
	public String getNameSource() {
		return nameSource;
	}
	
	public void setNameSource(String feedSource) {
		this.nameSource = feedSource;
	}
	
	public int getCdType() {
		return cdType;
	}
	
	public void setCdType(int cdType) {
		this.cdType = cdType;
	}
	
	public int getCdSource() {
		return cdSource;
	}
	
	public void setCdSource(int cdSource) {
		this.cdSource = cdSource;
	}
	
	public int getCdCategory() {
		return cdCategory;
	}
	
	public void setCdCategory(int cdCategory) {
		this.cdCategory = cdCategory;
	}
	
	public String getNameCategory() {
		return nameCategory;
	}
	
	public void setNameCategory(String nameCategory) {
		this.nameCategory = nameCategory;
	}
	
	public int getCdSubCategory() {
		return cdSubCategory;
	}
	
	public void setCdSubCategory(int cdSubCategory) {
		this.cdSubCategory = cdSubCategory;
	}
	
	public int getCdFeed() {
		return cdFeed;
	}
	
	public void setCdFeed(int cdFeed) {
		this.cdFeed = cdFeed;
	}
	public String getNameSubCategory() {
		return nameSubCategory;
	}
	
	public void setNameSubCategory(String nameSubCategory) {
		this.nameSubCategory = nameSubCategory;
	}
	/**
	 * The source code when isSourceView is set, otherwise the subcategory code; getItemValue makes
	 * the same choice for the name.
	 */
	@Override
	public int getItemIndex() {
		return this.isSourceView ? getCdSource() : getCdSubCategory();
	}
	@Override
	public String getItemValue() {
		return this.isSourceView ? getNameSource() : getNameSubCategory();
	}
	public boolean isSourceView() {
		return isSourceView;
	}
	public void setSourceView(boolean isSourceView) {
		this.isSourceView = isSourceView;
	}
}
