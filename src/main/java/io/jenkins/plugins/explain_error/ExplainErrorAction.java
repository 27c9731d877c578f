package io.jenkins.plugins.explain_error;

import edu.umd.cs.findbugs.annotations.NonNull;

import hudson.Extension;
import hudson.model.Action;
import hudson.model.Run;
import hudson.util.Secret;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import jenkins.model.TransientActionFactory;

import net.sf.json.JSONArray;
import net.sf.json.JSONException;
import net.sf.json.JSONObject;

import org.kohsuke.stapler.StaplerResponse2;
import org.kohsuke.stapler.interceptor.RequirePOST;

/**
 * Serves explain-error/explain on every run: sends the masked end of its log to the AI provider and answers with
 * the explanation as plain text. It has no icon, so it adds no sidebar entry.
 */
public final class ExplainErrorAction implements Action {
    static final String URL_NAME = "explain-error";
    static final String IN_PROGRESS = "An explanation of this build is already in progress.";
    static final String FAILED = "The AI provider could not explain this build: ";
    // The end of a log is where a build's error usually stands, and the provider's input is limited.
    private static final int MAX_LOG_LINES = 200;
    private static final String PROMPT = "Explain the error in this Jenkins build log and suggest a fix.";
    private static final Duration TIMEOUT = Duration.ofMinutes(2);
    private static final HttpClient CLIENT = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
    private static final Logger LOGGER = Logger.getLogger(ExplainErrorAction.class.getName());

    private final Run<?, ?> run;

    ExplainErrorAction(Run<?, ?> run) {
        this.run = run;
    }

    @Override
    public String getIconFileName() {
        return null;
    }

    @Override
    public String getDisplayName() {
        return "Explain Error";
    }

    @Override
    public String getUrlName() {
        return URL_NAME;
    }

    @RequirePOST
    public void doExplain(StaplerResponse2 rsp) throws IOException {
        rsp.setContentType("text/plain;charset=UTF-8");
        rsp.getWriter().print(explain());
    }

    /**
     * Only the request that placed the marker removes it, so a refused request leaves the other one's in place.
     */
    private String explain() {
        if (!PendingExplanations.tryAdd(run)) {
            return IN_PROGRESS;
        }
        try {
            LogRedactor redactor = LogRedactor.fromConfiguration();
            String log = redactor.redact(String.join("\n", run.getLog(MAX_LOG_LINES)));
            LOGGER.log(Level.FINE, "Masked {0} values in the log of {1}",
                    new Object[] {redactor.count(), run.getExternalizableId()});
            return ask(GlobalConfigurationImpl.get(), log);
        } catch (IOException | RuntimeException e) {
            LOGGER.log(Level.WARNING, "Could not explain " + run.getExternalizableId(), e);
            // Some failures, such as a refused connection, come without a message.
            return FAILED + (e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return FAILED + "interrupted";
        } finally {
            PendingExplanations.remove(run);
        }
    }

    private static String ask(GlobalConfigurationImpl config, String log) throws IOException, InterruptedException {
        JSONObject body = new JSONObject()
                .element("model", config.getModel())
                .element("messages", new JSONArray()
                        .element(new JSONObject().element("role", "system").element("content", PROMPT))
                        .element(new JSONObject().element("role", "user").element("content", log)));
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(config.getProviderUrl()))
                .timeout(TIMEOUT)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()));
        String apiKey = Secret.toString(config.getApiKey());
        if (!apiKey.isEmpty()) {
            request.header("Authorization", "Bearer " + apiKey);
        }
        HttpResponse<String> response = CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() / 100 != 2) {
            throw new IOException("it answered HTTP " + response.statusCode());
        }
        try {
            return JSONObject.fromObject(response.body()).getJSONArray("choices").getJSONObject(0)
                    .getJSONObject("message").getString("content");
        } catch (JSONException e) {
            throw new IOException("its answer is not the expected JSON", e);
        }
    }

    /**
     * Gives every run the action, as Jenkins asks each factory for the actions of the object it shows.
     */
    @Extension
    public static final class Factory extends TransientActionFactory<Run> {
        @Override
        public Class<Run> type() {
            return Run.class;
        }

        @NonNull
        @Override
        public Collection<? extends Action> createFor(@NonNull Run target) {
            return List.of(new ExplainErrorAction(target));
        }
    }
}
