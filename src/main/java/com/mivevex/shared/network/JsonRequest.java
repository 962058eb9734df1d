/*
 * Reads a successful response body as one JSON object and rejects it when the object itself
 * reports an error. parseResponse decodes the stream as UTF-8 through parseJSONObject, then passes
 * the object to evaluateForError, which returns it or throws. JSON syntax errors become
 * MalformedResponseException, so every failure raised here is of that type.
 */
package com.mivevex.shared.network;

import com.mivevex.shared.data.ValidationError;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility base class for HTTP/HTTPS requests (GET, POST with params), expecting JSON response
 */

public class JsonRequest extends HttpRequest<JSONObject> {

    /**
     * Used when "error" is set but neither error_message nor error_description is present.
     */
    protected static final String UNKNOWN_ERROR_MESSAGE = "Unknown server error";

    /**
     * Derives from MalformedResponseException, so callers catching that type also receive
     * server-reported errors.
     */
    public static class JsonErrorResponseException extends MalformedResponseException {
        public JsonErrorResponseException(HttpRequest request, String msg) {
            super(request, msg);
        }
    }

    /**
     * Raised when a response has no error flag but carries a validation_errors array; getErrors
     * returns the parsed entries.
     */
    public static final class JsonValidationErrorResponseException extends JsonErrorResponseException {
        private final List<ValidationError> mErrors;

        public JsonValidationErrorResponseException(HttpRequest requestBeingMade, List<ValidationError> errors) {
            super(requestBeingMade, "validation error");
            mErrors = errors;
        }

        public List<ValidationError> getErrors() {
            return mErrors;
        }
    }

    public JsonRequest(URL url) {
        super(url);
    }

    @Override
    protected JSONObject parseResponse(HttpURLConnection conn) throws IOException, InterruptedException, MalformedResponseException {
        try {
            InputStream in = conn.getInputStream();
            BufferedReader streamReader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            JSONObject jsonObject = parseJSONObject(streamReader);
            return evaluateForError(jsonObject);
        } catch (JSONException e) {
            throw new MalformedResponseException(this, e);
        }
    }

    /**
     * readLine drops line breaks, so lines are joined without them; JSON strings cannot hold raw
     * newlines, so the parsed value is unchanged, and a body that is not an object throws
     * JSONException.
     */
    protected JSONObject parseJSONObject(BufferedReader streamReader) throws IOException, JSONException {
        StringBuilder responseStrBuilder = new StringBuilder();
        while (true) {
            String inputStr = streamReader.readLine();
            if (inputStr == null) {
                break;
            }
            responseStrBuilder.append(inputStr);
        }
        return new JSONObject(responseStrBuilder.toString());
    }

    /**
     * isNull is true for both missing keys and JSON null, so both count as absent; optString turns
     * a boolean into text, so {"error":false} passes and {"error":true,"error_message":"Bad"}
     * throws with "Bad".
     */
    protected JSONObject evaluateForError(JSONObject json) throws JsonErrorResponseException {
        String error = json.isNull("error") ? null : json.optString("error");
        String errorMessage = json.isNull("error_message") ? null : json.optString("error_message");
        String errorDescription = json.isNull("error_description") ? null : json.optString("error_description");
        JSONArray errorsJson = json.isNull("validation_errors") ? null : json.optJSONArray("validation_errors");

        // A response with validation errors is rejected even though error is absent or false.
        if (error == null || "false".equalsIgnoreCase(error)) {
            if (errorsJson != null) {
                throw new JsonValidationErrorResponseException(this, ValidationError.parse(errorsJson));
            }
            return json;
        }
        // Prefer error_message, then error_description, over the raw error code
        String userFacingError = UNKNOWN_ERROR_MESSAGE;
        if (errorMessage != null) {
            userFacingError = errorMessage;
        } else if (errorDescription != null) {
            userFacingError = errorDescription;
        }
        throw new JsonErrorResponseException(this, userFacingError);
    }
}
