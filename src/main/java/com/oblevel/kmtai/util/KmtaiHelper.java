package com.oblevel.kmtai.util;

import android.content.Context;
import android.graphics.Typeface;

import com.mayuonline.tamilandroidunicodeutil.TamilUtil;

/**
 * Shared helpers: the Tamil typeface and the text conversion it needs.
 */
public class KmtaiHelper {

	// A placeholder, not a real ad unit.
	public static final String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";

	public static Typeface GetTamilTypeface(Context context) {
		return Typeface.createFromAsset(context.getAssets(), "fonts/Bamini.ttf");
	}

	/**
	 * Converts Unicode Tamil into the Bamini encoding that GetTamilTypeface draws.
	 */
	public static String GetTamilUnicode(String text) {
		return TamilUtil.convertToTamil(0, text);
	}

	public static boolean IsNullOrEmpty(String value) {
		return value == null || value.isEmpty();
	}
}
