// Stand-in for LinkedIn's mobile SDK LISessionManager (com.linkedin.platform): a session starts at
// once, without network, as the stand-in account (stubs.signin.StandInAccount).
package com.linkedin.platform;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.linkedin.platform.listeners.AuthListener;
import com.linkedin.platform.utils.Scope;

public class LISessionManager {
    private static final LISessionManager INSTANCE = new LISessionManager();
    private boolean valid;

    public static LISessionManager getInstance(Context context) {
        return INSTANCE;
    }

    /**
     * Succeeds before returning; LinkedIn's SDK answers later, through onActivityResult.
     */
    public void init(Activity activity, Scope scope, AuthListener listener, boolean showGoToAppStoreDialog) {
        valid = true;
        listener.onAuthSuccess();
    }

    boolean isValid() {
        return valid;
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }
}
