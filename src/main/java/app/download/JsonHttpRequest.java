/*
 * Reads the whole successful response as one JSON object, giving HttpRequest a JSONObject result.
 * Error fields the server puts in that object become exceptions instead of a returned value.
 */
package app.download;

import com.mivevex.shared.data.ValidationError;
import com.mivevex.shared.network.exception.JsonErrorResponseException;
import com.mivevex.shared.network.exception.JsonValidationErrorResponseException;
import com.mivevex.shared.network.exception.MalformedResponseException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonHttpRequest extends HttpRequest<JSONObject> {
    
    public JsonHttpRequest(URL url) {
        super(url);
    }

    @Override
    public JSONObject parseResponse(HttpURLConnection conn) throws MalformedResponseException, IOException {
        try {
            InputStream in = conn.getInputStream();
            JSONObject json;
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            json = readJsonBody(reader); 
            json = checkForErrors(json);
            return json;
        } catch (JSONException ex) {
            throw new MalformedResponseException(this, ex);
        }
    }

    /**
     * Checks error first, then validation_errors. {"error":false} passes, since optString gives
     * "false". {"error":"bad","error_description":"d"} throws with message d. {"error":true} with
     * no message throws "Unknown server error". A validation_errors array, even an empty one,
     * throws with the parsed errors.
     */
    public JSONObject checkForErrors(JSONObject json) throws JsonErrorResponseException {
        String error = null;
        String errorMessage = null;
        String errorDescription = null; 
        JSONArray validationErrors = null;

        // isNull is true for a missing key as well as for JSON null, so both count as absent.
        if (!json.isNull("error")) {
            error = json.optString("error");
        }
        if (!json.isNull("error_message")) {
            errorMessage = json.optString("error_message");
        }
        if (!json.isNull("error_description")) {
            errorDescription = json.optString("error_description");
        }
        if (!json.isNull("validation_errors")) {
            validationErrors = json.optJSONArray("validation_errors");
        }

        // an "error" value other than "false" fails the request
        if (error != null && !"false".equalsIgnoreCase(error)) {
            if (errorMessage == null) {
                if (errorDescription != null) {
                    errorMessage = errorDescription;
                } else {
                    errorMessage = "Unknown server error";
                }
            }

            throw new JsonErrorResponseException(this, errorMessage);
        }

        if (validationErrors != null) {
            throw new JsonValidationErrorResponseException(this, ValidationError.parse(validationErrors));
        }
        return json;
    }

    public JSONObject readJsonBody(BufferedReader reader) throws IOException, JSONException {
        String line;
        StringBuilder responseBody = new StringBuilder();
        // Lines are joined without their newline characters; JSON needs none between tokens.
        while (null != (line = reader.readLine())) {
            responseBody.append(line);
        }
        return new JSONObject(responseBody.toString());
    }
}
