package app.api;

import android.text.TextUtils;

import com.mivevex.shared.data.CommentToken;
import com.mivevex.shared.data.MessageToken;
import com.mivevex.shared.network.GsonRequest;
import com.mivevex.shared.network.data.Params;
import com.mivevex.tellato.TellaToAPI;
import com.mivevex.tellato.messaging.data.DeprecatedDeleteCommentResponse;
import com.mivevex.tellato.messaging.data.DeprecatedMessageCommentsResponse;
import com.mivevex.tellato.messaging.data.DeprecatedMessageDetailsResponse;
import com.mivevex.tellato.messaging.data.DeprecatedMessagesResponse;
import com.mivevex.tellato.messaging.data.DeprecatedPostCommentResponse;

import app.download.ErrorResponse;
import auth.FanRequestSigner;

import java.util.Collection;
import java.util.Map;

/**
 * Requests for the artists' messages to fans and their comments. Each request is built signed by
 * createRequest and sends its values as GET params.
 */
public class MessagingApi extends TellaToAPI {

    public static final String PARAM_BAND_ID = "band_id";
    public static final String PARAM_MESSAGE_CLASS = "message_class";
    public static final String PARAM_OLDER_THAN = "older_than";
    public static final String PARAM_NEWER_THAN = "newer_than";
    public static final String PARAM_MESSAGE_TOKEN = "message_token";
    public static final String PARAM_COMMENT_TOKEN = "comment_token";
    public static final String PARAM_COMMENT = "comment";
    public static final String PARAM_PAGE_SIZE = "page_size";

    /**
     * Page size of the message details and of both comment paging directions.
     */
    public static final int PAGE_SIZE = 10;

    public static final MessagingApi instance = new MessagingApi("/api/mobile");

    public static MessagingApi getInstance() {
        return instance;
    }

    public MessagingApi(String apiPath) {
        super(apiPath);
    }

    /**
     * Messages belong to the signed-in fan: the GET params carry the signer's params and the
     * request is sent with OAuth.
     */
    public Params signedGetParams(GsonRequest<?> request) {
        Params params = request.useGetParams();
        FanRequestSigner.getInstance().addParams(params);
        request.setUseOAuth(true);
        return params;
    }

    /**
     * A band's bulk messages; a null token asks for the newest page, otherwise for the messages
     * older than it.
     */
    public GsonRequest<DeprecatedMessagesResponse> getMessages(long bandId, MessageToken olderThan) {
        GsonRequest<DeprecatedMessagesResponse> request = createRequest("messages", DeprecatedMessagesResponse.class);
        Params params = signedGetParams(request);
        params.put(PARAM_BAND_ID, bandId);
        params.put(PARAM_MESSAGE_CLASS, "b");
        if (olderThan != null) {
            params.put(PARAM_OLDER_THAN, olderThan.toString());
        }
        return request;
    }

    public GsonRequest<DeprecatedMessageDetailsResponse> getMessageDetails(MessageToken messageToken) {
        GsonRequest<DeprecatedMessageDetailsResponse> request = createRequest("message_details", DeprecatedMessageDetailsResponse.class);
        Params params = signedGetParams(request);
        params.put(PARAM_MESSAGE_TOKEN, messageToken.toString());
        params.put(PARAM_PAGE_SIZE, PAGE_SIZE);
        return request;
    }

    /**
     * The page of comments older than the given comment.
     */
    public GsonRequest<DeprecatedMessageCommentsResponse> getCommentsPage(MessageToken messageToken, CommentToken olderThan) {
        return commentsRequest(messageToken, PARAM_OLDER_THAN, olderThan);
    }

    /**
     * The comments newer than the given comment; a null comment token asks for the newest page.
     */
    public GsonRequest<DeprecatedMessageCommentsResponse> getCommentsAfter(MessageToken messageToken, CommentToken newerThan) {
        return commentsRequest(messageToken, PARAM_NEWER_THAN, newerThan);
    }

    // A page of the message's comments, bounded by the given comment under the given parameter.
    private GsonRequest<DeprecatedMessageCommentsResponse> commentsRequest(MessageToken messageToken, String boundParam, CommentToken bound) {
        GsonRequest<DeprecatedMessageCommentsResponse> request = createRequest("message_comments", DeprecatedMessageCommentsResponse.class);
        Params params = signedGetParams(request);
        params.put(PARAM_MESSAGE_TOKEN, messageToken.toString());
        if (bound != null) {
            params.put(boundParam, bound.toString());
        }
        params.put(PARAM_PAGE_SIZE, PAGE_SIZE);
        return request;
    }

    public GsonRequest<DeprecatedPostCommentResponse> postComment(MessageToken messageToken, String comment) {
        GsonRequest<DeprecatedPostCommentResponse> request = createRequest("post_comment", DeprecatedPostCommentResponse.class);
        Params params = signedGetParams(request);
        params.put(PARAM_MESSAGE_TOKEN, messageToken.toString());
        params.put(PARAM_COMMENT, comment);
        return request;
    }

    /**
     * Dismisses the message for this fan; the comment token, when given, is the newest comment
     * seen.
     */
    public GsonRequest<ErrorResponse> hideComment(MessageToken messageToken, CommentToken latestComment) {
        GsonRequest<ErrorResponse> request = createRequest("dismiss_message", ErrorResponse.class);
        Params params = signedGetParams(request);
        params.put(PARAM_MESSAGE_TOKEN, messageToken.toString());
        if (latestComment != null) {
            params.put(PARAM_COMMENT_TOKEN, latestComment.toString());
        }
        return request;
    }

    public GsonRequest<ErrorResponse> deleteMessage(MessageToken messageToken) {
        GsonRequest<ErrorResponse> request = createRequest("delete_message", ErrorResponse.class);
        Params params = signedGetParams(request);
        params.put(PARAM_MESSAGE_TOKEN, messageToken.toString());
        return request;
    }

    public GsonRequest<DeprecatedDeleteCommentResponse> deleteComment(CommentToken commentToken) {
        GsonRequest<DeprecatedDeleteCommentResponse> request = createRequest("delete_comment", DeprecatedDeleteCommentResponse.class);
        Params params = signedGetParams(request);
        params.put(PARAM_COMMENT_TOKEN, commentToken.toString());
        return request;
    }

    /**
     * Each map key becomes a param with its tokens joined by commas; e.g. {"a": ["x", "y"]} sends
     * a=x,y.
     */
    public GsonRequest<ErrorResponse> markAsRead(Map<String, Collection<String>> tokenMap) {
        GsonRequest<ErrorResponse> request = createRequest("mark_as_read", ErrorResponse.class);
        Params params = signedGetParams(request);
        for (Map.Entry<String, Collection<String>> entry : tokenMap.entrySet()) {
            params.put(entry.getKey(), TextUtils.join(",", entry.getValue()));
        }
        return request;
    }
}
