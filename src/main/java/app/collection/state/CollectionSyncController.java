package app.collection.state;

import com.mivevex.tellato.collection.data.CollectionInfoResponse;
import com.mivevex.tellato.collection.data.CollectionItem;
import com.mivevex.tellato.collection.data.DeletedCollectionItemsResponse;
import com.mivevex.tellato.collection.data.UpdatedCollectionItemsResponse;
import com.mivevex.tellato.collection.exception.CollectionSyncError;
import com.mivevex.tellato.sync.data.TopTokens;
import com.mivevex.shared.network.Login;
import com.mivevex.shared.platform.Configuration;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.AsyncTask;
import com.mivevex.shared.util.BCLog;
import com.mivevex.shared.util.WeakObservable;
import util.AsyncRequestTask;
import app.stats.StatsController;
import app.sync.SyncController;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Process-wide sync controller; the constructor registers it for connectivity events.
 * fullSyncInProgress and updateInProgress are set by the starting methods and cleared in the
 * matching task's onPostExecute, so they act as one-at-a-time locks; a full sync flagged while
 * paused has no task, and the session start clears its flag.
 */
public class CollectionSyncController implements Observer
{
	public static final CollectionSyncController instance = new CollectionSyncController();
	
	public final WeakObservable observable;
	public final SyncStore store;
	public final CollectionApi2 api;
	public final BCLog log;
	
	public volatile boolean paused = false;
	public volatile boolean backgrounded = false;
	public boolean fullSyncInProgress = false;
	public boolean updateInProgress = false;
	
	public CollectionSyncController()
	{
		observable = new WeakObservable("CollectionSyncUpdate");
		store = new CollectionSyncStore();
		api = new CollectionApiClient();
		log = BCLog.DATA_LOG;
		
		Platform.getConfiguration().addSessionObserver(this);
	}
	
	public static CollectionSyncController getInstance()
	{
		return instance;
	}
	
	public interface ListCallback
	{
		void onListResult(ArrayList<CollectionItem> items,
		                  Throwable error);
	}
	
	public interface UpdateCallback
	{
		void onError(Throwable error);
	}
	
	public interface FullSyncCallback
	{
		void onError(Throwable error);
	}
	
	public interface ItemCallback
	{
		void onItemResult(CollectionItem item,
		                  Throwable error);
	}
	
	public static class SyncStateEvent
	{
		public SyncStateEvent(SyncType state)
		{
			this.state = state;
		}
		
		public SyncType getState() { return state; }
		
		public SyncType state;
	}
	
