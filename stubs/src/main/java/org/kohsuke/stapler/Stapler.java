// Stand-in for Stapler's entry point; Jenkins and Stapler are not run here, so the host sets the request.
package org.kohsuke.stapler;

/** Knows the request that the current thread serves. */
public final class Stapler {
    private static final ThreadLocal<StaplerRequest2> CURRENT_REQUEST = new ThreadLocal<>();

    private Stapler() {
    }

    public static StaplerRequest2 getCurrentRequest2() {
        return CURRENT_REQUEST.get();
    }

    /** Sets the request the current thread serves, or null for none, in place of Stapler's dispatch. */
    public static void setCurrentRequest2(StaplerRequest2 request) {
        CURRENT_REQUEST.set(request);
    }
}
