/*
 * Adds no fields or behaviour to ErrorResponse; its only member is an empty no-argument
 * constructor.
 */
package com.mivevex.tellato.user.data;

import app.download.ErrorResponse;

public class AddPaypalEmailResponse extends ErrorResponse {

    public AddPaypalEmailResponse() {
    }
}
