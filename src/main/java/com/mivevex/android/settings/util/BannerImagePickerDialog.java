/*
 * Builds a list dialog whose first rows are text commands (optional delete, take photo, select
 * existing, then a disabled header), followed by one image row per precanned banner. mCommands,
 * filled in onCreate, maps row positions to commands and is read by both onClick and the inner
 * Adapter, so they agree on the split: a banner row's index is position minus mCommands.size().
 * Labels and banners come from fragment arguments with default strings. Choices go to the Callback
 * given through setCallback, which is cleared on dismiss.
 */
package com.mivevex.android.settings.util;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import androidx.fragment.app.DialogFragment;
import androidx.appcompat.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivevex.android.R;
import com.mivevex.android.network.model.Image;
import com.mivevex.android.settings.model.PrecannedBanner;
import com.mivevex.shared.util.BCLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Can give the user options to choose a pre-canned image or select/take new photo
 */
public class BannerImagePickerDialog extends DialogFragment implements DialogInterface.OnClickListener
{
  public static final String ARG_TITLE = "com.mivevex.android.title";
  public static final String ARG_SELECT_IMAGE = "com.mivevex.android.select_image";
  public static final String ARG_TAKE_PHOTO = "com.mivevex.android.take_photo";
  public static final String ARG_DELETE_IMAGE = "com.mivevex.android.delete_image";
  public static final String ARG_CHOOSE_PRECANNED = "com.mivevex.android.choose_precanned";
  public static final String ARG_PRECANNED_OPTIONS = "com.mivevex.android.precanned_options";

  private int mTitleId;
  private PrecannedBanner[] mPrecannedOptions;
  private int mDeleteImageId;
  private int mTakePhotoId;
  private int mSelectImageId;
  private int mChooseFromPrecannedId;
  private Callback mCallback;

  /**
   * Command keys in row order; a command's list index is its row position.
   */
  private List<String> mCommands = new ArrayList<>(5);

  public interface Callback
  {
    void onOptToTakePhoto();

    void onOptToSelectExisting();

    void onOptToDeletePhoto();

    void onOptForPrecanned(PrecannedBanner imageResponse);
  }

  public BannerImagePickerDialog()
  {
    super();
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    Bundle args = getArguments();
    // Arguments must be set before creation, or getInt fails on a null bundle; each label falls
    // back to a default string when its key is absent.
    mTitleId = args.getInt(ARG_TITLE, R.string.settings_label_set_banner_image);

    if (args.containsKey(ARG_PRECANNED_OPTIONS))
    {
      Parcelable[] options = args.getParcelableArray(ARG_PRECANNED_OPTIONS);
      // The typed copy turns the Parcelable array into a PrecannedBanner array; an element of
      // another type throws ArrayStoreException.
      mPrecannedOptions = Arrays.copyOf(options, options.length, PrecannedBanner[].class);
    }
    else
    {
      mPrecannedOptions = new PrecannedBanner[0];
    }

    mDeleteImageId = args.getInt(ARG_DELETE_IMAGE, R.string.shared_imagepicker_remove_image);

    mTakePhotoId = args.getInt(ARG_TAKE_PHOTO, R.string.shared_imagepicker_take_photo);

    mSelectImageId = args.getInt(ARG_SELECT_IMAGE, R.string.shared_imagepicker_choose_existing);

    mChooseFromPrecannedId = args.getInt(ARG_CHOOSE_PRECANNED, R.string.choose_from_precanned_banners);

    // Passing 0 for the delete label drops that row and shifts the rest up: with delete there are
    // 4 commands and the first banner is at position 4, without it there are 3.
    if (mDeleteImageId != 0)
    {
      mCommands.add(ARG_DELETE_IMAGE);
    }

    // order matters here!
    mCommands.add(ARG_TAKE_PHOTO);
    mCommands.add(ARG_SELECT_IMAGE);
    // The header must come last so the banners follow it directly.
    mCommands.add(ARG_CHOOSE_PRECANNED);
  }

  public void setCallback(Callback callback)
  {
    mCallback = callback;
  }

