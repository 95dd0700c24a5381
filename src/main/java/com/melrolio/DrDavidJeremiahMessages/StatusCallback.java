/*
 * Passes on a new CacheItem status together with the file it concerns.
 */
package com.melrolio.DrDavidJeremiahMessages;

public interface StatusCallback {
    void onStatusChanged(String file, CacheItem.Status status);
}
