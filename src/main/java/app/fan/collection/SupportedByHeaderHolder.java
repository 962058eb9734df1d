/*
 * Builds a header row for a RecyclerView: its title view gets fixed text and 12dp of top padding
 * once, in the constructor, so nothing needs binding later.
 */
package app.fan.collection;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import api.Controllers;

import com.mivevex.android.R;

public class SupportedByHeaderHolder extends RecyclerView.ViewHolder {
	public SupportedByHeaderHolder(View itemView) {
		super(itemView);

		TextView header = (TextView) itemView.findViewById(R.id.title);
		int padding = (int) Controllers.getViewUtils().dpToPx(12);
		View title = itemView.findViewById(R.id.title);
		title.setPadding(0, padding, 0, 0);
		header.setText(R.string.supported_by);
	}
}
