// Stand-in for the Facebook SDK's CallbackManager (com.facebook): the stand-in login ends without
// an activity result, so there is nothing to hand on.
package com.facebook;

import android.content.Intent;

public class CallbackManager {
    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Always false, whereas the SDK's manager returns true for a result it handled.
        return false;
    }
}
