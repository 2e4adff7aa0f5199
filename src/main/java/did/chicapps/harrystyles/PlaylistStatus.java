package did.chicapps.harrystyles;

/**
 * Status of the playlist manager's last load, expand or save, as written to its preferences.
 */
public enum PlaylistStatus {
    /**
     * readStatus returns UNKNOWN when no status has been saved.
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
