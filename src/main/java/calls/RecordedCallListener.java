package calls;

/** Told which row of a {@link RecordedCallAdapter} was tapped. */
public interface RecordedCallListener {
    /**
     * position is the adapter's row index.
     */
    void onItemClick(int position);
}
