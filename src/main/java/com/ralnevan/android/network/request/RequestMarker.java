/*
 * Empty marker type; JsonResponseHandler.onFinish tests its target against it.
 */
package com.ralnevan.android.network.request;

public interface RequestMarker {

}
