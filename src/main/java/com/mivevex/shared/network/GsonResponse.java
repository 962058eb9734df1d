/*
 * Turns the error fields shared by parsed JSON responses into one failure flag and one display
 * message.
 */
package com.mivevex.shared.network;

import com.mivevex.shared.data.ValidationError;

import java.util.List;

/**
 * Base class for JSON responses parsed with GSON, carrying the common
 * error fields.
 */
public class GsonResponse {

    private String mError;
    private String mErrorDescription;
    private String mException;
    private String mErrorMessage;

    private List<ValidationError> mValidationErrors;

    public boolean isError() {
        // Any mError except "false", even an empty string, means failure, as does a non-empty
        // validation list.
        return (mError != null && !"false".equals(mError)) ||
                (mValidationErrors != null && !mValidationErrors.isEmpty());
    }

    public String getError() {
        return mError;
    }

    public List<ValidationError> getValidationErrors() {
        return mValidationErrors;
    }

    public String getErrorMessage() {
        String msg = "";
        if(mErrorMessage != null) {
            msg = mErrorMessage;
        } else if(mErrorDescription != null) {
            msg = mErrorDescription;
        } else if (mException != null) {
            msg = mException;
        } else if("true".equals(mError)) {
            msg = "Unknown server error";
        } else {
            msg = mError;
        }
        return msg;
    }
}
