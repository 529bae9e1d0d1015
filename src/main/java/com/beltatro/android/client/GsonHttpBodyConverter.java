/*
 * Converts between objects and JSON bytes with one Gson instance, in whatever charset the caller
 * names.
 */
package com.beltatro.android.client;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;

/**
 * JSON bodies through Gson. A String return type gets the body text as it is.
 */
public class GsonHttpBodyConverter<T> implements HttpBodyConverter {

    private final Gson gson = new Gson();

    @Override
    public byte[] toBody(Object object, String charset) throws IOException {
        return gson.toJson(object).getBytes(charset);
    }

    @Override
    public <R> R fromBody(byte[] body, String charset, Class<R> type) throws IOException {
        String text = new String(body, charset);
        // Exact class check; String skips Gson, so text bodies that are not JSON still come
        // through unchanged.
        if (type == String.class) {
            return type.cast(text);
        }
        try {
            return gson.fromJson(text, type);
        } catch (JsonParseException e) {
            // Malformed JSON is rethrown as IOException, so callers handle it like a failed read.
            throw new IOException("Unreadable response body", e);
        }
    }
}
