/*
 * Shows the screen offering to create an artist account, with create and cancel buttons whose
 * labels name the chosen account, a picker when more than one account is on offer, and a message
 * from the shared SignupMessageBuilder. Account options may arrive through setAccountOptions
 * before or after the view exists. They are stored in accountOptions and drawn in onCreateView, or
 * drawn at once if a view is already bound. With no options set, the labels fall back to the
 * logged-in user and band. Picker selections, create and cancel all go to the presenter, and do
 * nothing while it is unset.
 */
package com.mivevex.android.auth.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.mivevex.android.R;
import com.mivevex.android.auth.ArtistSignupContract;
import com.mivevex.android.auth.SignupMessageBuilder;
import com.mivevex.android.auth.model.ArtistAccountOption;
import com.mivevex.android.auth.widget.ArtistAccountAdapter;
import com.mivevex.android.band.model.BandFull;
import com.mivevex.android.view.BaseFragment;
import com.mivevex.shared.util.StringUtils;

import services.AppServices;

import java.util.List;

/**
 * Artist signup message screen.
 */
public class ArtistSignupMessageFragment extends BaseFragment implements ArtistSignupContract.ArtistSignupMessageView {
    @BindView(R.id.cancel_button) Button                             mCancelButton;
    @BindView(R.id.artist_account_picker) Spinner                    mArtistAccountPicker;
    @BindView(R.id.artist_account_picker_container) View             mArtistAccountPickerContainer;
    @BindView(R.id.artist_account_preamble) TextView                 mArtistAccountPreamble;
    private ArtistAccountAdapter accountAdapter;
    @BindView(R.id.create_button) Button                             mCreateButton;
    @BindView(R.id.message) TextView                                 mSignupMessage;
    @BindView(R.id.toolbar) Toolbar                                  mToolbar;
    private Unbinder                         unbinder;
    private ArtistSignupContract.ArtistSignupPresenter presenter;
    /**
     * null means options were never set, which differs from an empty list. An empty list leaves
     * both button texts as the layout defines them, and so does null when nobody is logged in.
     */
    private List<ArtistAccountOption> accountOptions = null;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.signup_artist_message_fragment, container, false);
        unbinder = ButterKnife.bind(this, view);

        // The first option drives the button labels. A label account gets the create_label string
        // and any other gets the plain one, both formatted with the username first and the band
        // name second.
        if (accountOptions != null && !accountOptions.isEmpty()) {
            ArtistAccountOption account = accountOptions.get(0);
            if (account.isLabel()) {
                mCreateButton.setText(getString(R.string.signup_artist_message_create_label, account.getUsername(), account.getBandName()));
            } else {
                mCreateButton.setText(getString(R.string.signup_artist_message_create, account.getUsername(), account.getBandName()));
            }
            mCancelButton.setText(getString(R.string.signup_artist_message_to_signup, account.getUsername()));
        } else if (accountOptions == null && AppServices.getAuthManager().getCurrentAuth() != null) {
            // If account options are not set, use defaults from logged-in auth.
            BandFull band = AppServices.getAuthManager().getCurrentAuth().getBandInfo();
            mCreateButton.setText(getString(R.string.signup_artist_message_create, AppServices.getUserInfo().getUsername(), band.getName()));
            mCancelButton.setText(getString(R.string.signup_artist_message_to_signup, AppServices.getUserInfo().getUsername()));
            mArtistAccountPickerContainer.setVisibility(View.GONE);
            mArtistAccountPreamble.setVisibility(View.GONE);
        }

        SignupMessageBuilder builder = AppServices.getSignupMessageBuilder();
        // acc is null when the options are null or empty, so the builder is asked for a message
        // with no account. An empty result hides the message view.
        ArtistAccountOption acc = (accountOptions != null && !accountOptions.isEmpty()) ? accountOptions.get(0) : null;
        CharSequence signupMessage = builder.buildMessage(acc);
        if (!StringUtils.isEmpty(signupMessage)) {
            mSignupMessage.setText(signupMessage);
            mSignupMessage.setVisibility(View.VISIBLE);
        } else {
            mSignupMessage.setVisibility(View.GONE);
        }

        // For a non-empty list this repeats the label and message work above and also decides
        // whether the picker shows. An empty list makes it return at once.
        if (accountOptions != null) {
            showAccountOptions(accountOptions);
        }

        return view;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
        // Nulled so that setAccountOptions can tell when no view is bound.
        unbinder = null;
    }


    @Override
    public void onResume() {
        super.onResume();
        final View view = getView();
        if (view == null) {
            return;
        }
        ((AppCompatActivity) getActivity()).setSupportActionBar(mToolbar);

        // aZ() is posted on getView() with a 100 ms delay rather than called directly.
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                aZ();
            }
        }, 100);
    }


    /**
     * The list is always stored. unbinder is set in onCreateView and cleared in onDestroyView, so
     * a non-null unbinder marks that the view is currently bound.
     */
    @Override
    public void setAccountOptions(List<ArtistAccountOption> accountOptions) {
        this.accountOptions = accountOptions;
        // Before the view is created, the options are shown from onCreateView.
        if (unbinder != null) {
            showAccountOptions(accountOptions);
        }
    }


    @Override
    public void setPresenter(ArtistSignupContract.ArtistSignupPresenter presenter) {
        this.presenter = presenter;
    }


    private void showAccountOptions(List<ArtistAccountOption> accountOptions) {
        if (accountOptions.isEmpty()) {
            return;
        }
        // Two or more options show the picker and preamble and load a new adapter with the list,
        // while exactly one hides them. For example, three options give a three-entry picker and a
        // single option gives none. The labels and message here always describe the first option.
        if (accountOptions.size() > 1) {
            mArtistAccountPickerContainer.setVisibility(View.VISIBLE);
            mArtistAccountPreamble.setVisibility(View.VISIBLE);
            accountAdapter = new ArtistAccountAdapter(accountOptions);
            mArtistAccountPicker.setAdapter(accountAdapter);
        } else {
            mArtistAccountPickerContainer.setVisibility(View.GONE);
            mArtistAccountPreamble.setVisibility(View.GONE);
        }

        SignupMessageBuilder builder = AppServices.getSignupMessageBuilder();
        CharSequence signupMessage = builder.buildMessage(accountOptions.get(0));
        if (!StringUtils.isEmpty(signupMessage)) {
            mSignupMessage.setText(signupMessage);
            mSignupMessage.setVisibility(View.VISIBLE);
        } else {
            mSignupMessage.setVisibility(View.GONE);
        }

        if (accountOptions.get(0).isLabel()) {
            mCreateButton.setText(getString(R.string.signup_artist_message_create_label, accountOptions.get(0).getUsername(), accountOptions.get(0).getBandName()));
        } else {
            mCreateButton.setText(getString(R.string.signup_artist_message_create, accountOptions.get(0).getUsername(), accountOptions.get(0).getBandName()));
        }
        mCancelButton.setText(getString(R.string.signup_artist_message_to_signup, accountOptions.get(0).getUsername()));
    }


    /**
     * Receives the picker position from the binding. The option at that position goes to the
     * presenter, and then the message and both buttons are redrawn for it, the same way
     * showAccountOptions draws the first option. accountAdapter is the one installed by the latest
     * multi-option showAccountOptions.
     */
    void onArtistAccountSelected(int position) {
        if (presenter == null) {
            return;
        }

        ArtistAccountOption selected = accountAdapter.getAccountOption(position);
        presenter.selectAccountOption(accountAdapter.getAccountOption(position));

        // Update Create account form.

        SignupMessageBuilder builder = AppServices.getSignupMessageBuilder();
        CharSequence signupMessage = builder.buildMessage(selected);
        if (!StringUtils.isEmpty(signupMessage)) {
            mSignupMessage.setText(signupMessage);
            mSignupMessage.setVisibility(View.VISIBLE);
        } else {
            mSignupMessage.setVisibility(View.GONE);
        }

        if (selected.isLabel()) {
            mCreateButton.setText(getString(R.string.signup_artist_message_create_label, selected.getUsername(), selected.getBandName()));
        } else {
            mCreateButton.setText(getString(R.string.signup_artist_message_create, selected.getUsername(), selected.getBandName()));
        }
        mCancelButton.setText(getString(R.string.signup_artist_message_to_signup, selected.getUsername()));
    }


    @OnClick(R.id.create_button)
    void onCreateButtonClicked() {
        if (presenter == null) {
            return;
        }
        presenter.createArtistAccount();
    }


    @OnClick(R.id.cancel_button)
    void onCancelButtonClicked() {
        if (presenter == null) {
            return;
        }
        presenter.cancelArtistAccount();
    }
}
