/*
 * Shows the screen after signup. onCreateView binds the toolbar and message and fills the message
 * with the "email" argument through Utils.fromHtml, and the got-it button hands control back to
 * the AuthPresenter through onSessionReset. The toolbar goes to the host activity on each resume,
 * so the host must be a ToolbarActivity.
 */
package app.auth2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.mivevex.android.R;
import com.mivevex.android.shared.util.Utils;

import app.auth.AuthPresenter;
import app.auth.VerificationView;
import app.ui.common.BaseFragment;

import activity.ToolbarActivity;

public class PostSignupFragment extends BaseFragment implements VerificationView {
    public AuthPresenter presenter;

    // views
    public Toolbar toolbar;
    public TextView messageView;

    // view binding
    private void setClickListeners(View v) {
        v.findViewById(R.id.got_it_button).setOnClickListener(btn -> onGotItClicked());
    }

    private void bindViews(View v) {
        toolbar = v.findViewById(R.id.toolbar);
        messageView = v.findViewById(R.id.message);
    }

    @Override
    public void attachPresenter(AuthPresenter presenter) {
        this.presenter = presenter;
    }

    // user input

    public void onGotItClicked() {
        // Requires attachPresenter to have run first, because a null presenter throws here.
        presenter.onSessionReset();
    }

    // BaseFragment intercepts

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.post_signup_fragment,
                container,
                false);
        bindViews(view);
        setClickListeners(view);

        // getArguments() is used here without a null check, and a missing "email" entry yields
        // null, which is passed to getString as is.
        String email = getArguments().getString("email");
        // The formatted string is parsed as HTML, so markup in post_signup_message is rendered as
        // styled text.
        messageView.setText(Utils.fromHtml(getString(R.string.post_signup_message, email)));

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
        // The toolbar is bound in onCreateView, so it is handed over only when the view exists.
        if (contentView != null) {
            ((ToolbarActivity) getActivity()).setToolbar(toolbar);
        }
    }
}
