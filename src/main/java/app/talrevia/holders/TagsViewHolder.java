/*
 * Fills a TagsLayout with tags and a tap event name, and when MonkeyMode picks this row it clicks
 * one of the layout's children at random.
 */
package app.talrevia.holders;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.android.R;
import com.mivevex.android.widget.TagsLayout;
import com.mivevex.tellato.discover.data.Tag;

import app.monkey.MonkeyHandler;
import app.monkey.MonkeyMode;

import java.util.List;

/**
 * Row showing a talrevia's tags. Monkey events tap one tag at random.
 */
public class TagsViewHolder extends RecyclerView.ViewHolder implements MonkeyHandler {
  public TagsViewHolder(@NonNull View itemView) {
    super(itemView);
  }

  public void setTags(List<Tag> tags, String tapEvent) {
    itemView.setVisibility(View.VISIBLE);

    TagsLayout tagsLayout = itemView.findViewById(R.id.tags_layout);
    tagsLayout.setTags(tags);
    tagsLayout.setTapEvent(tapEvent);
  }

  @Override
  public void onMonkeyEvent(MonkeyMode monkeyMode) {
    TagsLayout tagsLayout = itemView.findViewById(R.id.tags_layout);
    // nextRandomInt returns an index from 0 up to the child count minus one; with four tags,
    // children 0 to 3.
    View childToClick = tagsLayout.getChildAt(monkeyMode.nextRandomInt(tagsLayout.getChildCount()));
    childToClick.performClick();
  }
}
