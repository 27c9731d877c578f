// Stand-in for Stapler's request interface; Jenkins and Stapler are not run here.
package org.kohsuke.stapler;

/** An HTTP request as Stapler dispatched it. */
public interface StaplerRequest2 {
    /** The nearest object of that type that the URL passed through, or null. */
    Ancestor findAncestor(Class type);
}
