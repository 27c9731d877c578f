package io.jenkins.plugins.explain_error;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Predicate;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Masks secrets in log text using built-in rules, configured patterns, or both. The count field
 * keeps adding up across every redact call on the same instance.
 */
final class LogRedactor {
    static final String MASK = "[REDACTED]";
    private static final Logger LOGGER = Logger.getLogger(LogRedactor.class.getName());
    /**
     * Skips values that are already "[REDACTED]" or three or more asterisks before a delimiter or
     * the end. A later rule then does not mask an earlier mask again or count it twice.
     */
    private static final String NOT_MASKED = "(?!\\[REDACTED\\]|\\*{3,}+(?:[\\s\"',;]|$))";
    /**
     * Values starting with $, % or { are variable references such as ${TOKEN}, so they are left as
     * they are.
     */
    private static final String NOT_A_REFERENCE = "(?![$%{])";
    /**
     * Matches real whitespace and also the two-character escapes \n and \r that appear in
     * JSON-escaped output.
     */
    private static final String LINE_BREAK = "(?:\\\\[nr]|\\s)++";
    private static final String KEY_HEADER = "PRIVATE KEY(?: BLOCK)?-----";
    private static final Pattern PRIVATE_KEY_BEGIN = Pattern.compile("-----BEGIN [A-Z0-9 ]{0,40}" + KEY_HEADER);
    private static final Pattern PRIVATE_KEY_END = Pattern.compile("-----END [A-Z0-9 ]{0,40}" + KEY_HEADER);
    /**
     * Consumes base64 lines of 16 or more characters and PEM header lines, then an optional short
     * last line and the END marker. It may match nothing, so lookingAt on it always succeeds.
     */
    private static final Pattern PRIVATE_KEY_BODY = Pattern.compile("(?:" + LINE_BREAK + "(?:"
            + "(?:[A-Za-z0-9+/=]|\\\\/){16,}+(?=[ \\t]*+(?:[\\r\\n\"']|\\\\[nr]|$))"
            + "|(?:Proc-Type|DEK-Info|Version|Comment|Hash):[^\\r\\n\\\\]*+"
            + "))*+(?:" + LINE_BREAK + "(?:[A-Za-z0-9+/=]{1,15}+" + LINE_BREAK + ")?"
            + "-----END [A-Z0-9 ]{0,40}" + KEY_HEADER
            + ")?+");
    /**
     * 32 * 1024 = 32768 characters. An END marker farther than this from its BEGIN is not paired
     * with it.
     */
    private static final int MAX_KEY_LENGTH = 32 * 1024;
    private static final List<Pattern> TOKENS = List.of(
            Pattern.compile("\\b(?:AKIA|ASIA|ABIA|ACCA)[0-9A-Z]{16}\\b"),
            Pattern.compile("\\b(?:gh[pousr]_[A-Za-z0-9]{36,255}|github_pat_[A-Za-z0-9_]{22,255})\\b"),
            Pattern.compile("\\bglpat-[A-Za-z0-9_-]{20,}+"),
            Pattern.compile("\\bxox[abposr]-[A-Za-z0-9-]{10,}+"),
            Pattern.compile("\\bAIza[0-9A-Za-z_-]{35}\\b"),
            Pattern.compile("\\b[rs]k_live_[0-9A-Za-z]{16,}+"),
            Pattern.compile("\\bsk-(?=[A-Za-z_-]{0,60}+\\d)(?:proj-|svcacct-|admin-|ant-(?:[a-z]{3}\\d\\d-)?)?[A-Za-z0-9_-]{20,}+"),
            Pattern.compile("\\bnpm_[A-Za-z0-9]{36}\\b"),
            Pattern.compile("\\beyJ[A-Za-z0-9_-]{8,}+\\.eyJ[A-Za-z0-9_-]{8,}+\\.[A-Za-z0-9_-]{8,}+"),
            Pattern.compile("(?i)\\b(?:authorization[ \\t]*+[:=][ \\t]*+(?:bearer|basic|token)|bearer)[ \\t]++"
                    + NOT_MASKED + "(?=[A-Za-z._~+/-]{0,100}+\\d)(?<secret>[A-Za-z0-9._~+/-]{8,}+=*+)"),
            Pattern.compile("(?i)(?<![a-z0-9+.-])[a-z][a-z0-9+.-]{1,20}+://[^\\s:/@]{1,100}+:" + NOT_MASKED + "(?<secret>[^\\s/@]{1,200}+)@"),
            Pattern.compile("(?i)(?<![\\w-])--?(?:password|passwd|passphrase|token|secret|api[_-]?key)" + "(?:=|[ \\t]++)" + "(?<quote>[\"'])" + NOT_MASKED + NOT_A_REFERENCE + "(?<secret>(?:(?!\\k<quote>)[^\\r\\n]){1,200}+)\\k<quote>"),
            Pattern.compile("(?i)(?<![\\w-])--?(?:password|passwd|passphrase|token|secret|api[_-]?key)(?:=|[ \\t]++)" + NOT_MASKED + NOT_A_REFERENCE + "(?<secret>[^\\s\"'-][^\\s\"']{3,}+)"));
    private static final Pattern USER_OPTION = Pattern.compile(
            "(?<![\\w-])(?:-u[ \\t]*+|--user(?:[ \\t]++|=))" +
                    "[\"']?[^\\s:\"'@]{1,100}+:" + NOT_MASKED + NOT_A_REFERENCE + "(?<secret>[^\\s\"']{1,200}+)");
    /**
     * Allows an optional -, -- or -D prefix, a quote after the key, up to 3 spaces or tabs around
     * ':' or '=', and an opening quote.
     */
    private static final Pattern KEY = Pattern.compile("(?<![A-Za-z0-9_.-])(?:--?D?)?(?<key>[A-Za-z_][A-Za-z0-9_.-]{0,59}+)"
            + "(?:\\\\?[\"'])?[ \\t]{0,3}+(?<separator>[:=])[ \\t]{0,3}+(?<quote>\\\\?[\"'])?");
    private static final Pattern VALUE = Pattern.compile(NOT_MASKED + NOT_A_REFERENCE + "[^\\s\"'\\\\,;]{4,}+");
    private static final Pattern QUERY_VALUE = Pattern.compile(NOT_MASKED + NOT_A_REFERENCE + "[^\\s\"'\\\\,;&#]{4,}+");
    private static final Pattern NO_VALUE = Pattern.compile("(?i)null|undefined|none|nil|empty|true|false");
    private static final Pattern XML_ELEMENT = Pattern.compile("<(?<key>[A-Za-z_][A-Za-z0-9_.:-]{0,59}+)"
            + "(?:[ \\t][^<>\\r\\n]{0,200}+)?>[ \\t]*+" + NOT_MASKED + NOT_A_REFERENCE
            + "(?<secret>[^<\\r\\n]{1,500}+)</\\k<key>>");
    private static final Set<String> SECRET_WORDS = Set.of("password", "passwd", "passphrase", "secret", "token",
            "apikey", "accesskey", "privatekey", "secretkey");
    private static final List<String> SECRET_ENDINGS = List.of("password", "passwd", "passphrase", "secret", "token");
    private static final Set<String> BEFORE_KEY = Set.of("api", "access", "private", "secret", "account", "auth",
            "signing", "encryption", "master", "client", "license");
    private static final Set<String> AFTER_SECRET = Set.of("value", "base", "b64", "base64");
    /**
     * Splits on _ . : - and on case changes. Examples: "DB_PASSWORD" gives DB, PASSWORD; "apiKey"
     * gives api, Key; "HTTPToken" gives HTTP, Token.
     */
    private static final Pattern WORD_BREAK = Pattern.compile("[_.:-]+|(?<=[a-z0-9])(?=[A-Z])|(?<=[A-Z])(?=[A-Z][a-z])");
    private static final Pattern LETTERS = Pattern.compile("[A-Za-z]++");

