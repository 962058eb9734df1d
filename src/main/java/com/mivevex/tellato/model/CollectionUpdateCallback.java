/*
 * Write step for CollectionUpdateTask that records one play of a track by a user, with the time it
 * was played and its source, in the non-owned track plays table.
 */
package com.mivevex.tellato.model;

import app.database.Database;

import app.database.tables.NonOwnedTrackPlaysTable;

class CollectionUpdateCallback implements Database.WriteCallback
{
  private final CollectionUpdateTask task;
  CollectionUpdateCallback( CollectionUpdateTask task )
  {
    this.task = task;
  }

  @Override
  public void run( Database.Connection transaction, Database.TransactionControl result )
  {
    NonOwnedTrackPlaysTable.recordPlay( transaction, this.task.userId, this.task.trackId, this.task.playedAt, this.task.playSource );
  }
}
