/*
 * Declares one callback for a back press that returns a boolean.
 */
package app.imageloading;

public interface BackPressHandler {
    public abstract boolean onBackPressed();
}
