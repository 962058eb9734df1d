/*
 * Spinner adapter over a list of artist account options. Both the closed spinner view and the
 * dropdown rows go through bindAccountView, which differ only in the layout inflated. Each row
 * shows one formatted string built from the option's username and band names.
 */
package ui.auth;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.mivevex.android.R;
import com.mivevex.android.auth.model.ArtistAccountOption;

import java.util.List;

public class ArtistAccountAdapter extends BaseAdapter implements SpinnerAdapter {
    public final List<ArtistAccountOption> accounts;

    public ArtistAccountAdapter(List<ArtistAccountOption> accounts) {
        this.accounts = accounts;
    }

    @Override
    public int getCount() {
        return accounts.size();
    }

    @Override
    public ArtistAccountOption getItem(int position) {
        return accounts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the account's user id, not the position, so two options with the same user
        // id report the same item id.
        return accounts.get(position).getUserId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return bindAccountView(R.layout.signup_artist_account_picker_view, position, convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return bindAccountView(R.layout.signup_artist_account_picker_dropdown_view, position, convertView, parent);
    }

    /**
     * Reuses the recycled view when one is given and inflates layoutId only when it is null.
     * Inflating with attachToRoot false leaves attaching to the spinner. Both layouts must contain
     * account_title, since the text is set on it unconditionally.
     */
    public final View bindAccountView(int layoutId, int position, View v, ViewGroup parent) {
        View view = v;
        if (view == null) {
            view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        }

        ArtistAccountOption accountOption = getItem(position);
        Resources res = parent.getContext().getResources();
        String usernameText = accountOption.getUsername();
        String bandsText = accountOption.getBandNames(view.getResources());

        TextView title = view.findViewById(R.id.account_title);

        // The item string takes the username and band names as its two format arguments, in that
        // order.
        title.setText(res.getString(
                R.string.signup_artist_account_picker_item,
                usernameText, bandsText));

        return view;
    }
}
