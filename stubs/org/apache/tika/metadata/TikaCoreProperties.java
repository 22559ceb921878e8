// A stand-in for the host framework's API, written from this project's calls.
package org.apache.tika.metadata;

public final class TikaCoreProperties {

    public static final String EMBEDDED_RESOURCE_TYPE = "embeddedResourceType";
    public static final String RESOURCE_NAME_KEY = "resourceName";

    public enum EmbeddedResourceType { INLINE, THUMBNAIL }

    private TikaCoreProperties() {
    }
}
