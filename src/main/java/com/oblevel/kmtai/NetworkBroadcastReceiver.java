/*
 * On each broadcast it receives, calls KmtaiNetworkChange.UpdateNetworkStatusChange with the
 * context and the flag true.
 */
package com.oblevel.kmtai;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NetworkBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		KmtaiNetworkChange knc = new KmtaiNetworkChange();
		knc.UpdateNetworkStatusChange(context, true);
	}
}
