// Stand-in for Jenkins core's extension point; Jenkins itself is not run here.
package jenkins.model;

import hudson.model.Action;

import java.util.Collection;

/** Adds actions to every object of a type without saving them. */
public abstract class TransientActionFactory<T> {
    public abstract Class<T> type();

    public abstract Collection<? extends Action> createFor(T target);
}
