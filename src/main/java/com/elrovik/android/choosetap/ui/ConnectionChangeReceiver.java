/*
 * On each broadcast it receives, checks connectivity. When offline it shows the network error
 * string as a short toast; when online it broadcasts ACTION_CONNECTION_RESTORED for other
 * components.
 */
package com.elrovik.android.choosetap.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.elrovik.android.choosetap.IntentData;
import com.elrovik.android.choosetap.R;
import com.selrotix.lib.util.NetworkUtils;

public class ConnectionChangeReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		
		if (!NetworkUtils.isOnline(context)) {
			Toast.makeText(context, context.getString(R.string.error_network), Toast.LENGTH_SHORT).show();
		} else {
			// Sent on every online broadcast, not only after an offline one, since no earlier
			// state is kept, so listeners may get it repeatedly.
			context.sendBroadcast(new Intent(IntentData.ACTION_CONNECTION_RESTORED));
		}
	}

}
