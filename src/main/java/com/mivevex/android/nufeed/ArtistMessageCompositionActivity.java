/*
 * Hosts the message composition fragment on a screen locked to portrait, with a custom action bar
 * that holds a cancel button. It posts the fragment's BandMessage through the subscriptions
 * controller. When the fragment attaches, this activity keeps a reference to it and registers
 * itself as the fragment's change listener. Each change calls invalidateOptionsMenu, which reruns
 * onPrepareOptionsMenu so the post action is enabled only while the model is valid and no post is
 * in flight. Results from started activities are forwarded to the fragment, which owns the image
 * picker.
 */
package com.mivevex.android.nufeed;

import android.app.ActionBar;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.mivevex.android.R;
import com.mivevex.android.model.band.BandMessage;
import com.mivevex.android.util.Promise;
import com.mivevex.android.view.BCActivity;

public class ArtistMessageCompositionActivity extends BCActivity
        implements ArtistMessageCompositionFragment.OnMessageChangedListener
{
    /**
     * Set in onAttachFragment. The menu methods use it without a null check, so they rely on the
     * fragment having attached first.
     */
    private ArtistMessageCompositionFragment mFragment;
    /**
     * True while a post request is outstanding, which keeps the post action disabled across menu
     * rebuilds. Only the failure listener sets it back to false.
     */
    private boolean mIsPosting;

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem postItem = menu.findItem(R.id.artist_message_post);
        // Both conditions must hold; for example, a valid message during a pending post still
        // gives false.
        boolean isPostingOkay = !mIsPosting && mFragment.getBandMessageModel().isValidMessage();

        postItem.setEnabled(isPostingOkay);

        // also, set the button!
        postItem.getActionView().findViewById(R.id.menu_item_button).setEnabled(isPostingOkay);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.artist_message_composition_menu, menu);

        MenuItem postItem = menu.findItem(R.id.artist_message_post);
        // Taps on a custom action view go to its own views rather than to onMenuItemSelected, so
        // the post logic is attached to this button directly.
        Button postButton = (Button) postItem.getActionView().findViewById(R.id.menu_item_button);
        // This final copy lets the anonymous listeners below reach the button.
        final Button finalButton = postButton;

        postButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Validity is checked again at tap time, so an invalid model is not posted even if
                // the button was left enabled.
                if (mFragment.getBandMessageModel().isValidMessage()) {
                    // The flag is raised before the request so that any menu refresh during the
                    // request keeps the post action disabled.
                    mIsPosting = true;
                    finalButton.setEnabled(false);
                    BandMessage message = mFragment.getBandMessageModel();
                    getApp().subscriptions().postMessage(message)
                            .addSuccessListener(new Promise.MainThreadSuccessListener<Void>() {
                                @Override
                                public void onSuccessOnMainThread(Void data) {
                                    onBackPressed();
                                }
                            }).addFailureListener(new Promise.MainThreadFailureListener() {
                                @Override
                                public void onFailureOnMainThread(String message, Throwable err) {
                                    // The flag and the button are restored, and the menu is
                                    // invalidated so the enabled state is worked out from the
                                    // model again, letting the user retry.
                                    mIsPosting = false;
                                    finalButton.setEnabled(true);
                                    invalidateOptionsMenu();
                                    Toast.makeText(ArtistMessageCompositionActivity.this, R.string.artist_compose_message_error, Toast.LENGTH_LONG).show();
                                }
                            });

                }
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // ImagePicker is built with this activity, not the fragment, so picker results land here
        // first and have to be handed on for the picked image to reach the fragment.
        super.onActivityResult(requestCode, resultCode, data);
        // every time we get an activity result, let's forward the result to the fragment
        if (mFragment != null) {
            mFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onAttachFragment(Fragment fragment)
    {
        super.onAttachFragment(fragment);

        // Other fragment types are ignored; only the composition fragment is stored and given this
        // activity as its listener.
        if (fragment instanceof ArtistMessageCompositionFragment) {
            mFragment = (ArtistMessageCompositionFragment) fragment;
            mFragment.setOnMessageChangedListener(this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.artist_message_composition_activity);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Setup custom action bar
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setHomeButtonEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
            // Only the custom view is shown, which replaces the title and home items turned off
            // just above.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM);

            View actionBarItem = getLayoutInflater().inflate(R.layout.artist_message_composition_action_bar, null);

            if (actionBarItem != null) {

                // MATCH_PARENT in both directions lets the custom bar fill the whole action bar.
                final ActionBar.LayoutParams layout = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
                actionBar.setCustomView(actionBarItem, layout);

                View cancelButton = actionBarItem.findViewById(R.id.cancel_button);
                if (cancelButton != null) {
                    cancelButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Cancel simply goes back, and the composed message is discarded.
                            onBackPressed();
                        }
                    });
                }
            }
        }
    }

    /**
     * Because the superclass is not called, the framework records no view or fragment state for
     * this screen either.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // intentionally saves no state
        return;
    }

    @Override
    public void onMessageChanged()
    {
        // Each text or image change in the fragment rebuilds the menu, so onPrepareOptionsMenu
        // checks the post action again.
        invalidateOptionsMenu();
    }
}
