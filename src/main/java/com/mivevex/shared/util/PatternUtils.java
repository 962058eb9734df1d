package com.mivevex.shared.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Pattern;

import util.StringUtils;

/**
 * This class contains all the regexes we use for e-mail, usernames, and other data.
 */
public final class PatternUtils {
    /** Minimum length of user passwords. */
    public static final int MIN_PASSWORD_LENGTH = 9;

    public static final int USERNAME_MIN_LENGTH = 3;
    public static final int USERNAME_MAX_LENGTH = 60;

    /**
     * Group 4 spans protocol through fragment inside any enclosing parentheses; group 6 spans host
     * through fragment. Adding a group earlier in buildURLPattern shifts both.
     */
    public static final int URL_PATTERN_GROUP_ALL_BUT_PROTOCOL = 6;
    public static final int URL_PATTERN_GROUP_ALL_BUT_CONTEXT = 4;

    /**
     * Joins the lines of tldlist.txt into a regex alternation, e.g. com and net give com|net.
     * Lines go in unescaped, and a blank line becomes an empty alternative. Only an IOException
     * selects the fallback pattern.
     */
    private static String buildTLDPatternPart() {
        StringBuilder tldBuilder = new StringBuilder(1000);

        try {
            InputStream is = PatternUtils.class.getResourceAsStream("tldlist.txt");
            System.out.println(PatternUtils.class.getResource("tldlist.txt"));

            BufferedReader tldReader = new BufferedReader(new InputStreamReader(is, "utf-8"));
            String line = tldReader.readLine();

            while (line != null) {
                if (tldBuilder.length() > 0) {
                    tldBuilder.append("|");
                }

                tldBuilder.append(line.trim());
                line = tldReader.readLine();
            }

            tldReader.close();
        } catch (IOException e) {
            BCLog.DATA_LOG.errorException(e, "Could not read TLD file.");
            return "[a-z]{2,10}";
        }

        return tldBuilder.toString();
    }

    /**
     * Must be declared above the pattern constants: static initializers run in order, and
     * buildURLPattern reads this field.
     */
    private static final String TLD_PATTERN_PART = buildTLDPatternPart();

    private static Pattern buildEmailPattern(boolean contextPermitted) {
        String humanIntendedPrefix = contextPermitted ? "(\\s+\\(?|^\\(?)" : "(^)";
        String humanIntendedSuffix = contextPermitted ? "(\\)?\\s+|\\)?$)" : "($)";

        // local part, "@", then a dotted domain
        String emailPatternString =
                "([^\\s\\(\\)\"'/><,@]+@\\w([^\\s\\(\\)\"'/><&,@]*\\w)?\\.\\w[^\\s\\(\\)\"'/><&,@]*\\w)";

        return Pattern.compile(String.format(java.util.Locale.US,
                "%s%s%s",
                humanIntendedPrefix,
                emailPatternString,
                humanIntendedSuffix));
    }

    private static Pattern buildURLPattern(boolean protocolOptional, boolean contextPermitted) {
        String humanIntendedPrefix = contextPermitted ? "(\\s+|^)(" : "(^)(";
        String protocolPart = protocolOptional ? "(http:\\/\\/|https:\\/\\/)" + "?" : "(http:\\/\\/|https:\\/\\/)";

        // host name: labels separated by dots, ending in a known top-level domain
        String hostnamePart = "(([^@\\.\\/\\s\\/\\'\\\"><&]+)" +
                "(\\.[^@\\.\\/\\s\\/\\'\\\"><&]+)*" +
                "(\\.(?:" + TLD_PATTERN_PART + ")))";

        // The contextual suffix lets a trailing period, comma or semicolon follow the URL before
        // whitespace or the end. The lazy path, query and fragment parts leave that punctuation to
        // the suffix.
        String humanIntendedSuffix = contextPermitted ? ")([.,;](\\s|$)|\\s+|$)" : ")($)";

        // optional parens, protocol, host, port, path, query string and fragment
        int additionalFlags = contextPermitted ? Pattern.MULTILINE : 0;
        return Pattern.compile(String.format(java.util.Locale.US, "%s%s%s%s%s%s%s%s%s%s%s%s",
                humanIntendedPrefix, "(\\()?(", protocolPart, "(",
                hostnamePart, "(:\\d+)?", "(\\/[^?\\s]*?)?", "(\\?[^#\\s]*?)?",
                "(#[^\\s]*?)?", ")", ")(\\))?", humanIntendedSuffix),
                Pattern.CASE_INSENSITIVE | additionalFlags);
    }

