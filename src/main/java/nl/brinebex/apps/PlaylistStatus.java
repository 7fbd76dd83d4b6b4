/*
 * Each row groups one intent's steps: loading and its outcomes, expanding and its outcomes, then
 * saving and its outcomes.
 */
package nl.brinebex.apps;

/**
 * Step and outcome of a playlist manager's last intent, stored by name in its preferences.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, CANCELLED_LOADING, ERROR_LOADING,
    EXPANDING, EXPANDED, CANCELLED_EXPANDING, ERROR_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
