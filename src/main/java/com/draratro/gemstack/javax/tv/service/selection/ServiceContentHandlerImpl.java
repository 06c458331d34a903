package com.draratro.gemstack.javax.tv.service.selection;

import com.draratro.bdjstack.org.bluray.ti.TitleImpl;
import com.draratro.bdjstack.system.BDJModule;

import javax.tv.locator.Locator;
import javax.tv.service.selection.ServiceContentHandler;

/**
 * The handler of the title itself, beside the player that presents its playlists: its content is
 * the locator of the title that plays when it is made.
 */
public class ServiceContentHandlerImpl implements ServiceContentHandler {
    private Locator[] locators;

    ServiceContentHandlerImpl() {
        locators = new Locator[] { new TitleImpl(BDJModule.getInstance().getCurrentTitle()).getLocator() };
    }

    public Locator[] getServiceContentLocators() {
        return locators;
    }
}
