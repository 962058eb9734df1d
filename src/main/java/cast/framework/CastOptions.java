/*
 * Holds the cast configuration as a safe-parcelable value and writes it to a Parcel under numbered
 * field ids. The constructor normalizes a few inputs: an empty application id, a null namespace
 * list and null launch options are replaced with defaults. The builder fills every other argument
 * from its own fields or from the static defaults. Static fields are initialized in declaration
 * order, so the media options provider and session config already exist when the static block
 * builds the default media options and the creator.
 */
package cast.framework;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.core.Checks;
import app.core.Optional;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import castmodel.ConnectionParams;
import castmedia.CastMediaOptions;

public class CastOptions extends AbstractSafeParcelable {
   public static final CastMediaOptionsProvider DEFAULT_MEDIA_OPTIONS_PROVIDER = new CastMediaOptionsProvider(false);
   public static final CastSessionConfig DEFAULT_SESSION_CONFIG = new CastSessionConfig(0);
   /**
    * Built in the static block with the flag off and a null value; the builder falls back to it
    * when no media options were assigned.
    */
   public static final CastMediaOptions DEFAULT_CAST_MEDIA_OPTIONS;
   /**
    * Set at the end of the static block; Android uses it to recreate instances from a Parcel.
    */
   public static final Parcelable.Creator<CastOptions> CREATOR;

   public final CastMediaOptions castMediaOptions;
   public final boolean enableLocationProvider;
   /**
    * Never null after construction, because a null or empty argument becomes the empty string. It
    * is non-final, like the launch options, stop flag, saved-session flag and session config, so
    * it can change after construction, and writeToParcel sends the current value.
    */
   public String applicationId;
   /**
    * A separate copy of the constructor argument, so later changes to the caller's list do not
    * affect it.
    */
   public final List supportedNamespaces;
   public final boolean enableReconnectionService;
   public ConnectionParams launchOptions;
   public final boolean resumeSavedSession;
   public final boolean enableDiscoveryOnResume;
   public final double disconnectTimeout;
   public final boolean enableLogging;
   public boolean stopReceiverApplication;
   public boolean useSavedSessionOnConnect;
   /**
    * Stored by reference, unlike the namespaces, so additions to the passed list, including the
    * builder's own list, stay visible here and in the parcel.
    */
   public final List additionalSessionProviders;
   public final boolean enableSessionRecovery;
   public final CastMediaOptionsProvider castMediaOptionsProvider;
   public CastSessionConfig castSessionConfig;
   public final boolean allowLaunchPrompt;
   public final boolean allowDiscovery;

   static {
      CastMediaOptions.CastMediaOptionsBuilder builder = new CastMediaOptions.CastMediaOptionsBuilder();
      builder.setFlag(false);
      builder.setValue(null);
      DEFAULT_CAST_MEDIA_OPTIONS = builder.build();
      CREATOR = new CastOptionsCreator();
   }

   public CastMediaOptions getCastMediaOptions() {
      return this.castMediaOptions;
   }

   public boolean getEnableReconnectionService() {
      return this.enableReconnectionService;
   }

   public ConnectionParams getLaunchOptions() {
      return this.launchOptions;
   }

   public String getApplicationId() {
      return this.applicationId;
   }

   public boolean getResumeSavedSession() {
      return this.resumeSavedSession;
   }

   public boolean getStopReceiverApplication() {
      return this.stopReceiverApplication;
   }

   public boolean getEnableDiscoveryOnResume() {
      return this.enableDiscoveryOnResume;
   }

   /**
    * Read-only view over the internal copy; callers cannot modify it, and writeToParcel sends the
    * namespaces through this view.
    */
   public List<String> getSupportedNamespaces() {
      return Collections.unmodifiableList(this.supportedNamespaces);
   }

   /**
    * Still written to the parcel as field 9 despite the deprecation.
    */
   @Deprecated
   public double getDisconnectTimeout() {
      return this.disconnectTimeout;
   }

   public final boolean getEnableLogging() {
      return this.enableLogging;
   }

