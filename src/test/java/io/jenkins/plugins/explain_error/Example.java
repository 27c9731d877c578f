package io.jenkins.plugins.explain_error;

import hudson.ExtensionList;
import hudson.model.Action;
import hudson.model.Run;
import hudson.util.Secret;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import jenkins.model.Jenkins;

import net.sf.json.JSONObject;

import org.kohsuke.stapler.Ancestor;
import org.kohsuke.stapler.Stapler;
import org.kohsuke.stapler.StaplerResponse2;

/**
 * Plays Jenkins' part for one request, since Jenkins cannot run here: makes a Run of a console log, sets the current
 * request to one of its pages, prints whether each decorator would inject the UI, then POSTs to the run's
 * explain-error action and prints the answer. Arguments: the log file; the page (console, stages, stages/... or any
 * other); the installed plugins, separated by commas; a JSON file with every field of the configuration.
 */
public final class Example {
    private Example() {
    }

    public static void main(String[] args) throws IOException {
        Jenkins.get().setPlugins(Set.of(args[2].split(",")));
        JSONObject settings = JSONObject.fromObject(Files.readString(Path.of(args[3])));
        var config = GlobalConfigurationImpl.get();
        config.setRedactSecrets(settings.getBoolean("redactSecrets"));
        config.setRedactionPatterns(settings.getString("redactionPatterns"));
        config.setProviderUrl(settings.getString("providerUrl"));
        config.setModel(settings.getString("model"));
        config.setApiKey(Secret.fromString(settings.getString("apiKey")));
        Run<?, ?> run = new Run<>("example#1", new File(args[0]));
        Stapler.setCurrentRequest2(type -> type.isInstance(run) ? new Ancestor(args[1]) : null);
        System.out.println("Console page decorator injects the UI: "
                + ExtensionList.lookupSingleton(ConsolePageDecorator.class).isPluginActive());
        System.out.println("Stages page decorator injects the UI: "
                + ExtensionList.lookupSingleton(PipelineGraphViewDecorator.class).isPluginActive());
        System.out.println(post(run));
    }

    /**
     * POSTs to explain-error/explain: Jenkins finds the action among those the factory adds, by its URL name.
     */
    static String post(Run<?, ?> run) throws IOException {
        StringWriter answer = new StringWriter();
        PrintWriter writer = new PrintWriter(answer);
        StaplerResponse2 rsp = new StaplerResponse2() {
            @Override
            public void setContentType(String type) {
            }

            @Override
            public PrintWriter getWriter() {
                return writer;
            }
        };
        for (Action action : ExtensionList.lookupSingleton(ExplainErrorAction.Factory.class).createFor(run)) {
            if (ExplainErrorAction.URL_NAME.equals(action.getUrlName())) {
                ((ExplainErrorAction) action).doExplain(rsp);
            }
        }
        writer.flush();
        return answer.toString();
    }
}
