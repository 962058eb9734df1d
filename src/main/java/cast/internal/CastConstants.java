package cast.internal;

import com.google.android.gms.common.api.Api;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

/**
 * Holds four public key instances. Each is a distinct object, so callers must use these exact
 * fields.
 */
public final class CastConstants {
    public static final Api.ClientKey sessionKey = new Api.ClientKey<>();
    public static final Api.ClientKey volumeKey = new Api.ClientKey<>();
    public static final Api.ClientKey messageKey = new Api.ClientKey<>();
    public static final Api.ClientKey launchKey = new Api.ClientKey<>();

    static {
        new Api.ClientKey<>();
        new Api.ClientKey<>();
        Charset charset = StandardCharsets.UTF_8;
        String.format("%s%s", "receiver-", "0");
        // Reading a non-constant static field forces ScreenInfo to initialize whenever this class
        // initializes.
        Pattern pattern = ScreenInfo.pattern;
    }
}
