/*
 * Supplies the downloader service base class with the salt, licensing public key and alarm
 * receiver class name that it asks for through these overrides.
 */
package com.brimelio.vendetta;

import android.util.Log;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

public class VODownloaderService extends DownloaderService {
    public static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
    private static final String TAG = "VODownloaderService";
    /**
     * Every getSALT call returns this same array object, so a change to its contents is seen by
     * all callers.
     */
    public static final byte[] SALT = new byte[] { 0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0 };
    @Override
    public byte[] getSALT() { return SALT; }

    @Override
    public String getAlarmReceiverClassName() {
        Log.i(TAG, VODownloaderAlarmReceiver.class.getName());
        return VODownloaderAlarmReceiver.class.getName();
    }

    @Override
    public String getPublicKey() {
        return BASE64_PUBLIC_KEY;
    }
}
