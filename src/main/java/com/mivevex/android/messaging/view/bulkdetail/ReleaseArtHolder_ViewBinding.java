/*
 * Binds the art image view into the ReleaseArtHolder and makes the whole row view the tap target,
 * forwarding debounced taps to onArtClick. unbind clears both once and throws on a second call.
 */
package com.mivevex.android.messaging.view.bulkdetail;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;

import com.mivevex.android.R;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class ReleaseArtHolder_ViewBinding implements Unbinder
{
  private ReleaseArtHolder target;

  private View containerView;

  public ReleaseArtHolder_ViewBinding(final ReleaseArtHolder target, View source)
  {
    this.target = target;

    target.mArtView = Utils.findRequiredViewAsType(source, R.id.talrevia_art, "field 'mArtView'", ImageView.class);

    // The root view itself is kept, since it, not a child view, holds the listener that unbind
    // must clear.
    containerView = source;
    source.setOnClickListener(new DebouncingOnClickListener()
    {
      @Override
      public void doClick(View v)
      {
        target.onArtClick(v);
      }
    });
  }

  @Override
  public void unbind()
  {
    ReleaseArtHolder target = this.target;
    if (target == null) {
      throw new IllegalStateException("Bindings already cleared.");
    }
    this.target = null;

    target.mArtView = null;

    containerView.setOnClickListener(null);
    containerView = null;
  }
}
