package com.alderix.mus2b.devapp;

/**
 * The phase PlaylistManager is in, or how its last job ended; stored by name in its preferences.
 */
public enum PlaylistStatus {
    /**
     * Stored by name, so renaming a constant breaks the values already saved.
     */
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
