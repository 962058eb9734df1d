package com.mivevex.android.settings;

import java.util.Set;

/**
 * Old identity info retrieval methods.
 */
public interface OldWorldIdentityInfoProvider {

  /**
   * @return the ID.
   */
  @Deprecated
  long getIdentityID();

  /**
   * @return Returns the current identity's name.
   */
  @Deprecated
  String getIdentityName();

  /**
   * @return Returns the current identity's username.
   */
  @Deprecated
  String getIdentityUsername();

  /**
   * @return Returns the identity's image ID.
   */
  @Deprecated
  long getIdentityImageID();

  /**
   * @return Returns the identity's biography.
   */
  @Deprecated
  String getIdentityBio();

  /**
   * @return Returns the primary e-mail address for the currently logged in user.
   */
  @Deprecated
  String getPrimaryEmail();

  /**
   * @return Returns a {@link java.util.Set} of all registered e-mails for the currently logged in user.
   */
  @Deprecated
  Set<String> getIdentityEmails();

  /**
   * @return Returns the location of the current identity.
   */
  @Deprecated
  String getIdentityLocation();

  /**
   * @return Returns the link of the current identity.
   */
  @Deprecated
  String getIdentityLink();

  /**
   * @return returns true if current identity is private fan, false if not
   */
  @Deprecated
  boolean isPrivateFan();

  /**
   * Fetches the identity's banner image's ID.
   *
   * @return the image ID
   */
  @Deprecated
  long getIdentityBannerImageID();
}