  @NonNull
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState)
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
    builder.setTitle(mTitleId);
    builder.setAdapter(new Adapter(mPrecannedOptions, mDeleteImageId, mTakePhotoId, mSelectImageId,
                                   mChooseFromPrecannedId), this);

    return builder.create();
  }

  @Override
  public void onDismiss(DialogInterface dialog)
  {
    super.onDismiss(dialog);
    // Clears the callback so no choice reaches it after dismissal; a reshown dialog needs
    // setCallback again.
    mCallback = null;
  }

  @Override
  public void onClick(DialogInterface dialogInterface, int position)
  {
    // With no callback, clicks do nothing and the dialog stays open.
    if (mCallback != null)
    {
      if (position < mCommands.size())
      {
        String command = mCommands.get(position);

        switch (command)
        {

          case ARG_DELETE_IMAGE:
            mCallback.onOptToDeletePhoto();
            dialogInterface.dismiss();
            break;
          case ARG_TAKE_PHOTO:
            mCallback.onOptToTakePhoto();
            dialogInterface.dismiss();
            break;
          case ARG_SELECT_IMAGE:
            mCallback.onOptToSelectExisting();
            dialogInterface.dismiss();
            break;
          // The header row is disabled in the adapter, so this is only a guard.
          case ARG_CHOOSE_PRECANNED:
            // do nothing, the header is not clickable
            break;
          default:
            BCLog.uiLog.w("unknown command selected in BannerImagePickerDialog");
            dialogInterface.dismiss();
            break;
        }
      }
      else
      {
        // Example: with 4 commands, position 6 picks banner index 2.
        mCallback.onOptForPrecanned(mPrecannedOptions[position - mCommands.size()]);
        dialogInterface.dismiss();
      }
    }
  }


  private class Adapter extends BaseAdapter
  {
    private static final int VIEW_TYPE_IMG = 0;
    private static final int VIEW_TYPE_TEXT = 1;
    private final PrecannedBanner[] mPrecannedOptions;
    private final int mDeleteImageText;
    private final int mTakePhotoText;
    private final int mSelectImageText;
    private final int mChooseFromPrecannedText;

    public Adapter(@NonNull PrecannedBanner[] preCannedOptions, @StringRes int deleteImageText,
                   @StringRes int takePhotoText, @StringRes int selectImageText, @StringRes int chooseFromPrecannedText)
    {
      mPrecannedOptions = preCannedOptions;
      mDeleteImageText = deleteImageText;
      mTakePhotoText = takePhotoText;
      mSelectImageText = selectImageText;
      mChooseFromPrecannedText = chooseFromPrecannedText;
    }

    @Override
    public int getCount()
    {
      // One row per command plus one per banner.
      return BannerImagePickerDialog.this.mCommands.size() + mPrecannedOptions.length;
    }

    @Override
    public Object getItem(int position)
    {
      // Rows are resolved by position instead of through an item object.
      return null;
    }

    @Override
    public long getItemId(int position)
    {
      if (position >= BannerImagePickerDialog.this.mCommands.size())
      {
        // Banner rows report their image id; command rows report their position.
        return mPrecannedOptions[position - BannerImagePickerDialog.this.mCommands.size()].getImageId();
      }
      return position;
    }

    @Override
    public int getViewTypeCount()
    {
      return 2;
    }

    @Override
    public int getItemViewType(int position)
    {
      // Positions past the commands are image rows, all others text rows.
      return position >= BannerImagePickerDialog.this.mCommands.size() ? VIEW_TYPE_IMG : VIEW_TYPE_TEXT;
    }

    @Override
    public boolean areAllItemsEnabled()
    {
      return false;
    }

    @Override
    public boolean isEnabled(int position)
    {
      // Only the header command is disabled; every banner row and every other command can be
      // clicked.
      return position >= BannerImagePickerDialog.this.mCommands.size()
          || !ARG_CHOOSE_PRECANNED.equals(BannerImagePickerDialog.this.mCommands.get(position));
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup)
    {

      LayoutInflater inf = LayoutInflater.from(viewGroup.getContext());

      int viewtype = getItemViewType(position);
      if (viewtype == VIEW_TYPE_IMG)
      {
        if (view == null)
        {
          view = inf.inflate(R.layout.banner_image_picker_adapter_precanned, viewGroup, false);
        }
        ImageView tciv = (ImageView) view.findViewById(R.id.img);
        // Each bind reloads the banner image, since a recycled view may still show another banner.
        Image.loadBannerImageInto(tciv, mPrecannedOptions[position - BannerImagePickerDialog.this.mCommands.size()].getImageId(),
                                  false);
      }
      else if (viewtype == VIEW_TYPE_TEXT)
      {
        if (view == null)
        {
          view = inf.inflate(R.layout.banner_image_picker_adapter_text_item, viewGroup, false);
        }
        TextView tv = (TextView) view;
        // Reset because a recycled text view may have been the disabled header.
        tv.setEnabled(true);
        String command = BannerImagePickerDialog.this.mCommands.get(position);
        switch (command)
        {

          case ARG_DELETE_IMAGE:
            tv.setText(this.mDeleteImageText);
            break;
          case ARG_TAKE_PHOTO:
            tv.setText(this.mTakePhotoText);
            break;
          case ARG_SELECT_IMAGE:
            tv.setText(this.mSelectImageText);
            break;
          // Covers the header command, which is shown with its label but disabled.
          default:
            tv.setText(mChooseFromPrecannedText);
            tv.setEnabled(false);
            break;
        }

      }
      return view;
    }
  }
}
