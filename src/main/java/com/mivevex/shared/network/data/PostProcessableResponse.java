/*
 * Marks a response type that has a postProcess step to run.
 */
package com.mivevex.shared.network.data;

public interface PostProcessableResponse {
    public void postProcess();
}
