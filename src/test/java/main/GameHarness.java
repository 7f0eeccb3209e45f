package main;

import app.screen.Camera;
import app.screen.MainMenuScreen;
import app.screen.Screen;
import ui.widget.MessageBox;

/**
 * Starts the game the way the emulator does (MicroEmulator headless, the shipped JAD) and drives it
 * with the keys of the phone.
 */
public final class GameHarness {

    private static boolean started = false;

    public static synchronized void start() throws Exception {
        if (!started) {
            started = true;
            org.microemu.app.Headless.main(new String[] { "--appclassloader", "system", "--resizableDevice", "240",
                    "320", "main.MainMIDlet", "--propertiesjad", "game.jad" });
        }
    }

    /**
     * Starts the game and answers the music box with FIRE: the main menu.
     */
    public static void toMainMenu() throws Exception {
        start();
        long end = System.currentTimeMillis() + 30000;
        while (!(Screen.peekTask() instanceof MessageBox) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        press(53);
        waitFor(MainMenuScreen.class, 5000);
    }

    /**
     * From the start, FIRE on the main menu: a new game on the first map.
     */
    public static void newGame() throws Exception {
        toMainMenu();
        press(53);
        waitFor(Camera.class, 10000);
    }

    /**
     * Waits until the current screen is of the given class.
     */
    public static Screen waitFor(Class type, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            GameCanvas canvas = GameCanvas.instance;
            if (canvas != null && type.isInstance(canvas.currentScene)) {
                return canvas.currentScene;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no " + type.getName() + " within " + millis + " ms, at "
                + (GameCanvas.instance == null ? null : GameCanvas.instance.currentScene));
    }

    /**
     * Presses and releases a key (50 up, 52 left, 54 right, 56 down, 53 FIRE, -6 and -7 the soft
     * keys), then lets a few frames pass.
     */
    public static void press(int key) throws InterruptedException {
        GameCanvas.instance.keyPressed(key);
        Thread.sleep(80);
        GameCanvas.instance.keyReleased(key);
        Thread.sleep(150);
    }
}
