/*
 * Hosts a single fragment, whose class name comes in as an intent extra, inside a full-size
 * FrameLayout built in code. On a fresh start, wrapFragment creates that class through its public
 * no-argument constructor, gives it every intent extra as arguments and commits it into the
 * container. After recreation nothing new is created, and the container is left to the fragment
 * manager.
 */
package com.mivevex.android.shared;

import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.mivevex.shared.util.BCLog;

import activity.BaseFragment;

import app.resources2.ViewIdRes;
import app.ui.common.TrackingActivity;

/**
 * An activity that wraps one fragment from the application.
 */
public class WrapperActivity extends TrackingActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        BCLog.UI_LOG.debug("WrappedActivity.onCreate", this, "with savedInstanceState", savedInstanceState);

        FrameLayout wrapView = new FrameLayout(getApplicationContext());
        // The fixed id is what the fragment transaction below targets.
        wrapView.setId(ViewIdRes.wrapper_container);
        wrapView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        setContentView(wrapView);

        // With saved state a fragment is not built again; building one would put a fresh instance
        // into the container once more.
        if (savedInstanceState != null) {
            return;
        }
        wrapFragment();
    }

    /** Creates the fragment whose class the intent names and puts it into the container view. **/
    public final void wrapFragment() {
        final Intent intent = getIntent();
        if (intent == null) {
            throw new AssertionError("WrapperActivity must have an intent");
        }

        String fragmentClassName = intent.getStringExtra("com.mivevex.widget.bcactivity.wrapped_fragment_class");
        if (fragmentClassName == null) {
            throw new AssertionError(
                    "intent has no fragment class name under key com.mivevex.widget.bcactivity.wrapped_fragment_class");
        }

        Class<?> fragmentClass;
        try {
            fragmentClass = Class.forName(fragmentClassName);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException("fragment class not found: " + fragmentClassName, e);
        }

        Fragment fragment;
        try {
            // The class needs a public no-argument constructor and must be a BaseFragment; a
            // failed cast is caught below and rethrown as a RuntimeException.
            fragment = (BaseFragment) fragmentClass.getConstructor().newInstance();
        } catch (Exception e) {
            throw new RuntimeException("fragment class could not be constructed: " + fragmentClassName, e);
        }

        BCLog.UI_LOG.debug("WrapperActivity.doWrapFragment with fragment class", fragmentClass.getName(),
                "and instance", fragment);

        // Every extra becomes a fragment argument, including the class-name entry itself.
        fragment.setArguments(intent.getExtras());

        // replace removes any fragment already in the container; the tag reuses the extra key's
        // text.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(ViewIdRes.wrapper_container, fragment, "com.mivevex.widget.bcactivity.wrapped_fragment_class")
                .commit();
    }
}
