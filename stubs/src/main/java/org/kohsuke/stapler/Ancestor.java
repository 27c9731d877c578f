// Stand-in for Stapler's class; Jenkins and Stapler are not run here, so the host builds it.
package org.kohsuke.stapler;

/** An object that the request URL passed through, and what of the URL comes after it. */
public final class Ancestor {
    private final String restOfUrl;

    public Ancestor(String restOfUrl) {
        this.restOfUrl = restOfUrl;
    }

    public String getRestOfUrl() {
        return restOfUrl;
    }
}
