/*
 * Common base for feed card holders: a story is bound through bind and read back through getStory,
 * which each subclass implements.
 */
package app.feed3;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.tellato.home.data.story.Story;

public abstract class StoryViewHolder extends RecyclerView.ViewHolder {

    public StoryViewHolder(View itemView) {
        super(itemView);
    }

    public abstract Story getStory();

    public abstract void bind(int position, int maxPaddingPx, int centerPositionPx, Story story, boolean isFullBleed, View.OnClickListener onClickListener);

}
