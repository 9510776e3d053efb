// Stand-in for the Facebook SDK's com.facebook.GraphRequest (the served SDK signs in only through
// Facebook's app or pages; nothing leaves the machine). Only the "me" request: executeAsync()
// answers on the main looper with a JSONObject holding the requested fields ("fields" parameter,
// comma-separated; "id" when none is given) among "id" and "email", taken from the AccessToken
// (i.e. from the "id" / "email" extras of the login result Intent). A field the token does not
// carry is left out.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        final JSONObject object = new JSONObject();
        String fields = parameters.getString("fields", "id");
        try {
            for (String field : fields.split(",")) {
                field = field.trim();
                // put leaves out a null value.
                if ("id".equals(field)) {
                    object.put("id", accessToken.userId);
                } else if ("email".equals(field)) {
                    object.put("email", accessToken.email);
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCompleted(object, new GraphResponse(object));
            }
        });
    }
}
