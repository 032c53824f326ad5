// Stand-in for LinkedIn's mobile SDK ApiListener (com.linkedin.platform.listeners).
package com.linkedin.platform.listeners;

import com.linkedin.platform.errors.LIApiError;

public interface ApiListener {
    void onApiSuccess(ApiResponse response);

    void onApiError(LIApiError error);
}
