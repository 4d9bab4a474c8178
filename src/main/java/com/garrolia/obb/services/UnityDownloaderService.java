package com.garrolia.obb.services;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;
import com.garrolia.obb.receivers.UnityAlarmReceiver;

/**
 * Downloader service for this app. Its alarms are delivered to UnityAlarmReceiver.
 */
public class UnityDownloaderService extends DownloaderService
{
    // Base64-encoded licensing public key of the publisher account
    @Override
    public String getPublicKey()
    {
        return "YOUR_BASE64_PUBLIC_KEY";
    }

    // Salt used to obfuscate the cached licensing data
    @Override
    public byte[] getSALT()
    {
        return new byte[]
                {
                        0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                        0, 0, 0, 0, 0, 0, 0, 0, 0, 0
                };
    }

    /**
     * The named receiver's non-notification branch is what restarts this service.
     */
    @Override
    public String getAlarmReceiverClassName()
    {
        return UnityAlarmReceiver.class.getName();
    }
}
