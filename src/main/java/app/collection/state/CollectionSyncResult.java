/*
 * Immutable outcome of one sync pass: the server sync date, the newest item token and an optional
 * error. A non-null error alone marks failure.
 */
package app.collection.state;

import com.mivevex.tellato.collection.data.CollectionItem;
import com.mivevex.tellato.collection.exception.CollectionSyncError;

public class CollectionSyncResult
{
	public final long syncDate;
	public final String syncToken;
	public final CollectionItem item;
	public final String tag;
	public final long priority;
	public final CollectionSyncError error;
	
	/**
	 * Create a sync result that contains only an error status (like a failed sync).
	 *
	 * @param error the sync error
	 */
	public CollectionSyncResult(CollectionSyncError error)
	{
		// An error-only result gets date -1 and a null token.
		this(-1, null, error);
	}
	
	public CollectionSyncError getError()
	{
		return error;
	}
	
	public long getSyncDate()
	{
		return syncDate;
	}
	
	public boolean hasError()
	{
		// Only the error decides this. A result can hold a real date and token yet still fail, as
		// when a full sync breaks partway.
		return error != null;
	}
	
	public CollectionSyncResult(long syncDate,
	                            String syncToken)
	{
		this(syncDate, syncToken, null);
	}
	
	public CollectionSyncResult(long syncDate,
	                            String syncToken,
	                            CollectionSyncError error)
	{
		this.syncDate = syncDate;
		this.syncToken = syncToken;
		this.error = error;
		// Every constructor reaches this one, so these three fields always hold null, " " and -1.
		this.item = null;
		this.tag = " ";
		this.priority = -1;
	}
}
