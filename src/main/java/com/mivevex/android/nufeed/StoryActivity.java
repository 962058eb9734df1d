/*
 * Shows one feed story with a comment box, locked to portrait, and lets the user attach a photo to
 * a comment. onCreate inflates the subclass layout, wires up the commenter and the optional
 * keyboard listener, then reads the intent to look the story up in the app's feed model. The story
 * reaches the fragment and the commenter through processIntent or onAttachFragment, whichever runs
 * once both the story and the fragment exist. A gallery or camera image comes back through
 * onActivityResult and is decoded to a bitmap. doImageUpload then uploads it, processes it as a
 * fan photo and updates the identity image, all behind a progress dialog the user cannot cancel.
 */
package com.mivevex.android.nufeed;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.mivevex.android.PlayerApplication;
import com.mivevex.android.R;
import com.mivevex.android.controller.UploadController;
import com.mivevex.android.model.feed.ICommentWorthyFeedStory;
import com.mivevex.android.network.ImageCache;
import com.mivevex.android.nufeed.widgets.MessageCommenter;
import com.mivevex.android.util.BCLog;
import com.mivevex.android.util.ImagePicker;
import com.mivevex.android.util.Promise;
import com.mivevex.android.view.BCActivity;
import com.mivevex.android.widget.FullscreenDialog;
import com.mivevex.android.widget.SoftInputRelativeLayout;

import java.io.IOException;

/**
 * Base activity for a commentable feed story.
 */
public abstract class StoryActivity extends BCActivity implements MessageCommenter.ImagePickerRequestListener {
	/**
	 * Cast from the application context in onCreate; gives access to views, feed, uploads, stats
	 * and settings.
	 */
	protected PlayerApplication mApp;

	/**
	 * Read from the "autofocus" extra; while true, the commenter grabs focus every time the window
	 * gains focus, not only the first time.
	 */
	private boolean mAutofocus;
	private boolean mScrollToComments;

	/**
	 * Set only in onAttachFragment and null until a StoryFragment attaches, so every use checks it
	 * first.
	 */
	private StoryFragment mFragment;

	/**
	 * The layout must contain a MessageCommenter with id commenter, because onCreate casts it and
	 * uses it without a null check.
	 */
	protected abstract int getActivityLayout();
	protected abstract int getActionBarLayout();
	protected abstract int getActionBarTitle();

	/**
	 * Looked up by id in processIntent; null when the feed model has no story with that id.
	 */
	protected ICommentWorthyFeedStory mStory;

	private MessageCommenter mCommenter;
	/**
	 * Replaced on each picker request; onActivityResult always reads the latest picker.
	 */
	private ImagePicker mImagePicker;
	/**
	 * A new dialog is created for each upload; the listeners in doImageUpload dismiss the current
	 * one.
	 */
	private ProgressDialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mApp = (PlayerApplication) getApplicationContext();

		setContentView(getActivityLayout());
		// The soft-input layout is optional; when present, the keyboard appearing tells the
		// fragment so a subclass can react.
		if (findViewById(R.id.soft_input_layout) != null) {
			((SoftInputRelativeLayout) findViewById(R.id.soft_input_layout)).setSoftInputListener(
				new SoftInputRelativeLayout.SoftInputShowHideListener() {
					@Override
					public void onSoftInputVisibilityChanged(boolean showing) {
						if (showing && mFragment != null) {
							mFragment.handleCommenterFocused();
						}
					}
				});
		}

		// Must come before processIntent, which calls setStory on the commenter.
		mCommenter = (MessageCommenter) findViewById(R.id.commenter);
		mCommenter.setImagePickerRequestListener(this);

		// Lock the story screen to portrait
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		mApp.views().setupActionBar(this, getActionBarLayout(), getActionBarTitle());

