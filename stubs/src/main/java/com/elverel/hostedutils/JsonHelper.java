// Stand-in for the maker's hosted utilities library, which no registry serves.
package com.elverel.hostedutils;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * Reads and writes objects as JSON through their bean properties.
 */
public final class JsonHelper {

    private static final ObjectMapper MAPPER = new ObjectMapper()
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public static void objectToJsonFile(Object object, String filePath) {
        try {
            MAPPER.writeValue(new File(filePath), object);
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to write JSON file: " + filePath, e);
        }
    }

    public static <T> T objectFromJsonFile(Class<T> objectClass, String filePath) {
        try {
            return MAPPER.readValue(new File(filePath), objectClass);
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to read JSON file: " + filePath, e);
        }
    }

    public static String objectToJsonString(Object object) {
        try {
            return MAPPER.writeValueAsString(object);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static <T> T objectFromJsonString(Class<T> objectClass, String json) {
        try {
            return MAPPER.readValue(json, objectClass);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private JsonHelper() {
    }
}
