/*
 * Base class that keeps the activity for subclasses; its view enabling, visibility and style hooks
 * do nothing at this level.
 */
package com.raltalix.digivents.uiadapters;

import android.app.Activity;

public class UIAdapter {
    protected Activity mActivity;

    public UIAdapter(Activity activity) {
        mActivity = activity;
    }

    public void setViewsEnabled() {
    }

    public void setViewsVisible(boolean isNewUser) {
    }

    public void setStyle(String fillColorHex, String textColorHex) {
    }
}
