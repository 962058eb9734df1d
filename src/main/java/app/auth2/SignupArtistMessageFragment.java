/*
 * Lets a user who is signing up link an artist or label account. The presenter supplies options
 * through showArtistOptions, and the fragment fills a spinner, a message and the create and cancel
 * button labels from the chosen option, then sends that choice and the create or cancel action
 * back to the AuthPresenter. Options are cached in accountOptions, so a list that arrives before
 * the view exists is applied when onCreateView runs. With no cached list, the labels fall back to
 * the current band service info and the username from Controllers.
 */
package app.auth2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.mivevex.android.R;
import com.mivevex.android.auth.model.ArtistAccountOption;
import com.mivevex.android.band.model.BandBasic;

import api.Controllers;

import app.auth.ArtistSelectionView;
import app.auth.AuthPresenter;
import app.ui.common.BaseFragment;

import activity.ToolbarActivity;

import ui.auth.ArtistAccountAdapter;

import java.util.List;

import util.StringUtils;

public class SignupArtistMessageFragment extends BaseFragment implements ArtistSelectionView {
    public AuthPresenter presenter;

    // views
    public Toolbar toolbar;
    /**
     * The picker and the preamble are shown only when there is more than one option.
     */
    public View accountPickerContainer;
    public TextView preambleView;
    public TextView messageView;
    public Spinner accountPicker;
    public Button createButton;
    public Button cancelButton;

    /**
     * Created only in updateAccountOptions when there are two or more options, and
     * onAccountSelected reads from it, so it must be set by the time the spinner reports a
     * selection.
     */
    public ArtistAccountAdapter accountAdapter;

    // cached state
    public List<ArtistAccountOption> accountOptions = null;

    // view binding
    private void setClickListeners(View v) {
        v.findViewById(R.id.create_button).setOnClickListener(btn -> onCreateClicked());
        v.findViewById(R.id.cancel_button).setOnClickListener(btn -> onCancelClicked());
    }

    private void bindViews(View v) {
        toolbar = v.findViewById(R.id.toolbar);
        createButton = v.findViewById(R.id.create_button);
        cancelButton = v.findViewById(R.id.cancel_button);
        accountPicker = v.findViewById(R.id.artist_account_picker);
        accountPickerContainer = v.findViewById(R.id.artist_account_picker_container);
        preambleView = v.findViewById(R.id.artist_account_preamble);
        messageView = v.findViewById(R.id.message);
    }

    @Override
    public void attachPresenter(AuthPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void showArtistOptions(List<ArtistAccountOption> accounts) {
        // The list is cached before the view check so onCreateView can apply it later; when a view
        // exists the screen updates at once.
        accountOptions = accounts;
        if (getView() != null) {
            updateAccountOptions(accounts);
        }
    }

    // user input

    public void onAccountSelected(int position) {
        if (presenter == null) {
            return;
        }
        // The presenter and the on-screen text both follow the picked option; a label option, for
        // example, gets signup_artist_message_create_label filled with its username and band name.
        ArtistAccountOption selectedAccount = accountAdapter.getItem(position);
        presenter.selectArtistAccount(accountAdapter.getItem(position));

        CharSequence message = Controllers.getSignupController().getArtistSignupMessage(selectedAccount);
        // An empty message hides the view instead of leaving the old text visible.
        if (!StringUtils.isEmpty(message)) {
            messageView.setText(message);
            messageView.setVisibility(View.VISIBLE);
        } else {
            messageView.setVisibility(View.GONE);
        }

        if (selectedAccount.isLabel()) {
            createButton.setText(getString(R.string.signup_artist_message_create_label,
                    selectedAccount.getUsername(),
                    selectedAccount.getBandName()));
        } else {
            createButton.setText(getString(R.string.signup_artist_message_create,
                    selectedAccount.getUsername(),
                    selectedAccount.getBandName()));
        }
        cancelButton.setText(getString(R.string.signup_artist_message_to_signup,
                selectedAccount.getUsername()));
    }

    public void onCancelClicked() {
        if (presenter == null) {
            return;
        }
        presenter.showLoginScreen();
    }

    public void onCreateClicked() {
        if (presenter == null) {
            return;
        }
        presenter.linkArtistAccount();
    }

    public final void updateAccountOptions(List<ArtistAccountOption> accounts) {
        // An empty list changes nothing and keeps whatever onCreateView already set.
        if (accounts.isEmpty()) {
            return;
        }

        // A single option needs no choice, so the picker stays hidden and no adapter is created.
        if (accounts.size() > 1) {
            accountPickerContainer.setVisibility(View.VISIBLE);
            preambleView.setVisibility(View.VISIBLE);
            accountAdapter = new ArtistAccountAdapter(accounts);
            accountPicker.setAdapter(accountAdapter);
        } else {
            accountPickerContainer.setVisibility(View.GONE);
            preambleView.setVisibility(View.GONE);
        }

        // The texts start from the first option, which is also the spinner's first entry; later
        // picks are handled by onAccountSelected.
        CharSequence message = Controllers.getSignupController().getArtistSignupMessage(accounts.get(0));
        if (!StringUtils.isEmpty(message)) {
            messageView.setText(message);
            messageView.setVisibility(View.VISIBLE);
        } else {
            messageView.setVisibility(View.GONE);
        }

        if (accounts.get(0).isLabel()) {
            createButton.setText(getString(R.string.signup_artist_message_create_label,
                    accounts.get(0).getUsername(),
                    accounts.get(0).getBandName()));
        } else {
            createButton.setText(getString(R.string.signup_artist_message_create,
                    accounts.get(0).getUsername(),
                    accounts.get(0).getBandName()));
        }
        cancelButton.setText(getString(R.string.signup_artist_message_to_signup,
                accounts.get(0).getUsername()));
    }

    // BaseFragment intercepts

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.signup_artist_message_fragment,
                container,
                false);
        bindViews(view);
        setClickListeners(view);

