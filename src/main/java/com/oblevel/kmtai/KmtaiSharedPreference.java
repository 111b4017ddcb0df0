/*
 * Reads the default SharedPreferences for a context and reports the isLoadingImagesEnabled flag,
 * which is false when it has never been set.
 */
package com.oblevel.kmtai;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class KmtaiSharedPreference {

	private Context context;
	private ContextWrapper contextWrapper;
	private SharedPreferences preferences;
	
	public KmtaiSharedPreference(Context context, ContextWrapper contextWrapper) {
		this.context = context;
		this.contextWrapper = contextWrapper;
		preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
	}
	
	public boolean IsDownloadingImageEnabled()
	{
		CheckAndCreateSharedPrefInstance();
		return preferences.getBoolean("isLoadingImagesEnabled", false);
	}
	
	/**
	 * Fetches the preferences again only if the field is null; the constructor normally sets it
	 * already.
	 */
	private void CheckAndCreateSharedPrefInstance()
	{
		if (preferences == null)
		{
			preferences = PreferenceManager
					.getDefaultSharedPreferences(context);
		}
	}
	
	
}
