package dialogs;

/** Receives the value a dialog or view ends with (a Boolean for yes/no, the chosen item, ...). */
public interface ValueCallback {
    /**
     * value may be null, as CommandDialog's map button passes null.
     */
    void onResult(Object value);
}
