/*
 * HttpClient subclass that authorizes every request before it is sent, and wraps JSON-RPC 2.0
 * calls. The constructor validates the credentials, creates the OAuth signer and sets the
 * User-Agent. execute adds the Authorization and Accept-Language headers (or signs the request
 * when header mode is off) and then calls super.execute. sendJsonRpc checks connectivity when a
 * Context is set, builds the JSON-RPC envelope and wraps the caller's JsonResponseHandler. The
 * wrapper turns "result" into onUnexpectedObject calls and "error" into onError calls.
 */
package com.ralnevan.android.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ralnevan.android.Error;
import com.ralnevan.android.Platform;
import com.ralnevan.android.Session;
import com.ralnevan.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.android.utils.Credentials;
import com.ralnevan.android.utils.Logger;
import com.ralnevan.android.utils.OAuthSigner;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import jp.obtarel.android.http.HttpClient;
import jp.obtarel.android.http.HttpRequest;
import jp.obtarel.android.http.ResponseHandler;
import jp.obtarel.android.http.util.KeyValuePair;
import jp.obtarel.android.http.util.NameValuePair;

import org.json.JSONException;
import org.json.JSONObject;

public final class RalnevanHttpClient extends HttpClient
{
    /**
     * Chooses between an Authorization header and signer.signRequest in execute. The constructor
     * sets it to true.
     */
    private boolean useAuthorizationHeader;

	private OAuthSigner signer;
    private Credentials credentials;
    private String accessToken;
	/**
	 * 2 sends bearerToken and 1 builds an OAuth 1 signature. execute resets any other value to 1.
	 */
	private int oauthVersion;
	private String accessTokenSecret;
	private String bearerToken;
	

    public RalnevanHttpClient(Credentials credentials, String appName, String appVersion, String ralnevanVersion)
        throws InvalidCredentialsConfigurationException
    {
        super();
        useAuthorizationHeader = true;
		// In effect this requires a non-empty consumer key and consumer secret; token and token
		// secret may be empty. For example, key "k" with secret "" throws
		// InvalidCredentialsConfigurationException.
		if(credentials != null && (credentials.getConsumerKey() != null 
                || credentials.getConsumerSecret() != null 
                || (credentials.getToken() != null && credentials.getToken().length() != 0) 
                || (credentials.getTokenSecret() != null && credentials.getTokenSecret().length() != 0)) 
                && credentials.getConsumerKey() != null && credentials.getConsumerKey().length() != 0
                && credentials.getConsumerSecret() != null && credentials.getConsumerSecret().length() != 0)
        {
            this.credentials = credentials;
            // Built here so that a valid client always has a signer. execute replaces it on each
            // call.
            signer = new OAuthSigner(credentials);
			accessToken = null;
			String userAgent;
            if (Platform.isNativeSdk())
            {
                String sdkName = Platform.getSdkName();
                // For example, app "Game" 1.2 with Ralnevan 2.0 gives "Game/1.2 Ralnevan/2.0 "
                // followed by the SDK name and version.
                userAgent = appName + "/" + appVersion + " Ralnevan/" + ralnevanVersion + " " + sdkName + "/" + Platform.getSdkVersion(); //App-name/version Ralnevan/version SDK-name/version
            } else
            {
                // Non-native builds send a fixed agent string that ignores appName, appVersion and
                // ralnevanVersion.
                userAgent = "unitysdk-android/1.4.11";
            }
            super.setUserAgent(userAgent);
			// New clients sign with OAuth 1. execute() handles version 2 only by sending bearerToken.
			oauthVersion = 1;
			accessTokenSecret = null;
        } else
        {
            throw new InvalidCredentialsConfigurationException();
        }
    }

    private String createOAuthHeader(HttpRequest request)
    {
        // Copies the query parameters, so the xoauth entries added below are signed without being
        // added to the request's own parameter list.
        ArrayList<KeyValuePair<String, String>> signedParams = new ArrayList<KeyValuePair<String, String>>(request.getQueryParams());
        // Only non-native builds sign the session's requestor id and the URL-encoded mobile
        // carrier.
        if(!Platform.isNativeSdk()){
            try{
                String requestorId = Session.getInstance().getRequestorId();
                signedParams.add(new NameValuePair("xoauth_requestor_id", requestorId));
                String carrier = URLEncoder.encode(Platform.getDeviceInfo().getMobileCarrier(), "UTF-8");
                signedParams.add(new NameValuePair("xoauth_mobile_carrier", carrier));
            } catch (UnsupportedEncodingException e){
                // UTF-8 is always supported
            }
        }
        // The signature covers the method, the full URL built from the base URL plus the request
        // path, the parameters and the body.
        return signer.buildAuthorizationHeader(request.getMethod(), getBaseUrl() + request.getPath(), signedParams, request.getBody());
    }

