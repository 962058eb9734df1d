package app.session;

import com.mivevex.shared.data.PushNotifications;

import java.util.Set;

/**
 * The fan's push token and push options, kept for the session.
 */
public class SessionStore extends PushNotifications {

    public static SessionStore instance;

    /**
     * Created on first use, once the platform store it loads from is set up.
     */
    public static synchronized SessionStore getInstance() {
        if (instance == null) {
            instance = new SessionStore();
        }
        return instance;
    }

    @Override
    public Set<PushType> defaultOptInPushTypes() {
        return PushType.getFanPushTypes();
    }
}
