package profile.service;

/**
 * The fan's own profile, as the registry hands it out (Apis.getProfileApi()).
 */
public interface ProfileService {
}
