/*
 * Write step for FlushContextTask: inside the write transaction it deletes the stored resume for
 * the task's context key and owner, then logs both values at debug level.
 */
package com.mivevex.tellato.model;

import app.database.Database;

import app.database.tables.ContextTrackResumesTable;

class FlushContextCallback implements Database.WriteCallback
{
  private final FlushContextTask task;
  FlushContextCallback( FlushContextTask task )
  {
    this.task = task;
  }

  @Override
  public void run( Database.Connection transaction, Database.TransactionControl result )
  {
    ContextTrackResumesTable.deleteResume( transaction, this.task.contextKey, this.task.ownerId );
    ModelController.getLog( this.task.controller ).debug( "ContextResume: flushing", this.task.contextKey, this.task.ownerId );
  }
}
