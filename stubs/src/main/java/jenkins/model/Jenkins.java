// Stand-in for Jenkins core's root object; Jenkins itself is not run here.
package jenkins.model;

import hudson.Plugin;

import java.util.Set;

/** The running Jenkins and its installed plugins, which the host sets. */
public final class Jenkins {
    private static final Jenkins INSTANCE = new Jenkins();

    private volatile Set<String> plugins = Set.of();

    public static Jenkins get() {
        return INSTANCE;
    }

    /** Installs plugins by short name, in place of Jenkins' plugin manager. */
    public void setPlugins(Set<String> shortNames) {
        plugins = Set.copyOf(shortNames);
    }

    public Plugin getPlugin(String shortName) {
        return plugins.contains(shortName) ? new Plugin() : null;
    }
}
