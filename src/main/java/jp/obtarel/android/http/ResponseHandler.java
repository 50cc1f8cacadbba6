/*
 * Callback base class: subclasses override onSuccess, onFailure and onFinish, and HttpTask drives
 * it through sendStart, handleResponse, sendFailure and sendFinish. Each event is wrapped in an
 * android.os.Message and dispatched directly to handleMessage on the calling thread rather than
 * posted to a Handler.
 */
package jp.obtarel.android.http;

import android.os.Message;

import java.io.IOException;
import java.net.HttpURLConnection;

import jp.obtarel.android.http.util.HttpResponseException;

public class ResponseHandler {

	private static final int SUCCESS_MESSAGE = 0;
	protected static final int FAILURE_MESSAGE = 1;
	private static final int START_MESSAGE = 2;
	private static final int FINISH_MESSAGE = 3;

	public void onFinish(){}
	public void onSuccess(String response){}
	public void onFailure(Throwable e, String errorResponse) {}

    /**
     * The request is packed into the message, but handleMessage passes only the throwable and
     * error body to onFailure.
     */
    protected final void sendFailure(Throwable e, String errorResponse, HttpRequest originalRequest) {
        handleMessage(createMessage(FAILURE_MESSAGE, new Object[]{e, errorResponse, originalRequest}));
    }

    protected final void sendStart(){
    	handleMessage(createMessage(START_MESSAGE, null));
    }

    protected final void sendFinish(){
    	handleMessage(createMessage(FINISH_MESSAGE, null));
    }

    /**
     * START_MESSAGE matches no case, so sendStart reaches no callback.
     */
    private void handleMessage(Message msg) {
        Object[] response;
        switch(msg.what) {
            case SUCCESS_MESSAGE:
                response = (Object[])msg.obj;
                onSuccess((String) response[0]);
                break;
            case FAILURE_MESSAGE:
                response = (Object[])msg.obj;
                onFailure((Throwable) response[0], (String) response[1]);
                break;
            case FINISH_MESSAGE:
            	onFinish();
            	break;
        }
    }

    private static Message createMessage(int responseMessageId, Object responseMessageData) {
        Message msg = new Message();
        msg.what = responseMessageId;
        msg.obj = responseMessageData;
        return msg;
    }

    /**
     * A status of 300 or more becomes an HttpResponseException carrying the code, message and
     * headers, with the body as the error response. For example, 404, or 302 when redirects are
     * not followed, fails, while 200 goes to onSuccess.
     */
    protected final void handleResponse(HttpURLConnection connection, String responseBody){
        try {
            int responseCode;
            if((responseCode = connection.getResponseCode()) >= 300) {
                sendFailure(new HttpResponseException(responseCode, connection.getResponseMessage(), connection.getHeaderFields()), responseBody, null);
            } else {
                handleMessage(createMessage(SUCCESS_MESSAGE, new Object[]{responseBody, connection.getResponseCode()}));
            }
        }catch(IOException e){
            // A failure reading the status is reported with no error body.
            e.printStackTrace();
            sendFailure(e, null, null);
        }
    }
}
