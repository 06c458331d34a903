package com.draratro.bdjstack.org.bluray.ti;

import javax.tv.locator.InvalidLocatorException;
import javax.tv.locator.Locator;

import org.bluray.net.BDLocator;
import org.bluray.ti.Title;

/**
 * A title of the disc by its number; its locator is bd://<number>.
 */
public class TitleImpl implements Title {
    private BDLocator locator;

    public TitleImpl(int number) {
        try {
            locator = new BDLocator("bd://" + number);
        } catch (InvalidLocatorException e) {
            throw new IllegalArgumentException("title " + number);
        }
    }

    public Locator getLocator() {
        return locator;
    }
}
