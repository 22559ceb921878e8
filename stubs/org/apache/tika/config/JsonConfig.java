// A stand-in for the host framework's API, written from this project's calls.
package org.apache.tika.config;

// The JSON text of one component's settings
public record JsonConfig(String json) {
}
