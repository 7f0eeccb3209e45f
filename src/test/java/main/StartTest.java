/*
 * Follows one start of the game from the splash through loading and the music box to the main
 * menu. It then restarts the screen and checks that only one game loop is left running. It expects
 * the emulator not to have been started yet in this JVM, since GameHarness.start does nothing a
 * second time.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import app.screen.LoadingScreen;
import app.screen.MainMenuScreen;
import app.screen.Screen;
import app.screen.SplashScreen;
import game.sprite.GameState;
import portal.PortalCanvas;
import ui.widget.MessageBox;

public class StartTest {

    @Test
    public void startsThroughSplashLogosAndLoadingToTheMusicBoxAndTheMainMenu() throws Exception {
        GameHarness.start();
        GameHarness.waitFor(SplashScreen.class, 15000);
        assertFalse(PortalCanvas.isTampered() || PortalCanvas.isChecksumBad() || PortalCanvas.isLocked());
        GameHarness.waitFor(LoadingScreen.class, 10000);
        long end = System.currentTimeMillis() + 15000;
        while (!(Screen.peekTask() instanceof MessageBox) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertNotNull(GameState.tipLines);
        assertNotNull(GameState.pointerImage);
        // Presses down before FIRE, unlike GameHarness.toMainMenu, which presses FIRE alone; the
        // answer given here leaves settings[0] false.
        GameHarness.press(56);
        GameHarness.press(53);
        GameHarness.waitFor(MainMenuScreen.class, 5000);
        assertFalse(GameState.settings[0]);
        assertTrue(Screen.isStackEmpty());

        // a restarted screen runs one game loop, the new canvas's
        GameCanvas first = GameCanvas.instance;
        MainMIDlet.instance.restartScreen();
        GameHarness.waitFor(SplashScreen.class, 5000);
        // Gives the old canvas's loop time to end before the threads are counted.
        Thread.sleep(500);
        assertNotSame(first, GameCanvas.instance);
        assertEquals(1, gameLoops());
    }

    /**
     * Counts live threads that have main.GameCanvas.run anywhere on their stack.
     */
    private static long gameLoops() {
        return Thread.getAllStackTraces().values().stream().filter(trace -> Arrays.stream(trace)
                .anyMatch(frame -> frame.getClassName().equals("main.GameCanvas") && frame.getMethodName().equals("run")))
                .count();
    }
}
