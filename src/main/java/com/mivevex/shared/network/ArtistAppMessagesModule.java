/*
 * Builds authenticated POST requests for the artist app's messaging: listing messages, loading one
 * message, a direct-message thread or a page of comments, counting the fans a filter reaches,
 * posting messages, comments and direct messages, and deleting comments and messages. Every method
 * creates the request from API.makeGSONRequest with an endpoint path and response type, attaches a
 * params object as the Gson POST body, enables OAuth and returns the request without sending it.
 * Three of the params classes serve several endpoints each, so each caller fills only the slots
 * its endpoint uses and passes null for the rest.
 */
package com.mivevex.shared.network;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import app.download.ErrorResponse;

import com.mivevex.artistapp.data.FanFilter;
import com.mivevex.artistapp.data.MessageDeets;
import com.mivevex.shared.network.artistapp.SyncModule;
import com.mivevex.shared.network.data.UploadModule;
import com.google.gson.reflect.TypeToken;
import com.google.j2objc.annotations.Weak;

import java.util.List;

public class ArtistAppMessagesModule {

    /**
     * Package-private, so only code in this package, such as ArtistApi, can construct the module.
     */
    ArtistAppMessagesModule(final API api) {
        mAPI = api;
    }

    /**
     * Parses the reply as SyncModule.SyncResponse, the same type the sync module uses, so message
     * pages arrive in that shape; beforeToken is passed through unchanged.
     */
    @NonNull
    public GsonRequest<SyncModule.SyncResponse> listMessages(final long bandId, final String beforeToken) {
        final GsonRequest<SyncModule.SyncResponse> req = mAPI.makeGSONRequest("api/artistapp/1/list_messages", TypeToken.get(SyncModule.SyncResponse.class));
        req.usePostGsonParams(new ListMessagesParams(bandId, beforeToken));
        req.setUseOAuth(true);
        return req;
    }

    private static class ListMessagesParams {
        private ListMessagesParams(final long bandId, final String beforeToken) {
            mBandId = bandId;
            mBeforeToken = beforeToken;
        }

        private final long mBandId;
        private final String mBeforeToken;
    }

    /**
     * Sends the message token with fan ID and both comment bounds null; dmDeets fills the fan ID
     * instead of the token, and messageComments adds the comment bounds, all through
     * MessageDeetsParams.
     */
    @NonNull
    public GsonRequest<MessageDeetsResponse> messageDeets(final long bandID, final String token) {
        final GsonRequest<MessageDeetsResponse> req = mAPI.makeGSONRequest("api/artistapp/1/message_deets", TypeToken.get(MessageDeetsResponse.class));
        req.usePostGsonParams(new MessageDeetsParams(bandID, token, null, null, null));
        req.setUseOAuth(true);
        return req;
    }

    @NonNull
    public GsonRequest<MessageDeetsResponse> dmDeets(final long bandID, final long fanId) {
        final GsonRequest<MessageDeetsResponse> req = mAPI.makeGSONRequest("api/artistapp/1/dm_deets", TypeToken.get(MessageDeetsResponse.class));
        req.usePostGsonParams(new MessageDeetsParams(bandID, null, fanId, null, null));
        req.setUseOAuth(true);
        return req;
    }

    /**
     * Either bound, both or neither may be given.
     */
    @NonNull
    public GsonRequest<MessageCommentsResponse> messageComments(final long bandID, final String token, @Nullable final Long beforeCommentId, @Nullable final Long afterCommentId) {
        final GsonRequest<MessageCommentsResponse> req = mAPI.makeGSONRequest("api/artistapp/1/message_comments", TypeToken.get(MessageCommentsResponse.class));
        req.usePostGsonParams(new MessageDeetsParams(bandID, token, null, beforeCommentId, afterCommentId));
        req.setUseOAuth(true);
        return req;
    }

    public static class MessageDeetsResponse extends ErrorResponse {
        public MessageDeets getMessageDeets() { return mMessageDeets; }

        private MessageDeets mMessageDeets;
    }

    public static class MessageCommentsResponse extends ErrorResponse {
        public List<MessageDeets.Comment> getComments() { return mComments; }

        private List<MessageDeets.Comment> mComments;
    }

    /**
     * One params shape for three endpoints: token names a message, fanId a DM thread, and the two
     * comment IDs bound a comment page; boxed Longs let unset slots stay null instead of 0.
     */
    private static class MessageDeetsParams {
        private MessageDeetsParams(final long bandId, @Nullable final String token, @Nullable final Long fanId, @Nullable final Long beforeCommentId, @Nullable final Long afterCommentId) {
            mBandId = bandId;
            mToken = token;
            mFanId = fanId;
            mBeforeCommentId = beforeCommentId;
            mAfterCommentId = afterCommentId;
        }

        private final long mBandId;
        private final String mToken;
        private final Long mFanId;
        private final Long mBeforeCommentId;
        private final Long mAfterCommentId;
    }

