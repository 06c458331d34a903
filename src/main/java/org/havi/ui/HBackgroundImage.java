/*
 * Holds one background image from a file name, a URL or a byte array; the byte array is decoded in
 * the constructor and the other two on demand. load adds a listener and, when nothing is decoded
 * or loading, opens the source and queues a LoadingThread whose action runs loadData. getImageData
 * instead waits for any running load and then decodes on the calling thread. isLoading, buffer and
 * imageData are guarded by the object's monitor, and wait/notifyAll on it let getImageData and
 * flush block until a load ends. Results reach listeners as LoadImage actions handed to the
 * ListenerManager.
 */
package org.havi.ui;

import com.draratro.gemstack.core.CoreAppContext;
import com.draratro.gemstack.org.havi.ui.HBackgroundImageData;
import com.draratro.gemstack.org.havi.ui.HBackgroundImageDecoder;
import com.draratro.mhpstack.mhpsupport.listener.Action;
import com.draratro.mhpstack.mhpsupport.listener.ListenerManager;
import com.draratro.mhpstack.mhpsupport.thread.ActionQueueItem;
import com.draratro.mhpstack.mhpsupport.thread.ThreadManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;

import org.havi.ui.event.HBackgroundImageEvent;
import org.havi.ui.event.HBackgroundImageListener;

public class HBackgroundImage {
    private class LoadImage implements Action {
        private final HBackgroundImageEvent event;

        LoadImage(HBackgroundImageEvent event) {
            this.event = event;
        }

        public void doIt(Object listener) {
            // LOADED goes to imageLoaded, the three failure ids go to imageLoadFailed, and any
            // other id makes no call.
            switch(event.getID()) {
                case HBackgroundImageEvent.BACKGROUNDIMAGE_LOADED:
                    // loaded
                    ((HBackgroundImageListener)listener).imageLoaded(event);
                    break;
                case HBackgroundImageEvent.BACKGROUNDIMAGE_FILE_NOT_FOUND:
                case HBackgroundImageEvent.BACKGROUNDIMAGE_IOERROR:
                case HBackgroundImageEvent.BACKGROUNDIMAGE_INVALID:
                    ((HBackgroundImageListener)listener).imageLoadFailed(event);
                    break;
            }
        }
    }

    private ListenerManager manager = new ListenerManager(true, 2);
    private String filename = null;
    private byte[] pixels = null;
    private URL contents;
    /**
     * This stream is opened by checkFileData or checkURLData and closed by loadData or flush.
     */
    private BufferedInputStream buffer = null;
    private HBackgroundImageData imageData = null;
    /**
     * Set when a load starts and cleared when it ends or its source fails to open. notifyAll then
     * wakes threads blocked in getImageData or flush.
     */
    private boolean isLoading = false;
    /**
     * Set only for file sources; it stays -1 for URLs and is passed that way to the decoder.
     */
    private int fileSize = -1;

    public HBackgroundImage(String filename) {
        this.filename = filename;
    }

    public HBackgroundImage(byte[] pixels) {
        this.pixels = pixels;
        // No file name or URL is kept, so if this decode gives null, a later load has no source to
        // open and queues a decode with a null stream.
        this.imageData = HBackgroundImageDecoder.getInstance().loadImage(pixels);
    }

    public HBackgroundImage(URL contents) {
        this.contents = contents;
    }

    /**
     * Every call adds its listener. Decoded images report success at once. A call made while a load
     * runs only adds its listener and is told by that load. A file or URL that cannot be opened
     * reports failure at once and queues nothing.
     */
    public void load(HBackgroundImageListener listener) {
        synchronized (this) {
            // setup listener
            manager.addListener(listener);
            if (imageData != null) {
                // call back to initiator.
                manager.call(new LoadImage(new HBackgroundImageEvent(this, HBackgroundImageEvent.BACKGROUNDIMAGE_LOADED)));
                return;
            } else if (isLoading == false) {
                // Set before the source is opened; the check methods clear it again on failure, so
                // a later load can retry.
                isLoading = true;
            } else {
                // already being loaded
                return;
            }
            boolean initiateLoad = true;
            if (filename != null) {
                initiateLoad = checkFileData();
            } else if (contents != null) {
                initiateLoad = checkURLData();
            }
            if (initiateLoad == true) {
                ThreadManager.getInstance().queueAction(new LoadingThread());
            }
        }
    }

    public int getHeight() {
        synchronized (this) {
            return (imageData != null) ? imageData.getHeight() : -1;
        }
    }

    public int getWidth() {
        synchronized (this) {
            return (imageData != null) ? imageData.getWidth() : -1;
        }
    }

