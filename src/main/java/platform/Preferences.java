package platform;

/**
 * Key/value store of the platform. Secure strings are kept encrypted.
 */
public interface Preferences {

    /**
     * A null value removes the entry.
     */
    void putSecureString(String key, String value);

    /**
     * A null value removes the entry.
     */
    void putString(String key, String value);

    void putLong(String key, long value);

    void putBoolean(String key, boolean value);

    /**
     * @return the value, or null when none is stored
     */
    String getString(String key);

    /**
     * @return the decrypted value, or null when none is stored
     */
    String getSecureString(String key);

    long getLong(String key, long defaultValue);

    boolean getBoolean(String key, boolean defaultValue);
}
