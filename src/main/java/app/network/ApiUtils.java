package app.network;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;

import retrofit2.Response;

/**
 * Null-safe emptiness checks and the error body of a failed web API response.
 */
public class ApiUtils {

    public static boolean isNotEmpty(Collection<?> collection) {
        return collection != null && !collection.isEmpty();
    }

    public static boolean isNotEmpty(Map<?, ?> map) {
        return map != null && !map.isEmpty();
    }

    public static boolean isNotEmpty(String value) {
        return value != null && !value.isEmpty();
    }

    public static boolean isNotBlank(String value) {
        return value != null && !value.trim().isEmpty();
    }

    /**
     * Reads the error body of a non-2xx response; empty when there is none or it can't be read.
     */
    public static String getErrorBodyString(Response<?> response) {
        if (response == null || response.errorBody() == null) {
            return "";
        }
        try {
            return response.errorBody().string();
        } catch (IOException e) {
            return "";
        }
    }

    /** The same as {@link #getErrorBodyString}, under the name the POI fetch uses. */
    public static String getErrorMessage(Response<?> response) {
        return getErrorBodyString(response);
    }
}
