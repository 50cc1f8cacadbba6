/*
 * A checked exception carrying an HTTP status code and the response headers along with a message.
 * The header map is stored as given, so it stays the caller's own map.
 */
package jp.obtarel.android.http.util;

import java.util.List;
import java.util.Map;

/**
 * Reports a response whose status is 300 or more, with its status code and headers.
 */
public class HttpResponseException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int statusCode;
    private final Map<String, List<String>> headers;

    public HttpResponseException(int statusCode, String message, Map<String, List<String>> headers) {
        super(message);
        this.statusCode = statusCode;
        this.headers = headers;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public Map<String, List<String>> getHeaders() {
        return headers;
    }
}
