// Part of a small replacement for the expansion-file downloader library (see README).
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Messenger;

/**
 * The client's end of the connection to the downloader service.
 */
public interface IStub {
    Messenger getMessenger();
    void connect(Context c);
    void disconnect(Context c);
}
