/*
 * Lays out one subscription message story as list rows: a header, optional text, image and video
 * rows, an optional comments footer, then an expander or a progress row followed by the loaded
 * comments. updateIndexes recomputes every row position and the count from the story and the
 * comments loaded so far. getItemViewType maps a position back to a row kind, and getView
 * dispatches to a render method for that kind. Comments are fetched in pages through the app's
 * comments controller and inserted at the front. Posted and deleted comments arrive through the
 * CommentEventListener callbacks, and each change is followed by updateIndexes and
 * notifyDataSetChanged. The constructor registers the adapter with the controller, and destroy
 * unregisters it.
 */
package com.mivevex.android.nufeed.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.mivevex.android.Constants;
import com.mivevex.android.PlayerApplication;
import com.mivevex.android.R;
import com.mivevex.android.controller.CommentsController;
import com.mivevex.android.model.feed.FeedStoryComment;
import com.mivevex.android.model.feed.ICommentWorthyFeedStory;
import com.mivevex.android.model.feed.SubscriptionMessageFeedStory;
import com.mivevex.android.nufeed.views.AdapterViewTypes;
import com.mivevex.android.nufeed.views.CommentHolder;
import com.mivevex.android.nufeed.views.CommentsFooterHolder;
import com.mivevex.android.nufeed.views.HeaderViewHolder;
import com.mivevex.android.nufeed.views.SubscriptionMessageImageHolder;
import com.mivevex.android.nufeed.views.SubscriptionMessageTextHolder;
import com.mivevex.android.nufeed.views.SubscriptionMessageVideoHolder;
import com.mivevex.android.util.BCLog;
import com.mivevex.android.util.Promise;
import com.mivevex.android.widget.list.AdapterItem;
import com.mivevex.android.widget.list.AdapterItemAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class SubscriptionMessageStoryAdapter extends AdapterItemAdapter implements CommentsController.CommentEventListener, CommentStoryAdapter  {
    private final PlayerApplication mApp;
    private final SubscriptionMessageFeedStory mStory;
    /**
     * When true, comments are fetched at once, the footer row is left out, and a progress row can
     * stand in for comments until the first load ends. The header, text, image and video holders
     * also receive this flag.
     */
    private final boolean mIsForSoloView;

    /**
     * Earlier pages are inserted at index 0 and newly posted comments are appended at the end.
     * Element 0 therefore anchors the next fetch.
     */
    private List<FeedStoryComment> mVisibleComments;
    /**
     * Becomes true after the first fetch ends, whether it succeeds or fails. Until then no
     * expander or comment rows exist.
     */
    private boolean mInitialCommentsLoaded = false;
    /**
     * Set while a fetch is running. Expander clicks are ignored while it is true, so fetches never
     * overlap from that button.
     */
    private boolean mLoadingComments = false;

    private int mCount;
    private int mHeaderIndex;
    private int mMessageIndex;
    private int mImageIndex;
    private int mVideoIndex;
    private int mCommentsFooterIndex;
    private int mCommentsExpanderIndex;
    private int mCommentsProgressIndex;
    private int mCommentsStartIndex;
    private int mCommentsEndIndex;
    /**
     * Passed to every comment holder. It is true when the story reports more comments than are
     * loaded.
     */
    private boolean mShowingExpander;

    /**
     * Run after a successful fetch has updated the rows. It is not run on failure.
     */
    private Runnable mOnCommentsReady;
    /**
     * Run each time a fetch starts, before its result arrives.
     */
    private Runnable mOnPreviousCommentsLoading;

    public SubscriptionMessageStoryAdapter(Context context, AdapterItem storyData) {
        this(context, storyData, false);
    }

    public SubscriptionMessageStoryAdapter(Context context, AdapterItem storyData, boolean isForSoloView) {
        super(context, storyData);
        mApp = (PlayerApplication) context.getApplicationContext();
        mStory = (SubscriptionMessageFeedStory) storyData;
        mIsForSoloView = isForSoloView;
        mVisibleComments = new ArrayList<>();
        // Runs before registering or fetching, so the adapter reports a valid count from the
        // start.
        updateIndexes();

        mApp.comments().addOnCommentEventListener(this);

        // Solo views load comments at once. Elsewhere loading starts only when fetchComments is
        // called.
        if (isForSoloView) {
            fetchComments();
        }
    }

    @Override
    public void destroy() {
        mApp.comments().removeOnCommentEventListener(this);
    }

    /**
     * Example: a story that is not in solo view and has a message and an image but no video, with
     * comments enabled, the first load done, a comment count of 5 and 2 comments loaded. The
     * header is 0, message 1, image 2, footer 3, expander 4, comments 5..6, and the count is 7.
     * With a null story only the index fields are reset and mCount is left as it was.
     */
    private void updateIndexes() {
        mHeaderIndex = 0;
        mMessageIndex = -1;
        mImageIndex = -1;
        mVideoIndex = -1;
        mCommentsFooterIndex = -1;
        mCommentsProgressIndex = -1;
        mCommentsExpanderIndex = -1;
        mCommentsStartIndex = -1;
        mCommentsEndIndex = -1;

        if (mStory != null) {
            mCount = mHeaderIndex + 1;

            if (mStory.getArtistMessage() != null && !mStory.getArtistMessage().isEmpty()) {
                mMessageIndex = mCount++;
            }

            if (mStory.getImageId() != null) {
                mImageIndex = mCount++;
            }

            if (mStory.getVideoURL() != null) {
                mVideoIndex = mCount++;
            }

            if (Constants.SUBSCRIPTION_COMMENTS && !mIsForSoloView) {
                mCommentsFooterIndex = mCount++;
            }

            // The expander and comment rows appear only after the first load. Before that, only a
            // solo view with comments enabled and a positive comment count gets a progress row.
            if (mInitialCommentsLoaded && mStory.getCommentsCount() > 0) {
                if (mStory.getCommentsCount() > mVisibleComments.size()) {
                    mCommentsExpanderIndex = mCount++;
                    mShowingExpander = true;
                } else {
                    mShowingExpander = false;
                }

                if (mVisibleComments.size() > 0) {
                    // Comment rows follow the expander directly, so the button for loading more
                    // sits above the loaded comments.
                    mCommentsStartIndex = mCount;
                    mCommentsEndIndex = mCommentsStartIndex + mVisibleComments.size() - 1;
                    mCount = mCommentsEndIndex + 1;
                }
            } else if (Constants.SUBSCRIPTION_COMMENTS && mIsForSoloView && mStory.getCommentsCount() > 0) {
                mCommentsProgressIndex = mCount++;
            }
        }
    }

    @Override
    public int getCommentCountIndex() {
        if (!mIsForSoloView) {
            return 0;
        } else if (mCommentsExpanderIndex > 0) {
            return mCommentsExpanderIndex;
        } else {
            return mCommentsProgressIndex;
        }
    }

    public void fetchComments() {
        Promise<List<FeedStoryComment>> fetcher;
        // Once comments are loaded, the request carries the id of the front comment. Each new page
        // is then inserted in front of those already shown.
        if (mVisibleComments.size() > 0) {
            FeedStoryComment lastComment = mVisibleComments.get(0);
            fetcher = mApp.comments().getComments(mStory, lastComment.getId());
        } else {
            fetcher = mApp.comments().getComments(mStory);
        }

        // The flag is raised before the loading callback runs and before any result can arrive, so
        // a click during the request is ignored.
        mLoadingComments = true;

        if (mOnPreviousCommentsLoading != null) {
            mOnPreviousCommentsLoading.run();
        }

        fetcher.
            addSuccessListener(new Promise.MainThreadSuccessListener<List<FeedStoryComment>>() {
                @Override
                public void onSuccessOnMainThread(List<FeedStoryComment> resultList) {
                    mInitialCommentsLoaded = true;
                    mLoadingComments = false;
                    // New results go in front of the list. For example, with a comment count of 5,
                    // a first page of 3 keeps the expander, and a second page of 2 brings the size
                    // to 5, which removes the expander.
                    mVisibleComments.addAll(0, resultList);
                    updateIndexes();
                    notifyDataSetChanged();

                    if (mOnCommentsReady != null) {
                        mOnCommentsReady.run();
                    }
                }
            }).
            addFailureListener(new Promise.MainThreadFailureListener() {
                @Override
                public void onFailureOnMainThread(String message, Throwable error) {
                    // A failure still counts as the first load done, so the progress row is
                    // dropped. With no comments loaded and a positive count, an expander appears
                    // whose button retries the fetch.
                    mInitialCommentsLoaded = true;
                    mLoadingComments = false;
                    Toast.makeText(mApp, R.string.comments_load_error, Toast.LENGTH_LONG).show();
                    BCLog.e(message, error);
                    updateIndexes();
                    notifyDataSetChanged();
                }
            });
    }

    @Override
    public void setOnCommentsReadyListener(Runnable onReady) {
        mOnCommentsReady = onReady;
    }

    @Override
    public void setOnPreviousCommentsLoadingListener(Runnable onLoading) {
        mOnPreviousCommentsLoading = onLoading;
    }

    /**
     * getViewTypeCount is derived from the largest value in this list, so every row type this
     * adapter returns has to be added here.
     */
    private static final ArrayList<Integer> sViewTypes = new ArrayList<>();
    static {
        // header, message, image, video, comments footer, expander, progress and comment view types
        sViewTypes.add(AdapterViewTypes.HEADER_VIEW);
        sViewTypes.add(AdapterViewTypes.MESSAGE_CONTENTS_VIEW);
        sViewTypes.add(AdapterViewTypes.MESSAGE_IMAGE_VIEW);
        sViewTypes.add(AdapterViewTypes.MESSAGE_VIDEO_VIEW);
        sViewTypes.add(AdapterViewTypes.COMMENTS_FOOTER);
        sViewTypes.add(AdapterViewTypes.COMMENTS_EXPANDER);
        sViewTypes.add(AdapterViewTypes.COMMENTS_PROGRESS);
        sViewTypes.add(AdapterViewTypes.COMMENT);
    }

    public static Collection<Integer> getViewTypes() {
        return sViewTypes;
    }

    @Override
    public int getCount() {
        return mCount;
    }

    @Override
    public Object getItem(int position) {
        return mStory;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        View view;
        int viewType = getItemViewType(position);
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case AdapterViewTypes.HEADER_VIEW:
                view = renderHeaderView(inflater, v, parent);
                break;
            case AdapterViewTypes.MESSAGE_CONTENTS_VIEW:
                view = renderMessageView(inflater, v, parent);
                break;
            case AdapterViewTypes.MESSAGE_IMAGE_VIEW:
                view = renderImageView(inflater, v, parent);
                break;
            case AdapterViewTypes.MESSAGE_VIDEO_VIEW:
                view = renderVideoView(inflater, v, parent);
                break;
            case AdapterViewTypes.COMMENTS_FOOTER:
                view = renderCommentsFooter(inflater, v, parent);
                break;
            case AdapterViewTypes.COMMENTS_EXPANDER:
                view = renderCommentExpander(inflater, v, parent);
                break;
            case AdapterViewTypes.COMMENTS_PROGRESS:
                view = renderCommentProgress(inflater, v, parent);
                break;
            case AdapterViewTypes.COMMENT:
                // Turns the list position into an index in mVisibleComments. For example, with a
                // start of 5, position 6 becomes index 1.
                view = renderComment(inflater, v, parent, position - mCommentsStartIndex);
                break;
            default:
                // getItemViewType returns 0 for a position that matches no row. If 0 is not one of
                // the cases above, null is returned.
                view = null;
        }
        return view;
    }

    private View renderVideoView(LayoutInflater inflater, View v, ViewGroup parent) {
        if (v == null) {
            v = inflater.inflate(R.layout.feed_subscription_message_video_view, parent, false);

            SubscriptionMessageVideoHolder holder = new SubscriptionMessageVideoHolder(v, mStory, mIsForSoloView);
            holder.setStory(mStory);
            v.setTag(holder);
        } else {
            SubscriptionMessageVideoHolder holder = (SubscriptionMessageVideoHolder) v.getTag();
            holder.setStory(mStory);
        }
        return v;
    }

    /**
     * The holder is reused from the tag when the view is recycled. isStoryTeam is true only when
     * the subscriptions controller has band data and its service id equals the story's service id.
     * The holder also receives the comment's index, the number loaded and whether an expander is
     * shown.
     */
    private View renderComment(LayoutInflater inflater, View v, ViewGroup parent, int index) {
        CommentHolder holder;
        if (v == null) {
            v = inflater.inflate(R.layout.feed_comment, parent, false);

            holder = new CommentHolder(v);
            v.setTag(holder);
        } else {
            holder = (CommentHolder) v.getTag();
        }

        boolean isStoryTeam = false;
        if (mApp.subscriptions().getBandData() != null) {
            isStoryTeam = mApp.subscriptions().getService().getServiceId() == mStory.getServiceId();
        }

        holder.setComment(mStory, mVisibleComments.get(index), index, mVisibleComments.size(), mShowingExpander, isStoryTeam);
        return v;
    }

    private View renderCommentProgress(LayoutInflater inflater, View v, ViewGroup parent) {
        if (v == null) {
            v = inflater.inflate(R.layout.feed_comment_progress, parent, false);
        }

        View background = v.findViewById(R.id.background);
        // The middle shadow is used when loaded comments exist; otherwise the plain footer shadow
        // is used.
        background.setBackgroundResource(mVisibleComments.size() > 0 ? R.drawable.shadow_footer_middle : R.drawable.shadow_footer);
        return v;
    }

    private View renderCommentExpander(LayoutInflater inflater, View v, ViewGroup parent) {
        if (v == null) {
            v = inflater.inflate(R.layout.feed_comments_count_expander, parent, false);
        }

        parent.getContext().getResources();

        Button expandoButton = (Button) v.findViewById(R.id.expander_button);
        // The button shows only after the first load, and only while the story reports more
        // comments than are loaded. A new click listener is attached on every bind.
        if (mStory.getCommentsCount() > mVisibleComments.size() && mInitialCommentsLoaded) {
            expandoButton.setVisibility(View.VISIBLE);
            expandoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!mLoadingComments) {
                        fetchComments();
                    }
                }
            });
        } else {
            expandoButton.setVisibility(View.GONE);
        }

        return v;
    }

    private View renderCommentsFooter(LayoutInflater inflater, View v, ViewGroup parent) {
        if (v == null) {
            v = inflater.inflate(R.layout.feed_comments_footer, parent, false);

            CommentsFooterHolder footerHolder = new CommentsFooterHolder(v, mStory);
            footerHolder.setStory(mStory);
            v.setTag(footerHolder);
        } else {
            CommentsFooterHolder holder = (CommentsFooterHolder) v.getTag();
            holder.setStory(mStory);
        }
        return v;
    }

    private View renderHeaderView(LayoutInflater inflater, View v, ViewGroup parent) {
        if (v == null) {
            v = inflater.inflate(R.layout.feed_story_header_view, parent, false);

            HeaderViewHolder headerHolder = new HeaderViewHolder(v, mStory);
            headerHolder.setStory(mStory, mIsForSoloView);
            v.setTag(headerHolder);
        } else {
            HeaderViewHolder holder = (HeaderViewHolder) v.getTag();
            holder.setStory(mStory, mIsForSoloView);
        }
        return v;
    }

    private View renderMessageView(LayoutInflater inflater, View v, ViewGroup parent) {
        if (v == null) {
            v = inflater.inflate(R.layout.feed_subscripition_message_text_view, parent, false);

            SubscriptionMessageTextHolder messageHolder = new SubscriptionMessageTextHolder(v, mStory, mIsForSoloView);
            messageHolder.setStory(mStory);
            v.setTag(messageHolder);
        } else {
            SubscriptionMessageTextHolder holder = (SubscriptionMessageTextHolder) v.getTag();
            holder.setStory(mStory);
        }
        return v;
    }

    private View renderImageView(LayoutInflater inflater, View v, ViewGroup parent) {
        SubscriptionMessageImageHolder holder;
        if (v == null) {
            v = inflater.inflate(R.layout.feed_subscription_message_image_view, parent, false);

            holder = new SubscriptionMessageImageHolder(v, mStory, mIsForSoloView);
            v.setTag(holder);
        } else {
            holder = (SubscriptionMessageImageHolder) v.getTag();
        }
        // The story is bound after both paths, so a freshly inflated view and a recycled one are
        // updated alike.
        holder.setStory(mStory);
        return v;
    }

    @Override
    public int getItemViewType(int position) {
        // Absent rows hold -1, so they never match a real position. A position that matches
        // nothing keeps type 0.
        int type = 0;
        if (position == mHeaderIndex) {
            type = AdapterViewTypes.HEADER_VIEW;
        } else if (position == mMessageIndex) {
            type = AdapterViewTypes.MESSAGE_CONTENTS_VIEW;
        } else if (position == mImageIndex) {
            type = AdapterViewTypes.MESSAGE_IMAGE_VIEW;
        } else if (position == mVideoIndex) {
            type = AdapterViewTypes.MESSAGE_VIDEO_VIEW;
        } else if (position == mCommentsFooterIndex) {
            type = AdapterViewTypes.COMMENTS_FOOTER;
        } else if (position == mCommentsExpanderIndex) {
            type = AdapterViewTypes.COMMENTS_EXPANDER;
        } else if (position == mCommentsProgressIndex) {
            type = AdapterViewTypes.COMMENTS_PROGRESS;
        } else if (position >= mCommentsStartIndex && position <= mCommentsEndIndex) {
            type = AdapterViewTypes.COMMENT;
        }
        return type;
    }

    @Override
    public int getViewTypeCount() {
        // Each view type must be below the type count, so the count is the largest declared type
        // plus one rather than the size of the list.
        return Collections.max(sViewTypes) + 1;
    }

    @Override
    public void onCommentPosted(ICommentWorthyFeedStory story, FeedStoryComment comment) {
        // Events are matched by object identity, so only events for this exact story instance
        // change the rows. A posted comment is appended at the end.
        if (story == mStory) {
            mVisibleComments.add(comment);
            updateIndexes();
            notifyDataSetChanged();
        }
    }

    @Override
    public void onCommentDeleted(ICommentWorthyFeedStory story, FeedStoryComment comment) {
        if (story == mStory) {
            // Removal relies on FeedStoryComment's equals. If the comment is not in the list,
            // nothing is removed, but the rows are still recomputed and the list is still
            // notified.
            mVisibleComments.remove(comment);
            updateIndexes();
            notifyDataSetChanged();
        }
    }
}
