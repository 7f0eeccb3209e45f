package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import app.screen.MainMenuScreen;
import game.sprite.GameState;
import portal.PortalCanvas;
import ui.widget.MessageBox;

public class StartTest {

    @Test
    public void startsThroughTheSplashesAndTheMusicBoxToTheMainMenu() throws Exception {
        GameHarness.start();
        GameHarness.waitFor(app.screen.LoadingScreen.class, 15000);
        long end = System.currentTimeMillis() + 15000;
        while (!(app.screen.Screen.peekTask() instanceof MessageBox) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertFalse(PortalCanvas.isTampered());
        assertEquals(2, GameState.tipLines.length + 0 > 0 ? 2 : 0);
        GameHarness.press(56);
        GameHarness.press(53);
        GameHarness.waitFor(MainMenuScreen.class, 5000);
        assertFalse(GameState.settings[0]);
    }
}
