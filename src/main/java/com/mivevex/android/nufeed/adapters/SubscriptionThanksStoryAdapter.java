/*
 * Shows a subscription-thanks story as three fixed rows: the header at 0, the message at 1 and the
 * footer at 2. The constructor sets the positions once and they never change. getItemViewType maps
 * a position to its row kind, and getView passes it to a render method that inflates a layout or
 * rebinds a recycled one.
 */
package com.mivevex.android.nufeed.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mivevex.android.R;
import com.mivevex.android.model.feed.SubscriptionThanksFeedStory;
import com.mivevex.android.nufeed.views.AdapterViewTypes;
import com.mivevex.android.nufeed.views.BubbleHeaderViewHolder;
import com.mivevex.android.nufeed.views.SubscriptionThanksFooterHolder;
import com.mivevex.android.nufeed.views.SubscriptionThanksMessageHolder;
import com.mivevex.android.widget.list.AdapterItem;
import com.mivevex.android.widget.list.AdapterItemAdapter;

import java.util.ArrayList;
import java.util.Collection;

public class SubscriptionThanksStoryAdapter extends AdapterItemAdapter {

	/**
	 * Row kinds this adapter can produce.
	 */
	private static final ArrayList<Integer> sViewTypes = new ArrayList<>();
	static {
		sViewTypes.add(AdapterViewTypes.BUBBLE_HEADER_VIEW);
		sViewTypes.add(AdapterViewTypes.SUBSCRIPTION_THANKS_MESSAGE);
		sViewTypes.add(AdapterViewTypes.SUBSCRIPTION_THANKS_FOOTER);
	}

	/**
	 * Fixed row positions, set only in the constructor.
	 */
	private int mHeaderIndex;
	private int mMessageIndex;
	private int mFooterIndex;

	private int mCount;
	private final SubscriptionThanksFeedStory mStory;

	public SubscriptionThanksStoryAdapter(Context applicationContext, AdapterItem item) {
		super(applicationContext, item);
		mStory = (SubscriptionThanksFeedStory) item;

		// Each row takes the next value of mCount, which ends at 3 and is returned as the row
		// count.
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
		// A position outside 0 to 2 gives type -1, which no case handles, so getView returns null.
		int viewType = getItemViewType(position);
		View view = null;
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());

		switch (viewType) {
			case AdapterViewTypes.BUBBLE_HEADER_VIEW:
				view = renderHeaderView(inflater, convertView, parent);
				break;
			case AdapterViewTypes.SUBSCRIPTION_THANKS_MESSAGE:
				view = renderMessageView(inflater, convertView, parent);
				break;
			case AdapterViewTypes.SUBSCRIPTION_THANKS_FOOTER:
				view = renderFooterView(inflater, convertView, parent);
				break;
		}

		return view;
	}

	private View renderHeaderView(LayoutInflater inflater, View convertView, ViewGroup parent) {

		// A new view gets its holder stored in the tag. A recycled view of this type already
		// carries that holder, and setStory rebinds it on every call.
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
		// Positions other than the three fixed ones map to -1.
		return (position == mHeaderIndex ? AdapterViewTypes.BUBBLE_HEADER_VIEW :
				position == mMessageIndex ? AdapterViewTypes.SUBSCRIPTION_THANKS_MESSAGE :
						position == mFooterIndex ? AdapterViewTypes.SUBSCRIPTION_THANKS_FOOTER : -1);
	}

	@Override
	public void destroy() {

	}
}
