// Stand-in for Jenkins core's class of an installed plugin; Jenkins itself is not run here.
package hudson;

/** An installed plugin, as Jenkins.getPlugin returns it. */
public class Plugin {
}
