/*
 * Sends the library's debug, warning and error messages to Android's log through one shared
 * instance. Each one-argument method logs under the fixed tag "BLE", and each two-argument method
 * logs under the caller's tag.
 */
package com.brirerex.utils;

import android.util.Log;

/**
 * Log output of the BLE library, written to Android's log.
 */
public class Logger
{
    private static final String TAG = "BLE";

    /**
     * This instance is created when the class loads, and the private constructor keeps it the only
     * one.
     */
    private static Logger instance = new Logger();

    public static Logger getInstance()
    {
        return instance;
    }

    private Logger()
    {
    }

    public void logDebug(String message)
    {
        logDebug(TAG, message);
    }

    public void logDebug(String tag, String message)
    {
        Log.d(tag, message);
    }

    public void logWarning(String message)
    {
        logWarning(TAG, message);
    }

    public void logWarning(String tag, String message)
    {
        Log.w(tag, message);
    }

    public void logError(String message)
    {
        logError(TAG, message);
    }

    public void logError(String tag, String message)
    {
        Log.e(tag, message);
    }
}
