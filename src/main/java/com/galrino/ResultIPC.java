/*
 * Passes Bundles between activities of one process by integer code: the sender stores a Bundle
 * through the lazily created singleton and passes on the returned code, and the receiver looks
 * that code up. Every method locks the single instance, so callers on different threads get
 * distinct codes.
 */
package com.galrino;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide holder of result Bundles too large for an Intent. A chooser stores its result with
 * setLargeData and puts the returned code in the "bigdata:synccode" extra; ImagePicker reads the
 * Bundle back with getLargeData.
 */
public class ResultIPC {

    private static ResultIPC instance;

    private final Map<Integer, Bundle> largeData = new HashMap<>();
    private int nextSyncCode = 0;

    public static synchronized ResultIPC get() {
        if (instance == null) instance = new ResultIPC();
        return instance;
    }

    /** Stores the Bundle and returns the code that fetches it. */
    public synchronized int setLargeData(Bundle data) {
        // Pre-increment makes the first code 1, so a fresh holder never hands out 0. Entries are
        // never removed, so every stored Bundle stays reachable for as long as the process lives.
        largeData.put(++nextSyncCode, data);
        return nextSyncCode;
    }

    /** The Bundle stored under syncCode, or null for an unknown code. */
    public synchronized Bundle getLargeData(int syncCode) {
        return largeData.get(syncCode);
    }
}
