/*
 * Stages of a playlist's load, expand and save jobs. Each job has a running state, an end state
 * and an error state, and loading and expanding also have a cancel state.
 */
package com.wellevex.djhaninglagudayak;

/**
 * The state of a playlist manager's last job. Its name() is kept in the manager's preferences
 * under "STATUS" and read back with valueOf, so the constants must not be renamed.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
