package platform;

import com.mivevex.shared.network.exception.UploadException;

/**
 * Localized texts and formats of the platform.
 */
public interface Localizer {

    /**
     * @return the message shown to the user for a failed upload
     */
    String formatError(UploadException error);

    /**
     * @return the user's preferred locales as language tags
     */
    String[] getLocales();

    /**
     * @return the date-time pattern of the current locale for a skeleton ("MMMd", "Hmm", ...)
     */
    String getBestPattern(String skeleton);
}
