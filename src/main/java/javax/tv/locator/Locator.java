package javax.tv.locator;

/**
 * Names a resource, such as a title or playlist, by its external form.
 */
public interface Locator {
    String toExternalForm();
}
