/*
 * Drives one JMF Player over a service DataSource and exposes it as both a JavaTV service context
 * and a Blu-ray title context. Selection checks the locators, saves the prior locators, stops and
 * deallocates the player, passes the new locators to the source and restarts it. controllerUpdate
 * then moves the state string on Start, Stop and error events and posts NormalContentEvent or
 * SelectionFailedEvent to listeners. Queries such as getService block in waitStartedPlayer until a
 * StartEvent or an error wakes them with notifyAll. init must follow construction so that player
 * events reach this object before any call waits.
 */
package com.draratro.gemstack.javax.tv.service.selection;

import com.draratro.bdjstack.system.BDJModule;
import com.draratro.gemstack.core.CoreAppContext;
import com.draratro.gemstack.core.CoreAppState;
import com.draratro.gemstack.javax.media.protocol.service.DataSource;
import com.draratro.gemstack.org.dvb.application.AppsDatabaseImpl;
import com.draratro.mhpstack.mhpsupport.listener.Action;
import com.draratro.mhpstack.mhpsupport.listener.ListenerManager;

import java.security.AccessController;
import java.util.Vector;

import javax.media.ControllerErrorEvent;
import javax.media.ControllerEvent;
import javax.media.ControllerListener;
import javax.media.Manager;
import javax.media.PackageManager;
import javax.media.Player;
import javax.media.ResourceUnavailableEvent;
import javax.media.StartEvent;
import javax.media.StopByRequestEvent;
import javax.media.StopEvent;
import javax.tv.locator.InvalidLocatorException;
import javax.tv.locator.Locator;
import javax.tv.service.SIManager;
import javax.tv.service.Service;
import javax.tv.service.selection.InvalidServiceComponentException;
import javax.tv.service.selection.NormalContentEvent;
import javax.tv.service.selection.PresentationTerminatedEvent;
import javax.tv.service.selection.SelectPermission;
import javax.tv.service.selection.SelectionFailedEvent;
import javax.tv.service.selection.ServiceContentHandler;
import javax.tv.service.selection.ServiceContext;
import javax.tv.service.selection.ServiceContextEvent;
import javax.tv.service.selection.ServiceContextListener;
import javax.tv.service.selection.ServiceContextPermission;

import org.bluray.net.BDLocator;
import org.bluray.system.RegisterAccess;
import org.bluray.ti.Title;
import org.bluray.ti.selection.TitleContext;

/**
 * Also registered by init as the player's ControllerListener, so state changes come both from
 * caller threads and from player events.
 */
public class ServiceContextImpl implements ServiceContext, ControllerListener, TitleContext {
    /**
     * State values are compared with == throughout, so state must only ever hold one of these
     * constants and never an equal string built elsewhere.
     */
    private static final String NOT_PRESENTING = "NotPresenting";
    private static final String PRESENTATION_PENDING = "Pending";
    private static final String PRESENTING = "Presenting";
    private static final String DESTROYED = "Destroyed";
    private static final String PRESENTATION_RECOVERING = "Recovering";
    private static final String PRESENTATION_ERROR = "Error";

    /**
     * Written by caller threads and by the controller-event thread; waitStartedPlayer and
     * controllerUpdate read and change it under this object's monitor.
     */
    private String state;
    private Locator[] currentComponents;
    /**
     * Locators that were playing before the last selection; recover returns to them when the new
     * selection fails while pending.
     */
    private Locator[] previousComponents;
    private DataSource source;
    private Player player;
    private ListenerManager listeners;
    
    /**
     * Static, so shared by every instance; -1 means waitNormalContentEvent awaits no title.
     */
    private static int titleNumber  = -1;
    
    /*
     * (non-Javadoc)
     * @see javax.tv.service.selection.ServiceContext#addListener(javax.tv.service.selection.ServiceContextListener)
     */
    public void addListener(ServiceContextListener listener)
            throws IllegalStateException {
        if (state == DESTROYED) {
            throw new IllegalStateException();
        }
        if (listener == null) {
            throw new NullPointerException();
        }
        listeners.addListener(listener);

    }

