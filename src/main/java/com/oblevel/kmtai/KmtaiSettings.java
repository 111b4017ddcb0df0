/*
 * Preference screen built from R.xml.settings. It fills in unset defaults, opens
 * KmtaiViewEditPublishers with publisher_type 1, 2 or 3 from three entries, and mirrors the
 * image-loading checkbox into KmtaiApplication whenever any shared preference changes. Leaving
 * with Back flips a triggerPref flag so that a change notification fires before the activity
 * finishes.
 */
package com.oblevel.kmtai;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

public class KmtaiSettings extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {
	
	private Preference chooseNewsPublishers;
	private Preference chooseBlogPublishers;
	private Preference chooseFacebookPublishers;
	
	private CheckBoxPreference isLoadingImagesEnabled;
	private SharedPreferences.OnSharedPreferenceChangeListener listener;
	private SharedPreferences preferences;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
		
		// readAgain false applies the defaults only if they were never applied before, so values
		// the user already set are kept.
		PreferenceManager.setDefaultValues(this.getApplicationContext(), R.xml.settings, false);

		isLoadingImagesEnabled = (CheckBoxPreference) this.findPreference("isLoadingImagesEnabled");

		chooseNewsPublishers = this.findPreference("chooseNewsPublishers");
		chooseFacebookPublishers = this.findPreference("chooseFacebookPublishers");		
		chooseBlogPublishers = this.findPreference("chooseBlogPublishers");			
		
		preferences = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());

		
		// Kept in a field because SharedPreferences holds change listeners weakly, and an
		// anonymous listener with no strong reference could be collected. It ignores the key and
		// copies the checkbox state on every change.
		listener = new SharedPreferences.OnSharedPreferenceChangeListener() {

			@Override
			public void onSharedPreferenceChanged(SharedPreferences prefs,
					String key) {
				// The cast requires the application class to be KmtaiApplication.
				KmtaiApplication kmtaiApplication = (KmtaiApplication)getApplicationContext();
				kmtaiApplication.setDownloadImageEnabled(isLoadingImagesEnabled.isChecked());
			}
		};
		
		preferences.registerOnSharedPreferenceChangeListener(listener);

		chooseNewsPublishers.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {			
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent settingsIntent = new Intent(preference.getContext(),
						KmtaiViewEditPublishers.class);
				settingsIntent.putExtra("publisher_type", 1);
				startActivityForResult(settingsIntent, 0);
				return true;
			}
		});
		
		chooseFacebookPublishers.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {			
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent settingsIntent = new Intent(preference.getContext(),
						KmtaiViewEditPublishers.class);
				settingsIntent.putExtra("publisher_type", 2);
				startActivityForResult(settingsIntent, 0);
				return true;
			}
		});
		
		chooseBlogPublishers.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {			
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent settingsIntent = new Intent(preference.getContext(),
						KmtaiViewEditPublishers.class);
				settingsIntent.putExtra("publisher_type", 3);
				startActivityForResult(settingsIntent, 0);
				return true;
			}
		});
		
		isLoadingImagesEnabled.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object o) {
				// The new value arrives as an Object; its string form decides the checked state,
				// and returning true lets the preference store it.
				if (o.toString().equals("true"))
				{
					isLoadingImagesEnabled.setChecked(true);				
				}
				else
				{
					isLoadingImagesEnabled.setChecked(false);				
				}
				return true;
			}
		});		
	}
	
	@Override
	public void onBackPressed() {
		// Registers the listener before the write below so the write reaches it.
		preferences.registerOnSharedPreferenceChangeListener(listener);
		
		Boolean dummyPref = false;
		try {
			dummyPref = preferences.getBoolean("triggerPref", false);
		} catch (Exception ex) {

		}
		// Flips the stored value, for example false to true. Listeners are notified only when a
		// value changes, so the commit always triggers the listener, which pushes the checkbox
		// state into KmtaiApplication before finish().
		if (dummyPref == true)
			dummyPref = false;
		else {
			dummyPref = true;
		}

		preferences.edit().putBoolean("triggerPref", dummyPref).commit();
		finish();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		System.out.println("onSharedPreferenceChanged");
	}

}
