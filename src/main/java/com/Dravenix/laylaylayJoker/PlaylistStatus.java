package com.Dravenix.laylaylayJoker;

/**
 * Where a playlist manager stands with its playlist.
 */
public enum PlaylistStatus {
    /**
     * Loading and expanding each have running, error, cancelled and done states. Saving has no
     * cancelled state.
     */
    UNKNOWN,
    LOADING,
    ERROR_LOADING,
    CANCELLED_LOADING,
    STALE,
    NOT_FOUND,
    FRESH,
    EXPANDING,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    EXPANDED,
    SAVING,
    SAVED,
    ERROR_SAVING
}