    /*
     * (non-Javadoc)
     * @see javax.tv.service.selection.ServiceContext#destroy()
     */
    public void destroy() throws SecurityException {
        // Always refuses, and nothing here assigns DESTROYED, so the DESTROYED checks elsewhere do
        // not trigger from this code.
        throw new SecurityException("Not owner");
    }

    /*
     * (non-Javadoc)
     * @see javax.tv.service.selection.ServiceContext#getServiceContentHandlers()
     */
    public ServiceContentHandler[] getServiceContentHandlers()
            throws SecurityException {
        // Starts empty and is returned unchanged when presentation does not start or the first
        // current locator is not a playlist item.
        ServiceContentHandler[] sch = new ServiceContentHandler[0];
        if (state == DESTROYED) {
            throw new IllegalStateException();
        }
        try {
            // The own permission is demanded only when nothing is presenting yet.
            if (state != PRESENTING) {
                AccessController.checkPermission(new ServiceContextPermission(
                        "getServiceContentHandlers", "own"));
            }
            // Blocks until a StartEvent or a controller error; the array is filled only if the
            // wait ended in PRESENTING.
            waitStartedPlayer();
            if (state == PRESENTING) {
                if (((BDLocator) currentComponents[0]).isPlayListItem()) {
                    // The player itself is the first handler, paired with a new
                    // ServiceContentHandlerImpl.
                    sch = new ServiceContentHandler[2];
                    sch[0] = (ServiceContentHandler) player;
                    sch[1] = new ServiceContentHandlerImpl();
                }
            }
        } catch (InterruptedException ignore) {
            // Restores the interrupt flag so callers still see it; the empty array is returned.
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sch;
    }

    /*
     * (non-Javadoc)
     * @see javax.tv.service.selection.ServiceContext#getService()
     */
    public Service getService() {
        Service s = null;
        if (state == DESTROYED) {
            throw new IllegalStateException();
        }
        try {
            waitStartedPlayer();
        } catch (InterruptedException ignore) {
            Thread.currentThread().interrupt();
        }
        if (state == PRESENTING) {
            try {
                // Only the player's first content locator decides the service; any failure in the
                // lookup is printed and null is returned.
                Locator loc = ((ServiceContentHandler) player).getServiceContentLocators()[0];
                s = SIManager.createInstance().getService(loc);
            } catch (Throwable e) {
                e.printStackTrace();
            }            
        }
        return s;
    }

    /*
     * (non-Javadoc)
     * @see javax.tv.service.selection.ServiceContext#removeListener(javax.tv.service.selection.ServiceContextListener)
     */
    public void removeListener(ServiceContextListener listener)
            throws IllegalStateException {
        if (state == DESTROYED) {
            throw new IllegalStateException();
        }
        if (listener == null) {
            throw new NullPointerException();
        }
        listeners.removeListener(listener);
    }

    /*
     * (non-Javadoc)
     * @see javax.tv.service.selection.ServiceContext#select(javax.tv.locator.Locator[])
     */
    public void select(Locator[] components) throws InvalidLocatorException,
            InvalidServiceComponentException, SecurityException,
            IllegalStateException {
        // A plain locator selection is never a title restart, so any pending restart request is
        // cleared first.
        BDJModule.getInstance().setTitleRestart(false, -1);
        selectComponents(components);
    }
    
    private void selectComponents(Locator[] components)
            throws InvalidLocatorException, InvalidServiceComponentException,
            SecurityException, IllegalStateException{
    	if (state == DESTROYED) {
    		throw new IllegalStateException();
    	}
    	if (components == null) {
    		throw new NullPointerException();
    	}
    	// Every locator is permission-checked before any validation, so a SecurityException comes
    	// before any locator error.
    	for (int i = 0; i < components.length; i++) {
    		AccessController.checkPermission(new SelectPermission(components[i],
    				"own"));
    	}
    	// With several locators, each must be a BDLocator, and those that set a title, playlist or
    	// play item (not -1) must agree. For example, title 1 followed by title 2 throws on the
    	// second, while title 1 with an unset title passes. A single locator skips these checks.
    	if (components.length > 1) {
    		int title = -1;
    		int playlist = -1;
    		int playitem = -1;
    		for (int i = 0; i < components.length; i++) {
    			if (!(components[i] instanceof BDLocator)) {
    				throw new InvalidLocatorException(components[i]);
    			}
    			BDLocator bdl = (BDLocator) components[i];
    			if (bdl.getTitleNumber() != -1) {
    				if (title == -1) {
    					title = bdl.getTitleNumber();
    				} else {
    					if (bdl.getTitleNumber() != title) {
    						throw new InvalidServiceComponentException(components[i]);
    					}
    				}
    			}
    			if (bdl.getPlayListId() != -1) {
    				if (playlist == -1) {
    					playlist = bdl.getPlayListId();
    				} else {
    					if (bdl.getPlayListId() != playlist) {
    						throw new InvalidServiceComponentException(components[i]);
    					}
    				}
    			}
    			if (bdl.getPlayItemId() != -1) {
    				if (playitem == -1) {
    					playitem = bdl.getPlayItemId();
    				} else {
    					if (bdl.getPlayItemId() != playitem) {
    						throw new InvalidServiceComponentException(components[i]);
    					}
    				}
    			}
    		}
    	}
    	// An empty array passes the checks and changes nothing.
    	if (components.length > 0) {
    		try {
    			// Saved before the switch so that recover can restore this selection.
    			previousComponents = ((ServiceContentHandler) player)
    					.getServiceContentLocators();
    			// A non-BDLocator fails this cast; the failure is caught below and reported as a
    			// SelectionFailedEvent with reason code 6.
    			BDLocator locator = (BDLocator) components[0];
    			// A title change is flagged when the locator names a title other than the current
    			// one, or when a restart was requested for that title.
    			if (locator.getTitleNumber() != -1) {
    				if (locator.getTitleNumber() != BDJModule.getInstance().getCurrentTitle()
    						|| BDJModule.getInstance().getTitleRestart(locator.getTitleNumber()) == true)
    				{
    					BDJModule.getInstance().setTitleChange(true);
    				}
    			}
    			// Set before stopping so the resulting StopEvent leaves the state alone and a
    			// controller error during the start counts as a failed selection.
    			state = PRESENTATION_PENDING;
    			player.stop();
    			player.deallocate();
    			source.setLocators(components);
    			// Returns without waiting; success or failure arrives later through
    			// controllerUpdate.
    			player.start();
    		} catch (Throwable e) {
    			e.printStackTrace();
    			postEvent(new SelectionFailedEvent(this, 6));
    		}
    	}
    }

    public void select(Service service) throws SecurityException {
        if (state == DESTROYED) {
            throw new IllegalStateException();
        }
        if (service == null) {
            throw new NullPointerException();
        }
        // Checked outside the try, so a SecurityException reaches the caller while later failures
        // are only printed.
        AccessController.checkPermission(new SelectPermission(service
                .getLocator(), "own"));
        Locator[] components = new Locator[1];
        components[0] = service.getLocator();
        try {
            BDJModule.getInstance().setTitleRestart(false, -1);
            selectComponents(components);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /*
     * (non-Javadoc)
     * @see javax.tv.service.selection.ServiceContext#stop()
     */
    public void stop() throws SecurityException, IllegalStateException {
        if (state == DESTROYED) {
            throw new IllegalStateException();
        }
        AccessController.checkPermission(new SelectPermission("stop", "own"));
        // Set before stopping so controllerUpdate's stop handling finds no PRESENTING state to
        // change.
        state = NOT_PRESENTING;
        try {
            player.stop();
            player.deallocate();
            // Listeners get a PresentationTerminatedEvent with reason code 5.
            postEvent(new PresentationTerminatedEvent(this, 5));
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /* (non-Javadoc)
     * @see javax.media.ControllerListener#controllerUpdate(javax.media.ControllerEvent)
     */
    public void controllerUpdate(ControllerEvent event) {
    	synchronized (this) {
    		// Runs under this object's monitor, the same monitor waitStartedPlayer waits on.
    		if (event instanceof StartEvent) {
    			state = PRESENTING;
    			Locator[] newLocators = ((ServiceContentHandler) player)
    					.getServiceContentLocators();
    			// Listeners are told only when the set of locators changed; a start with the same
    			// locators still wakes waiters but posts no NormalContentEvent.
    			if (checkComponents(newLocators)) {
    				currentComponents = newLocators;
					AppsDatabaseImpl.waitNewAppsDatabaseEvent(100,1000);
    				synchronized (listeners) {
						// The listener count, read under the listeners lock, lets
						// ServiceContextAction publish the value of register 4 as the title number
						// once every listener has received the event.
						postEvent(new NormalContentEvent(this),listeners.size(),RegisterAccess.getInstance().getPSR(4));
    				}
    			}
				// Wakes threads blocked in waitStartedPlayer.
				notifyAll();
    		} else if (event instanceof StopByRequestEvent
    				|| event instanceof StopEvent) {
    			if (state == PRESENTING) {
    				state = NOT_PRESENTING;
				}
    		} else if (event instanceof ControllerErrorEvent) {
    			// An error while a selection is pending counts as a failed selection. A resource
    			// shortage gives reason code 6 and any other error gives 3, and then the previous
    			// locators are restored.
    			if (state == PRESENTATION_PENDING) {
    				if (event instanceof ResourceUnavailableEvent) {
    					postEvent(new SelectionFailedEvent(this, 6));
    				} else {
    					postEvent(new SelectionFailedEvent(this, 3));
    				}
    				recover();
    			} else {
    				// Errors at other times cause no recovery; PRESENTATION_ERROR ends the loop in
    				// waitStartedPlayer.
    				state = PRESENTATION_ERROR;
    				notifyAll();
    			}
    		}
    	}
    }
    

    /**
     * Package-private, and init must follow. Any failure is only printed, which leaves player or
     * source null.
     */
    ServiceContextImpl() {
        try {
            state = NOT_PRESENTING;
            listeners = new ListenerManager(false, 26); 
            // The DataSource class is loaded from the first registered content prefix, so the
            // prefix list must not be empty.
            Vector prefixList = PackageManager.getContentPrefixList();
            source = (DataSource) Class.forName(
                    ((String) prefixList.elementAt(0))
                    + ".media.protocol.service.DataSource")
                    .newInstance();
            source.connect();
            player = Manager.createPlayer(source);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
    
    /**
     * The listener must be registered before waiting; otherwise no StartEvent could end
     * waitStartedPlayer. This call blocks until the player starts or reports an error.
     */
    void init() {
        player.addControllerListener(this);
        state = NOT_PRESENTING;
        try {
            waitStartedPlayer();
        } catch (InterruptedException ignore) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Wraps the event in an Action so ListenerManager can deliver it to each listener.
     */
    private void postEvent(ServiceContextEvent ev) {
        ServiceContextAction event = new ServiceContextAction(ev);
        listeners.call(event);
    }
    
    /**
     * Used only for NormalContentEvent; it carries the listener count and the new title value.
     */
    private void postEvent(ServiceContextEvent ev, int actions, int newtitle) {
        ServiceContextAction event = new ServiceContextAction(ev, actions, newtitle);
        listeners.call(event);
    }
    
    /**
     * In the shown code recover runs only from the PENDING state, so the deallocate check depends
     * only on the player's state.
     */
    private void recover() {
        try {
            String oldState = state;
            state = PRESENTATION_RECOVERING;
            // The player is deallocated only if presentation was under way and the player state is
            // Prefetching or later.
            if (oldState != NOT_PRESENTING &&
                    player.getState() >= Player.Prefetching) {
                player.deallocate();
            }
            // Restores the locators saved by selectComponents; if the restart fails, those
            // locators are dropped and the context becomes idle.
            source.setLocators(previousComponents);
            player.start();
        } catch (Throwable e) {
            e.printStackTrace();
            previousComponents = null;
            state = NOT_PRESENTING;
        }
    }
    
    /**
     * Starts the player only from NOT_PRESENTING and otherwise just waits for controllerUpdate's
     * notifyAll. Because start is called while holding the monitor, a controllerUpdate on another
     * thread runs only once wait releases the monitor.
     */
    private void waitStartedPlayer() throws InterruptedException {
    	synchronized (this) {
    		while (state != PRESENTING && state != PRESENTATION_ERROR) {
    			if (state == NOT_PRESENTING) {
    				player.start();
    			}
    			wait();
    		}
    	}
    }
    
    /**
     * Returns true when the locators differ as sets or either array is null, and order is ignored.
     * With current [A, B], a new [B, A] gives false, a new [A, C] gives true because C is not
     * found, and arrays of different lengths always give true.
     */
    private boolean checkComponents(Locator[] newLocators) {
    	boolean result = false;
    	if (newLocators == null || currentComponents == null) {
    		result = true;
    	} else {
    		if (newLocators.length == currentComponents.length) {
    			for (int i = 0; i < newLocators.length && !result; i++) {
    				int j = 0;
    				while (j < currentComponents.length
    						&& !newLocators[i].equals(currentComponents[j])) {
    					j++;
    				}
    				if (j == currentComponents.length) {
    					result = true;
    				}
    			}
    		} else {
    			result = true;
    		}
    	}
    	return result;
    }
    
    /**
     * Carries one event to the listeners; for NormalContentEvent it also counts down the
     * deliveries.
     */
    class ServiceContextAction implements Action
    {
    	private ServiceContextEvent event;
    	private int inactions;
    	private int newtitle;
    	
    	ServiceContextAction(ServiceContextEvent event) {
    		this.event = event;
    	}
    	
    	ServiceContextAction(ServiceContextEvent event, int actions, int title) {
    		this.event = event;
    		this.inactions = actions;
    		this.newtitle = title;
    		// With no listeners, the title number is published at once, since doIt will never run.
    		if(inactions==0){
				ServiceContextImpl.titleNumber = newtitle;				
			}
    	}
    	
    	public void doIt(Object arg) {
    		((ServiceContextListener)arg).receiveServiceContextEvent(event);
    		
    		// Each delivery decrements the count, and the delivery that brings it to zero
    		// publishes the title. With three listeners, the third doIt sets titleNumber.
    		if(event instanceof NormalContentEvent){
    			inactions --;
    			if(inactions==0){
    				ServiceContextImpl.titleNumber = newtitle;				
    			}
    		}
    	}
    	
    }
    
    /**
     * Polls until no title is awaited (-1) or the awaited title equals register 4. It sleeps
     * miliseconds each round and gives up after timeout/miliseconds rounds, so 100 and 1000 allow
     * ten sleeps, and a timeout below miliseconds still allows one.
     */
    public static void waitNormalContentEvent(int miliseconds, int timeout){
    	int actions = 0;
    	
    	while(titleNumber!=-1 && titleNumber!= RegisterAccess.getInstance().getPSR(4) ){
    		try{
    			Thread.sleep(miliseconds);
    		}catch(InterruptedException e){
    			Thread.currentThread().interrupt();
    		}
    		actions ++;
    		if(actions>=timeout/miliseconds){
    			return;
    		}
    	}
    }

	/**
	 * Selects the title's locator as select does, but may first record a restart request.
	 */
	public void start(Title title, boolean reset) throws SecurityException {
		if (state == DESTROYED) {
			throw new IllegalStateException();
		}
		if (title == null) {
			throw new NullPointerException();
		}
		AccessController.checkPermission(new SelectPermission(title
				.getLocator(), "own"));
		Locator[] components = new Locator[1];
		components[0] = title.getLocator();
		try {
			// The restart request is recorded only when CoreAppState.getState is RUNNING. A
			// non-BDLocator is then rejected.
			if (CoreAppState.getState(CoreAppContext.getContext()) == CoreAppState.RUNNING) {
				if (components[0] instanceof BDLocator) {
					// reset is stored with the title number, and selectComponents reads it through
					// getTitleRestart to decide whether to flag a title change.
					BDJModule.getInstance().setTitleRestart(reset, ((BDLocator)components[0]).getTitleNumber());
				} else {
					throw new InvalidLocatorException(components[0]);
				}
			}
			selectComponents(components);
		} catch (Throwable t)
		{
			// Any failure, including an invalid locator or a selection error, clears the restart
			// request so it cannot affect a later selection.
			BDJModule.getInstance().setTitleRestart(false, -1);
			t.printStackTrace();
		} 

    }    
}
