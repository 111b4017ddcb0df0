/*
 * Gives a list entry an integer index and a display string.
 */
package com.oblevel.kmtai;

public interface IListDTO {
	public int getItemIndex();
	public String getItemValue();
}
