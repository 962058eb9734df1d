/*
 * Describes one account that a login check can match: its username, email, optional fan id, last
 * login time and any bands. Accounts are identified by userID alone for equals and hashCode, so
 * sets and maps treat two entries with the same userID as one. The natural order puts the most
 * recently logged-in account first, which lets a list of matches be sorted for display. The
 * FanInfo constructor builds an entry from a fan profile and turns its service band, if any, into
 * a single CheckLoginBand.
 */
package com.mivevex.tellato.user.data;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import util.StringUtils;

public class CheckLoginAccount implements Comparable<CheckLoginAccount> {
    private List<CheckLoginBand> bands;
    private String username;
    private String email;
    private Long fanID;
    private Long lastLoginDate;
    private long userID;
    private boolean isPrivateFan;
    private boolean twoFactorRequired;

    public CheckLoginAccount() {
    }

    /**
     * Only userID is compared; username, email, bands and dates may differ between equal accounts.
     * hashCode hashes the same field, which keeps the two methods consistent.
     */
    @Override
    public boolean equals(Object o) {
        if (o != null && o instanceof CheckLoginAccount) {
            return userID == ((CheckLoginAccount) o).userID;
        }
        return false;
    }

    public List<CheckLoginBand> getBands() {
        return bands;
    }

    public String getEmail() {
        return email;
    }

    public Long getFanId() {
        return fanID;
    }

    public Long getLastLoginDate() {
        return lastLoginDate;
    }

    /**
     * Returns the username alone when there are no bands; otherwise the username is followed by
     * the distinct band names in parentheses, e.g. "sam (Band A, Band B)".
     */
    public String getMetaString() {
        if (bands != null && bands.size() != 0) {
            // A HashSet drops duplicate band names, but it does not keep the list's order, so the
            // names may appear in any order.
            Set<String> names = new HashSet<String>();
            for (CheckLoginBand cb : bands) {
                names.add(cb.getName());
            }
            return getUsername() + " (" + StringUtils.join(", ", names) + ")";
        } else {
            return getUsername();
        }
    }

    public long getUserID() {
        return userID;
    }

    public String getUsername() {
        return username;
    }

    @Override
    public int hashCode() {
        return Long.valueOf(userID).hashCode();
    }

    /**
     * A fan id counts only when present and positive, so both null and 0 give false.
     */
    public boolean isFan() {
        return (fanID != null && fanID > 0) ? true : false;
    }

    public boolean isPrivateFan() {
        return isPrivateFan;
    }

    public boolean isTwoFactorRequired() {
        return twoFactorRequired;
    }

    /**
     * Builds an account entry from the given fan info, including its service band if any.
     */
    public CheckLoginAccount(FanInfo fanInfo) {
        // userID and fanID are not assigned here, so they stay at 0 and null, and isFan() returns
        // false for an account built this way.
        this.username = fanInfo.getUsername();
        this.email = fanInfo.getPrimaryEmail();
        this.isPrivateFan = fanInfo.isPrivate();
        FanInfo.BandService bandService = fanInfo.getBandService();
        if (bandService != null) {
            this.bands = new ArrayList<CheckLoginBand>();
            FanInfo.BandService.Band band = bandService.getBandInfo();
            // The single band built from the service is always marked as not a label.
            CheckLoginBand loginBand = new CheckLoginBand(bandService.getBandID(), band.getName(), false);
            bands.add(loginBand);
        }
    }

    @Override
    public int compareTo(CheckLoginAccount other) {
        // Sort from latest login to earliest/null
        if (lastLoginDate != null && other.lastLoginDate != null) {
            // A larger timestamp is the later login and sorts first. For example, 2000 versus 1000
            // returns -1, placing the 2000 account ahead.
            if (lastLoginDate > other.lastLoginDate) {
                return -1;
            } else if (lastLoginDate < other.lastLoginDate) {
                return 1;
            } else {
                // Both the same; fall back to the username
                return username.compareTo(other.username);
            }
        } else if (lastLoginDate != null) {
            // An account with a login date sorts before one without.
            return -1;
        } else if (other.lastLoginDate != null) {
            return 1;
        }

        // When neither account has a login date, the order is by username alone.
        return username.compareTo(other.username);
    }
}
