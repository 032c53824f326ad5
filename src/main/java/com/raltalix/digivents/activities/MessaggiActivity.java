/*
 * Lists the push messages held by the push provider, newest first, and opens the tapped one in
 * MessaggioActivity. onCreate fetches the messages asynchronously behind a wait dialog. The push
 * callbacks inherited from DeaActivity rerun the same fetch through refreshMessages when a message
 * arrives or is opened. Each fetch replaces the list adapter with a new MessaggiContentAdapter and
 * reapplies the app font. Tapping a row formats the message, which also marks it read, before the
 * detail screen starts.
 */
package com.raltalix.digivents.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.garvezo.pushnotifications.PushManager;
import com.garvezo.pushnotifications.callbacks.AsyncCallback;
import com.garvezo.pushnotifications.dto.PushMessage;
import com.raltalix.digivents.R;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.components.MessaggiContentAdapter;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MessaggiActivity extends DeaActivity {
	
	/**
	 * Compared, ignoring case, with the action of intents delivered to the push callbacks below.
	 */
	public static final String ACTION_PUSH_MESSAGE_RECEIVED = "com.digivents.action.PUSH_MESSAGE_RECEIVED";
	public static final String ACTION_PUSH_MESSAGE_OPENED = "com.digivents.action.PUSH_MESSAGE_OPENED";
		
	private ProgressDialog progress;
	private ListView mListViewMessages;
	
	/**
	 * Lock held only by refreshMessages' callback while it sorts and swaps the adapter; the first
	 * load in onCreate does not take it.
	 */
	private Object sync = new Object();
	
	private void refreshMessages() {
		// Does nothing when the push library is not initialized, so the list keeps its current
		// contents.
		if (!PushManager.libraryInitialized()) return;
		
		PushManager.getPushProvider().getPushMessagesAsync(new AsyncCallback<List<PushMessage>>() {
			@Override
			public void done(List<PushMessage> result) {
				synchronized (sync) {
					Collections.sort(result, new Comparator<PushMessage>() {
						public int compare(PushMessage lhs, PushMessage rhs) {
							// Comparing rhs to lhs reverses the natural order, so a message
							// created at 12:00 is listed before one created at 10:00.
							return rhs.getCreatedAt().compareTo(lhs.getCreatedAt());
						}
					});	
					MessaggiContentAdapter messagesAdapter = new MessaggiContentAdapter(MessaggiActivity.this, R.layout.com_raltalix_messaggi_row_layout, result, new Handler());
					mListViewMessages.setAdapter(messagesAdapter);
					ViewGroup mContainer = (ViewGroup)findViewById(android.R.id.content).getRootView();
					Utility.setAppFont(mContainer, MessaggiActivity.this);
				}
			}
		});
	}
	
	@Override
	protected void onPushMessageReceived(Context context, Intent intent) {
		super.onPushMessageReceived(context, intent);
		String action = intent.getAction();
		if (action.equalsIgnoreCase(MessaggiActivity.ACTION_PUSH_MESSAGE_RECEIVED)) {
			// When the intent carries a notificationId, that notification is removed through
			// Utility.deleteNotification before the list reloads.
			if (intent.hasExtra("notificationId")) {
				int id = intent.getIntExtra("notificationId", 0);
				Utility.deleteNotification(id);
			}
			
			refreshMessages();
		}
	}
	
	@Override
	protected void onPushMessageOpened(Context context, Intent intent) {
		super.onPushMessageOpened(context, intent);
		String action = intent.getAction();
		if (action.equalsIgnoreCase(MessaggiActivity.ACTION_PUSH_MESSAGE_OPENED)) {
			refreshMessages();
		}
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.com_raltalix_messaggi);
		
		mListViewMessages = (ListView)this.findViewById(R.id.lvMessaggi);
		
		TextView tv = (TextView) findViewById(R.id.tvTitoloList);
        tv.setTag("@@titolo");
        
        // Show progress
        progress = Utility.showWaitDialog(this, true);
        
        if (PushManager.libraryInitialized()) {
	        // Show app messages
	        PushManager.getPushProvider().getPushMessagesAsync(new AsyncCallback<List<PushMessage>>() {
				@Override
				public void done(List<PushMessage> result) {
					// Order decrescente
					Collections.sort(result, new Comparator<PushMessage>() {
						public int compare(PushMessage lhs, PushMessage rhs) {
							return rhs.getCreatedAt().compareTo(lhs.getCreatedAt());
						}
					});	
					
					MessaggiContentAdapter messagesAdapter = new MessaggiContentAdapter(MessaggiActivity.this, R.layout.com_raltalix_messaggi_row_layout, result, new Handler());
					mListViewMessages.setAdapter(messagesAdapter);
					ViewGroup mContainer = (ViewGroup)findViewById(android.R.id.content).getRootView();
					Utility.setAppFont(mContainer, MessaggiActivity.this);
					progress.dismiss();
				}
			});
        } else {
        	progress.dismiss();
        }
        mListViewMessages.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        public void onItemClick(AdapterView<?> adapterView, View clickedView, int position, long rowId) {
	        	// Each adapter item is the PushMessage itself, so the row maps straight to its
	        	// message.
	        	PushMessage m = (PushMessage)adapterView.getItemAtPosition(position);
	        	// This call appends the sent and read times and marks the message read, so the
	        	// next reload shows it as read.
	        	String text = MessaggioActivity.readAndFormatMessage(MessaggiActivity.this, m);
	        	Intent i = new Intent(MessaggiActivity.this, MessaggioActivity.class);
	        	i.putExtra("subject", m.getSubject());
	        	i.putExtra("body", text);
				startActivity(i);
	        }
	    });
	}
			
	@Override
	public void onDestroy() {
		// Dismisses the dialog again even if the first load already did so.
		progress.dismiss();
		super.onDestroy();
	}

}
