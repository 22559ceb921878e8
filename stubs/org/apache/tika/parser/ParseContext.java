// A stand-in for the host framework's API, written from this project's calls.
package org.apache.tika.parser;

import java.util.HashMap;
import java.util.Map;

import org.apache.tika.config.JsonConfig;

// What a caller hands to a parse: objects by their class, and a component's settings by its name
public class ParseContext {

    private final Map<Class<?>, Object> objects = new HashMap<>();
    private final Map<String, JsonConfig> settings = new HashMap<>();

    public <T> void set(Class<T> type, T object) {
        objects.put(type, object);
    }

    public <T> T get(Class<T> type) {
        return type.cast(objects.get(type));
    }

    public void setJsonConfig(String component, JsonConfig config) {
        settings.put(component, config);
    }

    public JsonConfig getJsonConfig(String component) {
        return settings.get(component);
    }
}
