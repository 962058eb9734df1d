/*
 * Footer row of the bulk message detail list. Its look comes entirely from its layout resource.
 */
package com.mivevex.android.messaging.view.bulkdetail;

import android.view.View;

import com.mivevex.android.R;

/**
 * LAYOUT is the resource to inflate, and VIEW_TYPE is the id resource that tells this row type
 * apart from the others.
 */
public class FooterHolder extends MessageDetailHolder {
  public static final int LAYOUT = R.layout.bulk_message_detail_footer;
  public static final int VIEW_TYPE = R.id.bulk_message_footer;

  public FooterHolder(View itemView) {
    super(itemView);
  }

  /**
   * Nothing is bound, so a footer shows only what its layout holds.
   */
  @Override
  public void bind(MessageDetailHolder.BindInfo bindInfo) {
    
  }
}
