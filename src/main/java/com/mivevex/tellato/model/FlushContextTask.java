/*
 * Background task that carries a context key and owner id into a FlushContextCallback through a
 * database write, which deletes the matching resume; the task's result is always null.
 */
package com.mivevex.tellato.model;

import util.AsyncRequestTask;

class FlushContextTask extends AsyncRequestTask<Void>
{
  public FlushContextTask( ModelController controller, String contextKey, long ownerId )
  {
    this.controller = controller;
    this.contextKey = contextKey;
    this.ownerId = ownerId;
  }

  final ModelController controller;
  final String contextKey;
  final long ownerId;

  @Override
  public Void doInBackground()
  {
    ModelController.getDatabase().write( new FlushContextCallback( this ) );
    return null;
  }
}
