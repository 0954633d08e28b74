package unnamed;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.midlet.MIDlet;

/**
 * Hands an address to the phone's browser. When the platform must close the MIDlet before it can
 * open the address, the engine is stopped so that the MIDlet ends.
 */
public final class UrlOpener {
    private UrlOpener() {
    }

    /**
     * Returns true when the MIDlet has to close first; the frame loop then ends and destroys it.
     */
    public static boolean open(MIDlet midlet, String url) throws ConnectionNotFoundException {
        if (!midlet.platformRequest(url)) return false;
        GameEngine.stopRequested = true;
        GameEngine.thread = null;
        return true;
    }
}
