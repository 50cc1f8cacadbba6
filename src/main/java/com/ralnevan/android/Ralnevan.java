/*
 * Holds the app's foreground activity in one static field; readers get whatever was set last, and
 * null means no activity is in front.
 */
package com.ralnevan.android;

import android.app.Activity;

/**
 * The SDK's entry point; the app tells it which activity is in front, or null when none is.
 */
public final class Ralnevan
{
    private static Activity currentActivity = null;

    public static Activity getCurrentActivity()
    {
        return currentActivity;
    }

    public static void setCurrentActivity(Activity activity)
    {
        currentActivity = activity;
    }
}
