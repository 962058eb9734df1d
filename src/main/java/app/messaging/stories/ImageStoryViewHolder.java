/*
 * Shows a message story's image at the story's aspect ratio and opens it in a gallery dialog when
 * tapped. bind stores the story and calls loadImage, which needs the view's width. If the view has
 * not been laid out yet, loadImage waits for the next pre-draw pass and tries again.
 */
package app.messaging.stories;

import android.view.View;
import android.view.ViewTreeObserver;

import com.mivevex.android.R;
import com.mivevex.android.imager.model.Image;
import com.mivevex.android.widget.AspectRatioImageView;
import com.mivevex.tellato.home.data.story.Story;
import com.mivevex.tellato.messaging.data.DeprecatedMessageStory;

import app.feed3.StoryViewHolder;
import app.ui.base.GalleryDialog;

public class ImageStoryViewHolder extends StoryViewHolder {
    public AspectRatioImageView image;
    public View messageContainer;

    public DeprecatedMessageStory story;

    public ImageStoryViewHolder(View itemView) {
        super(itemView);
        bindViews(itemView);
        bindClickListener(itemView);
    }

    private void bindClickListener(View itemView) {
        View imageView = itemView.findViewById(R.id.image);
        imageView.setOnClickListener(v -> onImageClick(v));
    }

    private void bindViews(View itemView) {
        image = itemView.findViewById(R.id.image);
        messageContainer = itemView.findViewById(R.id.subscriptionMessageStory_message_container);
    }

    @Override
    public Story getStory() {
        return story;
    }

    @Override
    public void bind(int storyIndex, int screenWidth, int screenHeight, Story story, boolean isListening, View.OnClickListener clickListener) {
        this.story = (DeprecatedMessageStory)story;
        loadImage();
    }

    public void loadImage() {
        // The aspect ratio is set on every call, including the retry, from the currently bound
        // story.
        image.setAspectRatio(story.getMessageImageAspect());

        if (image.getWidth() == 0) {
            // The listener removes itself before retrying, so each wait triggers a single retry.
            // Returning true lets the frame draw.
            image.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    image.getViewTreeObserver().removeOnPreDrawListener(this);
                    loadImage();
                    return true;
                }
            });
            return; // not laid out yet, retry once the width is known
        }

        // The laid-out width is passed along with the image id.
        Image.loadMessageImageInto(image, story.getMessageImageId(), image.getWidth());
    }

    public void onImageClick(View v) {
        // The id is a boxed Long, so a story with no image gives null, and the tap then does
        // nothing.
        Long imageId = story.getMessageImageId();
        if (imageId == null) {
            return;
        }

        // The dialog receives a one-element id array and that same id as the starting image.
        new GalleryDialog(v.getContext(), new long[]{imageId}, false, imageId).show();
    }
}
