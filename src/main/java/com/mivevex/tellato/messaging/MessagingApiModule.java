/*
 * Builds GET requests for the messaging endpoints: listing a band's messages, reading one message,
 * paging its comments, posting or deleting comments, dismissing or deleting messages, and marking
 * items read. Every request is flagged as requiring OAuth, and message and comment tokens are sent
 * in their toString form. messages, getOlderComments, getNewerComments, postComment and
 * deleteComment pass their params through FanApiConfig.applyImpersonation. messageDetails,
 * dismissMessage, deleteMessage and markAsRead do not. Requests are only built here, never
 * executed.
 */
package com.mivevex.tellato.messaging;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.mivevex.tellato.BaseFanApiModule;
import com.mivevex.tellato.FanApiConfig;
import com.mivevex.tellato.messaging.data.DeleteCommentResponse;
import com.mivevex.tellato.messaging.data.MessageCommentsResponse;
import com.mivevex.tellato.messaging.data.MessageDetailsResponse;
import com.mivevex.tellato.messaging.data.MessagesResponse;
import com.mivevex.tellato.messaging.data.PostCommentResponse;
import com.mivevex.shared.data.CommentToken;
import com.mivevex.shared.data.MessageToken;
import com.mivevex.shared.network.API;
import com.mivevex.shared.network.GsonRequest;
import com.mivevex.shared.network.HttpRequest;
import com.mivevex.shared.util.TextUtils;

import java.util.Collection;
import java.util.Map;

public class MessagingApiModule extends BaseFanApiModule {
	private static final String PARAM_BAND_ID = "band_id";
	private static final String PARAM_MESSAGE_CLASS = "message_class";
	private static final String PARAM_OLDER_THAN = "older_than";
	private static final String PARAM_MESSAGE_TOKEN = "message_token";
	private static final String PARAM_COMMENT_TOKEN = "comment_token";
	/**
	 * This is the parameter name, not a size; the value sent is DEFAULT_PAGE_SIZE.
	 */
	private static final String PAGE_SIZE = "page_size";
	private static final String PARAM_NEWER_THAN = "newer_than";
	private static final String PARAM_COMMENT = "comment";
	private static final String PARAM_CONTEXT = "context";

	public MessagingApiModule(@NonNull API parent, @NonNull String apiUrl) {
		super(parent, apiUrl);
	}

	@NonNull
	public GsonRequest<MessagesResponse> messages(long bandId, @Nullable MessageToken olderThan) {
		GsonRequest<MessagesResponse> req =
				makeGSONRequest("messages", MessagesResponse.class);
		HttpRequest.Params params = req.sendGetParams();
		// prepRequest is applied to the request before impersonation is added to the params;
		// deleteComment chains the same two calls in the reverse order.
		FanApiConfig.get().prepRequest(req).applyImpersonation(params);
		params.put(PARAM_BAND_ID, bandId);
		// Every call sends the same fixed message class regardless of bandId.
		params.put(PARAM_MESSAGE_CLASS, "b");
		// When olderThan is null no older_than bound is sent at all.
		if (olderThan != null) params.put(PARAM_OLDER_THAN, olderThan.toString());
		req.setRequiresOAuth(true);
		return req;
	}

	/**
	 * Used by messageDetails and both comment-paging methods, but not by messages, which sends no
	 * page size.
	 */
	private static final int DEFAULT_PAGE_SIZE = 10;

	@NonNull
	public GsonRequest<MessageDetailsResponse> messageDetails(@NonNull MessageToken messageToken) {
		GsonRequest<MessageDetailsResponse> req =
				makeGSONRequest("message_details", MessageDetailsResponse.class);
		HttpRequest.Params params = req.sendGetParams();
		params.put(PARAM_MESSAGE_TOKEN, messageToken.toString());
		params.put(PAGE_SIZE, DEFAULT_PAGE_SIZE);
		req.setRequiresOAuth(true);
		return req;
	}

	public GsonRequest<GsonRequest.GsonResponse> dismissMessage(@NonNull MessageToken token,
			@Nullable CommentToken latestCommentToken) {
		GsonRequest<GsonRequest.GsonResponse> req = makeGSONRequest("dismiss_message", GsonRequest.GsonResponse.class);
		HttpRequest.Params params = req.sendGetParams();
		params.put(PARAM_MESSAGE_TOKEN, token.toString());
		// The comment token is optional; without it only the message token identifies what to
		// dismiss.
		if (latestCommentToken != null) params.put(PARAM_COMMENT_TOKEN, latestCommentToken.toString());
		req.setRequiresOAuth(true);
		return req;
	}

