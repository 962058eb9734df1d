/*
 * Wraps the radio section of the bootstrap reply, which carries a single BCWeekly response filled
 * by Gson.
 */
package com.mivevex.tellato.bootstrap.data;

import com.mivevex.tellato.bcweekly.data.BCWeeklyResponse;

@SuppressWarnings("NullableProblems")
public class RadioData {
    private BCWeeklyResponse mBcWeekly;

    private RadioData() {
    }

    public BCWeeklyResponse getBcWeekly() {
        return mBcWeekly;
    }
}