    private final boolean builtIn;
    private final List<Pattern> patterns;
    private int count;

    LogRedactor(boolean useBuiltInRules, List<Pattern> patterns) {
        builtIn = useBuiltInRules;
        this.patterns = List.copyOf(patterns);
    }

    static LogRedactor builtIn() {
        return new LogRedactor(true, List.of());
    }

    @NonNull
    static LogRedactor fromConfiguration() {
        var config = GlobalConfigurationImpl.get();
        List<Pattern> patterns = new ArrayList<>();
        for (String line : patternLines(config.getRedactionPatterns())) {
            try {
                patterns.add(Pattern.compile(line));
            } catch (PatternSyntaxException e) {
                // Only the regex error description is logged, not the line itself.
                LOGGER.fine("A redaction pattern is not a valid regular expression, so it is not used: "
                        + e.getDescription());
            }
        }
        return new LogRedactor(config.isRedactSecrets(), patterns);
    }

    /**
     * Treats each line as one pattern, split on any line terminator. Blank lines and lines
     * starting with # are skipped, and null gives an empty list.
     */
    static List<String> patternLines(@CheckForNull String patterns) {
        List<String> lines = new ArrayList<>();
        if (patterns == null) {
            return lines;
        }
        for (String line : patterns.split("\\R")) {
            String trimmed = line.strip();
            if (!trimmed.isEmpty() && !trimmed.startsWith("#")) {
                lines.add(trimmed);
            }
        }
        return lines;
    }

