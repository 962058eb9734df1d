package com.mivevex.android.util;

import android.os.AsyncTask;
import android.support.annotation.NonNull;

import com.mivevex.shared.util.BCLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A helper class for managing a queue of work to do asynchronously.
 * the queue maintains a single thread that performs some work asynchronously.
 *
 * Instantiate this with a JobHandler handling the work being performed.
 * Add a set of work items to the queue.
 *
 * NOTE: THIS CODE IS NOT FULLY THREAD SAFE
 * There a changes being made to the queue outside of the mQueueLock that can lead to multithreading issues.
 */
public class WorkQueue<J> implements Runnable {
	/**
	 * Every WorkQueue shares this log.
	 */
	private static final BCLog log = BCLog.DATA_LOG;

	/**
	 * Smaller values run sooner; ListNode.compareTo orders the queue by this number.
	 */
	public static int HIGH_PRIORITY = 1;
	public static int BUMPED_PRIORITY = 2;
	public static int FOREGROUND_PRIORITY = 3;
	public static int BACKGROUND_PRIORITY = 5;
	public static int LOW_PRIORITY = 10;

	// ExecutorService for performing job handlers (controls number of threads available)
	private final static ExecutorService sAsyncExecutor = Executors.newFixedThreadPool(10, new ThreadFactory() {
		// Threads made here run job handlers, notifications and async enqueues for every
		// WorkQueue, at most 10 at once, so notifications can wait behind busy handlers.
		@Override
		public Thread newThread(@NonNull Runnable runnable) {
			return new Thread(runnable, "Promise-executor-thread");
		}
	});

	// Debugging check for the queue
	private final static Boolean DEBUG_QUEUE = false;
	private final static Boolean DEBUG_TIMING = false;

	/**
	 * The JobHandler needs to pull jobs off our queue and "do something with them".
	 */
	public interface JobHandler<J> {
		/**
		 * Called on an executor thread. The job must end in done or error, or its slot in
		 * mRunningOps is never freed.
		 */
		void handleJob(Job<J> job);
	}

	/**
	 * Each Job is a Promise that has a key (for re-prioritization) and a payload (to convey data)
	 */
	public static class Job<J> extends Promise<J> {
		/**
		 * The key identifies the job in mNodeHash. Enqueueing the same key again reuses this Job
		 * instead of creating another.
		 */
		private final String mKey;
		private Object mPayload = null;

		public Job(String key) {
			mKey = key;
		}

		public void setPayload(Object payload) { mPayload = payload; }
		public Object getPayload() { return mPayload; }
		public String getKey() { return mKey; }
	}

	// Variables to keep track of paused state.
	private boolean mPaused = false;

    private final String mName;
    private final JobHandler<J> mJobHandler;
	private final Object mQueueLock = new Object();
	private boolean mNotificationPending = false;

    /**
     * Holds every job from enqueue until finishedJob, both waiting and running. mOrderedQueue
     * holds only jobs not yet started.
     */
    private final HashMap<String, ListNode<J>> mNodeHash;
	/**
	 * Ordered by ListNode.compareTo; 25 is only the initial capacity.
	 */
	private PriorityBlockingQueue<ListNode<J>> mOrderedQueue = new PriorityBlockingQueue<>(25);
	private AtomicInteger mNextNodeIndex = new AtomicInteger(0);

    /**
     * mRunningOps counts jobs handed to the executor but not yet finished, and is changed under
     * mQueueLock.
     */
    private int mMaxConcurrentOps;
    private int mRunningOps;

	private Thread mThread;

    public WorkQueue(String name, int concurrentOps, JobHandler<J> jobHandler) {
        mName = name;
		mJobHandler = jobHandler;
        mNodeHash = new HashMap<>();

        mMaxConcurrentOps = concurrentOps;
        mRunningOps = 0;

		// The dispatch thread starts in the constructor, so jobs can begin as soon as they are
		// enqueued.
		mThread = new Thread(this, name);
		mThread.start();
    }

