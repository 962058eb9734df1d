/*
 * Fetches, posts and deletes comments on feed stories through the application's API, and reports
 * each outcome through a Promise. A fetch builds FeedStoryComment objects from the returned JSON
 * array and sorts them before resolving. A successful post or delete first changes the story's own
 * comment count by one, then resolves the promise, then notifies every registered
 * CommentEventListener. Listeners are always called on the main thread, either right away or
 * through a posted Runnable. Failures from the API are passed straight to the returned promise,
 * and the story and the listeners are left alone.
 */
package com.mivevex.android.controller;

import android.os.Handler;
import android.os.Looper;

import com.mivevex.android.PlayerApplication;
import com.mivevex.android.model.feed.FeedStoryComment;
import com.mivevex.android.model.feed.ICommentWorthyFeedStory;
import com.mivevex.android.util.BCLog;
import com.mivevex.android.util.Promise;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommentsController
{
   /**
    * Passed as the chunk size on every fetchFeedComments call.
    */
   public static final int COMMENT_CHUNK_SIZE = 20;

   private final PlayerApplication mApp;
   private final HashMap<String, List<FeedStoryComment>> mCommentsMap;

   /**
    * Created lazily by add or remove, so the trigger methods must handle null. Being a set, a
    * listener added twice is held and called once, and the call order is not fixed.
    */
   private HashSet<CommentEventListener> mCommentEventListeners;

   public CommentsController(PlayerApplication app)
   {
      mApp = app;
      mCommentsMap = new HashMap<>();
   }

   public Promise<List<FeedStoryComment>> getComments(final ICommentWorthyFeedStory story)
   {
      return getComments(story, null);
   }

   /**
    * The one-argument overload passes null here, and the value goes to the API unchanged as the
    * cursor for the chunk.
    */
   public Promise<List<FeedStoryComment>> getComments(final ICommentWorthyFeedStory story,
                                                      Long beforeCommentId)
   {
      return fetchComments(story, beforeCommentId);
   }

   public Promise<Void> deleteComment(final ICommentWorthyFeedStory story, final FeedStoryComment comment)
   {
      final Promise<Void> result = new Promise<>();
      mApp.api().deleteComment(comment.getId())
      .addSuccessListener(new Promise.SuccessListener<JSONObject>() {
         @Override
         public void onSuccess(JSONObject data) {
            // The count changes only after the server confirms the delete, and no lower bound is
            // checked.
            story.setCommentsCount(story.getCommentsCount() - 1);
            result.resolve(null);
            triggerCommentDeleted(story, comment);
         }
      })
      .addFailureListener(new Promise.FailureListener() {
         @Override
         public void onFailure(String message, Throwable err) {
            result.fail(message, err);
         }
      });
      return result;
   }

   public Promise<FeedStoryComment> postComment(final ICommentWorthyFeedStory story, final String comment)
   {
      final Promise<FeedStoryComment> result = new Promise<>();
      mApp.api().addComment(story.getStoryType(), story.getStoryId(), comment)
      .addSuccessListener(new Promise.SuccessListener<JSONObject>() {
         @Override
         public void onSuccess(JSONObject data) {

            // The new object shadows the comment text parameter and is built from the server
            // response, so it carries the server-assigned id.
            FeedStoryComment comment = new FeedStoryComment(data);

            if (BCLog.on()) BCLog.d("CommentsController.postComment(" + story.getStoryCommentsKey() + ", " + comment.getComment() + "): posted comment, new id: " + comment.getId() + ", data: " + data.toString());

            // The count goes up before the promise resolves, so any success callback already sees
            // the new count.
            story.setCommentsCount(story.getCommentsCount() + 1);

            result.resolve(comment);
            triggerCommentPosted(story, comment);
         }
      })
      .addFailureListener(new Promise.FailureListener() {
         @Override
         public void onFailure(String message, Throwable err) {
            result.fail(message, err);
         }
      });
      return result;
   }

   /**
    * Listeners run inline when the caller is on the main looper. Otherwise the Runnable is posted
    * to it and runs after this method returns.
    */
   private void triggerCommentPosted(final ICommentWorthyFeedStory story, final FeedStoryComment comment)
   {
      Runnable r = new Runnable() {
         @Override
         public void run() {
            if (null != mCommentEventListeners) {
               for (CommentEventListener listener : mCommentEventListeners) {
                  listener.onCommentPosted(story, comment);
               }
            }
         }
      };
      // Comparing the current thread's looper with the main one tells whether this is the main
      // thread.
      if (Looper.myLooper() == Looper.getMainLooper()) {
         r.run();
      } else {
         new Handler(Looper.getMainLooper()).post(r);
      }
   }

   private void triggerCommentDeleted(final ICommentWorthyFeedStory story, final FeedStoryComment comment)
   {
      Runnable r = new Runnable() {
         @Override
         public void run() {
            if (null != mCommentEventListeners) {
               for (CommentEventListener listener : mCommentEventListeners) {
                  listener.onCommentDeleted(story, comment);
               }
            }
         }
      };
      if (Looper.myLooper() == Looper.getMainLooper()) {
         r.run();
      } else {
         new Handler(Looper.getMainLooper()).post(r);
      }
   }

   public void addOnCommentEventListener(CommentEventListener listener)
   {
      if (null == mCommentEventListeners) {
         mCommentEventListeners = new HashSet<>();
      }
      mCommentEventListeners.add(listener);
   }

   public void removeOnCommentEventListener(CommentEventListener listener)
   {
      // Removing also creates the set when it is null, so after any add or remove the set is never
      // null.
      if (null == mCommentEventListeners) {
         mCommentEventListeners = new HashSet<>();
      }
      mCommentEventListeners.remove(listener);
   }

   // -------------------------------------------------------

   private Promise<List<FeedStoryComment>> fetchComments(final ICommentWorthyFeedStory story, Long beforeId)
   {
      final Promise<List<FeedStoryComment>> result = new Promise<>();

      // A null story fails at once with no network call and a null Throwable.
      if (story == null) {
         result.fail("No story given", null);
      } else {
         mApp.api().fetchFeedComments(story.getStoryType(), story.getStoryId(), beforeId, COMMENT_CHUNK_SIZE)
         .addSuccessListener(new Promise.SuccessListener<JSONArray>() {
            @Override
            public void onSuccess(JSONArray data) {
               // Presized to the length of the response, one comment per array entry.
               List<FeedStoryComment> commentList = new ArrayList<>(data.length());
               for (int i = 0; i < data.length(); ++i) {
                  commentList.add(new FeedStoryComment(data.optJSONObject(i)));
               }
               // Uses FeedStoryComment's natural ordering, so callers get that order and not the
               // order the server sent.
               Collections.sort(commentList);
               result.resolve(commentList);
            }
         })
         .addFailureListener(new Promise.FailureListener() {
            @Override
            public void onFailure(String message, Throwable err) {
               result.fail(message, err);
            }
         });
      }

      return result;
   }

   // -------------------------------------------------------

   public interface CommentEventListener
   {
      /**
       * Called on the main thread after the promise resolves. For a post, the comment is the one
       * parsed from the server response, not the text the caller sent.
       */
      void onCommentPosted(ICommentWorthyFeedStory story, FeedStoryComment comment);
      void onCommentDeleted(ICommentWorthyFeedStory story, FeedStoryComment comment);
   }

}
