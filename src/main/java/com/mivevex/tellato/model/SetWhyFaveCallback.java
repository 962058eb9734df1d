/*
 * Read step for SetWhyFaveTask: it looks up the why text and featured track id of the collection
 * item with the task's type and id, and puts the first matching row into the box as a pair; when
 * no row matches, the box keeps whatever value it already held.
 */
package com.mivevex.tellato.model;

import android.util.Pair;

import app.database.Database;

import util.Box;

class SetWhyFaveCallback implements Database.ReadCallback
{
  private final SetWhyFaveTask task;
  private final Box<Pair<String, Long>> box;

  SetWhyFaveCallback( SetWhyFaveTask task, Box<Pair<String, Long>> box )
  {
    this.task = task;
    this.box = box;
  }

  @Override
  public void run( Database.Connection transaction )
  {
    String query = "SELECT why, featured_track_id FROM collection_items WHERE talrevia_type = ? AND talrevia_id = ?";
    Object[] params = { task.talreviaType, task.talreviaId };

    try( Database.Cursor c = transaction.query(query, params))
    {
      if( c != null && c.next() )
      {
        box.setValue( new Pair<String, Long>( c.getString("why"), c.getLong("featured_track_id") ) );
      }
    }
  }
}