    public void flush() {
        synchronized (this) {
            // Waits so that a running decode is not torn down midway. An interrupt restores the
            // flag, stops waiting and lets flush go on.
            while (isLoading == true) {
                try {
                    wait();
                } catch (InterruptedException exc) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            // close any stream left open
            if (buffer != null) {
                try {
                    buffer.close();
                    buffer = null;
                } catch (IOException exc) {
                    exc.printStackTrace();
                }
            }
            notify();
            manager.removeAll();
            if (imageData != null) {
                imageData.dispose();
                // Only file-based images are removed from the decoder by name.
                if (filename != null) {
                    HBackgroundImageDecoder.getInstance().removeImage(filename);
                }
            }
            imageData = null;
        }
    }

    // given the absolute file name load the buffered stream
    private boolean checkFileData() {
        try {
            // load the inputStream...
            File file = new File(filename);
            // A missing file is reported as FILE_NOT_FOUND, and any exception while opening as
            // IOERROR. Both clear isLoading and tell listeners before returning false.
            if (file.exists() == false) {
                isLoading = false;
                manager.call(new LoadImage(new HBackgroundImageEvent(this, HBackgroundImageEvent.BACKGROUNDIMAGE_FILE_NOT_FOUND)));
                return false;
            }
            buffer = new BufferedInputStream(new FileInputStream(file));
            // get file length. down cast to int
            fileSize = (int)file.length();
        } catch (Exception exc) {
            exc.printStackTrace();
            isLoading = false;
            manager.call(new LoadImage(new HBackgroundImageEvent(this, HBackgroundImageEvent.BACKGROUNDIMAGE_IOERROR)));
            return false;
        }
        return true;
    }

    // load the stream for the URL...
    private boolean checkURLData() {
        try {
            buffer = new BufferedInputStream(contents.openStream());
        } catch (Exception exc) {
            exc.printStackTrace();
            isLoading = false;
            manager.call(new LoadImage(new HBackgroundImageEvent(this, HBackgroundImageEvent.BACKGROUNDIMAGE_IOERROR)));
            return false;
        }
        return true;
    }

    private class LoadingThread implements ActionQueueItem {
	    private CoreAppContext context;

	    public LoadingThread() {
	        // Captures the context of the thread calling load, at construction, for getContext to
	        // return.
	        context = CoreAppContext.getContext();
	    }

	    public CoreAppContext getContext() {
	        return context;
	    }

	    public void doAction() {
	        loadData();
	    }
	}


    // called by calling application or thread...
    synchronized HBackgroundImageData getImageData() {
        boolean initiateLoad = true;
        // If decoding fails, listeners hear of it and flush then drops them. loadData and the
        // check methods clear isLoading before returning false, so this flush does not wait on
        // itself.
        while (isLoading == true) {
            try {
                wait();
            } catch (InterruptedException exc) {
                Thread.currentThread().interrupt();
                return null;
            }
        }
        if (imageData != null) {
            return imageData;
        } else {
            isLoading = true;
            if (filename != null) {
                initiateLoad = checkFileData();
            } else if (contents != null) {
                initiateLoad = checkURLData();
            }
            if (initiateLoad == false) {
                flush();
                return null;
            } else {
                if (loadData() == false) {
                    flush();
                    return null;
                }
            }
        }
        return imageData;
    }


    // decodes the image and notifies the listeners of the result
    synchronized private boolean loadData() {
        // Returns at once when an image is already decoded, leaving the stream alone.
        if (imageData != null) {
            return true;
        }
        // Any Throwable from the decoder, errors included, is printed and leaves imageData null,
        // which is reported as IOERROR.
        try {
            // load the image
            imageData = HBackgroundImageDecoder.getInstance().loadImage(buffer, fileSize, filename);
        } catch (java.lang.Throwable exc) {
            exc.printStackTrace();
        }
        if (buffer != null) {
            try {
                buffer.close();
                buffer = null;
            } catch (IOException exc) {
                exc.printStackTrace();
            }
        }
        // Cleared, and waiters woken, before listeners are told, so getImageData and flush see the
        // load as finished by then.
        isLoading = false;
        notifyAll();
        if (imageData != null) {
            manager.call(new LoadImage(new HBackgroundImageEvent(this, HBackgroundImageEvent.BACKGROUNDIMAGE_LOADED)));
        } else {
            manager.call(new LoadImage(new HBackgroundImageEvent(this, HBackgroundImageEvent.BACKGROUNDIMAGE_IOERROR)));
            return false;
        }
        return true;
    }
}
