/*
 * Checks the ScriptAction interpreter and a short play-through of the first maps, inside the game
 * that GameHarness runs. Scripts are token strings, encoded with RandomUtil.encode, read by
 * ScriptAction.readAction and stepped until isDone. Their results are read back from the static
 * GameState switches, items and gold. These values outlive each test, so the tests first set the
 * values they will read.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;

import app.screen.Camera;
import app.screen.Screen;
import game.sprite.GameState;
import game.sprite.Sprite;
import ui.util.RandomUtil;

public class ScriptActionTest {

    private static boolean inMenu = false;

    // The game runs from the emulator's start to the main menu once; the scripts need its canvas.

    @Before
    public void toMainMenu() throws Exception {
        if (!inMenu) {
            inMenu = true;
            GameHarness.toMainMenu();
        }
    }

    /**
     * Polls every 50 ms and fails with "timed out" once 20 seconds have passed.
     */
    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    /** Runs a script written as a map file's tokens until it is done. */
    private static ScriptAction run(String tokens) throws Exception {
        ScriptAction script = ScriptAction.readAction(
                new DataInputStream(new ByteArrayInputStream(RandomUtil.encode(tokens))), null);
        while (!script.isDone()) {
            script.execute();
        }
        return script;
    }

    /**
     * Clears switch 6, then runs a condition on switch 5 with the given test kind and value; its
     * body sets switch 6 to 1, so a result of 1 means the body ran.
     */
    private static int conditionResult(byte test, int value) throws Exception {
        GameState.setSwitch((byte) 6, (byte) 0);
        run("b16 b0 b5 b" + test + " s" + value + " s1 b12 b6 b1");
        return GameState.getSwitch((byte) 6);
    }

    @Test
    public void aConditionRunsItsBodyOnlyWhenTheSwitchPassesItsTest() throws Exception {
        GameState.setSwitch((byte) 5, (byte) 3);
        // With switch 5 at 3, kind 0 against 2 passes, kind 1 passes against 3 but not against 2,
        // and kind 2 against 2 fails.
        assertEquals(1, conditionResult((byte) 0, 2));
        assertEquals(0, conditionResult((byte) 1, 2));
        assertEquals(1, conditionResult((byte) 1, 3));
        assertEquals(0, conditionResult((byte) 2, 2));

        // a reset condition tests the switch again when it is replayed
        ScriptAction replay = run("b16 b0 b5 b1 s3 s1 b12 b6 b1");
        // The first run passed with 3 against 3; after reset, 2 against 3 fails, so switch 6 must
        // stay 0.
        GameState.setSwitch((byte) 5, (byte) 2);
        GameState.setSwitch((byte) 6, (byte) 0);
        replay.reset();
        while (!replay.isDone()) {
            replay.execute();
        }
        assertEquals(0, GameState.getSwitch((byte) 6));
    }

    @Test
    public void aPopupOfAnotherModeShowsNothingAndTheScriptGoesOn() throws Exception {
        // run presses no key, so reaching isDone shows that this popup did not wait for the
        // player.
        assertTrue(run("b26 \"\" b2").isDone());
    }

    @Test
    public void theHasItemBranchRunsItsThenPartOnlyWithEnoughOfTheItem() throws Exception {
        // Zeroing itemCount empties the inventory. With one item 1001 the else part sets switch 7
        // to 2; with two, the then part sets it to 1.
        GameState.itemCount = 0;
        GameState.addItem(1001, 1);
        String script = "b43 s1001 s2 s2 b19 s1 b12 b7 b1 b20 s1 b12 b7 b2";
        run(script);
        assertEquals(2, GameState.getSwitch((byte) 7));
        GameState.addItem(1001, 1);
        run(script);
        assertEquals(1, GameState.getSwitch((byte) 7));
    }

    @Test
    public void anExchangeTakesTheCostAndGivesTheGainOnlyWhenTheCostIsOwned() throws Exception {
        GameState.itemCount = 0;
        GameState.addItem(1001, 1);
        GameState.gold = 40;
        // 40 gold is below the cost of 50, so nothing changes; at exactly 50 the gold drops to 0
        // and the count of item 1001 goes from 1 to 2.
        run("b69 s-1 s50 s1001 s1");
        assertEquals(40, GameState.gold);
        assertEquals(1, GameState.getItemCount(1001));
        GameState.gold = 50;
        run("b69 s-1 s50 s1001 s1");
        assertEquals(0, GameState.gold);
        assertEquals(2, GameState.getItemCount(1001));
    }

    private static void dismissDialog() throws Exception {
        waitUntil(() -> Screen.peekTask() != null);
        GameHarness.press(53);
        waitUntil(() -> Screen.peekTask() == null);
    }

    private static void walk(int key, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            GameHarness.press(key);
        }
    }

    private static void assertAt(int x, int y) {
        Sprite hero = GameState.party[0];
        assertEquals(x + "," + y, hero.getX() + "," + hero.getY());
    }

    @Test
    public void aNewGameWalksOpensTheChestAndFindsTheMapAsLeftAfterTheForest() throws Exception {
        // Relies on the main menu still being current; FIRE there starts a new game on the Camera
        // screen.
        GameHarness.press(53);
        GameHarness.waitFor(Camera.class, 10000);
        dismissDialog();
        assertAt(6, 5);
        walk(50, 5);
        assertAt(6, 1);
        walk(52, 4);
        walk(56, 1);
        assertAt(2, 1);
        GameHarness.press(53);
        dismissDialog();
        waitUntil(() -> GameState.pendingAction == null);
        assertEquals("chest_open", GameState.map.findUnit((short) 14).resourcePath);
        assertEquals(100, GameState.gold);

        Sprite hero = GameState.party[0];
        // Puts the hero on tile 27,14 facing direction 2; px and py hold the tile shifted left by
        // 4, giving 432 and 224. FIRE there leads to map 2.
        hero.px = 27 << 4;
        hero.py = 14 << 4;
        hero.direction = 2;
        GameHarness.press(53);
        waitUntil(() -> GameState.map != null && GameState.map.sceneId == 2
                && GameCanvas.instance.currentScene instanceof Camera);
        dismissDialog();
        assertAt(7, 18);
        walk(56, 2);
        GameHarness.press(53);
        waitUntil(() -> GameState.map != null && GameState.map.sceneId == 1
                && GameCanvas.instance.currentScene instanceof Camera);
        // Back on map 1 the hero stands at 27,14 again and unit 14 is still open, so the chest's
        // state outlived the trip to map 2.
        assertAt(27, 14);
        assertEquals("chest_open", GameState.map.findUnit((short) 14).resourcePath);
    }
}
