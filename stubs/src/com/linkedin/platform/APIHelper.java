// Stand-in for LinkedIn's mobile SDK APIHelper (com.linkedin.platform): a people request answers,
// without network, with the fields of the URL's selector ":(first-name,...)" that the stand-in
// account (stubs.signin.StandInAccount) has; without a session it fails.
package com.linkedin.platform;

import android.content.Context;

import com.linkedin.platform.errors.LIApiError;
import com.linkedin.platform.listeners.ApiListener;
import com.linkedin.platform.listeners.ApiResponse;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.signin.StandInAccount;

public class APIHelper {
    private static final APIHelper INSTANCE = new APIHelper();
    private static final Pattern SELECTOR = Pattern.compile(":\\(([^)]*)\\)");

    public static APIHelper getInstance(Context context) {
        return INSTANCE;
    }

    /**
     * Calls the listener before returning; LinkedIn's SDK answers later, after a network request.
     */
    public void getRequest(Context context, String url, ApiListener listener) {
        if (!LISessionManager.getInstance(context).isValid()) {
            listener.onApiError(new LIApiError("no session"));
            return;
        }
        try {
            JSONObject account = new JSONObject()
                    .put("firstName", StandInAccount.NAME)
                    .put("lastName", StandInAccount.SURNAME)
                    .put("emailAddress", StandInAccount.EMAIL);
            JSONObject answer = new JSONObject();
            Matcher m = SELECTOR.matcher(url);
            if (m.find()) {
                for (String field : m.group(1).split(",")) {
                    // first-name -> firstName
                    StringBuilder key = new StringBuilder();
                    for (String part : field.trim().split("-"))
                        key.append(key.length() == 0 ? part : Character.toUpperCase(part.charAt(0)) + part.substring(1));
                    if (account.has(key.toString())) answer.put(key.toString(), account.get(key.toString()));
                }
            }
            listener.onApiSuccess(new ApiResponse(answer));
        } catch (JSONException e) {
            listener.onApiError(new LIApiError(e.getMessage()));
        }
    }
}
