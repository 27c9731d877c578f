// Stand-in for Jenkins core's class; Jenkins itself is not run here, so no page is decorated.
package hudson.model;

/** Adds its header.jelly and footer.jelly to every page Jenkins renders. */
public abstract class PageDecorator {
    protected PageDecorator() {
    }
}
