/*
 * Spinner adapter over a list of artist account options. The closed spinner and its dropdown rows
 * use different layouts but share one binding routine. That routine fills the account_title text
 * with a formatted string of the username and band names. Item ids are the accounts' user ids.
 */
package com.mivevex.android.auth.widget;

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

public class ArtistAccountPickerAdapter extends BaseAdapter implements SpinnerAdapter {
    /**
     * The list is stored as given without copying, so count and items are read from it live.
     */
    private final List<ArtistAccountOption> mAccounts;

    public ArtistAccountPickerAdapter(List<ArtistAccountOption> accounts) {
        mAccounts = accounts;
    }

    @Override
    public int getCount() {
        return mAccounts.size();
    }

    @Override
    public ArtistAccountOption getItem(int position) {
        return mAccounts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the account's user id rather than the position.
        return mAccounts.get(position).getUserId();
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getView(DROPDOWN_LAYOUT, position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getView(LAYOUT, position, convertView, parent);
    }

    /**
     * Reuses convertView when one is given; otherwise it inflates the layout without attaching it,
     * because the parent adds it. Both layouts must contain an account_title TextView, or the cast
     * or setText fails.
     */
    private View getView(int layout, int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        }

        ArtistAccountOption account = getItem(position);
        Resources r = parent.getContext().getResources();

        TextView label = (TextView) convertView.findViewById(R.id.account_title);
        // Band names are resolved with the row view's resources, while the format string comes
        // from the parent's context.
        label.setText(r.getString(R.string.signup_artist_account_picker_item,
                account.getUsername(),
                account.getBandNames(convertView.getResources())));

        return convertView;
    }

    private static final int DROPDOWN_LAYOUT = R.layout.signup_artist_account_picker_dropdown_view;
    private static final int LAYOUT = R.layout.signup_artist_account_picker_view;
}
