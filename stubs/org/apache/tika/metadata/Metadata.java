// A stand-in for the host framework's API, written from this project's calls.
package org.apache.tika.metadata;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.tika.parser.ParseContext;

// Names to values, in the order that they were first set
public class Metadata {

    private final Map<String, String> values = new LinkedHashMap<>();

    public static Metadata newInstance(ParseContext context) {
        return new Metadata();
    }

    public void set(String name, String value) {
        values.put(name, value);
    }

    public void set(String name, int value) {
        set(name, Integer.toString(value));
    }

    public String get(String name) {
        return values.get(name);
    }

    public String[] names() {
        return values.keySet().toArray(new String[0]);
    }
}
