package com.mivevex.android.nufeed.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mivevex.android.R;
import com.mivevex.android.model.feed.SubscriptionThanksFeedStory;
import com.mivevex.android.nufeed.views.BubbleHeaderViewHolder;
import com.mivevex.android.nufeed.views.SubscriptionThanksFooterHolder;
import com.mivevex.android.nufeed.views.SubscriptionThanksMessageHolder;
import com.mivevex.android.widget.list.AdapterItem;
import com.mivevex.android.widget.list.AdapterItemAdapter;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Adapter for subscription thanks stories. It always has three fixed rows: header, message and
 * footer.
 */
public class SubscriptionThanksStoryAdapter extends AdapterItemAdapter {

	/**
	 * Must include every id getItemViewType returns, except -1, and the ids must match the getView
	 * switch cases.
	 */
	private static final ArrayList<Integer> sViewTypes = new ArrayList<>();
	static {
		sViewTypes.add(1);
		sViewTypes.add(6);
		sViewTypes.add(13);
	}

	private int mHeaderIndex;
	private int mMessageIndex;
	private int mFooterIndex;

	private int mCount;
	private final SubscriptionThanksFeedStory mStory;

	public SubscriptionThanksStoryAdapter(Context applicationContext, AdapterItem item) {
		super(applicationContext, item);
		mStory = (SubscriptionThanksFeedStory) item;

		// Positions never change after construction. Header is 0, message is 1, footer is 2, and
		// the count is 3.
		mCount = 0;
		mHeaderIndex = mCount++;
		mMessageIndex = mCount++;
		mFooterIndex = mCount++;
	}

	public static Collection<Integer> getViewTypes() { return sViewTypes; }

	@Override
	public int getCount() { return mCount; }

	@Override
	public Object getItem(int position) { return mStory; }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int viewType = getItemViewType(position);
		View view = null;
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());

		switch (viewType) {
			case 1:
				view = renderHeaderView(inflater, convertView, parent);
				break;
			case 6:
				view = renderMessageView(inflater, convertView, parent);
				break;
			case 13:
				view = renderFooterView(inflater, convertView, parent);
				break;
		}

		return view;
	}

	private View renderHeaderView(LayoutInflater inflater, View convertView, ViewGroup parent) {

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.nufeed_bubble_header_view, parent, false);

			BubbleHeaderViewHolder holder = new BubbleHeaderViewHolder(convertView, mStory);
			holder.setStory(mStory);
			convertView.setTag(holder);
		}
		else {
			BubbleHeaderViewHolder holder = (BubbleHeaderViewHolder) convertView.getTag();
			holder.setStory(mStory);
		}

		return convertView;
	}

	private View renderMessageView(LayoutInflater inflater, View convertView, ViewGroup parent) {

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.feed_subscription_thanks, parent, false);

			SubscriptionThanksMessageHolder holder = new SubscriptionThanksMessageHolder(convertView, mStory);
			holder.setStory(mStory);
			convertView.setTag(holder);
		}
		else {
			SubscriptionThanksMessageHolder holder = (SubscriptionThanksMessageHolder) convertView.getTag();
			holder.setStory(mStory);
		}

		return convertView;
	}

	private View renderFooterView(LayoutInflater inflater, View convertView, ViewGroup parent) {

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.feed_subscription_thanks_footer, parent, false);

			SubscriptionThanksFooterHolder holder = new SubscriptionThanksFooterHolder(convertView, mStory);
			holder.setStory(mStory);
			convertView.setTag(holder);
		}
		else {
			SubscriptionThanksFooterHolder holder = (SubscriptionThanksFooterHolder) convertView.getTag();
			holder.setStory(mStory);
		}

		return convertView;
	}

	@Override
	public int getItemViewType(int position) {
		// Positions outside 0..2 give -1, which getView does not render.
		return (position == mHeaderIndex ? 1 :
				position == mMessageIndex ? 6 :
						position == mFooterIndex ? 13 : -1);
	}

	@Override
	public void destroy() {

	}
}