        // There are three starting cases: a non-empty cached list labels the buttons from its
        // first entry; no list at all falls back to the band service info and the BioController
        // username and hides the picker; an empty list leaves the layout's defaults.
        if (accountOptions != null && !accountOptions.isEmpty()) {
            ArtistAccountOption account = accountOptions.get(0);
            if (account.isLabel()) {
                createButton.setText(getString(R.string.signup_artist_message_create_label,
                        account.getUsername(),
                        account.getBandName()));
            } else {
                createButton.setText(getString(R.string.signup_artist_message_create,
                        account.getUsername(),
                        account.getBandName()));
            }
            cancelButton.setText(getString(R.string.signup_artist_message_to_signup,
                    account.getUsername()));
        } else if (accountOptions == null && Controllers.getSubscriptionsController().getBandServiceInfo() != null) {
            BandBasic info = Controllers.getSubscriptionsController().getBandServiceInfo().getBandInfo();
            createButton.setText(getString(R.string.signup_artist_message_create,
                    Controllers.getBioController().getUsername(),
                    info.getName()));
            cancelButton.setText(getString(R.string.signup_artist_message_to_signup,
                    Controllers.getBioController().getUsername()));
            accountPickerContainer.setVisibility(View.GONE);
            preambleView.setVisibility(View.GONE);
        }

        // Registered after the initial labels are set, so a later selection event replaces them
        // with the picked option's texts.
        accountPicker.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                onAccountSelected(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // no op
            }
        });

        // With no options, getArtistSignupMessage receives null.
        CharSequence message = Controllers.getSignupController().getArtistSignupMessage(
                accountOptions != null && !accountOptions.isEmpty() ? accountOptions.get(0)
                        : null);
        if (!StringUtils.isEmpty(message)) {
            messageView.setText(message);
            messageView.setVisibility(View.VISIBLE);
        } else {
            messageView.setVisibility(View.GONE);
        }

        // A cached list also goes through updateAccountOptions, which sets up the picker and
        // adapter; for an empty list it returns without change.
        if (accountOptions != null) {
            updateAccountOptions(accountOptions);
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        View contentView = getView();
        if (contentView != null) {
            ((ToolbarActivity) getActivity()).setToolbar(toolbar);
            // The keyboard is hidden 100 ms after resume rather than at once, through a runnable
            // posted on the content view.
            contentView.postDelayed(new Runnable() {
                @Override
                public void run() { SignupArtistMessageFragment.this.hideKeyboard(); }
            }, 100);
        }
    }
}