   public final List getAdditionalSessionProviders() {
      return Collections.unmodifiableList(this.additionalSessionProviders);
   }

   public final boolean getEnableSessionRecovery() {
      return this.enableSessionRecovery;
   }

   public final void setCastSessionConfig(CastSessionConfig sessionConfig) {
      this.castSessionConfig = sessionConfig;
   }

   public final boolean getEnableLocationProvider() {
      return this.enableLocationProvider;
   }

   public final boolean getUseSavedSessionOnConnect() {
      return this.useSavedSessionOnConnect;
   }

   /**
    * Apart from the application id, namespaces and launch options, arguments are kept as given.
    * For example, a null namespace list yields an empty list, and null launch options yield a
    * fresh ConnectionParams.
    */
   public CastOptions(String applicationId, List supportedNamespaces, boolean enableReconnectionService, ConnectionParams launchOptions, boolean resumeSavedSession, CastMediaOptions castMediaOptions, boolean enableDiscoveryOnResume, double disconnectTimeout, boolean enableLogging, boolean stopReceiverApplication, boolean useSavedSessionOnConnect, List additionalSessionProviders, boolean enableSessionRecovery, int reserved, boolean enableLocationProvider, CastMediaOptionsProvider castMediaOptionsProvider, CastSessionConfig castSessionConfig, boolean allowLaunchPrompt, boolean allowDiscovery) {
      this.applicationId = TextUtils.isEmpty(applicationId) ? "" : applicationId;
      // Sized to the input so the copy needs no growth; a null input gives an empty list of
      // capacity 0.
      this.supportedNamespaces = new ArrayList(supportedNamespaces == null ? 0 : supportedNamespaces.size());
      if (supportedNamespaces != null && supportedNamespaces.size() > 0) {
         this.supportedNamespaces.addAll(supportedNamespaces);
      }

      this.enableReconnectionService = enableReconnectionService;
      this.launchOptions = launchOptions == null ? new ConnectionParams() : launchOptions;
      this.resumeSavedSession = resumeSavedSession;
      // May be null when this constructor is called directly; writeToParcel then leaves field 7
      // out.
      this.castMediaOptions = castMediaOptions;
      this.enableDiscoveryOnResume = enableDiscoveryOnResume;
      this.disconnectTimeout = disconnectTimeout;
      this.enableLogging = enableLogging;
      this.stopReceiverApplication = stopReceiverApplication;
      this.useSavedSessionOnConnect = useSavedSessionOnConnect;
      this.additionalSessionProviders = additionalSessionProviders;
      this.enableSessionRecovery = enableSessionRecovery;
      this.enableLocationProvider = enableLocationProvider;
      this.castMediaOptionsProvider = castMediaOptionsProvider;
      this.castSessionConfig = castSessionConfig;
      this.allowLaunchPrompt = allowLaunchPrompt;
      this.allowDiscovery = allowDiscovery;
   }

