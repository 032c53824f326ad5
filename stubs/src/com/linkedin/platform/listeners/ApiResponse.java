// Stand-in for LinkedIn's mobile SDK ApiResponse (com.linkedin.platform.listeners): the JSON answer.
package com.linkedin.platform.listeners;

import org.json.JSONObject;

public class ApiResponse {
    private final JSONObject data;

    public ApiResponse(JSONObject data) {
        this.data = data;
    }

    public JSONObject getResponseDataAsJson() {
        return data;
    }
}
