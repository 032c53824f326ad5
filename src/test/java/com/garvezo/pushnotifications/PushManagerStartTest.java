/*
 * Checks that once PushManager reports the library initialized, its provider records an arriving
 * notification as an unread push message, keyed by the message_ID found in its data. It then
 * checks that marking that message read, and sending a chat message on a subscribed channel,
 * update the pending counts.
 */
package com.garvezo.pushnotifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garvezo.pushnotifications.dto.ChatMessage;
import com.garvezo.pushnotifications.dto.PushMessage;
import com.garvezo.pushnotifications.providers.PushProvider;
import com.onesignal.OneSignal;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The push library as the manifest's Application starts it, fed through the OneSignal stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PushManagerStartTest {

	@Test
	public void arrivingPushAndChatAreKeptWithTheirReadState() throws Exception {
		assertTrue(PushManager.libraryInitialized());
		final PushProvider provider = PushManager.getPushProvider();

		OneSignal.notificationArrives(new JSONObject(
				"{\"headings\":{\"en\":\"Welcome\"},\"contents\":{\"en\":\"Hall A at ten\"},\"data\":{\"message_ID\":12}}"));
		final List<PushMessage> messages = provider.getPushMessages();
		assertEquals(1, messages.size());
		assertEquals("Welcome", messages.get(0).getSubject());
		assertFalse(messages.get(0).isRead());
		// One unread push message, so the absolute pending count is 1; it falls to 0 once that
		// only message is marked read.
		assertEquals(1, provider.getAbsoluteMessagesPendingCount());
		provider.setPushMessageAsRead(messages.get(0));
		// The message is looked up again by the id 12 from the payload's message_ID, so the read
		// mark must be stored with the message itself.
		assertTrue(provider.getPushMessage(12).isRead());
		assertEquals(0, provider.getAbsoluteMessagesPendingCount());

		provider.subscribeChannel("chat_5");
		provider.sendChatMessage("Anna", 5, "Ciao");
		// This device holds chat_5: the sent copy (read) and the arrived one (unread) are kept.
		final List<ChatMessage> chat = provider.getChatMessages(5, 5);
		assertEquals(2, chat.size());
		assertEquals("Ciao", chat.get(0).getText());
		// Of the two chat copies only the arrived one is unread, which gives one pending message
		// for channel 5.
		assertEquals(1, provider.getChatMessagesPendingCount(5, 5));
	}
}
