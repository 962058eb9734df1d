/*
 * Exposes one shared set of artist-app request modules through static accessors. Each accessor
 * goes through getInstance, which builds an ArtistApi around the current API object and rebuilds
 * it, with fresh modules, whenever API.getInstance returns a different object, so callers never
 * get modules bound to a replaced API. All eight modules are created together in the constructor
 * and share that one API.
 */
package com.mivevex.shared.network;

import android.support.annotation.NonNull;

import com.mivevex.shared.network.artistapp.MerchItemsModule;
import com.mivevex.shared.network.artistapp.MerchOrdersModule;
import com.mivevex.shared.network.artistapp.SettingsModule;
import com.mivevex.shared.network.artistapp.StatsModule;
import com.mivevex.shared.network.artistapp.SyncModule;

public class ArtistApi {

    /**
     * Synchronized so that threads racing after an API swap build only one replacement; the check
     * compares references, so an equal but distinct API object still causes a rebuild.
     */
    @NonNull
    private static synchronized ArtistApi getInstance() {
        if (sInstance == null || sInstance.mApi != API.getInstance()) {
            sInstance = new ArtistApi(API.getInstance());
        }
        return sInstance;
    }

    private ArtistApi(@NonNull final API api) {
        mApi = api;
        mSyncModule = new SyncModule(api);
        mStatsModule = new StatsModule(api);
        mSettingsModule = new SettingsModule(api);
        mMerchItemsModule = new MerchItemsModule(api);
        mMerchOrdersModule = new MerchOrdersModule(api);
        mFansModule = new ArtistAppFansModule(api);
        mMessagesModule = new ArtistAppMessagesModule(api);
        mProModule = new ArtistAppProModule(api);
    }

    @NonNull
    public static SyncModule sync() {
        return getInstance().mSyncModule;
    }

    @NonNull
    public static StatsModule stats() {
        return getInstance().mStatsModule;
    }

    @NonNull
    public static SettingsModule settings() {
        return getInstance().mSettingsModule;
    }

    @NonNull
    public static MerchItemsModule merchItems() {
        return getInstance().mMerchItemsModule;
    }

    @NonNull
    public static MerchOrdersModule merchOrders() {
        return getInstance().mMerchOrdersModule;
    }

    @NonNull
    public static ArtistAppFansModule fans() {
        return getInstance().mFansModule;
    }

    @NonNull
    public static ArtistAppMessagesModule messages() {
        return getInstance().mMessagesModule;
    }

    @NonNull
    public static ArtistAppProModule pro() {
        return getInstance().mProModule;
    }

    /**
     * Cached instance, read and replaced only inside the synchronized getInstance.
     */
    private static ArtistApi sInstance;

    /**
     * The API this instance was built from; getInstance compares it with API.getInstance to decide
     * whether the cache is stale.
     */
    private final API mApi;
    private final SyncModule mSyncModule;
    private final StatsModule mStatsModule;
    private final SettingsModule mSettingsModule;
    private final MerchItemsModule mMerchItemsModule;
    private final MerchOrdersModule mMerchOrdersModule;
    private final ArtistAppFansModule mFansModule;
    private final ArtistAppMessagesModule mMessagesModule;
    private final ArtistAppProModule mProModule;

}