		// Read last so that the commenter exists, along with any fragment attached during
		// setContentView.
		processIntent(getIntent());
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (mAutofocus && hasFocus) {
			if (BCLog.on()) {
				BCLog.i("Autofocusing MessageCommenter");
			}
			mCommenter.grabFocus();
		}
	}

	@Override
	public void onAttachFragment(Fragment fragment) {
		super.onAttachFragment(fragment);

		// Other fragment types are ignored.
		if (fragment instanceof StoryFragment) {
			mFragment = (StoryFragment) fragment;

			// Covers a fragment that attaches after processIntent has loaded the story. If it
			// attaches earlier, for example during setContentView, mStory is still null and
			// processIntent hands the story over instead.
			if (mStory != null) {
				mFragment.setStory(mStory, mScrollToComments);
				mCommenter.setStory(mStory);
			}
		}
	}

	protected void processIntent(Intent intent) {
		// -1 marks a missing extra. onBackPressed starts leaving, but the method carries on and
		// looks up id -1.
		long storyId = intent.getLongExtra("story_id", -1);
		if (storyId == -1) {
			onBackPressed();
		}
		mAutofocus = intent.getBooleanExtra("autofocus", false);
		mScrollToComments = intent.getBooleanExtra("scroll_to_comments", false);

		mStory = (ICommentWorthyFeedStory) mApp.feed().getFeedModel().getStoryById(storyId);
		// The handover needs both a fragment and a found story; otherwise onAttachFragment does it
		// later, or it never happens.
		if (mFragment != null && mStory != null) {
			mFragment.setStory(mStory, mScrollToComments);
			mCommenter.setStory(mStory);
		}
	}


	/** MessageCommenter.ImagePickerRequestListener implementation */

	@Override
	public void onImagePickerRequested() {
		// The string resource is the prompt the picker shows; start launches it, and the result
		// comes back in onActivityResult.
		mImagePicker = new ImagePicker(this, R.string.settings_prompt_set_profile_image);
		mImagePicker.start();
	}

	/** Activity request processing */

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (BCLog.on()) {
			BCLog.w("StoryActivity.onActivityResult: "+requestCode+" "+resultCode+" "+data);
		}
		// A result that arrives when no picker was created here is only logged.
		if (mImagePicker == null) {
			BCLog.e("StoryActivity.onActivityResult - no mImagePicker available.");
		} else if (requestCode == ImagePicker.IMAGE_PICKER_SELECT_IMAGE && resultCode == Activity.RESULT_OK) {
			// Gallery path: the picker decodes the bitmap asynchronously and hands it over on the
			// main thread.
			mImagePicker.getPickedBitmap(data).addSuccessListener(new Promise.MainThreadSuccessListener<Bitmap>() {
				@Override
				public void onSuccessOnMainThread(Bitmap data) {
					if (BCLog.on()) {
						BCLog.i("Received bitmap from select image: " + data.getWidth() + "x" + data.getHeight());
					}
					doImageUpload(data);
				}
			});
		} else if (requestCode == ImagePicker.IMAGE_PICKER_TAKE_PICTURE && resultCode == Activity.RESULT_OK) {
			// Camera path: the captured image is read from the picker's Uri and decoded right
			// here.
			final Uri fileUri = mImagePicker.getPathUri();
			Bitmap original;
			try {
				BitmapFactory.Options options = new BitmapFactory.Options();
				// A sample size of 4 divides each side by 4, so a 4000x3000 photo decodes to
				// 1000x750, one sixteenth of the pixels.
				options.inSampleSize = 4;
				AssetFileDescriptor afd = getContentResolver().openAssetFileDescriptor(fileUri, "r");
				try {
					original = BitmapFactory.decodeFileDescriptor(afd.getFileDescriptor(), null, options);
				} finally {
					// Closed in finally, so the descriptor is released whether decoding returns or
					// throws.
					afd.close();
				}
			} catch (IOException e) {
				// An I/O failure drops the result silently and leaves the commenter's mode
				// unchanged.
				return;
			} catch (OutOfMemoryError oome) {
				// Clear the cached thumbnails and try again with a smaller sample size
				BCLog.e(
					"Out of memory error when fetching picture for artist message composition, clearing thumb cache to try again.",
					oome);
				// Frees cached thumbnails and asks for a collection before the second attempt.
				ImageCache.clearThumbCache();
				System.gc();
				try {
					BitmapFactory.Options options = new BitmapFactory.Options();
					// A sample size of 8 turns the same 4000x3000 photo into 500x375.
					options.inSampleSize = 8;
					AssetFileDescriptor afd = getContentResolver().openAssetFileDescriptor(fileUri, "r");
					try {
						original =
							BitmapFactory.decodeFileDescriptor(afd.getFileDescriptor(),
									null, options);
					} finally {
						afd.close();
					}
				} catch (IOException e) {
					return;
				} catch (OutOfMemoryError oome2) {
					BCLog.e("Out of memory error when fetching picture for artist message composition (second try).", oome2);
					// A second out-of-memory error gives up without uploading.
					return;
				}
			}
			// decodeFileDescriptor returns null when the data cannot be decoded as an image.
			if (original == null) {
				BCLog.e("StoryActivity.onActivityResult - camera image could not be decoded.");
				return;
			}
			if (BCLog.on()) {
				BCLog.i("Received bitmap from camera: " + original.getWidth() + "x" + original.getHeight());
			}
			doImageUpload(original);
		}
	}

	/**
	 * Uploads the bitmap, then processes it as a fan photo, behind a progress dialog. Every path
	 * dismisses the dialog. Each failure sets the commenter to NO_PHOTO_MODE and shows a toast.
	 */
	private void doImageUpload(final Bitmap bitmap) {
		// The commenter shows upload progress until the success or failure listeners change it.
		mCommenter.setMode(MessageCommenter.PHOTO_UPLOAD_PROGRESS_MODE);

		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.show();

		// The outer success listener is not bound to the main thread; it only starts the
		// processing request, whose listeners run on the main thread.
		mApp.uploads().uploadBitmap(bitmap).addSuccessListener(new Promise.SuccessListener<UploadController.BitmapUploadResponse>() {
			@Override
			public void onSuccess(UploadController.BitmapUploadResponse data) {
				mApp.uploads().processFanPhotoUpload(data).addSuccessListener(new Promise.MainThreadSuccessListener<UploadController.PhotoProcessResponse>() {
					@Override
					public void onSuccessOnMainThread(UploadController.PhotoProcessResponse data) {
						// The commenter gets the new image id before the identity update
						// completes. If that update fails, mode returns to NO_PHOTO_MODE after the dialog is
						// already gone.
						mCommenter.setFanImageId(data.getImageId());
						mApp.stats().recordEvent("bio_image_edited");
						mProgressDialog.dismiss();
						mApp.settings().updateIdentityImageID(data.getImageId(), data.getHash())
								.addFailureListener(new Promise.MainThreadFailureListener() {
									@Override
									public void onFailureOnMainThread(String message, Throwable err) {
										BCLog.e("Upload failed: " + message, err);
										mCommenter.setMode(MessageCommenter.NO_PHOTO_MODE);
										Toast.makeText(StoryActivity.this, R.string.bio_upload_failed, Toast.LENGTH_LONG).show();
									}
								});
					}
				}).addFailureListener(new Promise.MainThreadFailureListener() {
					@Override
					public void onFailureOnMainThread(String message, Throwable err) {
						BCLog.e("Upload failed: " + message, err);
						mCommenter.setMode(MessageCommenter.NO_PHOTO_MODE);
						mProgressDialog.dismiss();
						Toast.makeText(StoryActivity.this, R.string.bio_upload_failed, Toast.LENGTH_LONG).show();
					}
				});
			}
		}).addFailureListener(new Promise.MainThreadFailureListener() {
			// Failure of the bitmap upload itself, before any processing starts.
			@Override
			public void onFailureOnMainThread(String message, Throwable err) {
				BCLog.e("Upload failed: " + message, err);
				mCommenter.setMode(MessageCommenter.NO_PHOTO_MODE);
				mProgressDialog.dismiss();
				Toast.makeText(StoryActivity.this, R.string.bio_upload_failed, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * A full-screen progress overlay. With cancel and fling dismissal both turned off, it stays
	 * until doImageUpload dismisses it.
	 */
	private static class ProgressDialog extends FullscreenDialog {
		public ProgressDialog(Context context) {
			super(context);
			setCancelable(false);
		}

		@Override
		public boolean shouldDismissOnFling() {
			return false;
		}

		@Override
		public int getContentViewResource() {
			return R.layout.fullscreen_dialog_progress;
		}
	}

}
