/*
 * Holds the top-level payload that Gson fills from the bootstrap reply: fan profile, collection
 * head and newness, feed content, push and email notification options, banners, search and
 * discover data, server info and radio data. The private no-argument constructor leaves creation
 * to reflection. After deserialization, postProcess hands off to the feed so that its own
 * post-processing runs. Every other member is a getter that returns the stored reference.
 */
package com.mivevex.tellato.bootstrap.data;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.mivevex.tellato.home.data.FeedResponse;
import com.mivevex.tellato.polling.data.CollectionNewness;
import com.mivevex.tellato.push.data.NotificationOptsResponse;
import com.mivevex.tellato.settings.data.EmailOptsResponse;
import com.mivevex.tellato.settings.data.PrecannedBanner;
import com.mivevex.shared.network.GsonRequest;

import java.util.LinkedList;
import java.util.List;

@SuppressWarnings({"UnusedDeclaration", "unused"})
public class BootstrapResponse extends GsonRequest.GsonResponse implements GsonRequest.PostProcessableResponse {
    private FanInfo mFanInfo;
    private CollectionNewness mCollectionNewness;

    private FeedResponse mFeedContent;

    private List<NotificationOptsResponse.NotificationOpt> mPushNotificationOpts;
    private List<EmailOptsResponse.EmailOpt> mEmailNotificationOpts;
    // Starts as an empty list, so getBanners returns an empty list instead of null when the reply
    // has no banners key.
    private List<PrecannedBanner> mBanners = new LinkedList<>();
    private SearchDiscoverData mSearchDiscoverData;

    private ServerInfo mServerInfo;
    private CollectionHead mCollectionHead;

    private RadioData mRadio;

    private BootstrapResponse() {
    }

    // Only the feed takes part in post-processing here. When the reply had no feed content the
    // step is skipped instead of failing.
    @Override
    public void postProcess() {
        if (mFeedContent != null) {
            mFeedContent.postProcess();
        }
    }

    @NonNull
    public FeedResponse getFeed() {
        return mFeedContent;
    }

    @Nullable
    public CollectionNewness getCollectionNewness() {
        return mCollectionNewness;
    }

    @Nullable
    public FanInfo getFanInfo() {
        return mFanInfo;
    }

    @NonNull
    public List<PrecannedBanner> getBanners() {
        return mBanners;
    }

    @NonNull
    public SearchDiscoverData getSearchDiscoverData() {
        return mSearchDiscoverData;
    }

    @NonNull
    public ServerInfo getServerInfo() {
        return mServerInfo;
    }

    @Nullable
    public CollectionHead getCollectionHead() {
        return mCollectionHead;
    }

    @NonNull
    public RadioData getRadio() {
        return mRadio;
    }

    @Nullable
    public List<NotificationOptsResponse.NotificationOpt> getPushNotificationOpts() {
        return mPushNotificationOpts;
    }

    @Nullable
    public List<EmailOptsResponse.EmailOpt> getEmailNotificationOpts() {
        return mEmailNotificationOpts;
    }
}
