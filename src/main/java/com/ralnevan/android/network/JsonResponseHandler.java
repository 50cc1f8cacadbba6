/*
 * Parses a finished HTTP response body as JSON and routes it to subclass callbacks. onSuccess
 * classifies a parsed object with isErrorResponse: error objects become an Error passed to
 * onError, and other objects go to onUnexpectedObject, which subclasses override to read a real
 * result. A top-level array is reported as INVALID_DATA. Parse failures are handed to onFailure,
 * which also handles transport failures: SERVER_ERROR when a body exists, NETWORK_UNAVAILABLE when
 * the body is null.
 */
package com.ralnevan.android.network;

import com.ralnevan.android.Error;
import com.ralnevan.android.network.request.RequestMarker;
import com.ralnevan.android.utils.ErrorMap;
import com.ralnevan.android.utils.Logger;

import jp.obtarel.android.http.ResponseHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Simple handler for JsonRPC jsons
 */
public abstract class JsonResponseHandler extends ResponseHandler 
{
    /**
     * Stays null with the no-argument constructor; only onFinish reads it.
     */
    private Object target = null;

    public JsonResponseHandler(Object target)
    {
        this.target = target;
    }

    public JsonResponseHandler()
    {
    }

    /**
	 * Fired when the request is terminated by either success or failure.
	 */
	@Override
	public void onFinish() 
	{
    	if (target != null && (target instanceof RequestMarker))
    	{
    		Object requestMarker = target;
    	}
	}

    /**
     * Fired when a request fails or the server returns an error.
     * 
     * @param error
     *            The error that occurred.
     * @param jsonObject
     *            The JSONObject returned, if any.
     */
    public abstract void onError(Error error, JSONObject jsonObject);

    /**
     * Fired when a request returns successfully and contains an unexpected
     * JSONObject
     * 
     * @param jsonObject
     *            The JSONObject returned.
     */
    public void onUnexpectedObject(JSONObject jsonObject)
    {
    	// By default a non-error object counts as bad data. RalnevanHttpClient.sendJsonRpc
    	// overrides this to pull out the JSON-RPC "result".
    	Logger.error("RalnevanJsonHttpResponseHandler","onSuccess - got unexpected object.");
        onError(new Error(ErrorMap.INVALID_DATA, new RuntimeException("Unexpectedly received an object response")), jsonObject);
    }

    @Override
    public final void onSuccess(String response)
    {
    	Logger.debug("RalnevanJsonHttpResponseHandler","onSuccess");
        try
        {
            // Reads only the first JSON value in the text, so the result may be an object, an
            // array or a plain value.
            Object result = parseJson(response);
            if (result instanceof JSONObject)
            {
                JSONObject object = (JSONObject) result;
                if (isErrorResponse(object))
                {
                    // Lowercase "error" is checked before "Error", so an object with both keys
                    // uses the flat form. A missing "error_msg" makes getString throw, and that
                    // exception reaches the catch below.
                    if (object.has("error"))
                    {
                        int code = object.getInt("error");
                        String msg = object.getString("error_msg");
                        onError(new Error(code, msg), object);
                    }
                    else if (object.has("Error"))
                    {
                        JSONObject error = object.getJSONObject("Error");
                        // The nested form carries the code as a string, e.g.
                        // {"Error":{"Code":"401","Message":"Denied"}} gives Error(401, "Denied").
                        int code = Integer.parseInt(error.getString("Code"));
                        String msg = error.getString("Message");
                        onError(new Error(code, msg), object);
                    }
                    else
                    {
                        // Reached for {"success":false} with no error keys; the whole object text
                        // becomes the message, with code 0.
                        onError(new Error(0, object.toString()), object);
                    }
                }
                else
                {
                    // For example, {"success":true,"data":{}} or a JSON-RPC reply with "result"
                    // ends up here.
                    onUnexpectedObject(object);
                }
            }
            else if (result instanceof JSONArray)
            {
                JSONArray jsonArray = (JSONArray) result;
				Logger.error("RalnevanJsonHttpResponseHandler","onSuccess - got unexpected array.");
				// The array is wrapped under "array" so that onError still receives an object.
				// INVALID_DATA is reported whether or not put succeeds.
				JSONObject json = new JSONObject();

				try{
					json.put("array", jsonArray);
                	onError(new Error(ErrorMap.INVALID_DATA, new RuntimeException("Unexpectedly received an object response")), json);
				}catch(JSONException e){
					onError(new Error(ErrorMap.INVALID_DATA, new RuntimeException("Unexpectedly received an object response")), json);
				}
            }
        }
        catch (JSONException e)
        {
            Logger.error("RalnevanJsonHttpResponseHandler",
            		"fail to parse the response to JSON Object from the server response: " + response);
            // The response is non-null here, so onFailure parses it again, fails again, and
            // reports SERVER_ERROR with an empty object.
            onFailure(e, response);
        }
    }

    @Override
    public void onFailure(Throwable e, String response)
    {
    	Logger.error("RalnevanJsonHttpResponseHandler","onFailure called with responseBody: " + response, e);
    	// Starts empty, so onError never gets a null object from this method.
    	JSONObject json = new JSONObject();
    	// A null body means no server reply. sendJsonRpc passes null when the device is offline,
    	// which yields NETWORK_UNAVAILABLE.
    	if (response != null) {
        	try {
                Object result = parseJson(response);
                
                // An object body is handed on as context. Any other JSON value leaves the empty
                // object in place.
                if (result instanceof JSONObject)
                {
                    json = (JSONObject) result;	
                    onError(new Error(ErrorMap.SERVER_ERROR), json);
                }
                else
                {
                	onError(new Error(ErrorMap.SERVER_ERROR), json);
                }
			} catch (JSONException jsonError) {
            	Logger.error("RalnevanJsonHttpResponseHandler",
                		"fail to parse the response to JSON Object from the server response: " + response);
            	onError(new Error(ErrorMap.SERVER_ERROR, jsonError), json);
			}
    	} else {
            onError(new Error(ErrorMap.NETWORK_UNAVAILABLE, e), json);
    	}
    	
    }

    private static Object parseJson(String response) throws JSONException
    {
        JSONTokener jsonTokener = new JSONTokener(response);
        return jsonTokener.nextValue();
    }
    
    /**
     * "success" is checked first and decides alone. An "error" that is a number is an error code;
     * any other non-boolean value makes getBoolean throw, which counts as not an error. This is why
     * a JSON-RPC {"error": {...}} reaches onUnexpectedObject.
     */
    private static boolean isErrorResponse(JSONObject jsonObj)
    {
        try
        {
            if (jsonObj.has("success"))
            {
                return (!jsonObj.getBoolean("success"));
            }
            else if (jsonObj.has("error"))
            {
                return (jsonObj.get("error") instanceof Number) || jsonObj.getBoolean("error");
            }
            else if (jsonObj.has("Error"))
            {
                // Any value under "Error" counts as an error, whatever its type.
                return true;
            }
            else
            {
                return false;
            }
        }
        catch (JSONException e)
        {
            return false;
        }
    }
}
