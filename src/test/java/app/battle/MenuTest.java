/*
 * Drives the in-game menu end to end through GameHarness key presses and checks the game's static
 * state after each sequence. A once-per-class setup starts a new game with a second hero, and
 * every test works on that same shared GameState. Billing tests listen on port 8081, with either
 * StubServer or a local HttpServer, and fill in the card form themselves.
 */
package app.battle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import com.sun.net.httpserver.HttpServer;

import org.junit.BeforeClass;
import org.junit.Test;

import app.screen.Screen;
import game.sprite.Actor;
import game.sprite.GameState;
import main.GameCanvas;
import main.GameHarness;
import main.MainMIDlet;
import main.ScriptAction;
import stubs.StubServer;
import ui.util.RandomUtil;
import ui.widget.MessageBox;
import ui.widget.SingleItemContainer;
import ui.widget.TabContainer;

/**
 * The in-game menu through the map's soft keys: the wheel's pages, the services page and the
 * stake screen of script opcode 40.
 */
public class MenuTest {

    @BeforeClass
    public static void newGameWithTwoHeroes() throws Exception {
        GameHarness.newGame();
        closeDialogs();
        // Lina, unit 23 of the first map at 14,3, joins when the leader faces her and acts
        Actor york = GameState.party[0];
        // Positions are in pixels at 16 per tile, so 14 << 4 = 224; 4 << 4 puts the leader one
        // tile below unit 23's tile 14,3.
        york.px = 14 << 4;
        york.py = 4 << 4;
        york.direction = 3;
        GameHarness.press(53);
        closeDialogs();
    }

    static void closeDialogs() throws Exception {
        // Presses until no script action is pending and the task stack is empty, so a dialog that
        // never closes hangs the test.
        while (GameState.pendingAction != null || !Screen.isStackEmpty()) {
            GameHarness.press(53);
        }
    }

    /** Opens the wheel's entry (0 bag ... 5 settings) with the left soft key, then presses keys. */
    static void page(int entry, int... keys) throws Exception {
        GameHarness.press(-6);
        for (int i = 0; i < entry; i++) {
            GameHarness.press(56);
        }
        Thread.sleep(600);
        GameHarness.press(53);
        press(keys);
    }

    static void press(int... keys) throws Exception {
        for (int i = 0; i < keys.length; i++) {
            GameHarness.press(keys[i]);
        }
    }

    @Test
    public void bagUsesAPotionOnAHurtHeroThenDiscardsTheRest() throws Exception {
        Actor york = GameState.party[0];
        // With stat 2 set to 30, one use of item 1001 must leave getHp at 80 and one item in the
        // bag.
        york.setStat((byte) 2, 30);
        GameState.addItem(1001, 2);
        page(0, 53, 53, 53);
        assertEquals(80, york.getHp());
        assertEquals(1, GameState.getItemCount(1001));
        // These presses discard the remaining item, and -7 then leaves the menu with nothing on
        // the stack.
        press(53, 56, 53, -7);
        assertEquals(0, GameState.getItemCount(1001));
        assertTrue(Screen.isStackEmpty());
    }

    @Test
    public void aCardIsEquippedThenTakenOff() throws Exception {
        Actor york = GameState.party[0];
        int attack = york.getAttack();
        GameState.addItem(5001, 1);
        page(1, 53, 53, 53);
        // Equipping moves item 5001 from the bag into card slot 0 and adds 8 to attack, and taking
        // it off undoes both.
        assertSame(GameState.findItem(5001), york.getCard(0));
        assertEquals(attack + 8, york.getAttack());
        assertEquals(0, GameState.getItemCount(5001));
        press(53, 56, 53, -7);
        assertNull(york.getCard(0));
        assertEquals(attack, york.getAttack());
        assertEquals(1, GameState.getItemCount(5001));
    }

    @Test
    public void aStoneIsSocketedItsSpellHealsAndItComesOutAgain() throws Exception {
        Actor york = GameState.party[0];
        york.setStat((byte) 2, 30);
        york.setStat((byte) 4, 30);
        GameState.addItem(5101, 1);
        page(2, 53, 53, 53);
        assertEquals(1, york.getBonus((byte) 1));
        assertEquals(0, GameState.getItemCount(5101));
        // Casting the socketed spell with stats 2 and 4 at 30 must leave HP 70 and MP 24, which is
        // 40 healed for 6 MP.
        press(56, 53, 53, 53);
        assertEquals(70, york.getHp());
        assertEquals(24, york.getMp());
        press(53, 56, 53, -7);
        assertEquals(0, york.getConsumables().size());
        assertEquals(1, GameState.getItemCount(5101));
    }

    @Test
    public void linaHasJoinedAndTheRosterKeepsYorkAndTheLastFighter() throws Exception {
        Actor[] party = GameState.party;
        assertEquals("\u8389\u5a1c", party[1].name);
        assertFalse(GameState.map.findUnit((short) 23).visible);
        page(4, 53, 53);
        assertTrue(party[0].inParty);
        // Moving to the second hero and pressing takes it out of the party, and the next press
        // brings it back.
        press(56, 53);
        assertFalse(party[1].inParty);
        press(53);
        assertTrue(party[1].inParty);
        // With the first hero forced out by hand, two presses on the second must leave it in, so
        // the roster keeps its last member; the flag is restored before leaving.
        party[0].inParty = false;
        press(53, 53);
        party[0].inParty = true;
        press(-7);
        assertTrue(party[1].inParty);
    }

