package base;

/** Told by BaseActivity when a runtime permission request has ended. */
public interface ConnectionCallbacks {
    /**
     * Called whether the permissions were granted or denied.
     */
    void onPermissionsUpdated();
}
