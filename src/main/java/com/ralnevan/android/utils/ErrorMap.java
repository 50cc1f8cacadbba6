/*
 * Constant integer codes the SDK reports for lost network, server failure and unusable data.
 */
package com.ralnevan.android.utils;

/**
 * Error codes reported through JsonResponseHandler.onError.
 */
public final class ErrorMap
{
    public static final int NETWORK_UNAVAILABLE = 10002;
    public static final int SERVER_ERROR = 10003;
    public static final int INVALID_DATA = 10004;
}
