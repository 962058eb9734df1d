/*
 * Turns a login-check response into a sorted list of selectable artist accounts, one for each
 * account that owns at least one band. fromCheckLoginResponse drops accounts with no bands, which
 * lets getBandName and isLabel read the first band without an empty-list check. It then sorts the
 * options with compareTo. Options are ordered by the account's own comparison, and only equal
 * accounts are told apart by their sorted, comma-joined band names.
 */
package com.mivevex.android.auth.model;

import android.content.res.Resources;

import com.mivevex.android.R;
import com.mivevex.tellato.user.data.CheckLoginAccount;
import com.mivevex.tellato.user.data.CheckLoginBand;
import com.mivevex.tellato.user.data.CheckLoginResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import util.StringUtils;

@SuppressWarnings("WeakerAccess")
public class ArtistAccountOption implements Comparable<ArtistAccountOption> {

    private final CheckLoginAccount mAccount;
    private final List<CheckLoginBand> mBands;

    public static List<ArtistAccountOption> fromCheckLoginResponse(CheckLoginResponse checkLoginResponse) {
        List<ArtistAccountOption> options = new ArrayList<>(checkLoginResponse.getAccounts().size());
        for (CheckLoginAccount account : checkLoginResponse.getAccounts()) {
            List<CheckLoginBand> bands = account.getBands();
            if (!bands.isEmpty()) {
                options.add(new ArtistAccountOption(account, bands));
            }
        }
        Collections.sort(options);
        return options;
    }

    public ArtistAccountOption(CheckLoginAccount account, List<CheckLoginBand> bands) {
        mAccount = account;
        mBands = bands;
    }

    @SuppressWarnings("unused")
    public long getUserId() {
        return mAccount.getUserID();
    }

    public CheckLoginAccount getAccount() {
        return mAccount;
    }

    public String getUsername() {
        return mAccount.getUsername();
    }

    public String getBandName() {
        // assumes at least one band, as guaranteed by fromCheckLoginResponse
        return mBands.get(0).getName();
    }

    public boolean isLabel() {
        // assumes at least one band, as guaranteed by fromCheckLoginResponse
        return mBands.get(0).isLabel();
    }

    /**
     * Uses the separator from the app's string resources, so the displayed list follows whatever
     * that resource holds.
     */
    public String getBandNames(Resources resources) {
        return getBandNames(resources.getString(R.string.list_separator));
    }

    public String getBandNames(String bandNameSeparator) {
        List<String> names = new ArrayList<>(mBands.size());
        for (CheckLoginBand band : mBands) {
            names.add(band.getName());
        }
        // Names are sorted before joining, so the result does not depend on the order in which the
        // response listed the bands; Zeta and Alpha joined with ", " give "Alpha, Zeta".
        Collections.sort(names);
        return StringUtils.join(bandNameSeparator, names);
    }

    @Override
    public int compareTo(ArtistAccountOption artistAccountOption) {
        // Equal accounts are compared by band names so that two options for the same account still
        // get a definite order. A fixed comma keeps this comparison independent of resources.
        if (artistAccountOption.mAccount.equals(mAccount)) {
            return getBandNames(",").compareTo(artistAccountOption.getBandNames(","));
        }
        return mAccount.compareTo(artistAccountOption.mAccount);
    }
}
