package com.valnetor.zack.mwekassa;

/**
 * The result of the playlist manager's last operation.
 */
public enum PlaylistStatus {
    /**
     * Loading ends FRESH, STALE, NOT_FOUND, ERROR_LOADING or CANCELLED_LOADING; saving has no
     * cancelled value.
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
