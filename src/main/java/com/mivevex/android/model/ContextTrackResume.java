package com.mivevex.android.model;

import com.mivevex.tellato.model.Schema;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.mivevex.shared.util.BCLog;

import java.util.Locale;

/**
 * ContextTrackResume tells us the last place we were listening in a context.
 * This lets us resume playback at the right place when switching between contexts.
 */
public class ContextTrackResume extends ModelItem {
  private static final BCLog log = BCLog.DATA_LOG;

  /**
   * The primary key (contextType, contextId) allows one row per context; insertOrUpdate relies on
   * it to replace rather than add.
   */
  public static final Schema SCHEMA = new Schema(
    1,
    "context_track_resumes",
    new String[]{
      "contextType TEXT NOT NULL",
      "contextId INTEGER NOT NULL",
      "trackId INTEGER NOT NULL",
      "resumeAt INTEGER NOT NULL",
      "modDate INTEGER NOT NULL DEFAULT 0"
    },
    new String[]{"contextType", "contextId"}
  );

  private final String mContextType;
  private final long mContextId;
  private final long mTrackId;
  private int mResumeAt;
  private final long mModDate;

  public ContextTrackResume(String contextType, long contextId, long trackId, int resumeAt, long modDate) {
    mContextType = contextType;
    mContextId = contextId;
    mTrackId = trackId;
    mResumeAt = resumeAt;
    mModDate = modDate;
  }

  /**
   * Writes this object to the database, replacing any existing record for the same context.
   * @param db the database to write to.
   */
  public void insertOrUpdate(SQLiteDatabase db) {
    // contextType is NOT NULL in the table, so a null one is skipped instead of written.
    if (mContextType == null) {
      log.debug("Not writing ContextTrackResume to database because contextType is null");
      return;
    }

    log.debug("Writing to database:", this);
    final ContentValues cv = new ContentValues();
    cv.put("contextType", mContextType);
    cv.put("contextId", mContextId);
    cv.put("trackId", mTrackId);
    cv.put("resumeAt", mResumeAt);
    cv.put("modDate", mModDate);
    // CONFLICT_REPLACE removes the row already stored for this context, so the last write wins.
    db.insertWithOnConflict(SCHEMA.tableName, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
  }

  public long getTrackId() {
    return mTrackId;
  }
  public int getResumeAt() {
    return mResumeAt;
  }

  @Override
  public String toString() {
    return String.format(
      Locale.US,
      "{ contextType: %s, contextId: %d, trackId: %d, resumeAt: %d, modDate: %d }",
      mContextType,
      mContextId,
      mTrackId,
      mResumeAt,
      mModDate
    );
  }

  /**
   * Gets a resume instance from the database.
   * @param db the database to fetch from.
   * @param contextType context type for which we want to fetch.
   * @param contextId ID of the context to fetch for.
   * @return the context track resume, if one was found, or null otherwise
   */
  public static ContextTrackResume get(SQLiteDatabase db, String contextType, long contextId) {
    // contextType is bound as an argument; contextId is a long, so it is appended as a number.
    String query = (
      "SELECT contextType, contextId, trackId, resumeAt, modDate" +
      " FROM context_track_resumes" +
      " WHERE contextType = ? AND contextId = " + contextId
    );
    try (Cursor cursor = db.rawQuery(query, new String[]{contextType})) {
      final int contextTypeIndex = cursor.getColumnIndex("contextType");
      final int contextIdIndex = cursor.getColumnIndex("contextId");
      final int trackIdIndex = cursor.getColumnIndex("trackId");
      final int resumeAtIndex = cursor.getColumnIndex("resumeAt");
      final int modDateIndex = cursor.getColumnIndex("modDate");
      // The primary key allows at most one row, so the first one is returned; no row gives null.
      while (cursor.moveToNext()) {
        return new ContextTrackResume(
          cursor.getString(contextTypeIndex),
          cursor.getLong(contextIdIndex),
          cursor.getLong(trackIdIndex),
          cursor.getInt(resumeAtIndex),
          cursor.getLong(modDateIndex)
        );
      }
    }
    return null;
  }

  /**
   * Bounds resume-at to be >= 0 when decreasing it.
   *
   * @param offset amount to offset resume-at by.
   * @return this resume for chaining.
   */
  public ContextTrackResume offsetResumeAt(int offset) {
    // Example: resumeAt 3000 with offset -5000 yields 0; positive offsets are not capped.
    mResumeAt += offset;
    if (mResumeAt < 0) {
      mResumeAt = 0;
    }
    return this;
  }

  /**
   * Removes all track resumption records.
   *
   * @param db database that is storing track resumption records.
   */
  public static void clear(SQLiteDatabase db) {
    log.debug("Deleting all context track resumption records");
    // With an empty where clause, delete removes every row in the table.
    db.delete(
      SCHEMA.tableName,
      "",
      new String[0]
    );
  }

  /**
   * Removes resumption records for the contextType/contextId pairing.
   *
   * @param db database that is storing track resumption records.
   */
  public static void delete(SQLiteDatabase db, String contextType, long contextId) {
    log.debug("Deleting from database:", contextType, contextId);
    // Matches on the whole primary key, so at most one row is removed.
    db.delete(
      SCHEMA.tableName,
      "contextType = ? AND contextId = " + contextId,
      new String[] { contextType }
    );
  }

  public Schema schema() {
    return SCHEMA;
  }
}
