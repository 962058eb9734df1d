/*
 * A base screen for editing a custom list. Subclasses supply the title and the list fragment, and
 * the done action returns the fragment's result intent with RESULT_OK. onCreate reuses a fragment
 * the manager restored and adds a new one only when none exists. The done action view, the done
 * menu item and the fragment's finish callback all end in saveAndFinish.
 */
package app.discover;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;

import com.mivevex.android.R;

import app.ui.common.TrackingActivity;

public abstract class EditCustomActivity extends TrackingActivity {
    public EditItemsFragment listFragment;
    public View doneButton;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.edit_custom_activity);

        // The title is shown in the custom action bar layout instead.
        setTitle(null);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        TextView title = (TextView) findViewById(R.id.action_bar_title);
        if (title != null) {
            title.setText(getTitleResId());
        }

        // After recreation the fragment manager has already restored the fragment. Adding a new
        // one as well would stack two in the container.
        listFragment = (EditItemsFragment) getSupportFragmentManager()
                .findFragmentById(R.id.list_view_fragment);
        final boolean restored = listFragment != null;
        if (!restored) {
            listFragment = createListFragment();
        }
        // Set on both paths, so a restored fragment also finishes through saveAndFinish.
        listFragment.setFinishListener(new EditItemsFragment.FinishListener() {
            @Override
            public void onFinished(final EditItemsFragment fragment) {
                onDoneClicked(EditCustomActivity.this);
            }
        });
        if (!restored) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.list_view_fragment, listFragment)
                    .commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.edit_custom_genres, menu);
        // Clicks on an item's action view do not reach onOptionsItemSelected, so the view needs
        // its own listener.
        doneButton = MenuItemCompat.getActionView(menu.findItem(R.id.done));
        doneButton.setOnClickListener(doneClickListener);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.done:
                saveAndFinish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public abstract int getTitleResId();

    public abstract EditItemsFragment createListFragment();

    public View.OnClickListener doneClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            onDoneClicked(EditCustomActivity.this);
        }
    };

    public static void onDoneClicked(EditCustomActivity that) {
        that.saveAndFinish();
    }

    /**
     * The result is set before finish so that the calling activity receives the fragment's intent
     * with RESULT_OK.
     */
    public final void saveAndFinish() {
        setResult(RESULT_OK, listFragment.buildResultIntent());
        finish();
    }

}
