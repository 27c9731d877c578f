// Stand-in for Jenkins core's secret value; Jenkins itself is not run here, so nothing is encrypted.
package hudson.util;

/** A value such as an API key, kept apart from plain strings. */
public final class Secret {
    private final String value;

    private Secret(String value) {
        this.value = value;
    }

    public static Secret fromString(String data) {
        return new Secret(data == null ? "" : data);
    }

    /** The plain text, or "" for null. */
    public static String toString(Secret s) {
        return s == null ? "" : s.value;
    }
}
