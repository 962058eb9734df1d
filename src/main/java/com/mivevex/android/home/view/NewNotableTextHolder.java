/*
 * Shows a new-and-notable story's description as the row's blurb text and keeps the story for
 * getStory.
 */
package com.mivevex.android.home.view;

import android.view.View;
import android.widget.TextView;

import app.feed3.StoryViewHolder;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.mivevex.android.R;
import com.mivevex.tellato.home.data.story.NewNotableStory;
import com.mivevex.tellato.home.data.story.Story;

public class NewNotableTextHolder extends StoryViewHolder {

    @BindView(R.id.blurb)
    TextView mBlurb;

    private Story story;

    public NewNotableTextHolder(View rootView) {
        super(rootView);
        ButterKnife.bind(this, rootView);
    }

    @Override
    public void bind(
            int adapterPosition,
            int positionInContent,
            int numMagpieItemsInSection,
            Story story,
            boolean previousLaunchWasAlbum,
            View.OnClickListener clickListener) {
        this.story = story;
        // bind assumes the story is a NewNotableStory; any other story type fails this cast.
        NewNotableStory newNotableStory = ((NewNotableStory) story);
        mBlurb.setText(newNotableStory.getDescription());
    }

    @Override
    public Story getStory() {
        return story;
    }

}
