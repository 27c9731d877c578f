package io.jenkins.plugins.explain_error;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class LogRedactorTest {
    private static String redact(String text) {
        return LogRedactor.builtIn().redact(text);
    }

    @Test
    void masksAsConfigured() {
        var config = GlobalConfigurationImpl.get();
        config.setRedactSecrets(false);
        config.setRedactionPatterns("# build ids\nbuild-(?<secret>\\d+)\n[unclosed\nhunter2");
        LogRedactor redactor = LogRedactor.fromConfiguration();
        assertEquals("build-[REDACTED] [REDACTED] password=x1y2z3",
                redactor.redact("build-42 hunter2 password=x1y2z3"));
        assertEquals("build-[REDACTED]", redactor.redact("build-7"));
        assertEquals(3, redactor.count());

        config.setRedactSecrets(true);
        config.setRedactionPatterns(null);
        assertEquals("password=[REDACTED]", LogRedactor.fromConfiguration().redact("password=x1y2z3"));
        config.setRedactSecrets(false);
        assertFalse(LogRedactor.fromConfiguration().isActive());
    }

    @Test
    void masksKnownTokens() {
        assertEquals("aws [REDACTED] gh [REDACTED]",
                redact("aws AKIAABCDEFGHIJKLMNOP gh ghp_abcdefghijklmnopqrstuvwxyz0123456789"));
        assertEquals("Authorization: Bearer [REDACTED]", redact("Authorization: Bearer abc123def456ghi"));
    }

    @Test
    void masksKeyValuesButNotProsePlaceholdersOrReferences() {
        assertEquals("DB_PASSWORD=[REDACTED] -Dapi.key=[REDACTED]", redact("DB_PASSWORD=s3cr3t! -Dapi.key=abcd1234"));
        assertEquals("GET /login?token=[REDACTED]&page=2", redact("GET /login?token=abcdef&page=2"));
        String kept = "Reset the password: Failed, password=null, password=${PASS}, --token $TOKEN";
        assertEquals(kept, redact(kept));
    }

    @Test
    void masksCredentialsInUrlsCurlAndXml() {
        assertEquals("git clone https://bob:[REDACTED]@example.com/r.git",
                redact("git clone https://bob:pa55word@example.com/r.git"));
        assertEquals("curl -u admin:[REDACTED] https://x", redact("curl -u admin:s3cret https://x"));
        String notCurl = "curl https://x | sort -u admin:s3cret";
        assertEquals(notCurl, redact(notCurl));
        assertEquals("<password>[REDACTED]</password><name>alice</name>",
                redact("<password>s3cret</password><name>alice</name>"));
    }

    @Test
    void masksPrivateKeysAndLoneEndMarkers() {
        String body = "\nMIIEowIBAAKCAQEAabcdefghijklmnop\nqrstuvwxyz0123456789ABCD\n";
        assertEquals("key:\n[REDACTED]\ndone",
                redact("key:\n-----BEGIN RSA PRIVATE KEY-----" + body + "-----END RSA PRIVATE KEY-----\ndone"));
        assertEquals("tail:\n[REDACTED]\n", redact("tail:" + body + "-----END PRIVATE KEY-----\n"));
    }

    @Test
    void doesNotMaskAMaskAgain() {
        LogRedactor redactor = LogRedactor.builtIn();
        String masked = "password=[REDACTED] token=*** https://bob:[REDACTED]@example.com";
        assertEquals(masked, redactor.redact(masked));
        assertEquals(0, redactor.count());
    }

    @Test
    void readsOnePatternALine() {
        assertEquals(List.of("a", "b c"), LogRedactor.patternLines("a\r\n  # note\n\n b c \n"));
        assertEquals(List.of(), LogRedactor.patternLines(null));
    }

    @Test
    void recognisesSecretKeys() {
        for (String key : List.of("db.password", "apiKey", "MONGO_PASSWORD_VALUE", "DBPASSWORD", "HTTPToken")) {
            assertTrue(LogRedactor.isSecretKey(key), key);
        }
        for (String key : List.of("key", "keyPath", "dbpassword", "value", "__")) {
            assertFalse(LogRedactor.isSecretKey(key), key);
        }
    }
}
