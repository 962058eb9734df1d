/*
 * Wires a location search dialog fragment's views to its fields and routes clicks on the save,
 * clear and cancel buttons to the fragment's handlers through debouncing click listeners. The
 * constructor does every lookup against the given root view. unbind reverses this by nulling the
 * fragment's fields and detaching the listeners, and it works only once.
 */
package com.mivevex.android.shared.location;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import butterknife.Unbinder;

import com.mivevex.android.shared.widget.ModalSpinnyView;

import resources.R2;

public class LocationSearchDialogFragment_ViewBinding implements Unbinder {
    private LocationSearchDialogFragment target;
    /**
     * These hold the views that got click listeners so unbind can detach them; saveView and
     * cancelView stay null when the layout lacks that button.
     */
    private View saveView;
    private View clearView;
    private View cancelView;

    public LocationSearchDialogFragment_ViewBinding(LocationSearchDialogFragment target, View source) {
        this.target = target;

        target.mRecyclerView = Utils.findRequiredViewAsType(source, R2.Id.recycler_view, "field 'mRecyclerView'", RecyclerView.class);
        // The save button is looked up without the required check, so the layout may omit it, and
        // the listener is attached only when the view is found.
        View view = source.findViewById(R2.Id.save_button);
        target.mSaveButton = Utils.castView(view, R2.Id.save_button, "field 'mSaveButton'", Button.class);
        if (view != null) {
            this.saveView = view;
            view.setOnClickListener(new DebouncingOnClickListener() {
                public void doClick(View p0) {
                    target.onSaveClick();
                }
            });
        }
        target.mSearchEntry = Utils.findRequiredViewAsType(source, R2.Id.search_entry, "field 'mSearchEntry'", EditText.class);
        // The clear button is required, so clearView is always set here and unbind can detach its
        // listener without a null check.
        target.mClearButton = Utils.findRequiredView(source, R2.Id.clear_button, "field 'mClearButton' and method 'onSearchClearClick'");
        this.clearView = target.mClearButton;
        target.mClearButton.setOnClickListener(new DebouncingOnClickListener() {
            public void doClick(View p0) {
                target.onSearchClearClick();
            }
        });
        target.mSpinny = Utils.findRequiredViewAsType(source, R2.Id.spinny, "field 'mSpinny'", ModalSpinnyView.class);
        // The toolbar is optional, so mToolbar may be left null.
        target.mToolbar = Utils.findOptionalViewAsType(source, R2.Id.toolbar, "field 'mToolbar'", androidx.appcompat.widget.Toolbar.class);
        view = source.findViewById(R2.Id.cancel_button);
        if (view != null) {
            this.cancelView = view;
            view.setOnClickListener(new DebouncingOnClickListener() {
                public void doClick(View p0) {
                    target.onCancelClick();
                }
            });
        }
    }

    public void unbind() {
        LocationSearchDialogFragment target = this.target;
        // A second unbind fails here because the first call already cleared target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mRecyclerView = null;
        target.mSaveButton = null;
        target.mSearchEntry = null;
        target.mClearButton = null;
        target.mSpinny = null;
        target.mToolbar = null;

        if (this.saveView != null) {
            this.saveView.setOnClickListener(null);
            this.saveView = null;
        }
        this.clearView.setOnClickListener(null);
        this.clearView = null;
        if (this.cancelView != null) {
            this.cancelView.setOnClickListener(null);
            this.cancelView = null;
        }
    }
}
