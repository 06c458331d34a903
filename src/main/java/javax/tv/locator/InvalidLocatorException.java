package javax.tv.locator;

/**
 * A locator that does not name anything valid where it is used, or a string that is not in a
 * locator's form.
 */
public class InvalidLocatorException extends Exception {

    public InvalidLocatorException(Locator locator) {
        super(locator == null ? null : locator.toExternalForm());
    }
}
