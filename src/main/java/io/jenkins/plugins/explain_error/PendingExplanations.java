package io.jenkins.plugins.explain_error;

import edu.umd.cs.findbugs.annotations.NonNull;

import hudson.model.Run;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Shared in-memory markers keyed by the run's externalizable id, each holding its request time.
 */
final class PendingExplanations {
    // Markers older than this are treated as no longer pending.
    static final long MAX_AGE_MILLIS = TimeUnit.MINUTES.toMillis(10);

    private static final Map<String, Long> PENDING = new ConcurrentHashMap<>();

    private PendingExplanations() {
    }

    static void add(@NonNull Run<?, ?> run) {
        add(run, System.currentTimeMillis());
    }

    static void add(@NonNull Run<?, ?> run, long requestedAtMillis) {
        PENDING.put(run.getExternalizableId(), requestedAtMillis);
    }

    /**
     * Adds a marker for the run unless it already has one that is recent enough to still be in progress. Replaces an
     * older marker.
     */
    static boolean tryAdd(@NonNull Run<?, ?> run) {
        String id = run.getExternalizableId();
        long now = System.currentTimeMillis();
        Long requestedAt = PENDING.putIfAbsent(id, now);
        if (requestedAt == null) {
            return true;
        }
        // Replaces the marker only if it still holds the stale value read above, so only one of
        // several concurrent callers gets true.
        return now - requestedAt > MAX_AGE_MILLIS && PENDING.replace(id, requestedAt, now);
    }

    static void remove(@NonNull Run<?, ?> run) {
        PENDING.remove(run.getExternalizableId());
    }

    static boolean contains(@NonNull Run<?, ?> run) {
        String id = run.getExternalizableId();
        Long requestedAt = PENDING.get(id);
        if (requestedAt == null) {
            return false;
        }
        if (System.currentTimeMillis() - requestedAt > MAX_AGE_MILLIS) {
            // Removes only this stale value, never a newer marker added in the meantime.
            PENDING.remove(id, requestedAt);
            return false;
        }
        return true;
    }
}
