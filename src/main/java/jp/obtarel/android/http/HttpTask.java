/*
 * Runs one prepared HttpURLConnection as an AsyncTask. onPreExecute calls sendStart,
 * doInBackground writes any body and reads the response off the UI thread, and onPostExecute hands
 * the outcome to the ResponseHandler on the UI thread. Requests with a body are retried under
 * RetryHandler, reopening the connection through HttpClient.openConnection each time; requests
 * without one are read once. Results pass from the background step to the UI step through the
 * responseBody and error fields.
 */
package jp.obtarel.android.http;

import android.os.AsyncTask;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.util.Scanner;

public final class HttpTask extends AsyncTask<Void, Void, Void> {

	/**
	 * Replaced on each retry, so disconnect and onPostExecute always see the latest connection.
	 */
	private HttpURLConnection connection;
	private ResponseHandler handler;
	private HttpRequest request;
	private String body;
	private HttpClient client;

	/**
	 * Non-null once a body was read from the input or error stream, and it takes precedence over
	 * error in onPostExecute.
	 */
	private String responseBody;
	private Exception error;

	/**
	 * Counts failed attempts; it is 0 on the first pass, so the connection passed in is used as
	 * is.
	 */
	private int retryCount;
	private int maxRetries;

	public HttpTask(HttpURLConnection connection, ResponseHandler handler,
			HttpRequest request, String body, int maxRetries, HttpClient client) {
		this.connection = connection;
		this.handler = handler;
		this.request = request;
		this.body = body;
		this.maxRetries = maxRetries;
		this.client = client;
	}

	@Override
	protected final void onPreExecute() {
		if(this.handler != null) {
			this.handler.sendStart();
		}
	}

	@Override
	protected final Void doInBackground(Void... params) {
		// With a null connection neither field is set, and onPostExecute reports an
		// IllegalStateException.
		if (this.connection != null) {
			// HttpRequest enables output and supplies a body together only for POST or PUT with a
			// non-empty body, so this selects the retrying write path.
			if (this.connection.getDoOutput() && this.body != null && this.body.length() > 0) {
				try {
					RetryHandler retryHandler = new RetryHandler(maxRetries);
					boolean retry = true;
					IOException exception = null;
					// Each failed write counts one attempt, and RetryHandler decides whether to
					// loop. A used connection cannot send again, so each retry opens a fresh one.
					while(retry){
						try{
							if (this.retryCount > 0) {
								connection.disconnect();
								connection = client.openConnection(this.request);
							}
							OutputStream os = new BufferedOutputStream(connection.getOutputStream());
							BufferedWriter out = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
							out.write(this.body);
							out.flush();
							out.close();
							os.close();
							// readResponse falls back to the error stream, so an HTTP error status
							// still yields a body and ends the loop without a retry.
							this.responseBody =  readResponse(connection);
							return null;
						} catch (IOException e) {
							exception = e;
							// The count is raised before RetryHandler is asked, so the first
							// failure is reported as attempt 1.
							retry = retryHandler.shouldRetry(e, ++this.retryCount, this.request);
						} catch (NullPointerException e) {
							// treat an NPE from the connection as an I/O failure so it can be retried
							IOException ioException = new IOException("NPE in HttpClient" + e.getMessage());
							retry = retryHandler.shouldRetry(ioException, ++this.retryCount, this.request);
							exception = ioException;
						}
					}
					// When RetryHandler stops, the last failure becomes the cause of a
					// ConnectException, which the catch below stores as error.
					ConnectException connectException = new ConnectException();
					connectException.initCause(exception);
					throw connectException;
				}catch(IOException e){
					this.error = e;
				} finally {
					connection.disconnect();
				}
			}else{
				// Without a body there is a single read and no retry.
				try {
					this.responseBody =  readResponse(connection);
				} catch (IOException e) {
					this.error = e;
				} finally {
					connection.disconnect();
				}
			}
		}
		return null;
	}

	@Override
	protected final void onPostExecute(Void result) {
		if(this.handler != null) {
			if(responseBody != null)
				this.handler.handleResponse(this.connection, responseBody);
			else if(this.error != null)
				this.handler.sendFailure(this.error, null, this.request);
			else
				this.handler.sendFailure(new IllegalStateException(), null, this.request);

			this.handler.sendFinish();
		}
	}

	@Override
	protected final void onCancelled() {
		if(this.handler != null) {
			this.handler.sendFailure(new InterruptedException(), null, this.request);
		}
	}


	private static ByteArrayInputStream readStream(InputStream in) throws IOException {
		if (in == null) {
			return null;
		}
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		int ch = in.read();
		while (ch != -1) {
			bo.write(ch);
			ch = in.read();
		}

		return new ByteArrayInputStream(bo.toByteArray());
	}

	/**
	 * If the input stream fails, the exception is stored in error before the error stream is
	 * tried. When the error stream is null this returns null, leaving that stored error to be
	 * reported.
	 */
	private String readResponse(HttpURLConnection connection) throws IOException{

		InputStream responseStream;
		String responseString = null;
		Scanner s;
		try {
			responseStream = readStream(connection.getInputStream());
		} catch (IOException e) {
			this.error = e;
			responseStream = readStream(connection.getErrorStream());
		}
		if (responseStream != null) {
			s = new Scanner(responseStream).useDelimiter("\\A");
			responseString = (s.hasNext() ? s.next() : "");
		}
		return responseString;
	}
}
