package com.torremex.www.kasih.network;

/**
 * Receives the results of the local store (LocalDatabase) on the main thread. requestCode is the
 * code the caller passed to the store, returned unchanged.
 */
public interface ApiCallback {

    /**
     * The value read under key, or null when nothing is stored under it.
     */
    void onSuccess(String key, String value, int requestCode);

    /**
     * Not called by LocalDatabase.
     */
    void onDataChanged(String key, String value, int requestCode);

    /**
     * The value given for key has been written.
     */
    void onDataSaved(String key, int requestCode);

    /**
     * Not called by LocalDatabase.
     */
    void onError(String key, int requestCode);
}
