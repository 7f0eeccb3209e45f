package main;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import portal.PortalCanvas;

/**
 * Oyun ayaklandiktan sonra ilk acilan MIDlet sinifi
 *
 */
public class MainMIDlet extends MIDlet {

    // Ekrana basmaya yarayan nesneyi tutuyor.
    private static Display display = null;
    // Unutulmasin, MIDlet sinifinin tek bir ornegi var.
    public static MainMIDlet instance = null;

    /**
     * Oyun baslatiliyor rutini burada baslatmak gerekiyor.
     */
    protected void startApp() {
        // Only the first start builds the portal canvas and counts it; every later startApp call,
        // such as after a pause, goes to onResume instead.
        if (startCount == 0) {
            (new PortalCanvas(this)).startSplash();
            startCount++;
        } else {
            onResume();
        }
    }

    /**
     * Ekrani hazirlar ve oyun tuvalini gosterir.
     */
    public void initScreen() {
        // The static display and instance are set before the canvas exists, because the game loop
        // ends by calling instance.notifyDestroyed.
        display = Display.getDisplay(this);
        instance = this;
        GameCanvas.instance = new GameCanvas();

        this.getAppProperty("MIDlet-Version");

        display.setCurrent(GameCanvas.instance);
    }

    /**
     * Called when the app is started again.
     */
    public void onResume() {
    }

    /**
     * Ekrani yeniden kurar.
     */
    public void restartScreen() {
        // Runs the full setup again, so GameCanvas.instance is replaced by a new canvas; the old
        // canvas's loop sees that and ends.
        initScreen();
    }

    protected void pauseApp() {
    }

    public void resumeApp() {
        onResume();
    }

    protected void destroyApp(boolean force) {
    }

    // Kac kez baslatildigini sayar.
    public static int startCount = 0;
}
