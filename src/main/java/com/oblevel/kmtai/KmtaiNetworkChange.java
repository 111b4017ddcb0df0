/*
 * Records in the app's default SharedPreferences whether the active network is Wi-Fi, under the
 * key isWifiEnabled.
 */
package com.oblevel.kmtai;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

public class KmtaiNetworkChange {
	
	private long send=0,received=0;
	private int networkType=0;
	public void UpdateNetworkStatusChange(Context context, boolean IsNetworkSwitched){
		ConnectivityManager connectManager; 
		connectManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network nothing is written, so the stored flag keeps its last value.
        if(connectManager.getActiveNetworkInfo()!=null){
        	NetworkInfo networkInfo = connectManager.getActiveNetworkInfo();   
        	
	          if (networkInfo == null) { 
	        	  
	                      
	             } 
	              else {     
	                 // Any type other than Wi-Fi, such as mobile data, stores false.
	                 boolean isWifiEnabled = networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
	                 
		              SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		              // commit writes the change synchronously before this method returns.
		              sharedPrefs.edit().putBoolean("isWifiEnabled", isWifiEnabled).commit(); 
	            }   
        	
        }
  
	}
    
}
