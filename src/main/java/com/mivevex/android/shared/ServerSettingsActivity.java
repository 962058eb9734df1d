/*
 * Lets the user pick the dev, staging or prod server environment, edit that environment's host,
 * port or URL, and store the choice through API. onCreate fills every field from API's current
 * values and checks the radio button of the current environment. The group listener then shows
 * only the checked environment's fields. Saving validates the required fields, calls the matching
 * API setter and closes the screen; another button opens SecretSettingsActivity.
 */
package com.mivevex.android.shared;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.mivevex.shared.network.API;

import activity.BaseActivity;

import app.resources2.LayoutIds;
import app.resources2.ViewIdRes;

/**
 * Activity that handles changing server URL settings.
 */
public class ServerSettingsActivity extends BaseActivity {
    public RadioGroup environmentGroup;

    public EditText prodUrlField;

    public EditText stagingUrlField;
    public EditText stagingHostField;
    public EditText stagingPortField;

    public EditText devHostField;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_server_settings);
        environmentGroup = (RadioGroup) findViewById(ViewIdRes.server_radio_group);
        // Registered before the fields are looked up, but it first fires on the check calls below,
        // after every field is assigned.
        environmentGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                updateFieldVisibility(checkedId);
            }
        });
        devHostField = (EditText) findViewById(ViewIdRes.dev_host);
        devHostField.setText(API.getDevHost());

        stagingHostField = (EditText) findViewById(ViewIdRes.staging_host);
        stagingHostField.setText(API.getStagingHost());
        stagingPortField = (EditText) findViewById(ViewIdRes.staging_port);
        stagingPortField.setText(API.getStagingPort());
        stagingUrlField = (EditText) findViewById(ViewIdRes.staging_url);
        stagingUrlField.setText(API.getStagingUrl());

        prodUrlField = (EditText) findViewById(ViewIdRes.prod_url);
        prodUrlField.setText(API.getProdUrl());

        // An environment with no case here leaves no button checked, so every field is hidden and
        // saving falls to the prod default.
        switch (API.getEnvironment()) {
            case DEV:
                environmentGroup.check(ViewIdRes.radio_dev);
                break;
            case STAGING:
                environmentGroup.check(ViewIdRes.radio_staging);
                break;
            case PROD:
                environmentGroup.check(ViewIdRes.radio_prod);
                break;
        }
        // Needed when no button was checked above: the listener never ran, and the fields would
        // keep their layout visibility.
        updateFieldVisibility(environmentGroup.getCheckedRadioButtonId());

        findViewById(ViewIdRes.save_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveSettings();
            }
        });

        findViewById(ViewIdRes.secret_settings_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(ServerSettingsActivity.this, SecretSettingsActivity.class));
            }
        });
    }

    /**
     * Each field shows only while its environment's button is checked; an id matching none, such
     * as -1 for no selection, hides them all.
     */
    public final void updateFieldVisibility(int checkedRadioButtonId) {
        boolean showDevFields = checkedRadioButtonId == ViewIdRes.radio_dev;
        boolean showStagingFields = checkedRadioButtonId == ViewIdRes.radio_staging;
        boolean showProdFields = checkedRadioButtonId == ViewIdRes.radio_prod;

        devHostField.setVisibility(showDevFields ? View.VISIBLE : View.GONE);

        stagingPortField.setVisibility(showStagingFields ? View.VISIBLE : View.GONE);
        stagingHostField.setVisibility(showStagingFields ? View.VISIBLE : View.GONE);
        stagingUrlField.setVisibility(showStagingFields ? View.VISIBLE : View.GONE);

        prodUrlField.setVisibility(showProdFields ? View.VISIBLE : View.GONE);
    }

    /**
     * Saves server settings and closes the activity.
     */
    public final void saveSettings() {
        int checkedRadioButtonId = environmentGroup.getCheckedRadioButtonId();
        if (checkedRadioButtonId == ViewIdRes.radio_prod) {
            // The prod URL is passed as typed, even when empty; only the staging host and port and
            // the dev host are checked.
            API.setProd(prodUrlField.getText().toString());
        } else if (checkedRadioButtonId == ViewIdRes.radio_staging) {
            String hostStr = stagingHostField.getText().toString();
            String portStr = stagingPortField.getText().toString();
            String urlStr = stagingUrlField.getText().toString();
            // Host and port are required but the URL is not; the first empty field shows an error
            // and takes focus, and the activity stays open.
            if (TextUtils.isEmpty(hostStr)) {
                stagingHostField.setError("Can't be empty");
                stagingHostField.requestFocus();
                return;
            }

            if (TextUtils.isEmpty(portStr)) {
                stagingPortField.setError("Can't be empty");
                stagingPortField.requestFocus();
                return;
            }
            // The port goes through as text, with no numeric check here.
            API.setStaging(hostStr, portStr, urlStr);
        } else if (checkedRadioButtonId == ViewIdRes.radio_dev) {
            String devHost = devHostField.getText().toString();
            if (TextUtils.isEmpty(devHost)) {
                devHostField.setError("Can't be empty");
                devHostField.requestFocus();
                return;
            }

            API.setDev(devHost);
        } else {
            LOG.warn("Unknown checked radio button id", checkedRadioButtonId,
                    "; using prod");
            // Passes null, unlike the prod branch, which passes the typed URL.
            API.setProd(null);
        }
        // Reached only after a setter ran; any failed check returns earlier without closing.
        finish();
    }
}