    @Test
    public void everyServiceAnswersUnpaidFromTheStandInAndGrantsNothing() throws Exception {
        // The StubServer receives each billing request, and the asserts below require that its
        // answers grant nothing.
        StubServer stub = StubServer.start(8081);
        try {
            int gold = GameState.gold;
            int gems = GameState.getItemCount(1304);
            // The right soft key on the map opens the services page, whose five rows are bought in
            // turn, with 53 closing each answer and 56 moving down.
            GameHarness.press(-7);
            for (int row = 0; row < 5; row++) {
                buyWithCard();
                press(53, 56);
            }
            press(-7);
            // One request per row, while gold, item 1304, the three purchase flags and
            // Actor.magicStones at 5 stay unchanged.
            assertEquals(5, stub.requests.size());
            assertEquals(gold, GameState.gold);
            assertEquals(gems, GameState.getItemCount(1304));
            assertFalse(GameState.isFullVersion() || GameState.hasDoubleMoney() || GameState.hasDoubleExp());
            assertEquals(5, Actor.magicStones);
        } finally {
            stub.stop();
        }
    }

    /**
     * FIRE twice buys the row; the billing form gets a card number and password, then the game
     * shows its answer.
     */
    private static void buyWithCard() throws Exception {
        press(53, 53);
        payByCard();
        // Waits with no time limit until the canvas is current again and a MessageBox with the
        // answer is on top.
        while (Display.getDisplay(MainMIDlet.instance).getCurrent() != GameCanvas.instance
                || !(Screen.peekTask() instanceof MessageBox)) {
            Thread.sleep(50);
        }
    }

    private static void payByCard() throws Exception {
        Display display = Display.getDisplay(MainMIDlet.instance);
        while (!(display.getCurrent() instanceof Form)) {
            Thread.sleep(50);
        }
        Form form = (Form) display.getCurrent();
        ((TextField) form.get(0)).setString("1234567890");
        ((TextField) form.get(1)).setString("4321");
        // The form's CommandListener is read through Displayable's non-public getCommandListener,
        // so the test can fire OK as a user would.
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        listener.setAccessible(true);
        ((CommandListener) listener.invoke(form)).commandAction(new Command("", Command.OK, 1), form);
    }

    @Test
    public void aPaidAnswerOfTheTestsOwnBillingGrantsTheExchangedMoney() throws Exception {
        // Only this test answers paid (code 1): the stand-in never does.
        HttpServer billing = HttpServer.create(new InetSocketAddress("127.0.0.1", 8081), 0);
        // The body is the int 1 followed by six UTF strings, and the headers carry its exact byte
        // count.
        billing.createContext("/pay/largecharge.do", exchange -> {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(1);
            for (int i = 0; i < 6; i++) {
                out.writeUTF("paid");
            }
            exchange.sendResponseHeaders(200, bytes.size());
            exchange.getResponseBody().write(bytes.toByteArray());
            exchange.close();
        });
        billing.start();
        try {
            int gold = GameState.gold;
            GameHarness.press(-7);
            buyWithCard();
            // Buying the first row and closing its answer must add 3000 gold and leave two of item
            // 1304.
            press(53, -7);
            assertEquals(gold + 3000, GameState.gold);
            assertEquals(2, GameState.getItemCount(1304));
        } finally {
            billing.stop(0);
        }
    }

    @Test
    public void theStakeScreenSellsBothStonesForTheChestsHundredGoldAndNotLess() throws Exception {
        // An empty bag and 99 gold, one short of the 100 that the later step spends.
        GameState.itemCount = 0;
        GameState.gold = 99;
        GameState.pendingAction = ScriptAction.readAction(
                new DataInputStream(new ByteArrayInputStream(RandomUtil.encode("b40 s2 s5101 s5102"))), null);
        Thread.sleep(300);
        // At 99 gold this sequence must grant nothing and keep the gold; the same confirmation at
        // 100 spends all of it for one of each item.
        press(53, 54, 56, 54, 53, 53, 53);
        assertEquals(99, GameState.gold);
        assertEquals(0, GameState.getItemCount(5101));
        GameState.gold = 100;
        press(53, 53, 53, -7);
        assertEquals(0, GameState.gold);
        assertEquals(1, GameState.getItemCount(5101));
        assertEquals(1, GameState.getItemCount(5102));

        // a stake screen whose items are all unknown takes the left and right keys
        StakeScreen none = new StakeScreen(new int[] {9999});
        // The screen is added to a container before its keys are sent, and the test passes if 52
        // and 54 do not throw.
        new SingleItemContainer(0, 0, 240, 320).addItem(none);
        none.handleKey(52, 0);
        none.handleKey(54, 0);
    }

    @Test
    public void anEmptySocketPageGoesBackAndAStoneAboveTheLevelOffersSlotsThatStayUnpaid() throws Exception {
        // With an empty bag the socket page goes back and leaves the TabContainer on top.
        GameState.itemCount = 0;
        page(2, 53, 53, 53);
        assertTrue(Screen.peekTask() instanceof TabContainer);
        StubServer stub = StubServer.start(8081);
        try {
            GameState.addItem(5102, 1);
            // Socketing item 5102 brings two timed notices and then an offer of slots, which is
            // paid by card against the StubServer.
            press(53, 53, 53);
            Thread.sleep(7000); // two notices of three seconds, then the offer
            GameHarness.press(53);
            payByCard();
            while (stub.requests.size() == 0) {
                Thread.sleep(50);
            }
            // Two backs close the answer and the menu; magic stones stay at 5 and the stone stays
            // in the bag.
            press(-7, -7);
            assertEquals(5, Actor.magicStones);
            assertEquals(1, GameState.getItemCount(5102));
            assertTrue(Screen.isStackEmpty());
        } finally {
            stub.stop();
        }
    }
}
