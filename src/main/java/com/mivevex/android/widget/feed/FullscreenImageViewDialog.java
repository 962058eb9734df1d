/*
 * Fullscreen dialog that shows one image from the "band_photos" cache, chosen by id, and closes on
 * any touch.
 */
package com.mivevex.android.widget.feed;

import android.content.Context;
import android.view.MotionEvent;

import com.mivevex.android.R;
import com.mivevex.android.widget.CachedImageView;
import app.ui.base.FullscreenDialog;

public class FullscreenImageViewDialog extends FullscreenDialog {

    private CachedImageView mImageView;
    private long mImageId;

    public FullscreenImageViewDialog(Context context, long imageId) {
        super(context);
        setImageId(imageId);
    }

    private void setImageId(long id) {
        mImageId = id;
        mImageView.setImageId(mImageId);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        dismiss();
        return true;
    }


    @Override
    public void onContentReady() {
        mImageView = (CachedImageView) findViewById(R.id.fullscreen_image);
        // The cache name is set once the layout's image view has been found.
        mImageView.setImageCache("band_photos");
    }

    @Override
    public int getLayoutId() {
        return R.layout.fullscreen_image_view_dialog;
    }
}
