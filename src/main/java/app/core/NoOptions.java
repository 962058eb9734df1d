/*
 * API options with no values, where any two instances compare equal.
 */
package app.core;

import util.ClassHasher;

// Options without values; all instances are equal.
public final class NoOptions implements com.google.android.gms.common.api.Api.ApiOptions {

  public NoOptions() {
  }

  @Override
  public final boolean equals(Object other) {
    return other instanceof NoOptions;
  }

  @Override
  public final int hashCode() {
    // The hash comes from the class alone, so all instances share it, as equals requires.
    return ClassHasher.hashOf(NoOptions.class);
  }

  public NoOptions(int unused) {
  }
}
