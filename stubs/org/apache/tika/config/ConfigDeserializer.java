// A stand-in for the host framework's API, written from this project's calls.
package org.apache.tika.config;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

public final class ConfigDeserializer {

    // Jackson refuses unknown keys by default, so a misspelt setting is not silently dropped
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private ConfigDeserializer() {
    }

    public static <T> T buildConfig(JsonConfig config, Class<T> type) {
        try {
            return MAPPER.readValue(config.json(), type);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Bad settings for " + type.getSimpleName(), e);
        }
    }
}