    /**
     * Examples: "db.password", "apiKey", "MONGO_PASSWORD_VALUE" and "DBPASSWORD" are true. "key",
     * "keyPath" and "dbpassword" are false, because a suffix without a break needs an
     * all-upper-case word.
     */
    static boolean isSecretKey(String key) {
        List<String> words = new ArrayList<>();
        for (String word : WORD_BREAK.split(key)) {
            if (!word.isEmpty()) {
                words.add(word);
            }
        }
        int last = words.size() - 1;
        // The check on last > 0 keeps a lone "value" from being stripped down to nothing.
        if (last > 0 && AFTER_SECRET.contains(words.get(last).toLowerCase(Locale.ROOT))) {
            last--;
        }
        // A key made only of separators has no words.
        if (last < 0) {
            return false;
        }
        String original = words.get(last);
        String word = original.toLowerCase(Locale.ROOT);
        if (SECRET_WORDS.contains(word)) {
            return true;
        }
        if ("key".equals(word)) {
            return last > 0 && BEFORE_KEY.contains(words.get(last - 1).toLowerCase(Locale.ROOT));
        }
        return original.equals(original.toUpperCase(Locale.ROOT)) && SECRET_ENDINGS.stream().anyMatch(word::endsWith);
    }

    @CheckForNull
    String redact(@CheckForNull String text) {
        // Null, empty or inactive input comes back as the same reference.
        if (text == null || text.isEmpty() || !isActive()) {
            return text;
        }
        String result = text;
        // The order matters here. Private key bodies are removed before the token rules see
        // base64, and known token formats run before the generic key=value rule. NOT_MASKED keeps
        // later rules off earlier masks.
        if (builtIn) {
            result = maskPrivateKeys(result);
            result = maskKeyEnds(result);
            for (Pattern token : TOKENS) {
                result = apply(token, result, match -> true);
            }
            // AfterCurl keeps scan state over this exact string. It must be new for each call and
            // built from the same text that apply scans.
            result = apply(USER_OPTION, result, new AfterCurl(result));
            result = maskKeyValues(result);
            result = apply(XML_ELEMENT, result, match -> isSecretKey(match.group("key")));
        }
        for (Pattern pattern : patterns) {
            result = apply(pattern, result, match -> true);
        }
        return result;
    }

    /**
     * Masks each BEGIN through its END when the END has the same kind, lies within MAX_KEY_LENGTH
     * and comes before the next BEGIN. Otherwise it masks only the key body that follows. The
     * cached END and next-BEGIN matchers advance only when stale, so the text is scanned once.
     */
    private String maskPrivateKeys(String text) {
        Matcher begin = PRIVATE_KEY_BEGIN.matcher(text);
        if (!begin.find()) {
            return text;
        }
        Matcher end = PRIVATE_KEY_END.matcher(text);
        Matcher nextBegin = PRIVATE_KEY_BEGIN.matcher(text);
        Matcher body = PRIVATE_KEY_BODY.matcher(text);
        StringBuilder result = new StringBuilder(text.length());
        int last = 0;
        int endStart = -1;
        int endEnd = -1;
        String endKind = null;
        boolean moreEnds = true;
        int nextBeginStart = -1;
        boolean moreBegins = true;
        do {
            if (moreEnds && endStart < begin.end()) {
                moreEnds = end.find(begin.end());
                if (moreEnds) {
                    endStart = end.start();
                    endEnd = end.end();
                    // Keeps the text after "-----END", for example " RSA PRIVATE KEY-----". An EC
                    // END therefore does not close an RSA BEGIN.
                    endKind = end.group().substring("-----END".length());
                }
            }
            if (moreBegins && nextBeginStart < begin.end()) {
                moreBegins = nextBegin.find(begin.end());
                nextBeginStart = moreBegins ? nextBegin.start() : -1;
            }
            int stop;
            if (!moreEnds || endStart - begin.end() > MAX_KEY_LENGTH
                    || (moreBegins && endStart >= nextBeginStart)
                    || !begin.group().substring("-----BEGIN".length()).equals(endKind)) {
                body.region(begin.end(), text.length());
                stop = body.lookingAt() ? body.end() : begin.end();
            } else {
                stop = endEnd;
            }
            result.append(text, last, begin.start()).append(MASK);
            last = stop;
            count++;
        } while (last < text.length() && begin.find(last));
        return result.append(text, last, text.length()).toString();
    }

