import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: the first startApp builds the canvas and starts the game thread; later calls only
 * resume.
 */
public class XMIDlet extends MIDlet {
    private static XMIDlet instance;
    private boolean started;

    public XMIDlet() {
        instance = this;
    }

    public static XMIDlet getInstance() {
        return instance;
    }

    protected void startApp() {
        Input.paused = false;
        // The platform calls startApp again after pauseApp. Later calls only show the canvas
        // again.
        if (started) {
            Display.getDisplay(this).setCurrent(Input.getCanvas());
            return;
        }
        // Set before setup, so a repeated startApp never builds a second canvas or thread.
        started = true;
        // The canvas must be current before MainCanvas, whose constructor starts the billing table.
        Input.init();
        new Thread(new MainCanvas()).start();
    }

    protected void pauseApp() {
        Input.paused = true;
    }

    /**
     * Cleanup only: the game may keep running after it (see MainCanvas), so quitting is quit()'s
     * job.
     */
    public void destroyApp(boolean unconditional) {
        GeometryUtil.stopMusic();
    }

    public static void quit() {
        // notifyDestroyed does not call destroyApp, so the music is stopped here first.
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }

    /**
     * Asks the device to open url; returns false when the url is null or the request fails.
     * With exit set the application quits after a successful request.
     */
    public static boolean openUrl(String url, boolean exit) {
        if (url == null) {
            return false;
        }
        try {
            instance.platformRequest(url);
        } catch (Exception e) {
            // Any failure, including an unsupported url, returns false and never quits.
            return false;
        }
        if (exit) {
            quit();
        }
        return true;
    }

    /**
     * The application property key, or null when it is not set.
     */
    public static String getAppValue(String key) {
        return instance.getAppProperty(key);
    }
}
