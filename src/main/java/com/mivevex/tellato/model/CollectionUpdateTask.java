/*
 * Background task that keeps the play details in package-private fields and, when run, passes
 * itself to a CollectionUpdateCallback through a database write, where those fields are read; the
 * task's result is always null.
 */
package com.mivevex.tellato.model;

import util.AsyncRequestTask;

class CollectionUpdateTask extends AsyncRequestTask<Void>
{
  public CollectionUpdateTask( ModelController controller, final String userId, final long trackId, final long playedAt, final String playSource )
  {
    this.controller = controller;
    this.userId = userId;
    this.trackId = trackId;
    this.playedAt = playedAt;
    this.playSource = playSource;
  }

  private final ModelController controller;
  final String userId;
  final long trackId;
  final long playedAt;
  final String playSource;

  @Override
  public Void doInBackground()
  {
    ModelController.getDatabase().write( new CollectionUpdateCallback( this ) );
    return null;
  }
}
