/*
 * Response holding a single hello string, read through getHello.
 */
package com.mivevex.shared.network.data;

import app.download.ErrorResponse;

public class HelloResponse extends ErrorResponse {
    private String mHello;
    private HelloResponse() {}
    public String getHello() {
        return mHello;
    }
}
