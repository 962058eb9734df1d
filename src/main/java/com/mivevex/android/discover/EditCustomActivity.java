/*
 * Hosts an edit screen whose list fragment and title come from a subclass. onCreate looks for a
 * fragment already attached to the container before creating a new one, and it sets the done
 * listener in both cases. The Done toolbar button and the fragment's own done callback both lead
 * to done(). done() returns the fragment's result intent with RESULT_OK and closes the activity.
 */
package com.mivevex.android.discover;

import android.os.Bundle;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.core.view.MenuItemCompat;
import androidx.appcompat.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.mivevex.android.R;
import com.mivevex.android.view.BCActivity;

public abstract class EditCustomActivity extends BCActivity {

    /**
     * Set in onCreate and read by done(), so done() depends on onCreate having run first.
     */
    private EditCustomFragment mFragment;
    private View mDoneButton;

    public abstract int getTitleString();

    public abstract EditCustomFragment getFragment();

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.edit_custom_genres, menu);

        MenuItem item = menu.findItem(R.id.done);
        // The done item uses a custom action view, so taps arrive through this view's click
        // listener rather than through onOptionsItemSelected.
        mDoneButton = MenuItemCompat.getActionView(item);
        mDoneButton.setOnClickListener(mOnDoneClicked);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.done:
                done();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    private View.OnClickListener mOnDoneClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            done();
        }
    };

    private void done() {
        // The subclass fragment builds the intent, for example the genres fragment puts a JSON
        // string of the edited items into it.
        setResult(RESULT_OK, mFragment.getResult());
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.edit_custom_activity);
        // Clears the default title because the text goes into the toolbar's action_bar_title view
        // below, if the layout has one.
        setTitle(null);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        TextView titleView = (TextView) findViewById(R.id.action_bar_title);
        if (titleView != null)
            titleView.setText(getTitleString());

        // After a configuration change the retained fragment is still attached to the container,
        // so it is reused instead of created again.
        mFragment = (EditCustomFragment) getSupportFragmentManager().findFragmentById(R.id.list_view_fragment);
        boolean restored = mFragment != null;
        if (!restored)
            mFragment = getFragment();
        // Set on restored fragments too, because an anonymous listener captures the activity
        // instance that created it.
        mFragment.setListener(new EditCustomFragment.Listener() {
            @Override
            public void onDone(EditCustomFragment fragment) {
                done();
            }
        });

        // A restored fragment is already attached, so the add transaction is skipped.
        if (restored)
            return;

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        ft.add(R.id.list_view_fragment, mFragment);

        ft.commit();
    }
}
