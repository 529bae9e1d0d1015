package com.beltatro.android.client;

import java.io.IOException;

/**
 * Turns request objects into body bytes and response bytes into objects.
 */
public interface HttpBodyConverter {

    byte[] toBody(Object object, String charset) throws IOException;

    <T> T fromBody(byte[] body, String charset, Class<T> type) throws IOException;
}
