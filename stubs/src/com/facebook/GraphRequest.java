// Stand-in for the Facebook SDK's GraphRequest (com.facebook): the "me" request answers, without
// network, with the asked fields that the stand-in account (stubs.signin.StandInAccount) has.
package com.facebook;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import stubs.signin.StandInAccount;

public class GraphRequest {
    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken token;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken token) {
        this.token = token;
    }

    /** The callback is not called: the app passes none and waits for the answer. */
    public static GraphRequest newMeRequest(AccessToken token, GraphJSONObjectCallback callback) {
        return new GraphRequest(token);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /** Without a token the answer holds no object, as a refused request would. */
    public GraphResponse executeAndWait() {
        JSONObject me = null;
        if (token != null) {
            try {
                JSONObject account = new JSONObject()
                        .put("id", StandInAccount.ID)
                        .put("first_name", StandInAccount.NAME)
                        .put("last_name", StandInAccount.SURNAME)
                        .put("email", StandInAccount.EMAIL);
                // With no fields parameter only id is returned, whereas the Graph API's me request
                // also gives name by default.
                String fields = parameters.getString("fields", "id");
                me = new JSONObject();
                for (String field : fields.split(",")) {
                    if (account.has(field.trim())) me.put(field.trim(), account.get(field.trim()));
                }
            } catch (JSONException e) {
                throw new FacebookException(e.getMessage());
            }
        }
        return new GraphResponse(me);
    }
}
