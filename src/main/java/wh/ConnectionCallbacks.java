package wh;

/** Told by base.BaseActivity when a runtime permission request has ended. */
public interface ConnectionCallbacks {
    void onPermissionsUpdated();
}
