/*
 * Background task that stores the resume details when it is constructed, then hands itself to a
 * CaptureContextCallback through a database write; the callback reads the package-private final
 * fields directly, and the task's result is always null.
 */
package com.mivevex.tellato.model;

import util.AsyncRequestTask;

class CaptureContextTask extends AsyncRequestTask<Void>
{
  public CaptureContextTask( ModelController controller, String contextKey, long ownerId, long trackId, int position )
  {
    this.controller = controller;
    this.contextKey = contextKey;
    this.ownerId = ownerId;
    this.trackId = trackId;
    this.position = position;
  }

  final ModelController controller;
  final String contextKey;
  final long ownerId;
  final long trackId;
  final int position;

  @Override
  public Void doInBackground()
  {
      ModelController.getDatabase().write( new CaptureContextCallback( this ) );
    return null;
  }
}
