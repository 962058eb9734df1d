package cast.internal;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

/**
 * Holds four public key instances. Each is a distinct object, so callers must use these exact
 * fields.
 */
public final class CastConstants {
    public static final com.google.android.gms.common.api.a_2.g_2 sessionKey = new com.google.android.gms.common.api.a_2.g_2<>();
    public static final com.google.android.gms.common.api.a_2.g_2 volumeKey = new com.google.android.gms.common.api.a_2.g_2<>();
    public static final com.google.android.gms.common.api.a_2.g_2 messageKey = new com.google.android.gms.common.api.a_2.g_2<>();
    public static final com.google.android.gms.common.api.a_2.g_2 launchKey = new com.google.android.gms.common.api.a_2.g_2<>();

    static {
        new com.google.android.gms.common.api.a_2.g_2<>();
        new com.google.android.gms.common.api.a_2.g_2<>();
        Charset charset = StandardCharsets.UTF_8;
        String.format("%s%s", "receiver-", "0");
        // Reading a non-constant static field forces ScreenInfo to initialize whenever this class
        // initializes.
        Pattern pattern = ScreenInfo.pattern;
    }
}
