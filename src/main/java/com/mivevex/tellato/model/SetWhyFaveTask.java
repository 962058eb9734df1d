/*
 * Changes a collection item's why text and featured track in the local database first, then syncs
 * the change to the server through an HttpRequest. The values read before the change are kept so
 * that, if the request throws, the local row is set back to them and the exception is stored.
 * onPostExecute then reports either onError with that exception or onSuccess to the callback.
 */
package com.mivevex.tellato.model;

import app.collection.state.CollectionApi;

import app.download.HttpRequest;

import android.util.Pair;

import util.AsyncRequestTask;
import util.Box;

class SetWhyFaveTask extends AsyncRequestTask<Void>
{
  final String talreviaType;
  final long talreviaId;
  private final ModelController controller;
  private final String why;
  private final Long featuredTrackId;
  private final ModelController.ModelCallback callback;

  public SetWhyFaveTask( ModelController controller, String talreviaType, long talreviaId, String why, Long featuredTrackId, ModelController.ModelCallback callback )
  {
    this.controller = controller;
    this.talreviaType = talreviaType;
    this.talreviaId = talreviaId;
    this.why = why;
    this.featuredTrackId = featuredTrackId;
    this.callback = callback;
  }

  @Override
  public Void doInBackground()
  {
    // Starts as a pair of nulls, so if no row is found the rollback writes null why and featured
    // track values.
    Box<Pair<String, Long>> originalState = new Box<>( new Pair<>(null, null) );

    // Must run before updateWhyFave so the box holds the pre-change values for the rollback below.
    ModelController.getDatabase().rawRead( new SetWhyFaveCallback( this, originalState ));

    ModelController.getLog( controller ).debug( "setCollectionItemWhyFave with", this.talreviaType, this.talreviaId, this.why, this.featuredTrackId );

    controller.updateWhyFave( this.talreviaType, this.talreviaId, this.why, this.featuredTrackId );
    HttpRequest syncDetailsRequest = CollectionApi.getInstance().syncSupporterDetails(this.talreviaType, this.talreviaId, this.why, this.featuredTrackId);
    try
    {
      syncDetailsRequest.call();
    }
    catch ( Exception e )
    {
      ModelController.getLog(this.controller).error( "setCollectionItemWhyFave failed with", e );
      // Kept in the task so that onPostExecute can tell failure from success and pass the
      // exception to callback.onError.
      this.mThrowable = e;

      // restore the values stored before the change
      Pair<String, Long> prevState = originalState.getValue();
      if( prevState != null )
      {
        controller.updateWhyFave( this.talreviaType, this.talreviaId, prevState.first, prevState.second );
      }
    }
    return null;
  }

  @Override
  public void onPostExecute( Void result )
  {
    if( this.mThrowable != null )
    {
      this.callback.onError( this.mThrowable );
    }
    else
    {
      this.callback.onSuccess();
    }

  }

}
