// A stand-in for the host framework's API, written from this project's calls.
package org.apache.tika.config;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

// Marks a component whose settings a request's context may carry
@Retention(RetentionPolicy.RUNTIME)
public @interface RequestConfigurable {
}
