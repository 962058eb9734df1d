/*
 * Tab descriptor for fan screen pagers. It overrides only getLayoutRes to inflate sub_tab_layout,
 * and both constructors pass their arguments unchanged to TabInfo.
 */
package com.mivevex.android.fan.view;

import android.os.Bundle;
import android.support.annotation.NonNull;

import com.mivevex.android.R;
import com.mivevex.android.widget.viewpager.TabInfo;

public class FanTabInfo extends TabInfo {

    public FanTabInfo(@NonNull CharSequence text, @NonNull Class<?> fragment) {
    super(text, fragment);
  }

  public FanTabInfo(@NonNull CharSequence text, @NonNull Class<?> fragment, @NonNull Bundle fragmentArguments) {
    super(text, fragment, fragmentArguments);
  }

  @Override public int getLayoutRes() {
    return R.layout.sub_tab_layout;
  }
}
