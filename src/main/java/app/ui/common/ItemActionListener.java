/*
 * Callback for an action on an item view inside a ButtonGroup.
 */
package app.ui.common;

import android.view.View;

import com.mivevex.android.shared.ui.ButtonGroup;

public interface ItemActionListener {
	void onItemAction(ButtonGroup parent, View itemView);
}