    /**
     * Counts running jobs as well as waiting ones, since both stay in mNodeHash until they finish.
     */
    public int size() {
        return mNodeHash.size();
    }

    @Override
    public void run() {
		if (DEBUG_QUEUE) {
			log.debug("WorkQueue." + getName() + ".run() started.");
		}

		while (true) {
			try {
				List<Job<J>> jobsToRun = new ArrayList<>(mMaxConcurrentOps);

				synchronized (mQueueLock) {

					// Sleep while every slot is busy or nothing is queued; doNotify wakes this
					// thread.
					if ((mRunningOps == mMaxConcurrentOps) || (mNodeHash.isEmpty())) {
						mQueueLock.wait();
					}

					// While paused nothing is dequeued, so waiting jobs keep their place in
					// mOrderedQueue.
					if (!mPaused) {

						// Run Jobs
						long t = System.currentTimeMillis();
						// Fill the free slots: with a limit of 3 and 1 job running, up to 2 jobs
						// are taken.
						while (mRunningOps < mMaxConcurrentOps) {
							Job<J> job = dequeue();
							if (job == null) {
								break;
							}

							jobsToRun.add(job);
							mRunningOps++;
						}
						if (DEBUG_TIMING) {
							log.debug("WorkQueue." + getName() + ".run() inner loop time", System.currentTimeMillis() - t, "ms, accumulated", jobsToRun.size(), "jobs");
						}
					} else {
						if (DEBUG_QUEUE) {
							log.debug("WorkQueue." + getName() + ".run() is paused, not running any jobs");
						}
					}

					// Nothing to start (paused, or every known job already running), so wait for
					// the next notify rather than spin.
					if (jobsToRun.isEmpty()) {
						mQueueLock.wait();
						continue;
					}
				}

				// Handlers start outside the lock, so enqueue and finishedJob are not held up
				// while jobs launch.
				for (final Job<J> job : jobsToRun) {
					// Listeners go on before the handler starts, and both success and error
					// release the slot.
					job.addSuccessListener(new Promise.SuccessListener<J>() {
						@Override
						public void onSuccess(J data) {
							finishedJob(job, true);
						}
					}).addFailureListener(new Promise.FailureListener() {
						@Override
						public void onFailure(String errorString, Throwable err) {
							finishedJob(job, false);
						}
					});

					if (DEBUG_QUEUE) {
						log.debug("WorkQueue." + getName() + ".run() Starting to Handle Job:", job.getKey());
					}

					// We run each one in its own thread with an async exec...
					new AsyncTask<Void,Void,Void>() {
						@Override
						protected Void doInBackground(Void... params) {
							mJobHandler.handleJob(job);
							return null;
						}
					}.executeOnExecutor(sAsyncExecutor);
				}

				// We clear the jobsToRun at the end.
				jobsToRun.clear();
			} catch (InterruptedException e) {
				log.debug("WorkQueue." + getName() + " dequeue thread interrupted");
				// clear() interrupts this thread after starting a replacement, so stop here
				return;
            }
        }
    }

