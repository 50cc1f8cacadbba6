/*
 * Builds the JSON-RPC endpoint URL for a server host.
 */
package com.ralnevan.android.network.request;

import com.ralnevan.android.Platform;
import com.ralnevan.android.ServerConfig;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.Logger;

/**
 * Builds the JSON-RPC endpoint URL for a server host.
 */
public final class RequestHelper
{
    private static Boolean inWhitelist = true;

    public static String buildUrl(String host, boolean isSSL)
    {
    	// The "ssl." host prefix is added only in the primary or secondary region, in production,
    	// for SSL requests.
    	if ((Platform.isPrimaryRegion() || Platform.isSecondaryRegion()))
        {
        	try {
        		boolean isProduction = ServerConfig.getInstance().getServerEnv() == ServerConfig.ServerEnv.Prod;
        		if (isProduction && isSSL)
        			host = "ssl." + host;
        	} catch (SDKException e) {
        		// If ServerConfig is not available, the host is left unchanged.
        		Logger.error("RalnevanRequestHelper", "Ralnevan is not initialized", e);
            }
        }
        
        // Plain http is used only for non-SSL, non-native builds. Native builds use the v2 path
        // and others use v2.03.
        StringBuilder url = new StringBuilder().append(isSSL ? "https" : (Platform.isNativeSdk() ? "https" : "http")).append("://").append(host)
        		.append(Platform.isNativeSdk() ? "/social/api/jsonrpc/v2" : "/social/api/jsonrpc/v2.03");
      
        return url.toString();
    }
}
