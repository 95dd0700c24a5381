package com.melrolio.DrDavidJeremiahMessages;

/**
 * The state of the playlist manager's last job, as it stores it.
 */
public enum PlaylistStatus {
    /**
     * UNKNOWN comes before any job; the rest are grouped by load, expand and save jobs.
     */
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
