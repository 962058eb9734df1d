/*
 * Fallback values for the bio fields that BioController reads when a preference key is absent; in
 * buildEditableBio they apply only while the API is available. Every member is marked deprecated.
 */
package app.settings;

import java.util.Set;

public interface BioDefaults {
    @Deprecated
    public long getDefaultId();

    @Deprecated
    public String getDefaultUsername();

    @Deprecated
    public String getDefaultPrimaryEmail();

    @Deprecated
    public boolean isDefaultPrivate();

    @Deprecated
    public long getDefaultImageId();

    @Deprecated
    public long getDefaultBannerImageId();

    @Deprecated
    public String getDefaultName();

    @Deprecated
    public String getDefaultBio();

    @Deprecated
    public String getDefaultLocationName();

    @Deprecated
    public String getDefaultWebsite();

    @Deprecated
    public Set<String> getDefaultPaypalEmails();
}
