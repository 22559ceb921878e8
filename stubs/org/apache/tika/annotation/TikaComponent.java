// A stand-in for the host framework's API, written from this project's calls.
package org.apache.tika.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

// Marks a component of the host under the name that its settings are looked up by
@Retention(RetentionPolicy.RUNTIME)
public @interface TikaComponent {
    String name();
}