	/**
	 * At most one notify task is in flight; the flag is cleared under the lock when it fires.
	 */
	private void doNotify() {
		if (mNotificationPending) {
			if (DEBUG_TIMING) { log.debug("WorkQueue.doNotify: skipping, notification already pending"); }
			return;
		}
		mNotificationPending = true;
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				synchronized (mQueueLock) {
					mQueueLock.notify();
					mNotificationPending = false;
				}
				return null;
			}
		}.executeOnExecutor(sAsyncExecutor);
	}

	private void finishedJob(Job<J> job, boolean succeeded) {
		synchronized (mQueueLock) {
			if (DEBUG_QUEUE) {
				log.debug("WorkQueue." + getName() + " finishing key", job.getKey(), ",", (succeeded)?"succeeded":"failed");
			}

			// Only a job still in the hash frees a slot. After clear() empties the hash and zeroes
			// the count, jobs started before it can finish without pushing mRunningOps below zero.
			ListNode<J> node = mNodeHash.get(job.getKey());
			if (node != null && node.job == job) {
				mNodeHash.remove(job.getKey());
				mRunningOps--;
			} else {
				log.warn("WorkQueue." + getName() + " unexpectedly finishing key", job.getKey(), "not present in node hash; job", (succeeded) ? "succeeded" : "failed");
			}
		}
		doNotify();
	}

    /**
     * Returns the next job to operate on.
     * @return The next item in the dispatch queue or null if nothing.
     */
    private Job<J> dequeue() {
		// poll returns null when the queue is empty, which ends the fill loop in run().
		ListNode<J> firstNode = mOrderedQueue.poll();
        return (firstNode != null) ? firstNode.job : null;
    }

	/**
	 * Expose the thread name to outside callers.
	 */
	public String getName() { return mName; }

	/**
	 * Adding a job to this queue while it's already on the queue will re-prioritize it.
	 * @return the queued job.
	 */
	public Job<J> enqueue(String jobName) {
		return enqueue(jobName, null, BACKGROUND_PRIORITY, null, null);
	}

	public Job<J> enqueue(String jobName, int priority) {
		return enqueue(jobName, null, priority, null, null);
	}

	public Job<J> enqueue(String jobName, Object jobArg) {
		return enqueue(jobName, jobArg, BACKGROUND_PRIORITY, null, null);
	}

	public Job<J> enqueue(String jobName, Object jobArg, int priority) {
		return enqueue(jobName, jobArg, priority, null, null);
	}

    public Job<J> enqueue(String key, Object jobArg, int priority, Promise.SuccessListener<J> doneListener, Promise.FailureListener errorListener) {
		long t1 = System.currentTimeMillis();
		ListNode<J> node;
		synchronized (mQueueLock) {
			long t = System.currentTimeMillis();
			node = mNodeHash.get(key);
			if (node == null) {
				if (DEBUG_QUEUE) { log.debug("WorkQueue." + getName() + ".enqueue(", key, ",", priority, ") enqueuing new node."); }
				node = new ListNode<>();
				node.job = new Job<>(key);

				if (jobArg != null) {
					node.job.setPayload(jobArg);
				}
				if (doneListener != null) {
					node.job.addSuccessListener(doneListener);
				}
				if (errorListener != null) {
					node.job.addFailureListener(errorListener);
				}

				enqueueNode(node, priority);
				doNotify();
			} else if (priority != node.priority) {
				// Same key with a new priority: payload and listeners are updated, then the node
				// is reordered.
				if (jobArg != null) {
					node.job.setPayload(jobArg);
				}
				if (doneListener != null) {
					node.job.addSuccessListener(doneListener);
				}
				if (errorListener != null) {
					node.job.addFailureListener(errorListener);
				}

				if (DEBUG_QUEUE) {
					log.debug("WorkQueue." + getName() + ".enqueue(", key, ",", priority, ") bumping existing.");
				}
				bumpNode(node, priority);
			} else {
				// Same key and same priority: only listeners are added and the payload is left as
				// it was.
				if (doneListener != null) {
					node.job.addSuccessListener(doneListener);
				}
				if (errorListener != null) {
					node.job.addFailureListener(errorListener);
				}
				if (DEBUG_QUEUE) {
					log.debug("WorkQueue." + getName() + ".enqueue(", key, ",", priority, ") doing nothing.");
				}
			}
			if (DEBUG_TIMING) { log.debug("WorkQueue.enqueue inner call time", System.currentTimeMillis() - t, "ms"); }
        }

		if (DEBUG_TIMING) { log.debug("WorkQueue.enqueue outer call time", System.currentTimeMillis() - t1, "ms"); }

		// For a duplicate key this is the existing Job, which may already be running.
		return node.job;
    }

	public void enqueueAsync(final String key, final Object jobArg, final int priority) {
		enqueueAsync(key, jobArg, priority, null, null);
	}

	/**
	 * The caller does not wait for mQueueLock. No Job is returned, so the listeners are the only
	 * way to see the result.
	 */
	public void enqueueAsync(final String key, final Object jobArg, final int priority, final Promise.SuccessListener<J> doneListener, final Promise.FailureListener errorListener) {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				enqueue(key, jobArg, priority, doneListener, errorListener);
				return null;
			}
		}.executeOnExecutor(sAsyncExecutor);
	}

	/**
	 * Pause the Queue! This prevents new Jobs from starting. It does not cancel jobs in progress.
	 */
	public void pause() {
		// No notify is sent here; running jobs continue, and the pause takes effect at the
		// thread's next wakeup.
		mPaused = true;
	}

	/**
	 * Resume executing Jobs
	 */
	public void resume() {
		mPaused = false;
		doNotify();
	}

	public void clear() {
		synchronized (mQueueLock) {
			log.debug("WorkQueue." + getName() + ".clearCollection() cancelling", size(), " jobs");

			// Interrupt the old thread before starting a new one
			if (mThread != null) {
				try {
					// The interrupt makes the old thread's wait throw, and it returns. Jobs
					// already given to the executor keep running.
					mThread.interrupt();
				} catch (RuntimeException re) {
					log.warnException(re, "WorkQueue." + getName() + ".clearCollection() failed to interrupt the thread");
				}
			}

			mNodeHash.clear();
			mOrderedQueue.clear();
			mRunningOps = 0;

			mThread = new Thread(this, mName);
			mThread.start();
		}
	}

	/////////////////////////////////////////////////////////////////////////////////
	// Node container and management methods
	/////////////////////////////////////////////////////////////////////////////////

	private void enqueueNode(ListNode<J> node, int prio) {
		// Restarting at zero is only done when nothing is waiting or running, so no existing order
		// is disturbed.
		if (mNodeHash.isEmpty() && mOrderedQueue.isEmpty()) {
			// drift the node index back to zero to prevent it from incrementing forever.
			mNextNodeIndex.set(0);
		}

		node.index = mNextNodeIndex.getAndIncrement();
		node.priority = prio;

		mOrderedQueue.offer(node);
		mNodeHash.put(node.job.getKey(), node);
	}

	private void bumpNode(ListNode<J> node, int newPrio) {
		int size = mOrderedQueue.size();
		// PriorityBlockingQueue does not reorder when a field changes, so the node is removed
		// before its priority changes. If it has already been dequeued, remove fails and nothing
		// changes.
		if (mOrderedQueue.remove(node)) {
			// Reassigning the priority of an existing node means we
			// have to remove it from the ordered queue
			node.priority = newPrio;
			mOrderedQueue.offer(node);
			if (mOrderedQueue.size() != size) {
				log.warn("WorkQueue queue unexpectedly changed size after bump", mOrderedQueue.size());
			}
		}
	}

	/**
	 * The notify lets the run loop start more jobs at once when the limit is raised.
	 */
	public void setConcurrency(int concurrentOps) {
		mMaxConcurrentOps = concurrentOps;
		doNotify();
	}

	/////////////////////////////////////////////////////////////////////////////////
	// Data Structure
	/////////////////////////////////////////////////////////////////////////////////

	private static final class ListNode<J> implements Comparable<ListNode<J>> {
		/**
		 * Insertion order breaks ties, so equal priorities run first in, first out.
		 */
		public int index;
        public Job<J> job;
		public int priority = LOW_PRIORITY;

		@Override
		public int compareTo(@NonNull ListNode<J> another) {
			// Priority 1 sorts before 5. At equal priority, index 3 sorts before index 7.
			if (priority == another.priority) {
				return index - another.index;
			}
			return priority - another.priority;
		}
	}
}
