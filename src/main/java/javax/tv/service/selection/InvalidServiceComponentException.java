package javax.tv.service.selection;

import javax.tv.locator.Locator;

/**
 * A component that cannot be selected with the others, such as one of another title.
 */
public class InvalidServiceComponentException extends Exception {

    public InvalidServiceComponentException(Locator component) {
        super(component == null ? null : component.toExternalForm());
    }
}
