package com.draratro.bdjstack.javax.media.content.bluray;

import com.draratro.bdjstack.javax.media.controls.PlaybackControlEngine;
import com.draratro.bdjstack.org.bluray.ti.TitleImpl;
import com.draratro.bdjstack.system.BDJModule;
import com.draratro.gemstack.javax.media.protocol.service.DataSource;
import com.sun.media.BasicController;

import java.awt.Component;
import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.media.Controller;
import javax.media.GainControl;
import javax.media.IncompatibleSourceException;
import javax.media.IncompatibleTimeBaseException;
import javax.media.Player;
import javax.media.StopByRequestEvent;
import javax.tv.locator.Locator;
import javax.tv.service.selection.ServiceContentHandler;

import org.bluray.net.BDLocator;

/**
 * The Player that javax.media.Manager finds for the "bluray" content of the service data source.
 * It presents the first of the source's locators (a title, or a playlist or play item of it)
 * through the playback engine: prefetching fails with ResourceUnavailableEvent when the disc lacks
 * the playlist; starting asks the engine to play, then posts StartEvent; stopping a started player
 * posts StopByRequestEvent. The state machine and the event thread are JMF's BasicController.
 */
public class Handler extends BasicController implements Player, ServiceContentHandler {
    private DataSource source;

    public void setSource(javax.media.protocol.DataSource source) throws IncompatibleSourceException {
        if (!(source instanceof DataSource)) {
            throw new IncompatibleSourceException();
        }
        this.source = (DataSource) source;
    }

    /**
     * The locators set on the source; before any, the title the core plays.
     */
    public Locator[] getServiceContentLocators() {
        Locator[] locators = source.getLocators();
        if (locators == null) {
            locators = new Locator[] { new TitleImpl(BDJModule.getInstance().getCurrentTitle()).getLocator() };
        }
        return locators;
    }

    /**
     * Realizes and prefetches as needed, then starts, on JMF's threads. They are made with the
     * stack's rights, whichever application selects.
     */
    public void start() {
        AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                setTargetState(Started);
                if (getState() == Prefetched) {
                    present();
                } else {
                    prefetch();
                }
                return null;
            }
        });
    }

    protected void completePrefetch() {
        super.completePrefetch();
        if (getTargetState() == Started) {
            present();
        }
    }

    private void present() {
        Locator[] locators = source.getLocators();
        if (locators != null) {
            PlaybackControlEngine.getInstance().play((BDLocator) locators[0]);
        }
        syncStart(getTimeBase().getTime());
    }

    public void stop() {
        boolean started = getState() == Started;
        super.stop();
        if (started) {
            sendEvent(new StopByRequestEvent(this, Started, getState(), getTargetState(), getMediaTime()));
        }
    }

    protected boolean isConfigurable() {
        return false;
    }

    protected boolean doRealize() {
        return true;
    }

    protected void abortRealize() {
    }

    protected boolean doPrefetch() {
        Locator[] locators = source.getLocators();
        return locators == null || PlaybackControlEngine.getInstance().isPlayable((BDLocator) locators[0]);
    }

    protected void abortPrefetch() {
    }

    /**
     * The core was asked to play before StartEvent was posted.
     */
    protected void doStart() {
    }

    public Component getVisualComponent() {
        return null;
    }

    public GainControl getGainControl() {
        return null;
    }

    public Component getControlPanelComponent() {
        return null;
    }

    /**
     * No other controller can be driven with this player's clock.
     */
    public void addController(Controller controller) throws IncompatibleTimeBaseException {
        throw new IncompatibleTimeBaseException();
    }

    public void removeController(Controller controller) {
    }
}
