package com.oblevel.kmtai;

import android.app.Application;
import android.preference.PreferenceManager;

/**
 * Holds the image download switch, read once from the settings and then kept in step by the
 * settings screen, and reads the Wi-Fi flag that KmtaiNetworkChange stores.
 */
public class KmtaiApplication extends Application {

	private boolean downloadImageEnabled;

	@Override
	public void onCreate() {
		super.onCreate();
		downloadImageEnabled = new KmtaiSharedPreference(this, this).IsDownloadingImageEnabled();
	}

	public boolean isDownloadImageEnabled() {
		return downloadImageEnabled;
	}

	public void setDownloadImageEnabled(boolean downloadImageEnabled) {
		this.downloadImageEnabled = downloadImageEnabled;
	}

	public boolean isWifiEnabled() {
		return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("isWifiEnabled", false);
	}
}
