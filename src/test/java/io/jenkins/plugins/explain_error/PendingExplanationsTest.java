package io.jenkins.plugins.explain_error;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hudson.model.Run;

import org.junit.jupiter.api.Test;

class PendingExplanationsTest {
    @Test
    void refusesASecondRequestUntilRemoved() {
        Run<?, ?> run = new Run<>("job#1", null);
        assertTrue(PendingExplanations.tryAdd(run));
        assertTrue(PendingExplanations.contains(run));
        assertFalse(PendingExplanations.tryAdd(run));
        PendingExplanations.remove(run);
        assertFalse(PendingExplanations.contains(run));
        assertTrue(PendingExplanations.tryAdd(run));
        PendingExplanations.remove(run);
    }

    @Test
    void treatsOldMarkersAsExpired() {
        Run<?, ?> run = new Run<>("job#2", null);
        long old = System.currentTimeMillis() - PendingExplanations.MAX_AGE_MILLIS - 1;
        PendingExplanations.add(run, old);
        assertFalse(PendingExplanations.contains(run));
        PendingExplanations.add(run, old);
        assertTrue(PendingExplanations.tryAdd(run));
        assertFalse(PendingExplanations.tryAdd(run));
        PendingExplanations.remove(run);
    }
}
