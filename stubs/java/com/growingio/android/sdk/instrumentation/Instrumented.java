// Stand-in for GrowingIO's @Instrumented marker (com.growingio.android.sdk.instrumentation), which the
// analytics plugin puts on the methods and classes it has woven hooks into. It carries no members.
package com.growingio.android.sdk.instrumentation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface Instrumented {
}
