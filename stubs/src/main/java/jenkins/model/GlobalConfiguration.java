// Stand-in for Jenkins core's class; Jenkins itself is not run here, so settings live in memory only.
package jenkins.model;

/** A section of the System configuration page. */
public abstract class GlobalConfiguration {
    /** Jenkins reads the saved settings back; nothing is saved here. */
    public void load() {
    }

    /** Jenkins writes the settings to disk; here they stay in memory. */
    public void save() {
    }
}