    /**
     * Handles END markers still present after maskPrivateKeys, masking the key body lines just
     * before each one.
     */
    private String maskKeyEnds(String text) {
        Matcher end = PRIVATE_KEY_END.matcher(text);
        if (!end.find()) {
            return text;
        }
        StringBuilder result = new StringBuilder(text.length());
        int last = 0;
        do {
            // The last value is passed as the limit, so the backward walk never reaches text
            // already copied to the result.
            int start = keyBodyStart(text, end.start(), last);
            result.append(text, last, start).append(MASK);
            last = end.end();
            count++;
        } while (end.find());
        return result.append(text, last, text.length()).toString();
    }

    /**
     * Walks back one line at a time from the END marker. Each line must be base64 only and begin
     * at a newline, a quote, an escaped break or the limit. The line nearest the END may be
     * shorter than 16 characters. Returns the start of the earliest accepted line, or end if none
     * is accepted.
     */
    private static int keyBodyStart(String text, int end, int limit) {
        int start = end;
        int position = end;
        boolean lastLine = true;
        while (position > limit) {
            int lineEnd = position;
            while (lineEnd > limit) {
                if (Character.isWhitespace(text.charAt(lineEnd - 1))) {
                    lineEnd--;
                } else if (isEscapedLineBreak(text, lineEnd, limit)) {
                    lineEnd -= 2;
                } else {
                    break;
                }
            }
            int lineStart = lineEnd;
            while (lineStart > limit && !isEscapedLineBreak(text, lineStart, limit)) {
                char c = text.charAt(lineStart - 1);
                // A backslash counts only as part of the JSON escape \/.
                if (isBase64(c) || c == '\\' && lineStart < lineEnd && text.charAt(lineStart) == '/') {
                    lineStart--;
                } else {
                    break;
                }
            }
            var length = lineEnd - lineStart;
            if (length == 0 || (length < 16 && !lastLine) || !isLineStart(text, lineStart, limit)) {
                return start;
            }
            start = lineStart;
            position = lineStart;
            lastLine = false;
        }
        return start;
    }

    private static boolean isBase64(char c) {
        return c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9'
                || c == '+' || c == '/' || c == '=';
    }

    private static boolean isEscapedLineBreak(String text, int position, int limit) {
        return position - 2 >= limit && text.charAt(position - 2) == '\\'
                && ((text.charAt(position - 1) == 'n') || (text.charAt(position - 1) == 'r'));
    }

    private static boolean isLineStart(String text, int position, int limit) {
        if (position == limit) {
            return true;
        }
        char before = text.charAt(position - 1);
        return before == '\n' || before == '\r' || before == '"' || before == '\''
                || isEscapedLineBreak(text, position, limit);
    }

    /**
     * Masks only the value. Values in a URL query stop at & and # as well.
     */
    private String maskKeyValues(String text) {
        Matcher key = KEY.matcher(text);
        Matcher value = VALUE.matcher(text);
        Matcher queryValue = QUERY_VALUE.matcher(text);
        StringBuilder result = null;
        int last = 0;
        for (int from = 0; from < text.length() && key.find(from); ) {
            from = key.end();
            String name = key.group("key");
            if (isSecretKey(name)) {
                int keyStart = key.start();
                boolean inQuery = keyStart > 0 && (text.charAt(keyStart - 1) == '?'
                        || text.charAt(keyStart - 1) == '&');
                Matcher found = inQuery ? queryValue : value;
                found.region(key.end(), text.length());
                // Plain words after an unquoted colon in prose are kept, as in "Reset the
                // password: Failed". Placeholder values such as null or true are never masked.
                if (found.lookingAt() && !NO_VALUE.matcher(found.group()).matches()
                        && !(":".equals(key.group("separator")) && key.group("quote") == null
                        && LETTERS.matcher(found.group()).matches()
                        && isInASentence(text, keyStart, name))) {
                    if (result == null) {
                        result = new StringBuilder(text.length());
                    }
                    result.append(text, last, found.start()).append(MASK);
                    last = found.end();
                    // Searching continues after the masked value, so key-like text inside it is
                    // not matched.
                    from = found.end();
                    count++;
                }
            }
        }
        return result == null
                ? text
                : result.append(text, last, text.length()).toString();
    }

