package profile.service;

public class ProfileServiceImpl implements ProfileService {
}