	public GsonRequest<GsonRequest.GsonResponse> deleteMessage(@NonNull MessageToken token) {
		GsonRequest<GsonRequest.GsonResponse> req = makeGSONRequest("delete_message", GsonRequest.GsonResponse.class);
		HttpRequest.Params params = req.sendGetParams();
		params.put(PARAM_MESSAGE_TOKEN, token.toString());
		req.setRequiresOAuth(true);
		return req;
	}

	/**
	 * Shares the message_comments endpoint with getNewerComments; here the older_than bound is
	 * mandatory.
	 */
	public GsonRequest<MessageCommentsResponse> getOlderComments(@NonNull MessageToken messageToken,
			@NonNull CommentToken olderThan) {
		GsonRequest<MessageCommentsResponse> req = makeGSONRequest("message_comments", MessageCommentsResponse.class);
		HttpRequest.Params params = req.sendGetParams();
		FanApiConfig.get().applyImpersonation(params);
		params.put(PARAM_MESSAGE_TOKEN, messageToken.toString());
		params.put(PARAM_OLDER_THAN, olderThan.toString());
		params.put(PAGE_SIZE, DEFAULT_PAGE_SIZE);
		req.setRequiresOAuth(true);
		return req;
	}

	public GsonRequest<MessageCommentsResponse> getNewerComments(@NonNull MessageToken messageToken,
			@Nullable CommentToken newerThan) {
		GsonRequest<MessageCommentsResponse> req = makeGSONRequest("message_comments", MessageCommentsResponse.class);
		HttpRequest.Params params = req.sendGetParams();
		FanApiConfig.get().applyImpersonation(params);
		params.put(PARAM_MESSAGE_TOKEN, messageToken.toString());
		// A null newerThan omits the bound, so the request differs from getOlderComments only by
		// having no anchor.
		if (newerThan != null) params.put(PARAM_NEWER_THAN, newerThan.toString());
		params.put(PAGE_SIZE, DEFAULT_PAGE_SIZE);
		req.setRequiresOAuth(true);
		return req;
	}

	public GsonRequest<PostCommentResponse> postComment(@NonNull MessageToken messageToken,
			@NonNull String commentText) {
		GsonRequest<PostCommentResponse> req = makeGSONRequest("post_comment", PostCommentResponse.class);
		HttpRequest.Params params = req.sendGetParams();
		FanApiConfig.get().applyImpersonation(params);
		params.put(PARAM_MESSAGE_TOKEN, messageToken.toString());
		// The raw comment text is put into the same request params as the token, with no length or
		// emptiness check here.
		params.put(PARAM_COMMENT, commentText);
		req.setRequiresOAuth(true);
		return req;
	}

	public GsonRequest<DeleteCommentResponse> deleteComment(@NonNull CommentToken commentToken) {
		GsonRequest<DeleteCommentResponse> req = makeGSONRequest("delete_comment", DeleteCommentResponse.class);
		HttpRequest.Params params = req.sendGetParams();
		// applyImpersonation returns an object on which prepRequest can be called, so both are
		// applied in one chain.
		FanApiConfig.get().applyImpersonation(params).prepRequest(req);
		params.put(PARAM_COMMENT_TOKEN, commentToken.toString());
		req.setRequiresOAuth(true);
		return req;
	}

	/**
	 * Each map key becomes a parameter name and its values are comma-joined, e.g.
	 * {"message_token": ["a", "b"]} sends message_token=a,b. An empty map adds no parameters, and
	 * a null map throws at entrySet.
	 */
	public GsonRequest<GsonRequest.GsonResponse> markAsRead(Map<String, Collection<String>> tokenMap) {
		GsonRequest<GsonRequest.GsonResponse> req = makeGSONRequest("mark_as_read", GsonRequest.GsonResponse.class);
		HttpRequest.Params params = req.sendGetParams();
		for (Map.Entry<String, Collection<String>> entry : tokenMap.entrySet()) {
			params.put(entry.getKey(), TextUtils.join(",", entry.getValue()));
		}
		req.setRequiresOAuth(true);
		return req;
	}
}