    /**
     * True when the key is letters only and a letter comes before it, after skipping one quote and
     * any spaces or tabs.
     */
    private static boolean isInASentence(String text, int keyStart, String key) {
        if (!LETTERS.matcher(key).matches()) {
            return false;
        }
        int position = keyStart;
        if (position > 0 && (text.charAt(position - 1) == '\'' || text.charAt(position - 1) == '"')) {
            position--;
        }
        while (position > 0 && (text.charAt(position - 1) == ' ' || text.charAt(position - 1) == '\t')) {
            position--;
        }
        return position > 0 && Character.isLetter(text.charAt(position - 1));
    }

    /**
     * Masks the whole match, or only the "secret" group when the pattern has one and it took part.
     * Empty spans are neither masked nor counted. The accept predicate sees the matches in
     * increasing order, which AfterCurl depends on.
     */
    private String apply(Pattern rule, String text, Predicate<Matcher> accept) {
        Matcher matcher = rule.matcher(text);
        if (!matcher.find()) {
            return text;
        }
        boolean secretGroup = hasSecretGroup(matcher);
        StringBuilder result = new StringBuilder(text.length());
        int last = 0;
        do {
            if (accept.test(matcher)) {
                int start = matcher.start();
                int end = matcher.end();
                if (secretGroup && matcher.start("secret") >= 0) {
                    start = matcher.start("secret");
                    end = matcher.end("secret");
                }
                if (end > start) {
                    result.append(text, last, start).append(MASK);
                    last = end;
                    count++;
                }
            }
        } while (matcher.find());
        return result.append(text, last, text.length()).toString();
    }

    /**
     * Accepts -u or --user only when the word curl appears earlier in the same command. A command
     * ends at an unquoted |, ; or &&, or at a line break not continued with a backslash.
     */
    private static final class AfterCurl implements Predicate<Matcher> {
        private final String text;
        private int read;
        private int lineStart;
        private int curl = -1;
        private char quote;

        AfterCurl(String text) {
            this.text = text;
        }

        @Override
        public boolean test(Matcher match) {
            while (read < match.start()) {
                var c = text.charAt(read);
                if (c == '\n' || c == '\r') {
                    if (!isContinued(read)) {
                        lineStart = read + 1;
                        quote = 0;
                    }
                } else if (c == '\'' || c == '"') {
                    if (quote == '\0') {
                        quote = c;
                    } else if (quote == c && !(c == '"' && read > 0 && text.charAt(read - 1) == '\\')) {
                        quote = '\0';
                    }
                } else if (quote == '\0' && isCommandSeparator(c, read)) {
                    lineStart = read + 1;
                } else if (c == 'c' && text.startsWith("curl", read) && isWordStart(read) && isWordEnd(read + 4)) {
                    curl = read;
                }
                read++;
            }
            // Starts false because curl is -1 and lineStart is at least 0.
            return curl >= lineStart;
        }

        private boolean isCommandSeparator(char c, int position) {
            return c == '|' || c == ';'
                    || (c == '&' && position + 1 < text.length() && text.charAt(position + 1) == '&');
        }

        private boolean isContinued(int position) {
            var before = position - 1;
            if (text.charAt(position) == '\n' && before >= 0 && text.charAt(before) == '\r') {
                before--;
            }
            return before >= 0 && text.charAt(before) == '\\';
        }

        private boolean isWordStart(int position) {
            return position == 0 || !Character.isLetterOrDigit(text.charAt(position - 1));
        }

        private boolean isWordEnd(int position) {
            return position >= text.length() || !Character.isLetterOrDigit(text.charAt(position));
        }
    }

    /**
     * Matcher.start(name) throws IllegalArgumentException when the pattern has no such group.
     * Configured patterns may or may not define one.
     */
    private static boolean hasSecretGroup(Matcher matcher) {
        try {
            matcher.start("secret");
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    int count() {
        return count;
    }

    boolean isActive() {
        return builtIn || !patterns.isEmpty();
    }
}
