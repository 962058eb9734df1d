package com.mivevex.android.monkey.view;

import com.mivevex.android.monkey.MonkeyController;

/** An interface that should be implemented by all {@link androidx.recyclerview.widget.RecyclerView.ViewHolder} implementors
 *  that represent UI for visiting with the monkey
 */
public interface MonkeyableHolder extends MonkeyController.IMonkeyHandler {}
