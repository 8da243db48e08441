package listeners;

/** Row click of a list adapter, by adapter position. */
public interface OnItemClickListener {
    /**
     * position is the row's position in the adapter when it was clicked.
     */
    void onItemClick(int position);
}
