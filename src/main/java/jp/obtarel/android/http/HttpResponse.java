/*
 * Plain holder for the status code, status line, headers and body that HttpClient.executeSync
 * fills in from a finished connection.
 */
package jp.obtarel.android.http;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class HttpResponse {
	private String body;
	private Integer statusCode;
	private String statusLine;
	private Map<String, List<String>> headers;

	public HttpResponse() {
		super();
		this.body = null;
		// If nothing is set, the status stays -1 and the body and status line stay null. Headers
		// start as an empty map, but setHeaders replaces that map with whatever it is given.
		this.statusCode = -1;
		this.statusLine = null;
		this.headers = new HashMap<String, List<String>>();
	}

	public final String getBody() {
		return body;
	}

	public final void setBody(String body) {
		this.body = body;
	}

	public final String getStatusLine() {
		return statusLine;
	}

	public final void setStatusLine(String statusLine) {
		this.statusLine = statusLine;
	}

	public final Integer getStatusCode() {
		return statusCode;
	}

	public final void setStatusCode(Integer statusCode) {
		this.statusCode = statusCode;
	}

	public final Map<String, List<String>> getHeaders() {
		return headers;
	}

	public final void setHeaders(Map<String, List<String>> headers) {
		this.headers = headers;
	}
}
