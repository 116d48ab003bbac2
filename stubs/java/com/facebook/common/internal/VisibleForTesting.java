// Stand-in for Fresco's com.facebook.common.internal.VisibleForTesting: marks members left open for tests.
package com.facebook.common.internal;

public @interface VisibleForTesting {
}
