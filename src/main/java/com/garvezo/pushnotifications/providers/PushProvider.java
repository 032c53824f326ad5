package com.garvezo.pushnotifications.providers;

import com.garvezo.pushnotifications.callbacks.AsyncCallback;
import com.garvezo.pushnotifications.dto.ChatMessage;
import com.garvezo.pushnotifications.dto.PushMessage;

import java.util.List;

/**
 * Subclasses supply the blocking calls. Each final async wrapper starts a new thread per call, so
 * callbacks run on that worker thread, and calls issued back to back may finish in any order.
 */
public abstract class PushProvider {

    /**
     * Initialize push notification library
     */
    public abstract void initialize();

    /**
     * Get saved push messages
     *
     * @return Push messages
     */
    public abstract List<PushMessage> getPushMessages() throws Exception;

    /**
     * Get push message with specific id
     *
     * @param idPushMessage Push message id
     * @return Push message with the specified id
     */
    public abstract PushMessage getPushMessage(long idPushMessage) throws Exception;

    /**
     * Pending push messages count
     *
     * @return Pending push messages count
     */
    public abstract int getPushMessagesPendingCount() throws Exception;

    /**
     * Get absolute pending notifications count
     *
     * @return Total of pending notifications
     */
    public abstract int getAbsoluteMessagesPendingCount() throws Exception;

    /**
     * Set push notification message as read
     *
     * @param pushMessage Push notification message
     */
    public abstract void setPushMessageAsRead(PushMessage pushMessage) throws Exception;

    /**
     * Get chat messages of two persons
     *
     * @param idSender    Id of sender
     * @param idRecipient Id of message recipient
     * @return Chat messages
     */
    public abstract List<ChatMessage> getChatMessages(long idSender, long idRecipient) throws Exception;

    /**
     * Chat messages count
     *
     * @param idSender    Id of sender
     * @param idRecipient Id of message recipient
     * @return Pending messages count
     */
    public abstract int getChatMessagesPendingCount(long idSender, long idRecipient) throws Exception;

    /**
     * Set chat message as read
     *
     * @param chatMessage Chat message
     */
    public abstract void setChatMessageAsRead(ChatMessage chatMessage) throws Exception;

    /**
     * Get recent contacts ids
     *
     * @return Recent contacts ids
     */
    public abstract List<Integer> getRecentChats() throws Exception;

    /**
     * Get last user message
     *
     * @return User message
     */
    public abstract PushMessage getLastUserMessage() throws Exception;

    /**
     * Enable or disable chat status
     *
     * @param enable Enable or disable chat
     */
    public abstract void setChatStatus(boolean enable) throws Exception;

    /**
     * Send chat message
     *
     * @param senderName  Name of sender
     * @param idRecipient Id of message recipient
     * @param message     Chat message to send
     */
    public abstract ChatMessage sendChatMessage(String senderName, long idRecipient, String message) throws Exception;

    /**
     * Subscribe to channel
     *
     * @param idChannel channel id to subscribe
     */
    public abstract void subscribeChannel(String idChannel) throws Exception;

    /**
     * Unsubscribe from channel
     *
     * @param idChannel Channel id from which to unsubscribe
     */
    public abstract void unsubscribeChannel(String idChannel) throws Exception;

    /**
     * Unsubscribe from all channels
     */
    public abstract void unsubscribeAllChannels();

    /**
     * Subscribe to the given channels
     *
     * @param channels Channels to subscribe
     */
    public void subscribeChannels(String[] channels) throws Exception {
        // Channels are trimmed and subscribed one at a time in array order, so " sports" becomes
        // "sports". A null array or a null element throws NullPointerException. The first failure
        // stops the loop and leaves earlier channels subscribed.
        for (String channel : channels) {
            subscribeChannel(channel.trim());
        }
    }

    /**
     * Get device id
     *
     * @return Device id
     */
    public abstract String getDeviceId();

