package com.utils.net.http;

import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;

import java.io.IOException;

/**
 * Reads a response entity whole, as text (its charset, else UTF-8) or bytes.
 */
public class EntityReader {

    public static String toText(HttpEntity entity) throws IOException {
        return EntityUtils.toString(entity, "UTF-8");
    }

    public static byte[] toBytes(HttpEntity entity) throws IOException {
        return EntityUtils.toByteArray(entity);
    }
}
