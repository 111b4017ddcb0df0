/*
 * Plain holder pairing a category's index and name with a subcategory's index and name; it has
 * nothing beyond getters and setters.
 */
package com.oblevel.kmtai;

public class FeedCatDTO {
	
	private String catName;
	private int catIndex;
	private int subCatIndex;
	private String subCatName;
	
	public String getCatName() {
		return catName;
	}
		
	public void setCatName(String catName) {
		this.catName = catName;
	}
	
	public int getCatIndex() {
		return catIndex;
	}
	
	public void setCatIndex(int catIndex) {
		this.catIndex = catIndex;
	}
	
	public int getSubCatIndex() {
		return subCatIndex;
	}
	
	public void setSubCatIndex(int subCatIndex) {
		this.subCatIndex = subCatIndex;
	}
	
	public String getSubCatName() {
		return subCatName;
	}
	
	public void setSubCatName(String subCatName) {
		this.subCatName = subCatName;
	}
}
