/*
 * Callback given a Params so it can add or change parameters.
 */
package com.mivevex.shared.network.data;

public interface ParamsModifier {
    void onModifyParams(Params params);
}
