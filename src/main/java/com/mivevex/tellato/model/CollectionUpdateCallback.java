package com.mivevex.tellato.model;

import database.Database;

import app.database.tables.NonOwnedTrackPlaysTable;

class CollectionUpdateCallback implements Database.TransactionCallback
{
  private final CollectionUpdateTask task;
  CollectionUpdateCallback( CollectionUpdateTask task )
  {
    this.task = task;
  }

  @Override
  public void run( Database.Transaction transaction, Database.Result result )
  {
    // Records one play, with its timestamp and play source, inside the caller's transaction.
    NonOwnedTrackPlaysTable.recordPlay( transaction, this.task.userId, this.task.trackId, this.task.playedAt, this.task.playSource );
  }
}
