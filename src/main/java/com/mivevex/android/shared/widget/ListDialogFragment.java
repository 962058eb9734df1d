/*
 * Dialog fragment that shows a single-choice list of titled options, each keyed by a long id, and
 * hands saving to its target fragment through a Configuration object. Builder packs titles, ids,
 * layouts, theme and selection into the argument Bundle, and onCreate unpacks them. onAttach asks
 * the target fragment for the Configuration, and setTargetFragment makes sure that target
 * implements ConfigurationTargetFragment. Tapping a row changes mSelectedId, rebinds the old and
 * new rows and refreshes the save button from canSave; in save-on-select mode it calls onSave at
 * once. An optional header row shifts every option's adapter position up by one, and the adapter
 * and the scroll-to-selection code both correct for it.
 */
package com.mivevex.android.shared.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.annotation.StyleRes;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.appcompat.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivevex.android.shared.ui.ModalSpinnyView;
import com.mivevex.bcandroidshared.R;

public class ListDialogFragment extends AppCompatDialogFragment {

    public static final String ARG_TITLE = "com.mivevex.title";
    public static final String ARG_SAVE_ON_SELECT = "com.mivevex.save_on_select";
    public static final String ARG_POSITIVE_TITLE = "com.mivevex.positive_title";
    public static final String ARG_LAYOUT_ID = "com.mivevex.layout_id";
    public static final String ARG_HEADER_LAYOUT_ID = "com.mivevex.header_layout_id";
    public static final String ARG_THEME = "com.mivevex.theme";

    public static final String ARG_OPTION_TITLES = "com.mivevex.option_titles";
    public static final String ARG_OPTION_IDS = "com.mivevex.option_ids";
    public static final String ARG_SELECTED_ID = "com.mivevex.selected_id";

    /**
     * Sentinel for "no header row"; every adapter method compares mHeaderLayoutID against it to
     * decide whether position 0 is the header.
     */
    private static final int NO_LAYOUT = -1;

    private RecyclerView mRecyclerView;
    private Button mSaveButton;

    private int mLayoutID;
    private int mHeaderLayoutID = NO_LAYOUT;
    private int mTitleID;
    private int mPositiveButtonTitleID;
    private boolean mSaveOnSelect;

    private long[] mOptionIds;
    private String[] mOptionTitles;
    private long mSelectedId;
    /**
     * Snapshot of the starting selection; canSave compares against it to tell whether the user
     * changed anything.
     */
    private long mOriginalSelectedId;
    private ModalSpinnyView mSpinny;

