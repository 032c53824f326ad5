// Stand-in for the old Google Analytics tracker (com.google.android.apps.analytics): every call is
// accepted and nothing is kept or sent.
package com.google.android.apps.analytics;

import android.content.Context;

public class GoogleAnalyticsTracker {
    private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

    public static GoogleAnalyticsTracker getInstance() {
        return INSTANCE;
    }

    public void startNewSession(String accountId, int dispatchPeriod, Context context) {
    }

    public boolean setCustomVar(int index, String name, String value, int scope) {
        return true;
    }

    public boolean setCustomVar(int index, String name, String value) {
        return true;
    }

    public void trackPageView(String page) {
    }

    public void stopSession() {
    }
}
