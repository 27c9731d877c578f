package io.jenkins.plugins.explain_error;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hudson.model.Run;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.AiProvider;

class ExplainErrorActionTest {
    private static AiProvider provider;

    @TempDir
    static Path dir;

    @BeforeAll
    static void start() throws IOException {
        provider = AiProvider.start(0);
        var config = GlobalConfigurationImpl.get();
        config.setRedactSecrets(true);
        config.setRedactionPatterns(null);
        config.setModel("stand-in");
    }

    @AfterAll
    static void stop() {
        provider.stop();
    }

    private static Run<?, ?> run(String id, String url) throws IOException {
        GlobalConfigurationImpl.get().setProviderUrl(url);
        Path log = Files.writeString(dir.resolve(id), "Started\nERROR: login failed, password=hunter22\n");
        return new Run<>(id, log.toFile());
    }

    @Test
    void explainsTheMaskedLog() throws IOException {
        String answer = Example.post(run("flow#1", provider.url()));
        assertTrue(answer.contains("ERROR: login failed, password=[REDACTED]"), answer);
        assertFalse(answer.contains("hunter22"), answer);
    }

    @Test
    void refusesWhileAnExplanationIsPending() throws IOException {
        Run<?, ?> run = run("pending#1", provider.url());
        PendingExplanations.add(run);
        int requests = provider.requests();
        assertEquals(ExplainErrorAction.IN_PROGRESS, Example.post(run));
        assertEquals(requests, provider.requests());
        assertTrue(PendingExplanations.contains(run));
    }

    @Test
    void saysWhenTheProviderFails() throws IOException {
        Run<?, ?> run = run("failing#1", provider.url().replace(AiProvider.PATH, "/missing"));
        assertEquals(ExplainErrorAction.FAILED + "it answered HTTP 404", Example.post(run));
        assertFalse(PendingExplanations.contains(run));
    }
}
