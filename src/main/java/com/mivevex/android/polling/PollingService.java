/*
 * Runs a scheduled background job that asks the polling API for new counts and feeds the result
 * into the feed, social, collection, fan and account controllers. onStartJob checks the job tag
 * and, for the new-counts tag, calls fetchNewCounts and keeps the job running until the returned
 * Promise completes, then calls jobFinished. fetchNewCounts first asks for the newest follower
 * date and then requests counts for the current story groups, falling back to a null date if that
 * lookup fails. Both request paths share one success listener and one failure listener, and these
 * settle a single result Promise.
 */
package com.mivevex.android.polling;

import com.mivevex.android.PlayerApplication;
import com.mivevex.android.util.Promise;
import com.mivevex.tellato.home.data.StoryGroup;
import com.mivevex.tellato.polling.data.NewCountsResponse;
import com.mivevex.shared.util.BCLog;
import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

import component.ApiComponent;
import component.AppComponent;

import java.util.Collection;

public class PollingService extends JobService {
  private static final BCLog log = BCLog.polling;

  @Override
  public boolean onStartJob(final JobParameters job) {
    // The cast requires the application context to be a PlayerApplication.
    PlayerApplication app = (PlayerApplication)getApplicationContext();
    log.info(job.getTag());

    // without a feed controller there is nothing to poll for
    if (AppComponent.feedController() == null) {
      return false;
    }

    // Only this tag starts work; any other tag returns false, telling the dispatcher that nothing
    // is still running.
    if (job.getTag().equals("feedPollService.getNewCounts")) {

      Promise<NewCountsResponse> result = fetchNewCounts(app);
      // A null result means there are no story groups, so there is nothing to wait for.
      if (result == null) {
        return false;
      }

      // Returning true keeps the job open until completion; passing false to jobFinished asks for
      // no reschedule.
      result.addCompletionListener(new Promise.CompletionListener() {
        @Override public void onComplete() {
          jobFinished(job, false);
        }
      });
      return true;
    }

    return false;
  }

  @Override
  public boolean onStopJob(JobParameters job) {
    // Returning false means a job stopped early by the system is not retried.
    return false;
  }

  /**
   * Fetches the new counts and updates the feed, social, collection and fan data with the result.
   *
   * @param pContext the application
   * @return a Promise representing the fetch OR null if we're not polling
   * (i.e. no story groups)
   */
  public static Promise<NewCountsResponse> fetchNewCounts(PlayerApplication pContext) {
    // Created up front so that the listeners declared below can resolve or fail the same Promise
    // that is returned.
    final Promise<NewCountsResponse> result = new Promise<>();
    final Collection<StoryGroup> collection = AppComponent.feedController().getStoryGroups();

    if (collection.isEmpty()) {
      log.info("Not going to start polling, we have no story groups yet.");
      return null;
    } else if (AppComponent.feedController().isPollingForNewFeedData()) {
      log.info("Looks like we're polling for new feed data, so let's use an empty new counts response.");
      return new Promise<NewCountsResponse>().resolve(NewCountsResponse.empty());
    }

    final Promise.SuccessListener<NewCountsResponse> onSuccess = new Promise.SuccessListener<NewCountsResponse>() {
      @Override public void onSuccess(final NewCountsResponse response) {
        AppComponent.feedController().updateNewCounts(response.getFeedNewCounts());
        AppComponent.socialController().updateNewCounts(response.getSocialNewCounts());
        AppComponent.collectionController().updateNewness(response.getCollectionNewness());

        // Fan info is optional in the response; the fan and account controllers are updated only
        // when it is present.
        if (response.getFanInfo() != null) {
          AppComponent.fanController().updateFanInfo(response.getFanInfo(), false);
          AppComponent.accountController().updateFanInfo(response.getFanInfo());
        }

        // Resolved only after every controller update, so listeners on the result see the updated
        // state.
        result.resolve(response);
      }
    };
    final Promise.FailureListener onError = new Promise.FailureListener() {
      @Override public void onFailure(final String pUserError, final Throwable pException) {
        log.error(pException, pUserError);
        result.fail(pUserError, pException);
      }
    };

    // The counts request waits on the follower date; if that lookup fails, the same request still
    // goes out with a null date.
    AppComponent.socialController().getNewestFollowerDate()
    .addSuccessListener(new Promise.SuccessListener<Long>() {
      @Override
      public void onSuccess(Long pDate) {
        ApiComponent.pollingApi()
            .getNewCounts(collection, pDate)
            .then(onSuccess)
            .fail(onError);
      }
    })
    .addFailureListener(new Promise.FailureListener() {
      @Override
      public void onFailure(String pUserError, Throwable pException) {
        log.warn("Could not get newest follower date..");
        ApiComponent.pollingApi()
            .getNewCounts(collection, null)
            .then(onSuccess)
            .fail(onError);
      }
    });

    // Runs right after the requests are started and does not wait for their outcome, and only on
    // the path that reaches a request.
    if (AppComponent.verificationController().shouldCheckVerification()) {
      AppComponent.verificationController().checkVerification();
    }

    return result;
  }

}
