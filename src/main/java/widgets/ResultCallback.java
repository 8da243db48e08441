package widgets;

/** Change callback of the list views (ContactView); the same shape as the dialogs' callback. */
public interface ResultCallback extends dialogs.ValueCallback {
}
