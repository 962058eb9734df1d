/*
 * Shows suggested fans in a RecyclerView, using the list it was given as its only data. Each bind
 * marks that suggestion as viewed with the home controller and records a stats event, so every
 * rebind of a row reports it again. Only position 0 receives the first-item padding. Holders
 * receive this adapter when they are created.
 */
package com.mivevex.android.home;

import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.mivevex.android.R;
import com.mivevex.android.home.view.FanSuggestionHolder;
import com.mivevex.tellato.home.data.SuggestedFan;
import com.mivevex.generated.Controllers;

import java.util.List;

public class FanSuggestionsAdapter extends RecyclerView.Adapter<FanSuggestionHolder> {

  private final List<SuggestedFan> mSuggestions;
  private final int mFirstItemPaddingDp;

  public FanSuggestionsAdapter(List<SuggestedFan> suggestions, int firstItemPaddingDp){
    mSuggestions = suggestions;
    mFirstItemPaddingDp = firstItemPaddingDp;
  }

  @Override
  public FanSuggestionHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    LayoutInflater inf = LayoutInflater.from(parent.getContext());
    return new FanSuggestionHolder(inf.inflate(R.layout.home_fan_suggestion, parent, false), this);
  }

  @Override
  public int getItemViewType(int position) {
    // Every row shares one view type, so all holders are interchangeable in a recycled-view pool.
    return R.id.feed_fan_suggestions_adapter_item;
  }

  @Override
  public void onBindViewHolder(FanSuggestionHolder holder, int position) {
    SuggestedFan sugg = mSuggestions.get(position);
    Controllers.home().markSuggestionAsViewed(sugg);
    Controllers.stats().recordEvent("feed_sf_view");
    holder.setFanSuggestion(sugg, position == 0, mFirstItemPaddingDp);
  }

  @Override
  public int getItemCount() {
    return mSuggestions.size();
  }

  public void removeSuggestion(SuggestedFan suggestion){
    // The index is read before removal because notifyItemRemoved needs the old position. Removal
    // changes the caller's list, since the adapter keeps no copy.
    int index = mSuggestions.indexOf(suggestion);
    mSuggestions.remove(suggestion);
    notifyItemRemoved(index);
  }
}
