/*
 * Shows a list dialog whose top rows are text commands (remove image, take photo, choose existing
 * image, and a disabled heading), followed by one image row per precanned banner. onCreate reads
 * label ids and banners from the fragment arguments and fills the shared command list;
 * onCreateDialog then builds the adapter over those fields, so onCreate must run first. A row
 * index below the command count maps to a command key, and an index at or above it maps to
 * banners[index - commandCount]. onClick uses the same split to route a tap to the listener from
 * setListener, which is cleared on dismiss.
 */
package app.imagepicker;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.mivevex.android.R;
import com.mivevex.android.imager.model.Image;
import com.mivevex.android.settings.model.PrecannedBanner;
import com.mivevex.shared.util.BCLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import androidx.fragment.app.DialogFragment;

public class BannerImagePickerDialog extends DialogFragment implements DialogInterface.OnClickListener {

    /**
     * Each key has two uses: it is an argument bundle key that carries a label resource id, and it
     * is the command string stored in the command list and matched in getView, isEnabled and
     * onClick.
     */
    private static final String KEY_CHOOSE_PRECANNED = "com.mivevex.android.choose_precanned";
    private static final String KEY_DELETE_IMAGE = "com.mivevex.android.delete_image";
    private static final String KEY_PRECANNED_OPTIONS = "com.mivevex.android.precanned_options";
    private static final String KEY_SELECT_IMAGE = "com.mivevex.android.select_image";
    private static final String KEY_TAKE_PHOTO = "com.mivevex.android.take_photo";
    private static final String KEY_TITLE = "com.mivevex.android.title";

    /**
     * Lists commands first and banners after them. It reads the dialog's command list through
     * getCommands, so it must be an inner class, and it sees commands that were added after it was
     * built.
     */
    public class PrecannedBannerAdapter extends BaseAdapter {

        /**
         * View type for command rows. Banner rows use type 0, and getViewTypeCount returns 2 so
         * the list only recycles a view into a row with the same layout.
         */
        private static final int TEXT_ITEM_INDEX = 1;

        private final PrecannedBanner[] banners;
        private final int deleteLabelResId;
        private final int takePhotoLabelResId;
        private final int selectImageLabelResId;
        private final int choosePrecannedLabelResId;

        public PrecannedBannerAdapter(PrecannedBanner[] precannedBanners, int deleteLabelResId,
                int takePhotoLabelResId, int selectImageLabelResId, int choosePrecannedLabelResId) {
            this.banners = precannedBanners;
            this.deleteLabelResId = deleteLabelResId;
            this.takePhotoLabelResId = takePhotoLabelResId;
            this.selectImageLabelResId = selectImageLabelResId;
            this.choosePrecannedLabelResId = choosePrecannedLabelResId;
        }

        @Override
        public int getCount() {
            // Counts the commands added in onCreate plus the banners, so the command list must be filled
            // before this adapter is queried.
            return getCommands().size() + banners.length;
        }

        @Override
        public Object getItem(int index) {
            return null;
        }

        /**
         * Banner rows report their image id and command rows report their position. Example: with
         * four commands, index 5 gives banners[1].getImageId().
         */
        @Override
        public long getItemId(int index) {
            if (index >= getCommands().size()) {
                return banners[index - getCommands().size()].getImageId();
            }
            return index;
        }

        @Override
        public int getItemViewType(int index) {
            if (index >= getCommands().size()) {
                return 0;
            }
            return TEXT_ITEM_INDEX;
        }

        @Override
        public View getView(int index, View view, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // The root of the text-item layout must be a TextView, because the inflated or
            // recycled view is cast directly below.
            switch (getItemViewType(index)) {
                case 0:
                    if (view == null) {
                        view = inflater.inflate(R.layout.banner_image_picker_adapter_precanned,
                                parent, false);
                    }
                    ImageView imageView = view.findViewById(R.id.img);
                    PrecannedBanner banner = banners[index - getCommands().size()];
                    Image.loadBannerImageInto(imageView, banner.getImageId(), false);
                    break;
                case TEXT_ITEM_INDEX:
                    if (view == null) {
                        view = inflater.inflate(R.layout.banner_image_picker_adapter_text_item,
                                parent, false);
                    }
                    TextView textView = (TextView) view;
                    // Enabled is reset on every bind because a recycled view may come from the
                    // disabled heading row.
                    textView.setEnabled(true);
                    switch (getCommands().get(index)) {
                        case KEY_DELETE_IMAGE:
                            textView.setText(deleteLabelResId);
                            break;
                        case KEY_TAKE_PHOTO:
                            textView.setText(takePhotoLabelResId);
                            break;
                        case KEY_SELECT_IMAGE:
                            textView.setText(selectImageLabelResId);
                            break;
                        // The only command that reaches this branch is the choose-precanned
                        // heading, which shows as a disabled label.
                        default:
                            textView.setText(choosePrecannedLabelResId);
                            textView.setEnabled(false);
                            break;
                    }
                    break;
            }
            return view;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Returning false makes the list ask isEnabled for each row.
            return false;
        }

