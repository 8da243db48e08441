package loaders;

/** A screen that reloads its data step by step through the loaders. */
public interface Reloadable extends LoadListener {
}
