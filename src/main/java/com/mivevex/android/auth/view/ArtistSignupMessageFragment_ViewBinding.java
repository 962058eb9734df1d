/*
 * Binds ArtistSignupMessageFragment's toolbar, both buttons, the account picker and its container,
 * the preamble and the message view from a root view. It routes create and cancel clicks and
 * picker selections back to the fragment. Each view that gets a listener is kept in a field so
 * unbind can detach it. unbind clears the fragment's view fields, may run once, and throws when
 * called again.
 */
package com.mivevex.android.auth.view;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import butterknife.Unbinder;

import com.mivevex.android.R;

public class ArtistSignupMessageFragment_ViewBinding implements Unbinder {
    private ArtistSignupMessageFragment target;

    private View createButtonView;
    private View cancelButtonView;
    private View accountPickerView;

    public ArtistSignupMessageFragment_ViewBinding(final ArtistSignupMessageFragment target, View source) {
        this.target = target;

        View view;
        target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
        view = Utils.findRequiredView(source, R.id.create_button, "field 'mCreateButton' and method 'onCreateButtonClicked'");
        target.mCreateButton = Utils.castView(view, R.id.create_button, "field 'mCreateButton'", Button.class);
        createButtonView = view;
        // Both buttons use the debouncing listener, so a second tap before the first is reset does
        // not reach the presenter a second time.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onCreateButtonClicked();
            }
        });
        view = Utils.findRequiredView(source, R.id.cancel_button, "field 'mCancelButton' and method 'onCancelButtonClicked'");
        target.mCancelButton = Utils.castView(view, R.id.cancel_button, "field 'mCancelButton'", Button.class);
        cancelButtonView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onCancelButtonClicked();
            }
        });
        view = Utils.findRequiredView(source, R.id.artist_account_picker, "field 'mArtistAccountPicker' and method 'onArtistAccountSelected'");
        target.mArtistAccountPicker = Utils.castView(view, R.id.artist_account_picker, "field 'mArtistAccountPicker'", Spinner.class);
        accountPickerView = view;
        ((AdapterView<?>) view).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> p0, View p1, int p2, long p3) {
                target.onArtistAccountSelected(p2);
            }

            @Override
            public void onNothingSelected(AdapterView<?> p0) {
            }
        });
        // The container is bound as a plain View with no type check, since only its visibility is
        // changed.
        target.mArtistAccountPickerContainer = Utils.findRequiredView(source, R.id.artist_account_picker_container, "field 'mArtistAccountPickerContainer'");
        target.mArtistAccountPreamble = Utils.findRequiredViewAsType(source, R.id.artist_account_preamble, "field 'mArtistAccountPreamble'", TextView.class);
        target.mSignupMessage = Utils.findRequiredViewAsType(source, R.id.message, "field 'mSignupMessage'", TextView.class);
    }

    @Override
    public void unbind() {
        ArtistSignupMessageFragment target = this.target;
        // The target is checked and nulled first, so a repeated unbind throws before clearing
        // anything.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mToolbar = null;
        target.mCreateButton = null;
        target.mCancelButton = null;
        target.mArtistAccountPicker = null;
        target.mArtistAccountPickerContainer = null;
        target.mArtistAccountPreamble = null;
        target.mSignupMessage = null;

        // Listeners are cleared along with their view references, so after onDestroyView no click
        // or selection reaches the fragment, whose view fields are by then null.
        createButtonView.setOnClickListener(null);
        createButtonView = null;
        cancelButtonView.setOnClickListener(null);
        cancelButtonView = null;
        ((AdapterView<?>) accountPickerView).setOnItemSelectedListener(null);
        accountPickerView = null;
    }
}