        @Override
        public boolean isEnabled(int index) {
            // Every banner row can be tapped, and so can every command except the choose-precanned
            // heading.
            return index >= getCommands().size()
                    || !KEY_CHOOSE_PRECANNED.equals(getCommands().get(index));
        }
    }

    public interface BannerImagePickerListener {
        void onDeleteSelected();

        void onTakePhotoSelected();

        void onPrecannedSelected(PrecannedBanner precannedBanner);

        void onSelectImageSelected();
    }

    /**
     * Label resource ids read from the arguments in onCreate. A delete id of 0 removes the delete
     * row.
     */
    private int deleteLabelResId;
    private int takePhotoLabelResId;
    private int selectImageLabelResId;
    private int choosePrecannedLabelResId;
    private PrecannedBanner[] precannedBanners;
    /**
     * Ordered command keys. Its size is the index where banner rows start, both in the adapter and
     * in onClick.
     */
    private List<String> commandList;
    private int titleResId;
    private BannerImagePickerListener listener;

    public BannerImagePickerDialog() {
        // Created in the constructor so the list exists before onCreate fills it. A capacity of 5
        // covers the at most four keys added.
        commandList = new ArrayList<>(5);
    }

    // @formatter:off
    private List<String> getCommands() { return commandList; }
    // @formatter:on

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The adapter takes the label ids and banners read from the arguments in onCreate.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.DialogTheme);
        builder.setTitle(titleResId);
        builder.setAdapter(
                new PrecannedBannerAdapter(precannedBanners, deleteLabelResId, takePhotoLabelResId,
                        selectImageLabelResId, choosePrecannedLabelResId), this);
        return builder.create();
    }

    /**
     * The listener is not saved in the arguments, so whoever shows the dialog must set it. It is
     * kept until onDismiss.
     */
    public void setListener(BannerImagePickerListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle argBundle = getArguments();
        // getArguments must not be null here. A missing title falls back to the default banner
        // title.
        titleResId = argBundle.getInt(KEY_TITLE, R.string.settings_label_set_banner_image);
        if (argBundle.containsKey(KEY_PRECANNED_OPTIONS)) {
            Parcelable[] options = argBundle.getParcelableArray(KEY_PRECANNED_OPTIONS);
            // getParcelableArray returns Parcelable[], so the elements are copied into a
            // PrecannedBanner[]. The copy throws ArrayStoreException if any element is not a
            // PrecannedBanner.
            precannedBanners = Arrays.copyOf(options, options.length, PrecannedBanner[].class);
        } else {
            precannedBanners = new PrecannedBanner[0];
        }
        deleteLabelResId = argBundle.getInt(KEY_DELETE_IMAGE,
                R.string.shared_imagepicker_remove_image);
        takePhotoLabelResId = argBundle.getInt(KEY_TAKE_PHOTO,
                R.string.shared_imagepicker_take_photo);
        selectImageLabelResId = argBundle.getInt(KEY_SELECT_IMAGE,
                R.string.shared_imagepicker_choose_existing);
        choosePrecannedLabelResId = argBundle.getInt(KEY_CHOOSE_PRECANNED,
                R.string.choose_from_precanned_banners);
        // A caller passes 0 under the delete key to hide the delete row. The other commands always
        // follow in this fixed order. Example: with delete hidden and three banners there are 3 +
        // 3 = 6 rows, and banner rows start at index 3.
        if (deleteLabelResId != 0) {
            getCommands().add(KEY_DELETE_IMAGE);
        }
        getCommands().add(KEY_TAKE_PHOTO);
        getCommands().add(KEY_SELECT_IMAGE);
        getCommands().add(KEY_CHOOSE_PRECANNED);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // With no listener set, a tap does nothing here.
        if (listener != null) {
            // Indices past the commands are banners, using the same offset subtraction as
            // getItemId and getView. Example: with four commands, which = 4 selects banners[0].
            if (which >= getCommands().size()) {
                listener.onPrecannedSelected(precannedBanners[which - getCommands().size()]);
                dialog.dismiss();
                return;
            }
            switch (getCommands().get(which)) {
                case KEY_DELETE_IMAGE:
                    listener.onDeleteSelected();
                    dialog.dismiss();
                    return;
                case KEY_TAKE_PHOTO:
                    listener.onTakePhotoSelected();
                    dialog.dismiss();
                    return;
                case KEY_SELECT_IMAGE:
                    listener.onSelectImageSelected();
                    dialog.dismiss();
                    return;
                // The heading row returns without dismissing or notifying the listener.
                case KEY_CHOOSE_PRECANNED:
                    return;
                default:
                    BCLog.UI_LOG.warn("unknown command selected in BannerImagePickerDialog");
                    dialog.dismiss();
                    return;
            }
        }
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);
        // Dropping the listener on dismiss releases the caller's object. Any later click then
        // finds it null and does nothing.
        listener = null;
    }
}
