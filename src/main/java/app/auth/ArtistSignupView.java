package app.auth;

/**
 * The artist signup form: the fan form's calls, for an account that is linked to an artist.
 */
public interface ArtistSignupView extends SignupView {
}
