/*
 * Write step for CaptureContextTask: inside the database write transaction it saves the task's
 * resume position for its context key, owner and track, then logs the same values at debug level.
 */
package com.mivevex.tellato.model;

import app.database.Database;

import app.database.tables.ContextTrackResumesTable;

class CaptureContextCallback implements Database.WriteCallback
{
  private final CaptureContextTask task;
  CaptureContextCallback( CaptureContextTask task )
  {
    this.task = task;
  }

  @Override
  public void run( Database.Connection transaction, Database.TransactionControl result )
  {
    ContextTrackResumesTable.saveResume( transaction, this.task.contextKey, this.task.ownerId, this.task.trackId, this.task.position );
    ModelController.getLog( this.task.controller ).debug( "ContextResume: capturing", this.task.contextKey, this.task.ownerId, this.task.trackId, this.task.position );
  }
}
