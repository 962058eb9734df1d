package profile.service;

/**
 * The fan's own profile, as the registry hands it out (Apis.getProfileService()).
 */
public interface ProfileService {
}
