/*
 * Shows a message story's image at the width its view gets from layout and opens the image full
 * screen on tap. bind stores the story and calls loadImage. loadImage sets the aspect ratio and,
 * if the view has not been measured yet, defers the load to the next pre-draw pass. A tap opens an
 * ImageViewerDialog with that single image.
 */
package com.mivevex.android.messaging.view.feed;

import android.view.View;
import android.view.ViewTreeObserver;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.mivevex.android.R;
import com.mivevex.android.home.view.StoryViewHolder;
import com.mivevex.android.imager.model.Image;
import com.mivevex.android.widget.AspectRatioImageView;
import com.mivevex.android.widget.ImageViewerDialog;
import com.mivevex.tellato.home.data.story.Story;
import com.mivevex.tellato.messaging.data.DeprecatedMessageStory;

/**
 * Shows the image attached to a message story
 */
public class MessageImageHolder extends StoryViewHolder {
    @BindView(R.id.image) AspectRatioImageView mImageView;
    @BindView(R.id.subscriptionMessageStory_message_container) View mContainer;

    private DeprecatedMessageStory story;

    public MessageImageHolder(View view) {
        super(view);
        ButterKnife.bind(this, view);
    }

    @Override
    public void bind(int position, int columns, int storyCount, Story s, boolean showDetails, View.OnClickListener listener) {
        story = (DeprecatedMessageStory) s;

        loadImage();
    }
    
    @Override
    public Story getStory() {
        return story;
    }

    void loadImage() {
        mImageView.setAspectRatio(story.getMessageImageAspect());
        if (mImageView.getWidth() == 0) {
            // wait for layout so the image can be loaded at the view's width
            mImageView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    // The listener removes itself first so it runs only once. loadImage then finds
                    // a nonzero width, or registers a new listener if the width is still 0.
                    // Returning true lets the draw go ahead.
                    mImageView.getViewTreeObserver().removeOnPreDrawListener(this);
                    loadImage();
                    return true;
                }
            });
        }
        else {
            Image.loadMessageImageInto(mImageView, story.getMessageImageId(), mImageView.getWidth());
        }
    }

    @OnClick(R.id.image) void onImageClicked(View view) {
        Long imageId = story.getMessageImageId(); 
        // A null id makes the tap do nothing; otherwise the id would be unboxed into the array
        // below.
        if (imageId == null) {
            return;
        }
        
        ImageViewerDialog dialog = new ImageViewerDialog(view.getContext(), new long[] { imageId }, false, imageId);
        dialog.show();
    }
}