    /** URL patterns without context.  The strict one requires the http(s):// protocol. */
    public static final Pattern STRICT_WEB_URL_PATTERN = buildURLPattern(false, false);
    public static final Pattern LOOSE_WEB_URL_PATTERN = buildURLPattern(true, false);

    /** Standard E-mail pattern.  No context required. */
    public static final Pattern EMAIL_PATTERN = buildEmailPattern(false);

    /** The same as EMAIL_PATTERN, but requires "context" to the start and end of the e-mail. */
    public static final Pattern EMAIL_PATTERN_CONTEXTUAL = buildEmailPattern(true);

    /**
     * These are all URL patterns that require context.
     * This is similar to a word boundary (i.e. \b) but also allows
     * parens around URLs, such as foo.com in (foo.com)
     */
    public static final Pattern STRICT_WEB_URL_PATTERN_CONTEXTUAL = buildURLPattern(false, true);
    public static final Pattern LOOSE_WEB_URL_PATTERN_CONTEXTUAL = buildURLPattern(true, true);

    /** This is what we use to validate usernames. */
    public static final Pattern USERNAME_PATTERN = Pattern.compile("^[a-z0-9_-]+$");

    /** This regex tests for a series of _'s only. Don't allow that either. */
    public static final Pattern UNDIES_PATTERN = Pattern.compile("^_+$");

    /** Checks if this string could be considered a "valid" e-mail address in our app. */
    public static boolean isEmailAddress(CharSequence text) {
        return EMAIL_PATTERN.matcher(text).matches();
    }

    /** Checks a phrase against the contextual e-mail pattern. */
    public static boolean containsEmailAddress(CharSequence text) {
        // Uses matches(), so the whole text must be the address plus the permitted whitespace and
        // parentheses, not an address anywhere within it.
        return EMAIL_PATTERN_CONTEXTUAL.matcher(text).matches();
    }

    /** Checks if this string could be considered a "valid" short username in our app. */
    public static boolean isUsernameValid(String text) {
        if (StringUtils.isEmpty(text)) {
            return false;
        }

        // Accepts 3 to 60 lower-case letters, digits, _ or -: a_b passes, while Ab and ___ fail.
        return text.length() >= USERNAME_MIN_LENGTH &&
                text.length() <= USERNAME_MAX_LENGTH &&
                !text.contains("@") &&
                USERNAME_PATTERN.matcher(text).matches() &&
                !UNDIES_PATTERN.matcher(text).matches();
    }

    /** Checks if this string could be considered a "valid" url in our app. The
     * boolean denotes whether the protocol (i.e. http://) is required. */
    public static boolean isUrl(CharSequence text, boolean requireProtocol) {
        return (requireProtocol) ? STRICT_WEB_URL_PATTERN.matcher(text).matches() :
                LOOSE_WEB_URL_PATTERN.matcher(text).matches();
    }

    /** Checks a phrase against the contextual url patterns. The boolean denotes whether the
     * protocol (i.e. http://) is required. */
    public static boolean containsUrl(CharSequence text, boolean requireProtocol) {
        // As with containsEmailAddress, the whole text must match, with only surrounding context
        // allowed.
        return (requireProtocol) ? STRICT_WEB_URL_PATTERN_CONTEXTUAL.matcher(text).matches() :
                LOOSE_WEB_URL_PATTERN_CONTEXTUAL.matcher(text).matches();
    }

    /**
     * Checks a password string for our password requirements.
     * @param passwordStr Password to compare.
     *
     * @return True if valid, false otherwise.
     */
    public static boolean isPasswordSufficient(String passwordStr) {
        // Length counts UTF-16 chars, so a supplementary character counts as two toward the
        // minimum.
        return !StringUtils.isEmpty(passwordStr) &&
                passwordStr.length() >= MIN_PASSWORD_LENGTH;
    }

    /**
     * If a string has a url prefix, then strip it.
     * @param str URL to strip.
     * @return The URL with no protocol prefix, or the original string if it has no protocol.
     */
    public static CharSequence stripUrlProtocol(String str) {
        if (str == null || str.length() == 0) {
            return str;
        }

        if (str.indexOf("http://") == 0) {
            return str.substring(7);
        } else if (str.indexOf("https://") == 0) {
            return str.substring(8);
        }

         return str;
    }
}