    /**
     * Get push notification messages asynchronous
     *
     * @param callback Callback for push notification messages
     */
    public final void getPushMessagesAsync(final AsyncCallback<List<PushMessage>> callback) {
        // A new unpooled thread is started for every call. Nothing here cancels or joins it, so
        // the result can arrive after the caller has moved on.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    List<PushMessage> pushMessages = getPushMessages();
                    // notifyComplete sits inside the try, so an exception thrown by the callback
                    // itself is handed back to the same callback through notifyError.
                    callback.notifyComplete(pushMessages);
                } catch (Exception e) {
                    callback.notifyError(e);
                }
            }
        }).start();
    }

    /**
     * Get push message with specified identifier asynchronous
     *
     * @param idPushMessage Push message id
     * @param callback      Push message callback
     */
    public final void getPushMessageAsync(final long idPushMessage, final AsyncCallback<PushMessage> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Whatever getPushMessage returns, including null, goes to notifyComplete
                    // unchanged. No null check happens here.
                    PushMessage pushMessage = getPushMessage(idPushMessage);
                    callback.notifyComplete(pushMessage);
                } catch (Exception e) {
                    callback.notifyError(e);
                }
            }
        }).start();
    }

    /**
     * Pending push messages count asynchronous
     *
     * @param callback Callback for pending push messages count
     */
    public final void getPushMessagesPendingCountAsync(final AsyncCallback<Integer> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    int unreadSubCount = getPushMessagesPendingCount();
                    callback.notifyComplete(unreadSubCount);
                } catch (Exception e) {
                    callback.notifyError(e);
                }
            }
        }).start();
    }

    /**
     * Get all pending notifications count asynchronous
     *
     * @param callback Callback for all pending notifications count
     */
    public final void getAbsoluteMessagesPendingCountAsync(final AsyncCallback<Integer> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    int unreadSubCount = getAbsoluteMessagesPendingCount();
                    callback.notifyComplete(unreadSubCount);
                } catch (Exception e) {
                    callback.notifyError(e);
                }
            }
        }).start();
    }

    /**
     * Set push notification message as read asynchronous
     *
     * @param pushMessage Push notification message
     */
    public final void setPushMessageAsReadAsync(final PushMessage pushMessage) {
        // There is no callback. A failure is only printed to standard error, so the caller never
        // learns whether the message was marked read.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    setPushMessageAsRead(pushMessage);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Get chat messages asynchronous
     *
     * @param idSender    Id of sender
     * @param idRecipient Id of message recipient
     * @param callback    Callback for chat messages
     */
    public final void getChatMessagesAsync(final long idSender,
                                           final long idRecipient,
                                           final AsyncCallback<List<ChatMessage>> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    List<ChatMessage> chatMessages = getChatMessages(idSender, idRecipient);
                    callback.notifyComplete(chatMessages);
                } catch (Exception e) {
                    callback.notifyError(e);
                }
            }
        }).start();
    }

    /**
     * Chat messages count asynchronous
     *
     * @param idSender    Id of sender
     * @param idRecipient Id of message recipient
     * @param callback    Callback for pending messages count
     */
    public final void getChatMessagesPendingCountAsync(final long idSender,
                                                       final long idRecipient,
                                                       final AsyncCallback<Integer> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    int unreadMessagesCount = getChatMessagesPendingCount(idSender, idRecipient);
                    callback.notifyComplete(unreadMessagesCount);
                } catch (Exception e) {
                    callback.notifyError(e);
                }
            }
        }).start();
    }

    /**
     * Set chat message as read asynchronous
     *
     * @param chatMessage Chat message
     */
    public final void setChatMessageAsReadAsync(final ChatMessage chatMessage) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // As with setPushMessageAsReadAsync, a failure is only printed to standard
                    // error and never reaches the caller.
                    setChatMessageAsRead(chatMessage);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Get recent contacts ids asynchronous
     *
     * @param callback Callback for recent contacts ids
     */
    public final void getRecentChatsAsync(final AsyncCallback<List<Integer>> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    List<Integer> recentContacts = getRecentChats();
                    callback.notifyComplete(recentContacts);
                } catch (Exception e) {
                    callback.notifyError(e);
                }
            }
        }).start();
    }

    /**
     * Get last user message asynchronous
     *
     * @param callback Callback for user message
     */
    public final void getLastUserMessageAsync(final AsyncCallback<PushMessage> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    PushMessage userMessage = getLastUserMessage();
                    callback.notifyComplete(userMessage);
                } catch (Exception e) {
                    callback.notifyError(e);
                }
            }
        }).start();
    }

    /**
     * Enable or disable chat status asynchronous
     *
     * @param enable Enable or disable chat
     */
    public final void setChatStatusEnabledAsync(final boolean enable) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A failure here is only printed to standard error, so the caller cannot tell
                    // whether the chat status changed.
                    setChatStatus(enable);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Send chat message asynchronous
     *
     * @param senderName  Name of sender
     * @param idRecipient Id of message recipient
     * @param message     Chat message to send
     * @param callback    Callback for the sent chat message
     */
    public final void sendChatMessageAsync(final String senderName,
                                           final long idRecipient,
                                           final String message,
                                           final AsyncCallback<ChatMessage> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ChatMessage chatMessage = sendChatMessage(senderName, idRecipient, message);
                    // This wrapper reports through done and error. Every other wrapper here uses
                    // notifyComplete and notifyError.
                    callback.done(chatMessage);
                } catch (Exception e) {
                    callback.error(e);
                }
            }
        }).start();
    }

    /**
     * Subscribe to channel asynchronous
     *
     * @param id id of channel to subscribe
     */
    public final void subscribeChannelAsync(final String id) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The id is passed untrimmed, unlike in subscribeChannels.
                    subscribeChannel(id);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Unsubscribe from channel asynchronous
     *
     * @param id id of channel to unsubscribe
     */
    public final void unsubscribeChannelAsync(final String id) {
        // This runs on its own thread. An unsubscribe issued right after a subscribe for the same
        // id may therefore execute first.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    unsubscribeChannel(id);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Subscribe to channels asynchronous
     *
     * @param channels Channels to subscribe
     */
    public void subscribeChannelsAsync(final String[] channels) {
        // Unlike the other wrappers, this is not final and can be overridden. All channels share
        // one thread in array order. The first failure stops the rest and is only printed.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    subscribeChannels(channels);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }).start();
    }

}
