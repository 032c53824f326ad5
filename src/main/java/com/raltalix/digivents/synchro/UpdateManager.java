/*
 * Keeps one shared UpdateManager for the process, created lazily by getInstance together with the
 * Context it stores.
 */
package com.raltalix.digivents.synchro;

import android.content.Context;

public class UpdateManager {
    private static UpdateManager me = null;
    private static Context context = null;
    private UpdateManager() {
    }

    public static UpdateManager getInstance(Context context) {
        // The context is captured only on the first call; later callers get the same instance, and
        // the context they pass is ignored.
        if (UpdateManager.me == null) {
            UpdateManager.context = context;
            UpdateManager.me = new UpdateManager();
        }
        return UpdateManager.me;
    }

    public void checkForUpdate() {

    }
}
