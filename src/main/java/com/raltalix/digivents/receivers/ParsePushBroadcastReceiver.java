/*
 * Intercepts Parse push intents. When the JSON payload has a positive numeric sender_ID and the
 * app's own process is in the foreground, it rebroadcasts the payload locally under a chat action.
 * Every other case, including any exception, goes to the Parse receiver's default handling.
 */
package com.raltalix.digivents.receivers;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class ParsePushBroadcastReceiver extends com.parse.ParsePushBroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("PUSH", "push ricevuta");
		try
		{
			// The payload arrives as a JSON string extra. If it is absent or has no sender_ID, the
			// exception lands in the outer catch and the push is handled the default way.
			String data = intent.getStringExtra("com.parse.Data");
			JSONObject json = new JSONObject(data);
			String sender = json.getString("sender_ID");
			long senderId = 0;
			try
			{
				// A non-numeric sender leaves senderId at 0, which sends the push to default
				// handling.
				senderId = Long.parseLong(sender);
			}
			catch (Exception ex) {}
			if (senderId > 0)
			{
			    boolean appVisible = false;
			    ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			    // The app counts as visible when its own process is in the foreground (the task
			    // list holds only the app's own tasks, shown or not).
			    List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
			    if (processes != null)
			    {
					Iterator<ActivityManager.RunningAppProcessInfo> iteratorProcesses = processes.iterator();
					while(iteratorProcesses.hasNext()) 
					{
					    ActivityManager.RunningAppProcessInfo process = iteratorProcesses.next();
			    		if (process.processName.equalsIgnoreCase(context.getPackageName()) && process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
			    		{
					        appVisible = true;
					        break;
					    }
					}
				}
			    if (appVisible)
			    {
	            	// Sends the raw JSON text, not the parsed object, to local receivers in this
	            	// process. This branch does not call the default handling.
	            	Intent i = new Intent("com.raltalix.digivents.CHAT");
	            	i.putExtra("data", data);
	            	LocalBroadcastManager.getInstance(context).sendBroadcast(i);
			    }
			    else
			    	super.onReceive(context, intent);
			}
			else
				super.onReceive(context, intent);
		}
		catch (Throwable throwable)
		{
	    	super.onReceive(context, intent);
		}
	}
}
