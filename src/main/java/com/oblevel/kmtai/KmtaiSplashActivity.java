package com.oblevel.kmtai;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import com.oblevel.kmtai.util.KmtaiHelper;

public class KmtaiSplashActivity extends Activity {
	private TextView tvSplashTitle;
	// Splash screen timer
	private static int SPLASH_TIME_OUT = 2000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		tvSplashTitle = (TextView) findViewById(R.id.tvSplashTitle);
		tvSplashTitle.setTypeface(KmtaiHelper.GetTamilTypeface(this));
		tvSplashTitle.setText(KmtaiHelper.GetTamilUnicode(getString(R.string.app_name)));	 
			
		// The Handler is created on the main thread, so run() executes there. It still fires if
		// the user leaves during the delay.
		new Handler().postDelayed(new Runnable() {
			
			/*
			 * Showing splash screen with a timer.
			 */

			@Override
			public void run() {
				// This method will be executed once the timer is over
				// Start the main activity
				Intent i = new Intent(KmtaiSplashActivity.this, KmMainActivity.class);
				// finish() follows so that Back from the main screen does not return to the
				// splash.
				startActivity(i);

				// close this activity
				finish();
			}
		}, SPLASH_TIME_OUT);
	}
	
	
}
