/*
 * Holds an email's affiliations from a check-email response and exposes them as three flag getters
 * that delegate to a nested object filled by Gson.
 */
package com.mivevex.tellato.auth.data;

import com.mivevex.shared.network.GsonResponse;

public class CheckEmailResponse extends GsonResponse {

    private Affiliations mAffiliations;

    public boolean isFan() {
        return mAffiliations.isFan();
    }

    public boolean isBandMember() {
        return mAffiliations.isBandMember();
    }

    public boolean isLabel() {
        return mAffiliations.isLabel();
    }

    private static class Affiliations {

        private boolean mFan;
        private boolean mIsLabel;
        private boolean mBandMember;
        private boolean mFanAlreadyLinkedEmail;

        public boolean isFan() {
            // Either flag set to true makes the account count as a fan, so an email that is
            // already linked to a fan also reads as a fan.
            return mFan || mFanAlreadyLinkedEmail;
        }

        public boolean isLabel() {
            return mIsLabel;
        }

        public boolean isBandMember() {
            return mBandMember;
        }

    }

}
