/*
 * Passes each broadcast to the Parse library receiver and discards any Throwable it raises, so
 * none escapes onReceive.
 */
package com.raltalix.digivents.receivers;

import android.content.Context;
import android.content.Intent;

public class ParseBroadcastReceiver extends com.parse.ParseBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			super.onReceive(context, intent);
		} catch (Throwable throwable) {
		}
	}
}