	/**
	 * Fetch and store collection items by token.
	 *
	 * @param itemTokens items to fetch
	 * @param callback   receives the fetched items and any error
	 */
	public void fetchItems(final ArrayList<String> itemTokens,
	                       final ListCallback callback)
	{
		(new AsyncRequestTask<ArrayList<CollectionItem>>()
		{
			@Override
			public ArrayList<CollectionItem> doInBackground()
			{
				store.beginPage(SyncType.INDIVIDUAL_UPDATE);
				
				CollectionInfoResponse page = null;
				List<CollectionItem> items = null;
				ArrayList<CollectionItem> itemList = null;
				CollectionSyncError error = null;
				long syncDate = -1;
				
				try
				{
					page = api.getItemsByTokens(itemTokens);
					syncDate = page.getSyncDate();
					items = page.getItems();
					if (items == null)
					{
						error = new CollectionSyncError(
								"Collection sync items response was 'null'.");
					}
					else
					{
						// The cast expects an ArrayList. Any other List type throws and is
						// reported as a fetch error below.
						itemList = (ArrayList<CollectionItem>)items;
						store.onPageReceived(SyncType.INDIVIDUAL_UPDATE, items);
					}
				}
				catch (UnknownHostException e)
				{
					error = new CollectionSyncError("offline", e);
				}
				catch (Exception e)
				{
					error = new CollectionSyncError("Error fetching collection items.", e);
				}
				
				// Items may already be stored above, yet a missing positive sync date still makes
				// the fetch a failure.
				if ((syncDate <= 0) && (error == null))
				{
					error = new CollectionSyncError("No sync date received from server.");
				}
				
				if (error != null)
				{
					// Set here and read in onPostExecute; the returned list is null on most
					// failures.
					mThrowable = error;
					store.logSyncError(SyncType.INDIVIDUAL_UPDATE, error);
				}
				else
				{
					store.onSyncCompleted(SyncType.INDIVIDUAL_UPDATE);
					observable.notifyObservers(
							new SyncStateEvent(SyncType.INDIVIDUAL_UPDATE));
				}
				
				return itemList;
			}
			
			@Override
			public void onPostExecute(ArrayList<CollectionItem> items)
			{
				if (callback != null)
				{
					callback.onListResult(items, mThrowable);
				}
			}
		}).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	public void reset()
	{
		store.clearSyncState();
	}
	
	/**
	 * Perform a full sync (used to initialize the user's collection)
	 *
	 * @param callback completion handler.
	 */
	public void startFullSync(final FullSyncCallback callback)
	{
		startFullSyncAsync(callback, true);
	}
	
	/**
	 * Perform an asynchronous full sync (used to initialize the user's collection)
	 *
	 * @param callback    completion handler.
	 * @param clearItems  whether to reset the local store first
	 */
	public void startFullSyncAsync(final FullSyncCallback callback,
	                               final boolean clearItems)
	{
		// While paused, no task starts and the callback is not called. The flag is still set,
		// marking a full sync as pending.
		if (paused)
		{
			fullSyncInProgress = true;
			return;
		}
		if (fullSyncInProgress)
		{
			log.debug("CollectionSyncController: fullSync already in progress, bailing");
			if (callback != null)
			{
				callback.onError(new CollectionSyncError("Attempted full sync while one is in progress."));
			}
			return;
		}
		log.debug("CollectionSyncController: fullSync proceeding, claiming lock");
		
		// The flag is claimed before the task starts. Any call before onPostExecute clears it gets
		// the error callback.
		fullSyncInProgress = true;
		
		(new AsyncRequestTask<CollectionSyncResult>()
		{
			@Override
			public CollectionSyncResult doInBackground()
			{
				return performFullSync(callback, clearItems);
			}
			
			@Override
			public void onPostExecute(CollectionSyncResult result)
			{
				fullSyncInProgress = false;
			}
		}).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	/**
	 * Get the sync date associated with the user's local collection data.
	 *
	 * @return a long
	 */
	public long getSyncDate()
	{
		return store.retrieveSyncDate();
	}
	
	/**
	 * Get the most recent sync token in the user's local collection data.
	 *
	 * @return the most recent sync token
	 */
	public String getSyncToken()
	{
		return store.retrieveNewestItemToken();
	}
	
	public WeakObservable getObservable()
	{
		return observable;
	}
	
	public boolean hasSyncDate()
	{
		return getSyncDate() != SyncController.NOT_SET;
	}
	
	public boolean isUpdateInProgress()
	{
		return updateInProgress;
	}
	
	public void checkTopToken(String userStatsToken,
	                          TopTokens topTokens)
	{
		// With no top tokens there is nothing to compare. A mismatch starts a full sync that keeps
		// the existing items.
		if (topTokens != null)
		{
			String syncToken = topTokens.getTopCollectionToken();
			if (!userStatsToken.equals(syncToken))
			{
				BCLog.DATA_LOG.info("Detected a mismatch in the top collection token, " +
				                    "resyncing collection");
				StatsController.getInstance()
						.recordEvent("sync_collection_token_mismatch");
				startFullSyncAsync(null, false);
			}
		}
	}
	
	/**
	 * Perform a full sync (used to initialize the user's collection)
	 *
	 * @param callback   completion handler, may be null
	 * @param clearItems whether to reset the local store first
	 * @return a CollectionSyncResult
	 */
	public final CollectionSyncResult performFullSync(FullSyncCallback callback,
	                                                  boolean clearItems)
	{
		log.debug("CollectionSyncController: performFullSync start");
		
		if (!Login.getInstance().isLoggedIn())
		{
			CollectionSyncError error = new CollectionSyncError("Not logged in");
			if (null != callback)
			{
				callback.onError(error);
			}
			log.debug("CollectionSyncController: returning error",
			          "Not logged in");
			return new CollectionSyncResult(error);
		}
		
		CollectionInfoResponse page = null;
		int defaultPageSize = store.getDefaultPageSize(SyncType.INITIAL);
		int subsequentPageSize = store.getPageSize(SyncType.INITIAL);
		
		List<CollectionItem> items;
		String newestToken = null;
		String oldestToken = null;
		long syncDate = -1;
		CollectionSyncError error = null;
		
		if (clearItems)
		{
			store.reset();
		}
		
		// check for resume values
		oldestToken = store.retrieveOldestItemToken();
		// A stored oldest token marks an unfinished full sync. Its sync date and newest token are
		// restored so fetching continues after the oldest stored item instead of from the top.
		if (oldestToken != null)
		{
			// resuming partial sync
			syncDate = store.retrieveSyncDate();
			newestToken = store.retrieveNewestItemToken();
		}
		
		// beginPage is called only for a fresh sync, not when resuming.
		if (oldestToken == null)
		{
			store.beginPage(SyncType.INITIAL);
		}
		do
		{
			// This runs only once a position exists, from a resume or a stored page. It saves the
			// resume state and returns an error result without calling the callback.
			if ((oldestToken != null) && backgrounded)
			{
				log.debug("CollectionSyncController: went to background, pausing");
				store.storeSyncDate(syncDate);
				store.storeNewestItemToken(newestToken);
				store.storeOldestItemToken(oldestToken);
				return new CollectionSyncResult(new CollectionSyncError(
						"Attempted full sync while one is in progress."));
			}
			else if (oldestToken != null)
			{
				log.debug("CollectionSyncController: still in foreground, continuing");
			}
			try
			{
				if (oldestToken == null)
				{
					// Only the first request supplies the sync date. Later pages keep it, so the
					// whole sync is stamped with the time of its first page.
					page = api.getCollectionPage(defaultPageSize);
					syncDate = page.getSyncDate();
				}
				else
				{
					// later pages are compared against the subsequent page size
					defaultPageSize = subsequentPageSize;
					page = api.getCollectionPageWithOffset(subsequentPageSize, oldestToken);
				}
			}
			catch (Exception e)
			{
				page = null;
				error = new CollectionSyncError("Error fetching collection items.", e);
			}
			
			if ((error == null) && (syncDate <= 0))
			{
				error = new CollectionSyncError("No sync date received from server.");
			}
			if (error != null)
			{
				// The callback hears only about the first page: its error here, or onError(null)
				// below once it is stored. Later failures are only logged and saved for resume.
				if ((oldestToken == null) && (null != callback))
				{
					callback.onError(error);
				}
				break;
			}
			
			items = page.getItems();
			if (items == null)
			{
				error = new CollectionSyncError("Collection sync items response was 'null'.");
				break;
			}
			if (items.isEmpty())
			{
				// onError(null) means the first request succeeded, here with no items.
				if ((oldestToken == null) && (null != callback))
				{
					callback.onError(null);
				}
			}
			else
			{
				if (newestToken == null)
				{
					newestToken = items.get(0).getToken();
				}
				
				// the server should return the newest item first and the oldest last (in descending chronological order).
				store.onPageReceived(SyncType.INITIAL, items);
				if ((oldestToken == null) && (null != callback))
				{
					callback.onError(null);
				}
				
				// offset needs to be the oldest token
				oldestToken = items.get(items.size() - 1).getToken();
			}
		} while ((items.size() == defaultPageSize) &&
		         Login.getInstance().isLoggedIn());
		if (error != null)
		{
			// Resume state is saved only if a position was reached. A failure on the very first
			// page leaves nothing to resume.
			if (oldestToken != null)
			{
				log.debug("CollectionSyncController: errored partway, setting up for resume:");
				store.storeSyncDate(syncDate);
				store.storeNewestItemToken(newestToken);
				store.storeOldestItemToken(oldestToken);
			}
			log.debug("CollectionSyncController: performFullSync finishing with error", error);
			store.logSyncError(SyncType.INITIAL, error);
		}
		else
		{
			log.debug("CollectionSyncController: performFullSync storing date and token", syncDate, newestToken);
			store.storeSyncDate(syncDate);
			store.storeNewestItemToken(newestToken);
			// Clearing the oldest token marks the full sync as finished. startUpdate and update()
			// treat a non-null oldest token as unfinished.
			store.storeOldestItemToken(null);
			store.onSyncCompleted(SyncType.INITIAL);
			observable.notifyObservers(new SyncStateEvent(SyncType.INITIAL));
		}
		log.debug("CollectionSyncController: performFullSync end");
		return new CollectionSyncResult(syncDate, newestToken, error);
	}
	
	/**
	 * Perform a subsequent sync
	 *
	 * @return a CollectionSyncResult
	 */
	public final CollectionSyncResult performSubsequentSync()
	{
		log.debug("CollectionSyncController: performSubsequentSync start");
		CollectionSyncResult result;
		long syncDate, minSyncDate;
		
		if (!Login.getInstance().isLoggedIn())
		{
			result = new CollectionSyncResult(new CollectionSyncError("Not logged in"));
			return result;
		}
		
		// New items run first and may store a newer newest token; the updates and deletions syncs
		// below read that token from the store.
		result = performNewItemsSync();
		syncDate = result.getSyncDate();
		// Updates and deletions are queried relative to the newest token. With no local items,
		// only the sync date is stored.
		if (store.retrieveNewestItemToken() != null)
		{
			// fetch updates and deletes only if there are local items
			CollectionSyncResult updateSyncResult = performUpdatesSync();
			CollectionSyncResult deleteSyncResult = performDeletionsSync();
			
			if (result.hasError() || updateSyncResult.hasError() ||
			    deleteSyncResult.hasError())
			{
				// a sync had an error, keep the previously stored sync date
				store.storeSyncDate(store.retrieveSyncDate());
			}
			else
			{
				// Storing the smallest of the three server dates means the next updates and
				// deletions queries start no later than the earliest of them. For example, new
				// items 1000, updates 1005 and deletions 998 store 998.
				minSyncDate = Math.min(syncDate, updateSyncResult.getSyncDate());
				minSyncDate = Math.min(minSyncDate, deleteSyncResult.getSyncDate());
				store.storeSyncDate(minSyncDate);
				
				// On success the new-items result is replaced by one carrying the minimum date and
				// the current newest token.
				result = new CollectionSyncResult(minSyncDate, store.retrieveNewestItemToken());
			}
		}
		else if (!result.hasError())
		{
			// update sync date without fetching updates or deletes
			store.storeSyncDate(syncDate);
		}
		
		log.debug("CollectionSyncController: performSubsequentSync end");
		return result;
	}
	
	public final CollectionSyncResult performDeletionsSync()
	{
		// initialize loop parameters
		int pageSize = store.getPageSize(SyncType.DELETIONS);
		// sync parameters determined by local store
		long syncDate = store.retrieveSyncDate();
		String newestToken = store.retrieveNewestItemToken();
		// run-time values for the loop
		String offsetToken = null;
		long collectionSyncDate = -1;
		CollectionSyncError error = null;
		boolean allCaughtUp = false;
		store.beginPage(SyncType.DELETIONS);
		DeletedCollectionItemsResponse response = null;
		
		do
		{
			try
			{
				if (offsetToken == null)
				{
					// first page of deletions
					response = api.getDeletionsSince(syncDate, newestToken, pageSize);
					// Only the first page sets collectionSyncDate; later pages are checked against
					// that value.
					collectionSyncDate = response.getSyncDate();
				}
				else
				{
					// subsequent pages of deletions
					response = api.getDeletionsPage(syncDate, newestToken, pageSize,
					                                offsetToken);
				}
			}
			catch (Exception e)
			{
				error = new CollectionSyncError("Error fetching collection items.", e);
			}
			if ((error == null) && (collectionSyncDate <= 0))
			{
				error = new CollectionSyncError("No sync date received from server.");
			}
			if (error != null)
			{
				break;
			}
			// we retrieved a page, make sense of it
			List<String> itemTokens = response.getDeletedItems();
			// The loop ends only on an empty page, so there is always one more request after the
			// last non-empty page.
			if (itemTokens.isEmpty())
			{
				allCaughtUp = true; // no items returned means we finished
			}
			else
			{
				// store items
				List<CollectionItem> stubItems =
						CollectionItem.emptyStubs(itemTokens);
				store.onPageReceived(SyncType.DELETIONS, stubItems);
				// request the next page
				offsetToken = itemTokens.get(itemTokens.size() - 1);
			}
		} while (!allCaughtUp && Login.getInstance().isLoggedIn());
		
		if (error == null)
		{
			store.onSyncCompleted(SyncType.DELETIONS);
			observable.notifyObservers(new SyncStateEvent(SyncType.DELETIONS));
		}
		else
		{
			store.logSyncError(SyncType.DELETIONS, error);
		}
		// The newest token is returned unchanged; this sync never moves it.
		return new CollectionSyncResult(collectionSyncDate, newestToken, error);
	}
	
	@Override
	public void update(Observable observable,
	                   Object eventData)
	{
		// A session start lifts the pause. A full sync is restarted if one was interrupted, left
		// a resume point, or was requested while paused.
		if (eventData instanceof Configuration.GuestSession)
		{
			log.debug("CollectionSyncController: session start, resuming sync");
			
			boolean resumeFullSync = backgrounded || (store.retrieveOldestItemToken() != null);
			if (paused && fullSyncInProgress && !backgrounded)
			{
				// requested while paused, so no task holds the flag
				fullSyncInProgress = false;
				resumeFullSync = true;
			}
			backgrounded = false;
			paused = false;
			if (resumeFullSync)
			{
				log.debug("CollectionSyncController: session start, resuming fullSync");
				startFullSyncAsync(null, false);
			}
		}
		else if (eventData instanceof Configuration.AuthSession)
		{
			log.debug("CollectionSyncController: session end, pausing all syncs");
			// backgrounded is set only while a full sync is flagged. A running performFullSync
			// loop then saves its position and returns before its next request.
			if (fullSyncInProgress)
			{
				backgrounded = true;
			}
			
			paused = true;
		}
	}
	
	/**
	 * Perform a "subsequent" sync (which fetches new items)
	 *
	 * @return a CollectionSyncResult
	 */
	public final CollectionSyncResult performNewItemsSync()
	{
		log.debug("CollectionSyncController: syncNewItems start");
		
		CollectionInfoResponse page = null;
		List<CollectionItem> allItems;
		CollectionSyncError error = null;
		boolean gotToItem = false;
		long syncDate = -1;
		String oldestToken = null;
		String newNewestToken = null;
		
		int firstPageSize = store.getDefaultPageSize(SyncType.NEW);
		int subsequentPageSize = store.getPageSize(SyncType.NEW);
		// The stored newest token is the stop marker. If it is null, nothing matches and fetching
		// runs until a page yields no items.
		String currentNewestToken = store.retrieveNewestItemToken();
		
		store.beginPage(SyncType.NEW);
		
		// we'll attempt to fetch until we reach the last item we have stored (i.e. the "synced" item), when
		// we encounter an error, or when the user is logged out
		do
		{
			try
			{
				if (oldestToken == null)
				{
					// retrieve the first page of newest items
					page = api.getCollectionPage(firstPageSize);
					syncDate = page.getSyncDate();
				}
				else
				{
					// retrieve all subsequent pages of newest items
					page = api.getCollectionPageWithOffset(subsequentPageSize, oldestToken);
				}
			}
			catch (Exception e)
			{
				error = new CollectionSyncError("Error fetching collection items.", e);
			}
			
			if ((error == null) && (syncDate <= 0))
			{
				error = new CollectionSyncError("No sync date received from server.");
			}
			if (error != null)
			{
				break;
			}
			
			if (page == null)
			{
				break;
			}
			
			allItems = page.getItems();
			if (allItems != null)
			{
				List<CollectionItem> filteredItems = new ArrayList<>(allItems.size());
				for (CollectionItem item : allItems)
				{
					String token = item.getToken();
					// Items are newest first, so everything before the stored newest item is new.
					// Reaching it ends both this page and the loop.
					if (token.equals(currentNewestToken))
					{
						gotToItem = true;
						break;
					}
					filteredItems.add(item);
				}
				// An empty filtered list means the page was empty or began with the already-stored
				// item; either way the loop stops.
				if (filteredItems.isEmpty())
				{
					gotToItem = true;
				}
				else
				{
					// first pass, set the newest token
					if (null == newNewestToken)
					{
						newNewestToken = filteredItems.get(0).getToken();
					}
					// next pass, set the oldest token
					oldestToken = filteredItems.get(filteredItems.size() - 1).getToken();
					store.onPageReceived(SyncType.NEW, filteredItems);
				}
			}
			else
			{
				error = new CollectionSyncError("Collection sync items response was 'null'.");
				break;
			}
		} while (!gotToItem && Login.getInstance().isLoggedIn());
		if (error != null)
		{
			store.logSyncError(SyncType.NEW, error);
		}
		else
		{
			if (null != newNewestToken)
			{
				// The newest token moves only when new items arrived; otherwise the stored one
				// stays.
				store.storeNewestItemToken(newNewestToken);
			}
			store.onSyncCompleted(SyncType.NEW);
			observable.notifyObservers(new SyncStateEvent(SyncType.NEW));
		}
		log.debug("CollectionSyncController: syncNewItems end");
		
		return new CollectionSyncResult(syncDate, newNewestToken, error);
	}
	
	public final CollectionSyncResult performUpdatesSync()
	{
		// initialize loop parameters
		int pageSize = store.getPageSize(SyncType.UPDATES);
		// sync parameters determined by local store
		long syncDate = store.retrieveSyncDate();
		String newestToken = store.retrieveNewestItemToken();
		// run-time values for the loop
		long collectionSyncDate;
		CollectionSyncError error = null;
		UpdatedCollectionItemsResponse response = null;
		
		store.beginPage(SyncType.UPDATES);
		
		// first page of updates
		try
		{
			// fetch the first page of updated item tokens
			response = api.getUpdatesPage(syncDate, newestToken, pageSize);
		}
		catch (Exception e)
		{
			error = new CollectionSyncError("Error fetching collection items.", e);
		}
		
		if (error == null)
		{
			// got the first page of updates
			List<String> updates = response.getUpdatedItems();
			collectionSyncDate = response.getSyncDate();
			
			if (collectionSyncDate <= 0)
			{
				error = new CollectionSyncError("No sync date received from server.");
			}
			
			try
			{
				// Each pass turns update tokens into full items, stores them, then asks for the
				// next token page. The loop ends on an empty token page, an error, or logout.
				while ((error == null) && (!updates.isEmpty()) && Login.getInstance().isLoggedIn())
				{
					// fetch the full items for the updated tokens
					List<CollectionItem> items = api.getItemsByTokensLite(updates).getItems();
					
					if (items == null)
					{
						error = new CollectionSyncError("Collection sync items response was 'null'.");
						break;
					}
					// the next page of updates is offset by the last item's token
					CollectionItem last = items.get(items.size() - 1);
					String itemOffset = last.getToken();
					store.onPageReceived(SyncType.UPDATES, items);
					// get the next page of updated item tokens
					updates = api.getUpdatesWithOffset(syncDate, newestToken, pageSize, itemOffset)
							.getUpdatedItems();
				}
			}
			catch (Exception e)
			{
				error = new CollectionSyncError("Error fetching collection items.", e);
			}
		}
		else
		{
			// -1 marks that no server date was obtained.
			collectionSyncDate = -1;
		}
		if (error != null)
		{
			store.logSyncError(SyncType.UPDATES, error);
		}
		else
		{
			store.onSyncCompleted(SyncType.UPDATES);
			observable.notifyObservers(new SyncStateEvent(SyncType.UPDATES));
		}
		
		return new CollectionSyncResult(collectionSyncDate, newestToken, error);
	}
	
	public void checkForUpdates()
	{
		startUpdate(null);
	}
	
	public void startUpdate(final UpdateCallback callback)
	{
		if (paused)
		{
			if (null != callback)
			{
				callback.onError(new CollectionSyncError(
						"Attempted full sync while one is in progress."));
			}
			return;
		}
		// An update may run alongside a full sync only when the store already has a newest item
		// token.
		if (fullSyncInProgress && (store.retrieveNewestItemToken() == null))
		{
			log.debug("CollectionSyncController: skipping update, a full sync is in progress");
			if (null != callback)
			{
				callback.onError(new CollectionSyncError(
						"Attempted full sync while one is in progress."));
			}
			return;
		}
		// The oldest token is cleared first, so the restarted full sync begins from the newest
		// page rather than resuming. It refetches over the items already stored.
		if (!fullSyncInProgress && (store.retrieveOldestItemToken() != null))
		{
			log.debug("CollectionSyncController: reverting update to a full sync, " +
			          "since we appear to have an incomplete full sync");
			// a full sync was left unfinished; start a new one to finish it
			store.storeOldestItemToken(null);
			startFullSyncAsync(null, false);
			if (null != callback)
			{
				callback.onError(new CollectionSyncError(
						"Attempted full sync while one is in progress."));
			}
			return;
		}
		if (!updateInProgress)
		{
			log.debug("CollectionSyncController: claiming update state");
			// Claimed before the task runs and cleared in onPostExecute.
			updateInProgress = true;
			(new AsyncRequestTask<CollectionSyncResult>()
			{
				@Override
				public CollectionSyncResult doInBackground()
				{
					return performSubsequentSync();
				}
				
				@Override
				public void onPostExecute(CollectionSyncResult result)
				{
					log.debug("CollectionSyncController: update onPostExecute clearing " +
					          "update state");
					updateInProgress = false;
					if (callback != null)
					{
						// An exception recorded by the task wins over the result's own error. A
						// null error reports success.
						Throwable error = mThrowable;
						if ((error == null) && (result != null))
						{
							error = result.getError();
						}
						callback.onError(error);
					}
				}
			}).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		else
		{
			log.debug("CollectionSyncController: skipping update, already in progress");
			if (null != callback)
			{
				callback.onError(new CollectionSyncError(
						"Attempted full sync while one is in progress."));
			}
		}
	}
	
	public void fetchItemAsync(final String talreviaToken,
	                           final ItemCallback callback)
	{
		(new AsyncRequestTask<CollectionItem>()
		{
			@Override
			public CollectionItem doInBackground()
			{
				store.beginPage(SyncType.INDIVIDUAL_UPDATE);
				
				CollectionInfoResponse page = null;
				List<CollectionItem> items;
				CollectionItem firstItem = null;
				CollectionSyncError error = null;
				long syncDate = -1;
				
				try
				{
					// The first character is the type and the rest is parsed as a long, so "a123"
					// gives "a" and 123. Too-short or non-numeric tokens throw and end up as the
					// generic fetch error.
					String talreviaType = talreviaToken.substring(0, 1);
					long talreviaId = Long.parseLong(talreviaToken.substring(1));
					page = api.getCollectionForTalrevia(talreviaType, talreviaId);
					syncDate = page.getSyncDate();
					items = page.getItems();
					if (items == null)
					{
						error = new CollectionSyncError(
								"Collection sync items response was 'null'.");
					}
					else
					{
						// Only the first item is stored and returned. An empty list makes get(0)
						// throw, which the generic handler below catches.
						firstItem = items.get(0);
						store.onPageReceived(SyncType.INDIVIDUAL_UPDATE,
						                     Collections.singletonList(firstItem));
					}
				}
				catch (UnknownHostException e)
				{
					error = new CollectionSyncError("offline", e);
				}
				catch (Exception e)
				{
					error = new CollectionSyncError("Error fetching collection items.", e);
				}
				
				if ((syncDate <= 0) && (error == null))
				{
					error = new CollectionSyncError("No sync date received from server.");
				}
				
				if (error != null)
				{
					mThrowable = error;
					store.logSyncError(SyncType.INDIVIDUAL_UPDATE, error);
				}
				else
				{
					store.onSyncCompleted(SyncType.INDIVIDUAL_UPDATE);
					observable.notifyObservers(
							new SyncStateEvent(SyncType.INDIVIDUAL_UPDATE));
				}
				
				return firstItem;
			}
			
			@Override
			public void onPostExecute(CollectionItem item)
			{
				if (callback != null)
				{
					callback.onItemResult(item, mThrowable);
				}
			}
		}).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Runs a full sync on the calling thread (a worker's), clearing the local store first.
	 *
	 * @throws CollectionSyncError the sync's error
	 */
	public void initialSync() throws CollectionSyncError
	{
		CollectionSyncResult result = performFullSync(null, true);
		if (result.hasError())
		{
			throw result.getError();
		}
	}
	
	/**
	 * Syncs the new, updated and deleted items since the last sync on the calling thread.
	 *
	 * @throws CollectionSyncError the sync's error
	 */
	public void resync() throws CollectionSyncError
	{
		CollectionSyncResult result = performSubsequentSync();
		if (result.hasError())
		{
			throw result.getError();
		}
	}
}
