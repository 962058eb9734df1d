package app;

import android.app.Application;

/**
 * Base of the old application class (com.mivevex.android.PlayerApplication): the Android
 * Application it builds on.
 */
public class BaseApplication extends Application {
}
