/*
 * Volley text request that always POSTs and sends its parameter map as the form body.
 */
package com.dorbevio.network;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.Map;

/**
 * A POST request whose form body is the given parameters and whose reply is read as text.
 */
public class CustomStringVolleyRequest extends StringRequest {

    private final Map<String, String> params;

    public CustomStringVolleyRequest(String url, Map<String, String> params, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(Method.POST, url, listener, errorListener);
        this.params = params;
    }

    @Override
    protected Map<String, String> getParams() {
        // Volley calls this when it builds the body and form-encodes the returned map.
        return params;
    }
}
