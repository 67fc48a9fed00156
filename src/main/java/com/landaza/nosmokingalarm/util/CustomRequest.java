/*
 * Makes a Volley JSON request whose headers are exactly one map, which holds at most a "Cookie"
 * entry. setCookies must run before the request is queued, because getHeaders returns that map
 * when the request is sent.
 */
package com.landaza.nosmokingalarm.util;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class CustomRequest extends JsonObjectRequest {

    public CustomRequest(int method, String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
    }

    private Map<String, String> headers = new HashMap<String, String>();

    public void setCookies(List<String> cookies) {
        StringBuilder sentCookies = new StringBuilder();

        for(String s : cookies) {
            sentCookies.append(s);
            // Each entry, including the last, is followed by "; ", so ["a=1", "b=2"] becomes "a=1;
            // b=2; " and an empty list sends an empty Cookie header.
            sentCookies.append("; ");
        }
        headers.put("Cookie", sentCookies.toString());
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return headers;
    }
}
