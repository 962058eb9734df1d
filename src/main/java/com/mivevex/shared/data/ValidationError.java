/*
 * Turns a JSON array of objects with "field" and "error" keys into Throwables that compare equal
 * when both strings match.
 */
package com.mivevex.shared.data;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public class ValidationError extends Throwable {
    // {"field":"phone","error":"Please enter a phone number"}
    public static List<ValidationError> parse(JSONArray accumulatedErrors) {
        List<ValidationError> errors = new ArrayList<>();
        for (int i = 0, len = accumulatedErrors.length(); i < len; i++) {
            errors.add(new ValidationError(accumulatedErrors.optJSONObject(i)));
        }
        return errors;
    }

    private String mError;
    private String mField;

    public ValidationError() {}

    private ValidationError(JSONObject results) {
        // optString gives an empty string, not null, when a key is missing.
        mError = results.optString("error");
        mField = results.optString("field");
    }

    public ValidationError(String error, String field) {
        this.mError = error;
        this.mField = field;
    }

    @Override
    public boolean equals(Object obj) {
        // The instanceof check also rejects null, so the explicit null test adds nothing beyond
        // clarity.
        if (obj == null || !(obj instanceof ValidationError)) {
            return false;
        } else {
            ValidationError otherError = (ValidationError) obj;
            return Objects.equals(otherError.getError(), this.getError()) && Objects.equals(otherError.getField(), this.getField());
        }
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal errors land in the same hash
        // bucket.
        return Objects.hash(mError, mField);
    }

    public String getError() {
        return mError;
    }

    public String getField() {
        return mField;
    }

}
