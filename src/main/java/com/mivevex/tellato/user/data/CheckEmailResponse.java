/*
 * Extends ErrorResponse with an ok flag and a nested Affiliations record. The band member, fan and
 * label queries are forwarded to that record rather than stored here. In Affiliations the fan
 * answer is widened, so an email counts as a fan when either the fan flag or the already-linked
 * flag is set.
 */
package com.mivevex.tellato.user.data;

import app.download.ErrorResponse;

public class CheckEmailResponse extends ErrorResponse {
    private Affiliations affiliations;
    private boolean ok;

    /**
     * The three affiliation queries dereference affiliations directly, so that object must be
     * present before any of them is called.
     */
    public boolean isBandMember() {
        return affiliations.isBandMember();
    }

    public boolean isFan() {
        return affiliations.isFan();
    }

    public boolean isLabel() {
        return affiliations.isLabel();
    }

    public boolean isOk() {
        return ok;
    }

    public static class Affiliations {
        private boolean bandMember;
        private boolean fan;
        private boolean fanAlreadyLinkedEmail;
        private boolean isLabel;

        public boolean isBandMember() {
            return bandMember;
        }

        public boolean isFan() {
            // Either flag is enough: fan false with fanAlreadyLinkedEmail true still returns true.
            return fan || fanAlreadyLinkedEmail;
        }

        public boolean isLabel() {
            return isLabel;
        }
    }
}
