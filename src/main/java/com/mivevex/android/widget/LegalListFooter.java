package com.mivevex.android.widget;

import api.Controllers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.mivevex.android.R;
import com.mivevex.android.support.LegalWebviewActivity2;

public class LegalListFooter extends LinearLayout {

    public LegalListFooter(Context context) {
        this(context, null);
    }

    public LegalListFooter(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout();
    }

    public final void bindClickListeners() {
        // Each attach sets the listeners again, and setOnClickListener replaces the previous one,
        // so repeated attaches do not stack handlers.
        findViewById(R.id.terms_of_use_button).setOnClickListener(view -> openTermsOfService());

        findViewById(R.id.privacy_button).setOnClickListener(view -> openPrivacyPolicy(view));

        findViewById(R.id.copyright_policy_button).setOnClickListener(view -> openCopyrightPolicy());
    }

    public void inflateLayout() {
        this.setOrientation(HORIZONTAL);
        // With attachToRoot true, the layout's views become children of this LinearLayout.
        // Orientation is set first so they are laid out horizontally.
        LayoutInflater.from(getContext()).inflate(R.layout.legal_list_footer, this, true);
    }

    public void openCopyrightPolicy() {
        // The URL is read from the support controller at click time, not cached.
        LegalWebviewActivity2.start(getContext(), R.string.copyright_policy_activity_title, Controllers.getSupportController().getCopyrightInfoUrl());
    }

    public void openPrivacyPolicy(View v) {
        LegalWebviewActivity2.start(getContext(), R.string.privacy_policy_activity_title, Controllers.getSupportController().getPrivacyPolicyUrl());
    }

    public void openTermsOfService() {
        LegalWebviewActivity2.start(getContext(), R.string.terms_of_service_activity_title, Controllers.getSupportController().getTermsOfServiceUrl());
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        bindClickListeners();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

}
