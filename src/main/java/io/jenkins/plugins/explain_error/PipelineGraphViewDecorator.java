package io.jenkins.plugins.explain_error;

import hudson.Extension;
import hudson.model.Run;

import jenkins.model.Jenkins;

import org.kohsuke.stapler.Ancestor;
import org.kohsuke.stapler.Stapler;
import org.kohsuke.stapler.StaplerRequest2;

/**
 * Injects the explain-error UI into the pipeline-graph-view stages page.
 */
@Extension
public class PipelineGraphViewDecorator extends ConsolePageDecorator {
    /**
     * Older URL name of the stages page, still recognised.
     */
    static final String OLD_URL_NAME = "pipeline-overview";

    @Override
    public boolean isPluginActive() {
        if (Jenkins.get().getPlugin("pipeline-graph-view") == null) {
            return false;
        }
        var req = Stapler.getCurrentRequest2();
        if (req == null) {
            return false;
        }
        Ancestor ancestor = req.findAncestor(Run.class);
        if (ancestor == null) {
            return false;
        }
        return isStagesPage(ancestor.getRestOfUrl());
    }

    static boolean isStagesPage(String restOfUrl) {
        return isPage(restOfUrl, "stages") || isPage(restOfUrl, OLD_URL_NAME);
    }

    private static boolean isPage(String restOfUrl, String urlName) {
        // Matches the page and its sub-paths, for example "stages" and "stages/x", but not
        // "stagesx".
        return restOfUrl.equals(urlName) || restOfUrl.startsWith(urlName + "/");
    }
}
