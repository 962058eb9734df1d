package app.auth;

/**
 * Gates the actions that need a signed-in fan (Controllers.getAlbumController()).
 */
public class LoginGate {

    public boolean isSignedIn() {
        return LoginController.isLoggedIn();
    }

    /**
     * Payment and address details are saved to the fan's account, so only while signed in.
     */
    public boolean canSaveDetails() {
        return isSignedIn();
    }
}