    /**
     * Uses the same BulkMessageParams as postMessage but sends only the band and filter, so it can
     * be sent with the same filter before posting to get a recipient count.
     */
    @NonNull
    public GsonRequest<RecipientCountResponse> fanFilterCount(final long bandId, @NonNull final FanFilter.Spec fanFilter) {
        final GsonRequest<RecipientCountResponse> req = mAPI.makeGSONRequest("api/artistapp/1/fan_filter_count", TypeToken.get(RecipientCountResponse.class));
        req.usePostGsonParams(new BulkMessageParams(bandId, null, null, null, fanFilter));
        req.setUseOAuth(true);
        return req;
    }

    /**
     * uploadResponse and videoId are optional attachments placed straight into the body; the
     * message text and fan filter are required.
     */
    @NonNull
    public GsonRequest<MessageDeetsResponse> postMessage(final long bandId, @NonNull final String message, @Nullable final UploadModule.UploadResponse uploadResponse, @Nullable final Long videoId, @NonNull final FanFilter.Spec fanFilter) {
        final GsonRequest<MessageDeetsResponse> req = mAPI.makeGSONRequest("api/artistapp/1/post_message", TypeToken.get(MessageDeetsResponse.class));
        req.usePostGsonParams(new BulkMessageParams(bandId, message, uploadResponse, videoId, fanFilter));
        req.setUseOAuth(true);
        return req;
    }

    @NonNull
    public GsonRequest<PostCommentResponse> postComment(final long bandID, final String token, @NonNull final String message) {
        final GsonRequest<PostCommentResponse> req = mAPI.makeGSONRequest("api/artistapp/1/post_comment", TypeToken.get(PostCommentResponse.class));
        req.usePostGsonParams(new PostParams(bandID, token, null, null, message));
        req.setUseOAuth(true);
        return req;
    }

    /**
     * Mirrors postComment with a fan ID in place of the token; both parse PostCommentResponse,
     * whose token getter is nullable.
     */
    @NonNull
    public GsonRequest<PostCommentResponse> postDM(final long bandID, final long fanId, @NonNull final String message) {
        final GsonRequest<PostCommentResponse> req = mAPI.makeGSONRequest("api/artistapp/1/post_dm", TypeToken.get(PostCommentResponse.class));
        req.usePostGsonParams(new PostParams(bandID, null, fanId, null, message));
        req.setUseOAuth(true);
        return req;
    }

    /**
     * deleteComment sends token plus comment ID and deleteMessage the token alone; both use
     * PostParams with message null and parse only the base ErrorResponse.
     */
    @NonNull
    public GsonRequest<ErrorResponse> deleteComment(final long bandID, final String token, final long commentId) {
        final GsonRequest<ErrorResponse> req = mAPI.makeGSONRequest("api/artistapp/1/delete_comment", TypeToken.get(ErrorResponse.class));
        req.usePostGsonParams(new PostParams(bandID, token, null, commentId, null));
        req.setUseOAuth(true);
        return req;
    }

    @NonNull
    public GsonRequest<ErrorResponse> deleteMessage(final long bandID, final String token) {
        final GsonRequest<ErrorResponse> req = mAPI.makeGSONRequest("api/artistapp/1/delete_message", TypeToken.get(ErrorResponse.class));
        req.usePostGsonParams(new PostParams(bandID, token, null, null, null));
        req.setUseOAuth(true);
        return req;
    }

    public static class RecipientCountResponse extends ErrorResponse {
        public int getRecipientCount() { return mRecipientCount; }

        private int mRecipientCount;
    }

    private static class BulkMessageParams {
        private BulkMessageParams(final long bandId, final String message, final UploadModule.UploadResponse uploadResponse, final Long videoId, final FanFilter.Spec fanFilter) {
            mBandId = bandId;
            mMessage = message;
            mUploadResponse = uploadResponse;
            mVideoId = videoId;
            mFanFilter = fanFilter;
        }

        private final long mBandId;
        private final String mMessage;
        private final UploadModule.UploadResponse mUploadResponse;
        private final Long mVideoId;
        private final FanFilter.Spec mFanFilter;
    }

    /**
     * Returned by postComment and postDM; mCommentId stays 0 if the reply omits it, and the token
     * may be absent.
     */
    public static class PostCommentResponse extends ErrorResponse {
        public long getCommentId() { return mCommentId; }
        @Nullable public String getToken() { return mToken; }

        private long mCommentId;
        private String mToken;
    }

    /**
     * Shared by four endpoints: postComment (token, message), postDM (fanId, message),
     * deleteComment (token, commentId) and deleteMessage (token only).
     */
    private static class PostParams {
        private PostParams(final long bandId, @Nullable final String token, @Nullable final Long fanId, @Nullable final Long commentId, final String message) {
            mBandId = bandId;
            mToken = token;
            mMessage = message;
            mFanId = fanId;
            mCommentId = commentId;
        }

        private final long mBandId;
        private final Long mFanId;
        private final String mToken;
        private final String mMessage;
        private final Long mCommentId;
    }

    @Weak private final API mAPI;

}
