/*
 * Checks a full save and load round trip through the settings page. State is set up and saved,
 * then changed and a chest is opened. Loading must bring back a new party object with the saved
 * position, gold, items, card, stone bonus, switch 7 and the closed chest.
 */
package app.battle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import app.screen.Camera;
import app.screen.Screen;
import game.sprite.Actor;
import game.sprite.GameState;
import main.GameCanvas;
import main.GameHarness;

public class SaveTest {

    @Test
    public void settingsSavesToTheRecordStoreAndLoadsBackTheMapPartyItemsMoneySwitchesAndTheMapAsSaved() throws Exception {
        // Reuses the menu test's setup to start a new game with two heroes.
        MenuTest.newGameWithTwoHeroes();
        Actor york = GameState.party[0];
        MenuTest.press(54, 54);
        int x = york.getX();
        GameState.gold = 777;
        GameState.addItem(1001, 3);
        GameState.addItem(5001, 1);
        york.equipItem(5001, 0);
        GameState.addItem(5101, 1);
        york.socketStone(5101);
        GameState.setSwitch((byte) 7, (byte) 1);
        MenuTest.page(5, 53, 56, 53, 53, -7);

        GameState.gold = 1;
        GameState.removeItem(1001, 3);
        GameState.setSwitch((byte) 7, (byte) 0);
        // Moving to tile 2,1 and acting opens chest unit 14 after the save, so the load must undo
        // it.
        york.px = 2 << 4;
        york.py = 1 << 4;
        york.direction = 0;
        GameHarness.press(53);
        MenuTest.closeDialogs();
        assertEquals("chest_open", GameState.map.findUnit((short) 14).resourcePath);
        Screen before = GameCanvas.instance.currentScene;
        MenuTest.page(5, 56, 53, 56, 53, 53);
        // Loading swaps in a new scene; the test waits for that, then for the Camera map scene.
        while (GameCanvas.instance.currentScene == before) {
            Thread.sleep(50);
        }
        GameHarness.waitFor(Camera.class, 10000);

        Actor hero = GameState.party[0];
        assertNotSame(york, hero);
        assertEquals(2, GameState.party.length);
        assertEquals(x, hero.getX());
        assertEquals(777, GameState.gold);
        assertEquals(3, GameState.getItemCount(1001));
        assertSame(GameState.findItem(5001), hero.getCard(0));
        assertEquals(york.getAttack(), hero.getAttack());
        assertEquals(1, hero.getBonus((byte) 1));
        assertEquals(1, GameState.getSwitch((byte) 7));
        assertEquals("chest", GameState.map.findUnit((short) 14).resourcePath);
    }
}
