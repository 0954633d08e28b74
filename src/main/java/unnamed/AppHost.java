package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts. The first start reads the application properties and starts the
 * front end and its frame loop; later starts show the game canvas again, which resumes it.
 */
public final class AppHost extends MIDlet {
    /**
     * The running MIDlet, read for application properties, the Display and platform requests.
     */
    public static AppHost instance;

    protected void startApp() {
        if (instance == null) {
            instance = this;
            RankTable.readAppProperties();
            RankTable.init();
        }
        Display.getDisplay(this).setCurrent(GameEngine.getCanvas());
    }

    protected void pauseApp() {
        RankTable.markPause();
    }

    protected void destroyApp(boolean unconditional) {
        GameEngine.thread = null;
    }
}