    @Override
    public final void execute(HttpRequest request, ResponseHandler handler)
    {
        // Each request gets a signer freshly built from the stored credentials.
        signer = new OAuthSigner(credentials);
        if(useAuthorizationHeader)
        {
            String authorization;
			// A bearer token is sent only in version 2; every other value falls through to an
			// OAuth 1 signature.
			if(oauthVersion == 2)
            {
				authorization = "bearer: " + bearerToken;
            } else
            {
                if(oauthVersion != 1)
                {
                    Logger.error("RalnevanHttpClient", "Unimplemented oauth version used: " + oauthVersion + ". Default to v1");
                    oauthVersion = 1;
                }
                authorization = createOAuthHeader(request);
            }
            request.setHeader("Authorization", authorization);
            Logger.debug("RalnevanHttpClient", "Authorization Header: [redacted]");
            // Only the language part of the default locale is sent, e.g. a fr_FR device sends
            // "fr". An empty language falls back to "en".
            String language = Locale.getDefault().getLanguage();
            Logger.debug("RalnevanHttpClient", "RalnevanHttpClient - Using locale: " + language);
            if(language.length() == 0)
            {
                language = "en";
                Logger.error("RalnevanHttpClient", "RalnevanHttpClient - Unable to get default locale for this device, using en instead");
            }
            request.setHeader("Accept-Language", language);
        } else
        {
			signer.signRequest(getBaseUrl() + request.getPath(), request);
        }
        // Headers must be set before this call, because the superclass sends the request as it
        // stands.
        super.execute(request, handler);
    }

	/**
     * Helper method to marshal a request to JsonRPC and send it to the server.
     * 
     * @param method
     *            The jsonRPC method we want to call
     * @param params
     *            The parameters that will be sent (jsonRPC method params)
     * @param handler
     *            The handler that will recieve the result. It should implement
     *            the onUnexpectedObject() call
     */
    public final void sendJsonRpc(String method, JSONObject params, final JsonResponseHandler handler)
    {
    	// Connectivity is checked only when a Context is available; without one the request is
    	// sent unchecked.
    	if (this.getContext() != null)
    	{
    		Context context = this.getContext();
    		ConnectivityManager connectivityManager;
    		NetworkInfo activeNetworkInfo;
    		boolean connected;
    		// connected stays false when there is no ConnectivityManager or no active network.
    		if (context != null
    				&& (connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)) != null
    				&& (activeNetworkInfo = connectivityManager.getActiveNetworkInfo()) != null)
    		{
    			connected = activeNetworkInfo.isConnected();
    		}
    		else
    		{
    			connected = false;
    		}
	    	if (!connected) 
	    	{
	    		// The null response makes JsonResponseHandler.onFailure report
	    		// NETWORK_UNAVAILABLE, with this Throwable as the cause.
	    		handler.onFailure(new Throwable("10002:Network Unavailable"), null);
	    		return;
	    	}
    	}

        JSONObject requestBody = new JSONObject();
        try
        {
            requestBody.put("jsonrpc", "2.0");
            requestBody.put("method", method);
            // The id is the current time in whole seconds, as text: 5999 ms becomes "5".
            requestBody.put("id", Long.toString(new Date().getTime() / 1000L));
            requestBody.put("params", params);
            
            HttpRequest request = new HttpRequest();
            request.setHeader("Content-type", "application/json; charset=utf-8");
            request.setBody(requestBody.toString());
            request.setMethod("POST");
            Logger.verbose("RalnevanHttpClient", "requestBody - " + requestBody.toString());
            // A JSON-RPC reply has no "success" key and usually has no numeric "error", so
            // isErrorResponse lets it through to onUnexpectedObject below.
            this.execute( request, new JsonResponseHandler()
            {

                @Override
                public final void onUnexpectedObject(JSONObject result)
                {
                    // A null "result" passes null on, an object result passes the inner object,
                    // and any other result type passes the whole envelope.
                    if (result.has("result"))
                    {
                        if (result.isNull("result"))
                        {
                        	handler.onUnexpectedObject(null);
                        }
                        else
                        {
	                        JSONObject resultObject = result.optJSONObject("result");
	                        if (resultObject != null) // result is an object
	                        {
	                        	handler.onUnexpectedObject(resultObject);
	                        }
	                        else // result is not an object
	                        {
	                        	handler.onUnexpectedObject(result);
	                        }
                        }
                    }
                    else if (result.has("error"))
                    {
                        Logger.debug("RalnevanJsonHttpResponseHandler", "The request returns some error:" + result.optString("error"));
						if (result == null)
						{
							Logger.debug("RalnevanJsonHttpResponseHandler", "response is null");
						}
						else
						{
							int code = 0;
							String msg = null;
							// If "error" is not an object, code 0 and a null message are passed on
							// unchanged.
							JSONObject errorObject = result.optJSONObject("error");
							if(errorObject != null)
							{
								code = errorObject.optInt("code");
								msg = errorObject.optString("message");
								// Non-positive codes are mapped to HTTP-like values: -32603
								// becomes 500, -32601 becomes 400, and 0 or a missing code becomes
								// 200. Positive codes are kept.
								if(code <= 0)
								{
									if(code < 0)
									{
										// JSON-RPC internal error maps to 500, other negative codes to 400
										if(code == -32603)
										{
											code = 500;
										
										}else
										{
											code = 400;
										}
									}else
									{
										code = 200;
									}
								}
							}
							handler.onError(new Error(code, msg), null);
						}
                    }
                    else
                    {
                    	// A reply with neither "result" nor "error" is reported as code 0.
                    	handler.onError(new Error(0, "no result"), null);
                    }
                }

                @Override
                public final void onError(Error error, JSONObject response)
                {
                	// Errors built by the base class are passed through unchanged, including those
                	// from onFailure.
                	handler.onError( error, response);
                }
                
                @Override
                public final void onFinish()
                {
                	// The base class's finish step runs before the caller's own onFinish.
                	super.onFinish();
                	handler.onFinish();
                }
            }
            );
        }
        catch (JSONException e)
        {
        	handler.onFailure(new Throwable("10002:Network Unavailable"), null);
        }
    }
}
