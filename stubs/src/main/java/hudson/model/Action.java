// Stand-in for Jenkins core's interface; Jenkins itself is not run here.
package hudson.model;

/** Something added to a model object, served under its URL name. */
public interface Action {
    String getIconFileName();

    String getDisplayName();

    String getUrlName();
}
