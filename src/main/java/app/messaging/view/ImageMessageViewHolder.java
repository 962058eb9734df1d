/*
 * Shows a message's attached image at the view's own width and opens it in a gallery on tap. bind
 * stores the image id, which both loading and the click handler read.
 */
package app.messaging.view;

import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.mivevex.android.R;
import com.mivevex.android.imager.model.Image;
import app.ui.base.GalleryDialog;

public class ImageMessageViewHolder extends MessageViewHolder {

    public ImageView imageView;
    public long imageId;

    public ImageMessageViewHolder(View itemView) {
        super(itemView);

        bindViews(itemView);
        bindClickListener(itemView);
    }

    private void bindViews(View view) {
        imageView = (ImageView) view.findViewById(R.id.image);
    }

    private void bindClickListener(View view) {
        view.findViewById(R.id.image).setOnClickListener(c -> onImageClick(c));
    }

    @Override
    public void bind(MessageRow row) {
        imageId = row.getDetails().getMessageImageId();
        loadImage();
    }

    public void loadImage() {
        // A width of 0 means the view is not laid out yet. Loading waits for the next pre-draw,
        // when the width is known, and then retries.
        if (imageView.getWidth() == 0) {
            imageView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    // The listener removes itself first so it fires once. If the width is still 0,
                    // loadImage registers a new one.
                    imageView.getViewTreeObserver().removeOnPreDrawListener(this);
                    loadImage();
                    return true;
                }
            });

            return;
        }

        Image.loadMessageImageInto(imageView, imageId, imageView.getWidth());
    }

    public void onImageClick(View view) {
        // The gallery gets a one-element array holding this image and starts at it.
        new GalleryDialog(view.getContext(), new long[]{imageId}, false, imageId).show();
    }
}