   @Override
   public final void writeToParcel(Parcel parcel, int flags) {
      // beginObjectHeader reserves a header and returns its position, and finishObjectHeader fills
      // in the total length afterwards, so every field must be written between the two calls.
      int start = SafeParcelWriter.beginObjectHeader(parcel);
      // Each value is tagged with its field id, and readers match fields by id, so changing an id
      // breaks any reader that expects the current numbering.
      SafeParcelWriter.writeString(parcel, 2, getApplicationId(), false);
      SafeParcelWriter.writeList(parcel, 3, getSupportedNamespaces(), false);
      SafeParcelWriter.writeBoolean(parcel, 4, getEnableReconnectionService());
      // With the last argument false, a null parcelable writes no field at all rather than a null
      // marker.
      SafeParcelWriter.writeParcelable(parcel, 5, getLaunchOptions(), flags, false);
      SafeParcelWriter.writeBoolean(parcel, 6, getResumeSavedSession());
      SafeParcelWriter.writeParcelable(parcel, 7, getCastMediaOptions(), flags, false);
      SafeParcelWriter.writeBoolean(parcel, 8, getEnableDiscoveryOnResume());
      SafeParcelWriter.writeDouble(parcel, 9, getDisconnectTimeout());
      SafeParcelWriter.writeBoolean(parcel, 10, enableLogging);
      SafeParcelWriter.writeBoolean(parcel, 11, getStopReceiverApplication());
      SafeParcelWriter.writeBoolean(parcel, 12, useSavedSessionOnConnect);
      SafeParcelWriter.writeList(parcel, 13, Collections.unmodifiableList(additionalSessionProviders), false);
      SafeParcelWriter.writeBoolean(parcel, 14, enableSessionRecovery);
      SafeParcelWriter.writeInt(parcel, 15, 0);
      SafeParcelWriter.writeBoolean(parcel, 16, enableLocationProvider);
      SafeParcelWriter.writeParcelable(parcel, 17, castMediaOptionsProvider, flags, false);
      SafeParcelWriter.writeParcelable(parcel, 18, castSessionConfig, flags, false);
      SafeParcelWriter.writeBoolean(parcel, 19, allowLaunchPrompt);
      SafeParcelWriter.writeBoolean(parcel, 20, allowDiscovery);
      SafeParcelWriter.finishObjectHeader(parcel, start);
   }

   /**
    * Mutable builder whose fields are public; only the application id has a setter, so other
    * options are set by assigning the fields directly.
    */
   public static final class CastOptionsBuilder {
      /**
       * Left null by default; the CastOptions constructor turns null into the empty string.
       */
      public String applicationId;
      public boolean enableReconnectionService;
      public List supportedNamespaces = new ArrayList();
      public ConnectionParams launchOptions = new ConnectionParams();
      public boolean resumeSavedSession = true;
      /**
       * Absent unless assigned, in which case build substitutes DEFAULT_CAST_MEDIA_OPTIONS.
       */
      public Optional castMediaOptions = Optional.absent();
      public boolean enableDiscoveryOnResume = true;
      /**
       * This is the value that widening the float 0.05f to double produces.
       */
      public double disconnectTimeout = 0.05000000074505806D;
      public boolean stopReceiverApplication = false;
      public boolean useSavedSessionOnConnect = false;
      public final List additionalSessionProviders = new ArrayList();
      public boolean enableSessionRecovery = true;
      public boolean allowDiscovery = false;

      public CastOptions.CastOptionsBuilder setApplicationId(String applicationId) {
         this.applicationId = applicationId;
         return this;
      }

      public CastOptions build() {
         // Optional.or returns the stored value when present and the default otherwise, so
         // assigned media options win.
         CastMediaOptions mediaOptions = (CastMediaOptions)this.castMediaOptions.or(CastOptions.DEFAULT_CAST_MEDIA_OPTIONS);
         CastMediaOptionsProvider mediaOptionsProvider = CastOptions.DEFAULT_MEDIA_OPTIONS_PROVIDER;
         // Both checks pass on the static constants, which are initialized inline when the class
         // loads, before any build call can run.
         Checks.checkNotNull(mediaOptionsProvider, "use Optional.orNull() instead of Optional.or(null)");
         CastSessionConfig sessionConfig = CastOptions.DEFAULT_SESSION_CONFIG;
         Checks.checkNotNull(sessionConfig, "use Optional.orNull() instead of Optional.or(null)");
         // Whatever the builder holds, logging, the location provider and the launch prompt are
         // always false here, the reserved value is 0, and the provider and session config are
         // always the static defaults.
         return new CastOptions(this.applicationId, this.supportedNamespaces, this.enableReconnectionService, this.launchOptions, this.resumeSavedSession, mediaOptions, this.enableDiscoveryOnResume, this.disconnectTimeout, false, this.stopReceiverApplication, this.useSavedSessionOnConnect, this.additionalSessionProviders, this.enableSessionRecovery, 0, false, mediaOptionsProvider, sessionConfig, false, this.allowDiscovery);
      }
   }
}
