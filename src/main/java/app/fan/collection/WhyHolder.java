/*
 * Binds a collection item's why text into a TextView, turning its HTML into styled text and
 * setting LinkMovementMethod so links in it respond to taps.
 */
package app.fan.collection;

import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.android.R;
import com.mivevex.android.shared.util.Utils;
import com.mivevex.tellato.fan.data.FanCollectionItem;

public class WhyHolder extends RecyclerView.ViewHolder {
	public WhyHolder(View itemView) {
		super(itemView);
	}

	public void bindWhy(FanCollectionItem item) {
		TextView why = (TextView) itemView.findViewById(R.id.why);
		why.setText(Utils.fromHtml(item.getWhy()));
		why.setMovementMethod(LinkMovementMethod.getInstance());
	}
}
