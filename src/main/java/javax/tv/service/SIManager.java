package javax.tv.service;

import com.draratro.bdjstack.org.bluray.ti.TitleImpl;

import javax.tv.locator.InvalidLocatorException;
import javax.tv.locator.Locator;

import org.bluray.net.BDLocator;

/**
 * Finds the services of the disc by their locators.
 */
public class SIManager {

    private SIManager() {
    }

    public static SIManager createInstance() {
        return new SIManager();
    }

    /**
     * The Title of a Blu-ray locator's title: bd://1, bd://1.PLAYLIST:00001 and
     * bd://1.PLAYLIST:00001.ITEM:00 all give Title 1. Any other locator is invalid here.
     */
    public Service getService(Locator locator) throws InvalidLocatorException {
        if (!(locator instanceof BDLocator)) {
            throw new InvalidLocatorException(locator);
        }
        return new TitleImpl(((BDLocator) locator).getTitleNumber());
    }
}
