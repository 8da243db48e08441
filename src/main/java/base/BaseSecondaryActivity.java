package base;

/** A screen opened from another one (for a result or a detail), with the toolbar of BaseToolbarActivity. */
public abstract class BaseSecondaryActivity extends BaseToolbarActivity {
}
