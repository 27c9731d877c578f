package io.jenkins.plugins.explain_error;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hudson.ExtensionList;
import hudson.model.Run;

import java.util.List;
import java.util.Set;

import jenkins.model.Jenkins;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.kohsuke.stapler.Ancestor;
import org.kohsuke.stapler.Stapler;

class DecoratorsTest {
    @AfterEach
    void reset() {
        Stapler.setCurrentRequest2(null);
        Jenkins.get().setPlugins(Set.of());
    }

    private static void page(String restOfUrl) {
        Stapler.setCurrentRequest2(type -> type == Run.class ? new Ancestor(restOfUrl) : null);
    }

    @Test
    void consoleDecoratorIsActiveOnlyOnTheConsolePage() {
        var decorator = ExtensionList.lookupSingleton(ConsolePageDecorator.class);
        page("console");
        assertTrue(decorator.isPluginActive());
        page("stages");
        assertFalse(decorator.isPluginActive());
    }

    @Test
    void stagesDecoratorIsActiveOnlyOnTheStagesPageWithPipelineGraphView() {
        var decorator = ExtensionList.lookupSingleton(PipelineGraphViewDecorator.class);
        page("stages");
        assertFalse(decorator.isPluginActive());
        Jenkins.get().setPlugins(Set.of("pipeline-graph-view"));
        assertTrue(decorator.isPluginActive());
        page("stages/graph");
        assertTrue(decorator.isPluginActive());
        page("pipeline-overview");
        assertTrue(decorator.isPluginActive());
        page("stagesx");
        assertFalse(decorator.isPluginActive());
        page("console");
        assertFalse(decorator.isPluginActive());
    }

    @Test
    void neitherDecoratorIsActiveWithoutARequestUnderARun() {
        Jenkins.get().setPlugins(Set.of("pipeline-graph-view"));
        for (ConsolePageDecorator decorator : List.of(ExtensionList.lookupSingleton(ConsolePageDecorator.class),
                ExtensionList.lookupSingleton(PipelineGraphViewDecorator.class))) {
            Stapler.setCurrentRequest2(type -> null);
            assertFalse(decorator.isPluginActive());
            Stapler.setCurrentRequest2(null);
            assertFalse(decorator.isPluginActive());
        }
    }
}
