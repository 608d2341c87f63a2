package com.ralrorio.baseproject.util;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * A JSONObject that can travel in a Bundle or an Intent.
 */
public class SerializableJSONObject extends JSONObject implements Serializable {

    /**
     * The text must be a JSON object, or JSONException is thrown.
     */
    public SerializableJSONObject(String json) throws JSONException {
        super(json);
    }
}