    /**
     * Held only between onAttach and onDetach, so save and canSave calls are valid only while the
     * fragment is attached.
     */
    private Configuration mConfiguration;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A target fragment must already be set when the fragment attaches; the cast and call here
        // rely on it.
        mConfiguration = ((ConfigurationTargetFragment)getTargetFragment()).getListDialogConfiguration(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mConfiguration = null;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        mOptionIds = args.getLongArray(ARG_OPTION_IDS);
        mOptionTitles = args.getStringArray(ARG_OPTION_TITLES);
        // The -1 default counts as invalid in canSave, but Builder always writes this key, so
        // without setSelectedId the selection starts at 0.
        mSelectedId = args.getLong(ARG_SELECTED_ID, -1);
        mOriginalSelectedId = mSelectedId;
        mTitleID = args.getInt(ARG_TITLE);
        mPositiveButtonTitleID = args.getInt(ARG_POSITIVE_TITLE, R.string.save);
        mLayoutID = args.getInt(ARG_LAYOUT_ID);
        mHeaderLayoutID = args.getInt(ARG_HEADER_LAYOUT_ID, NO_LAYOUT);
        mSaveOnSelect = args.getBoolean(ARG_SAVE_ON_SELECT, false);

        // Style 0 is the normal dialog style; the theme comes from the arguments, and a missing
        // theme argument gives 0.
        setStyle(0, args.getInt(ARG_THEME));
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The chosen layout must provide recycler_view, title and save_button, since those are
        // used without null checks; cancel_button and toolbar are optional.
        View view = inflater.inflate(mLayoutID, container, false);
        mRecyclerView = (RecyclerView)view.findViewById(R.id.recycler_view);

        Adapter adapter = new Adapter();
        // Stable ids are the option ids from getItemId, which lets setSelectedId find rows with
        // findViewHolderForItemId.
        adapter.setHasStableIds(true);
        mRecyclerView.setAdapter(adapter);

        TextView title = (TextView)view.findViewById(R.id.title);
        title.setText(mTitleID);

        mSaveButton = (Button)view.findViewById(R.id.save_button);
        mSaveButton.setText(mPositiveButtonTitleID);
        // With the default canSave this starts disabled, because the selection still equals the
        // original.
        mSaveButton.setEnabled(mConfiguration.canSave());
        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doSave();
            }
        });
        // INVISIBLE rather than GONE keeps the button's space in the layout when selecting saves
        // on its own.
        mSaveButton.setVisibility(mSaveOnSelect ? View.INVISIBLE : View.VISIBLE);

        Button cancelButton = (Button)view.findViewById(R.id.cancel_button);
        if (cancelButton != null) {
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                }
            });
        }

        mSpinny = (ModalSpinnyView)view.findViewById(R.id.spinny);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        View v = getView();
        if (v != null) {
            // if a toolbar exists, connect with activity as ActionBar and connect cancel button
            Toolbar tb = (Toolbar) v.findViewById(R.id.toolbar);
            if (tb != null) {
                AppCompatActivity activity = (AppCompatActivity) getActivity();
                activity.setSupportActionBar(tb);
                tb.setNavigationOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dismiss();
                    }
                });
            }

            // This is an index into the option array, not an adapter position; -1 means the
            // selection matches no option, and then no scroll happens.
            final int position = getSelectedPosition();
            if (position >= 0) {
                // Scrolling waits for the next layout pass so that getHeight returns the measured
                // size.
                mRecyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The listener removes itself so the scroll runs once for each resume, not
                        // on every later layout.
                        mRecyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        int height = mRecyclerView.getHeight();
                        LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
                        // With a header, option index 3 sits at adapter position 4; with a
                        // 600px-high list, the row is placed with its top 300px below the list's
                        // top.
                        int adapterPosition = (mHeaderLayoutID != NO_LAYOUT) ? position + 1 : position;
                        layoutManager.scrollToPositionWithOffset(adapterPosition, height / 2);
                    }
                });
            }
        }
    }

    /**
     * Linear scan that returns the first index whose id matches, so with duplicate ids the
     * earliest one wins; it returns -1 when nothing matches.
     */
    public int getSelectedPosition() {
        for (int i = 0; i < mOptionIds.length; i++) {
            if (mOptionIds[i] == mSelectedId) {
                return i;
            }
        }
        return -1;
    }

    public long getOriginalSelectedId() {
        return mOriginalSelectedId;
    }

    public long getSelectedId() {
        return mSelectedId;
    }

    private class Adapter extends RecyclerView.Adapter<ViewHolder> {

        private static final int TYPE_HEADER = 0;
        private static final int TYPE_ITEM = 1;

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ViewHolder holder;
            // Header rows can only come from getItemViewType when a header layout is set, so
            // mHeaderLayoutID is a real layout here.
            if (viewType == TYPE_HEADER) {
                View v = LayoutInflater.from(parent.getContext()).inflate(mHeaderLayoutID, parent, false);
                holder = new HeaderViewHolder(v);
            } else {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.shared_list_dialog_item, parent, false);
                holder = new ItemViewHolder(v);
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // Header rows have nothing to bind.
            if (holder instanceof ItemViewHolder) {
                if (mHeaderLayoutID != NO_LAYOUT) {
                    // Turns the adapter position back into an option index by skipping the header.
                    position -= 1;
                }
                ItemViewHolder iholder = (ItemViewHolder)holder;
                iholder.mId = mOptionIds[position];
                iholder.mTextView.setText(mOptionTitles[position]);
                // The selected state and the checkmark both follow mSelectedId, so rebinding a row
                // is enough to update how it looks.
                iholder.mTextView.setSelected(iholder.mId == mSelectedId);
                iholder.mCheckmark.setVisibility(iholder.mId == mSelectedId ? View.VISIBLE : View.GONE);
            }
        }

        @Override
        public int getItemViewType(int position) {
            return (mHeaderLayoutID != NO_LAYOUT && position == 0) ? TYPE_HEADER : TYPE_ITEM;
        }

        @Override
        public long getItemId(int position) {
            if (mHeaderLayoutID != NO_LAYOUT) {
                if (position == 0) {
                    // The header's stable id is Integer.MIN_VALUE widened to long.
                    return Integer.MIN_VALUE;
                }
                position -= 1;
            }
            return mOptionIds[position];
        }

        @Override
        public int getItemCount() {
            int count = mOptionIds.length;
            if (mHeaderLayoutID != NO_LAYOUT) {
                // One extra row for the header.
                count += 1;
            }
            return count;
        }
    }

    private class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    private class HeaderViewHolder extends ViewHolder {
        public HeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

    private class ItemViewHolder extends ViewHolder implements View.OnClickListener {
        private long mId;
        private final TextView mTextView;
        private final ImageView mCheckmark;

        public ItemViewHolder(View itemView) {
            super(itemView);
            mTextView = (TextView)itemView.findViewById(R.id.title);
            mCheckmark = (ImageView)itemView.findViewById(R.id.checkmark);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            setSelectedId(mId);
        }
    }

    /**
     * Rebinds only the previous and new rows directly, not the whole list; a row that is
     * off-screen has no holder (null) and gets bound normally when it scrolls into view.
     */
    private void setSelectedId(long id) {
        Adapter adapter = (Adapter)mRecyclerView.getAdapter();
        // The old holder has to be looked up before mSelectedId changes, because the lookup goes
        // by the current selected id.
        ViewHolder oldVH = (ViewHolder) mRecyclerView.findViewHolderForItemId(mSelectedId);
        mSelectedId = id;
        ViewHolder newVH = (ViewHolder) mRecyclerView.findViewHolderForItemId(mSelectedId);
        if (oldVH != null) {
            adapter.onBindViewHolder(oldVH, oldVH.getAdapterPosition());
        }
        if (newVH != null) {
            adapter.onBindViewHolder(newVH, newVH.getAdapterPosition());
        }
        updateSaveButtonState();
        if (mSaveOnSelect) {
            // In save-on-select mode onSave runs without the canSave check that doSave applies.
            mConfiguration.onSave();
        }
    }

    private void updateSaveButtonState() {
        mSaveButton.setEnabled(mConfiguration.canSave());
    }

    private void doSave() {
        // Guards the save button's action with the same test that enables it.
        if (mConfiguration.canSave()) {
            mConfiguration.onSave();
        }
    }

    public void showSpinny(boolean animated) {
        // The spinny view is looked up without a null check, so the layout must contain one for
        // this to work; the assert only runs when assertions are enabled.
        assert(mSpinny != null);
        mSpinny.show(animated);
    }

    public void hideSpinny(boolean animated) {
        assert(mSpinny != null);
        mSpinny.hide(animated);
    }

    public void presentError(Throwable e) {
        // Any progress indicator is hidden right away, without animation, before the error alert
        // appears.
        hideSpinny(false);
        new AlertDialog.Builder(getContext())
            .setTitle("Error Saving")
            .setMessage(e.getLocalizedMessage())
            .setPositiveButton(R.string.shared_ok_capital, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            })
            .create()
            .show();
    }

    @Override
    public void setTargetFragment(Fragment fragment, int requestCode) {
        // Checking here, when the target is set, means the cast in onAttach can rely on the
        // interface.
        if (!(fragment instanceof ConfigurationTargetFragment)) {
            throw new AssertionError("target fragment for " + this + " must implement ConfigurationTargetFragment");
        }
        super.setTargetFragment(fragment, requestCode);
    }

    /**
     * Interface that a fragment hosting a ListDialogFragment must implement, to provide it with a Configuration that
     * describes saving and other UI functions of the list dialog.
     */
    public interface ConfigurationTargetFragment {

        /**
         * Return an object to configure the list dialog fragment.
         *
         * @param dialogFragment The list dialog fragment requesting the configuration.
         */
        Configuration getListDialogConfiguration(@NonNull ListDialogFragment dialogFragment);

    }

    /**
     * Subclass should implement this, so that it can supply methods to do saving, etc. on target fragment.
     */
    public static abstract class Configuration {

        protected final ListDialogFragment mDialogFragment;

        public Configuration(@NonNull ListDialogFragment dialogFragment) {
            mDialogFragment = dialogFragment;
        }

        protected abstract void onSave();

        /**
         * Saving is allowed only for a nonnegative selection that differs from the original; for
         * example, with original 5, choosing 7 gives true, choosing 5 again gives false, and -1
         * gives false.
         */
        protected boolean canSave() {
            long value = getSelectedId();
            boolean changed = value != mDialogFragment.getOriginalSelectedId();
            boolean valid = value >= 0;
            return valid && changed;
        }

        protected void dismiss() {
            mDialogFragment.dismiss();
        }

        protected long getSelectedId() {
            return mDialogFragment.getSelectedId();
        }

    }

    /**
     * Builder helper class to create ListDialogFragment.
     */
    public static class Builder {

        private static final String DEFAULT_FRAGMENT_TAG = "list_dialog_fragment";

        /**
         * Defaults used by build when the matching setter is never called.
         */
        private int mLayout = R.layout.shared_list_dialog_fragment;
        private int mHeaderLayout = NO_LAYOUT;
        private String mTag = DEFAULT_FRAGMENT_TAG;
        private int mTitleID;
        private int mTheme = R.style.SharedTheme_EditTextDialogFragment;
        private long[] mOptionIds;
        private String[] mOptionTitles;
        /**
         * Starts at 0, so it is a real selection unless setSelectedId changes it.
         */
        private long mSelectedId;
        private int mPositiveTitleID = R.string.save;
        private boolean mSaveOnSelect;

        public Builder(@StringRes int titleID, @NonNull String[] optionTitles, @NonNull long[] optionIds) {
            super();
            mTitleID = titleID;
            mOptionTitles = optionTitles;
            mOptionIds = optionIds;
        }

        public ListDialogFragment.Builder setTheme(@StyleRes int theme) {
            mTheme = theme;
            return this;
        }

        public ListDialogFragment.Builder setLayout(@LayoutRes int layout) {
            mLayout = layout;
            return this;
        }

        public ListDialogFragment.Builder setHeaderLayout(@LayoutRes int headerLayout) {
            mHeaderLayout = headerLayout;
            return this;
        }

        public ListDialogFragment.Builder setPositiveTitleID(@StringRes int saveTextID) {
            mPositiveTitleID = saveTextID;
            return this;
        }

        public ListDialogFragment.Builder setTag(@NonNull String tag) {
            mTag = tag;
            return this;
        }

        public ListDialogFragment.Builder setSelectedId(long selectedId) {
            mSelectedId = selectedId;
            return this;
        }

        public ListDialogFragment.Builder setSaveOnSelect(boolean saveOnSelect) {
            mSaveOnSelect = saveOnSelect;
            return this;
        }

        /**
         * Only packs the Bundle; the fragment reads it back in onCreate, so every argument key
         * written here must match a key read there.
         */
        public ListDialogFragment build() {
            Bundle args = new Bundle();
            args.putInt(ARG_TITLE, mTitleID);
            args.putInt(ARG_POSITIVE_TITLE, mPositiveTitleID);
            args.putInt(ARG_LAYOUT_ID, mLayout);
            args.putInt(ARG_HEADER_LAYOUT_ID, mHeaderLayout);
            args.putInt(ARG_THEME, mTheme);
            args.putStringArray(ARG_OPTION_TITLES, mOptionTitles);
            args.putLongArray(ARG_OPTION_IDS, mOptionIds);
            args.putLong(ARG_SELECTED_ID, mSelectedId);
            args.putBoolean(ARG_SAVE_ON_SELECT, mSaveOnSelect);

            ListDialogFragment fragment = new ListDialogFragment();
            fragment.setArguments(args);
            return fragment;
        }

        public ListDialogFragment show(FragmentManager mgr, Fragment targetFragment, int requestCode) {
            ListDialogFragment frag = build();
            // The target is set before show so that it is in place when the fragment attaches and
            // onAttach asks it for the Configuration.
            frag.setTargetFragment(targetFragment, requestCode);
            frag.show(mgr, mTag);
            return frag;
        }

    }

}
