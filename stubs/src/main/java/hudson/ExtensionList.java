// Stand-in for Jenkins core's extension registry; Jenkins itself is not run here.
package hudson;

import java.util.HashMap;
import java.util.Map;

/** Keeps one instance of each class marked with {@link Extension}, created when first looked up. */
public final class ExtensionList {
    private static final Map<Class<?>, Object> INSTANCES = new HashMap<>();

    private ExtensionList() {
    }

    /** Synchronized, and re-entrant for an extension whose constructor looks up another. */
    public static synchronized <U> U lookupSingleton(Class<U> type) {
        if (!type.isAnnotationPresent(Extension.class)) {
            throw new IllegalStateException("Expected 1 instance of " + type.getName() + " but got 0");
        }
        Object instance = INSTANCES.get(type);
        if (instance == null) {
            try {
                instance = type.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            INSTANCES.put(type, instance);
        }
        return type.cast(instance);
    }
}
