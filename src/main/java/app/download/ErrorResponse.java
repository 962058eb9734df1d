package app.download;

import com.mivevex.shared.data.ValidationError;
import com.mivevex.shared.network.GsonResponse;

import java.util.List;

/**
 * Base class for the responses that HttpRequest and GsonRequest parse with Gson. The common error
 * fields and isError, getError, getErrorMessage and getValidationErrors come from GsonResponse;
 * an error body that is not a response of its own is read as a plain ErrorResponse.
 */
public class ErrorResponse extends GsonResponse {

    /**
     * The text of the first validation error, or null when the response carries none.
     */
    public String getFirstValidationError() {
        List<ValidationError> errors = getValidationErrors();
        if (errors == null || errors.isEmpty()) {
            return null;
        }
        return errors.get(0).getError();
    }
}
