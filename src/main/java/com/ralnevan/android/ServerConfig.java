/*
 * Holds one process-wide server environment. createInstance builds it and replaces any earlier
 * instance. getInstance returns it, or throws SDKException when createInstance has not yet run.
 */
package com.ralnevan.android;

import com.ralnevan.android.lang.SDKException;

/**
 * The server environment the SDK talks to, set once by createInstance.
 */
public final class ServerConfig
{
    public enum ServerEnv { Sandbox, Prod }

    private static ServerConfig instance = null;

    private final ServerEnv serverEnv;

    private ServerConfig(ServerEnv serverEnv)
    {
        this.serverEnv = serverEnv;
    }

    public static void createInstance(ServerEnv serverEnv)
    {
        instance = new ServerConfig(serverEnv);
    }

    public static ServerConfig getInstance() throws SDKException
    {
        // Callers must call createInstance first; the checked exception forces them to handle the
        // case where it has not run.
        if (instance == null)
        {
            throw new SDKException("ServerConfig is not initialized");
        }
        return instance;
    }

    public ServerEnv getServerEnv()
    {
        return serverEnv;
    }
}
