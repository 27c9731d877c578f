package io.jenkins.plugins.explain_error;

import hudson.Extension;
import hudson.model.PageDecorator;
import hudson.model.Run;

import org.kohsuke.stapler.Ancestor;
import org.kohsuke.stapler.Stapler;

/**
 * Injects the explain-error UI into a run's console output page. Its footer.jelly decides, so every page
 * asks isPluginActive.
 */
@Extension
public class ConsolePageDecorator extends PageDecorator {
    public boolean isPluginActive() {
        var req = Stapler.getCurrentRequest2();
        if (req == null) {
            return false;
        }
        Ancestor ancestor = req.findAncestor(Run.class);
        return ancestor != null && "console".equals(ancestor.getRestOfUrl());
    }
}
