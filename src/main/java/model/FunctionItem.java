package model;

/** A configured main function: its key (e.g. "FuncMisAlarmas") and the name shown for it. Equal by key. */
public class FunctionItem {
    private final String key;
    private String name = "";

    public FunctionItem(String key) {
        this.key = key;
    }

    public FunctionItem(String key, String name) {
        this.key = key;
        // A null name becomes "", so getName never returns null.
        this.name = name == null ? "" : name;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        // String.valueOf lets a null key compare without throwing; two null keys count as equal.
        return o instanceof FunctionItem && String.valueOf(key).equals(String.valueOf(((FunctionItem) o).key));
    }

    @Override
    public int hashCode() {
        // Consistent with equals: a null key hashes like the string "null".
        return String.valueOf(key).hashCode();
    }
}
