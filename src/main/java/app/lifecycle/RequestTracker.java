package app.lifecycle;

import com.bumptech.glide.request.Request;

import util.CollectionUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * A class for tracking, canceling, and restarting in progress, completed, and failed requests.
 */
public class RequestTracker {
    /**
     * Weak set, so requests referenced nowhere else drop out. pendingRequests holds its entries
     * strongly until cleared.
     */
    public final Set<Request> requests =
        Collections.newSetFromMap(new WeakHashMap<Request, Boolean>());
    // Requests that have not completed and are waiting to be started again.
    public final List<Request> pendingRequests = new ArrayList<>();
    public boolean paused;

    /**
     * Starts tracking the given request.
     */
    public void addRequest(Request request) {
        requests.add(request);
        if (!paused) {
            // When paused, the request is queued for resumeRequests instead.
            request.begin();
        } else {
            pendingRequests.add(request);
        }
    }

    /**
     * Removed from both collections so the request is not restarted later.
     */
    public void removeRequest(Request request) {
        requests.remove(request);
        pendingRequests.remove(request);
    }

    /**
     * Stops any in progress requests.
     */
    public void pauseRequests() {
        // Only running requests are paused and queued. Requests that are not running stay as they
        // are.
        paused = true;
        for (Request request : CollectionUtil.getSnapshot(requests)) {
            if (request.isRunning()) {
                request.pause();
                // This is a list, so a request can be queued more than once, for example by
                // calling pauseAllRequests while paused.
                pendingRequests.add(request);
            }
        }
    }

    /**
     * Pauses all incomplete requests and starts them again, or queues them while paused.
     */
    public void pauseAllRequests() {
        for (Request request : CollectionUtil.getSnapshot(requests)) {
            // Skips cancelled requests and those where isComplete() is true. The rest are paused,
            // then restarted or queued.
            if (request.isComplete() || request.isCancelled()) {
                continue;
            }
            request.pause();
            if (!paused) {
                request.begin();
            } else {
                pendingRequests.add(request);
            }
        }
    }

    /**
     * Starts any incomplete requests.
     */
    public void resumeRequests() {
        paused = false;

        // Restarts from the tracked set, skipping running, cancelled and complete requests.
        // pendingRequests is only cleared here.
        for (Request request : CollectionUtil.getSnapshot(requests)) {
            if (request.isComplete() || request.isCancelled() || request.isRunning()) {
                continue;
            }
            request.begin();
        }
        pendingRequests.clear();
    }

    /**
     * Clears all requests.
     */
    public void clearRequests() {
        // Requests stay tracked after clear() until removeRequest is called.
        for (Request request : CollectionUtil.getSnapshot(requests)) {
            request.clear();
        }
        pendingRequests.clear();
    }
}
