/*
 * Drives the PortalCanvas page inside the running game. Keys go straight to its keyPressed, and
 * its private state (focus, overlays, sections, request state) is read by reflection through
 * field. Each visit is bracketed by launch, which runs the blocking launchPortal on its own
 * thread, and by leave, which exits the page and waits for the game canvas. A StubServer listens
 * on the JAD's portal-url port, and the requests it records are compared verbatim, including user
 * agent and URL encoding.
 */
package portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import main.GameCanvas;
import main.GameHarness;
import main.MainMIDlet;

import org.junit.BeforeClass;
import org.junit.Test;

import stubs.StubServer;

/** The portal page, opened as MainMenuScreen opens it, in MicroEmulator against the stand-in at the JAD's portal-url. */
public class PortalCanvasTest {
    /**
     * Read from game.jad so the StubServer listens on the port the page posts to.
     */
    private static int port;
    private StubServer stub;
    private Thread portal;
    private String ua;
    /**
     * Soft key codes handed to launchPortal and used by leave; as instance fields they start again
     * at -6 and -7 for each test.
     */
    private int leftKey = -6;
    private int rightKey = -7;

    @BeforeClass
    public static void startGame() throws Exception {
        Properties jad = new Properties();
        jad.load(new FileInputStream("game.jad"));
        port = new URL(jad.getProperty("portal-url")).getPort();
        GameHarness.start();
        waitFor("the splash", () -> PortalCanvas.now() != 0 && MainMIDlet.instance != null);
    }

    @Test
    public void registerLoginVoteAndComment() throws Exception {
        stub = StubServer.start(port);
        try {
            AccountStore.saveLogin("", "", false);
            launch();
            moveTo("REG_ID");
            fire();
            fillForm("bob", "pw&1");
            idle();
            List<String> sent = stub.requests;
            // The first request registers and the second logs in and loads the sections. The '&'
            // in the password is sent as %26, so "pw&1" becomes "pw%261".
            assertEquals("/portal/sns u=bob&p=pw%261&cp=&ua=" + ua + "&gameCode=0104&keytext=reg", sent.get(0));
            assertEquals("/portal/sns u=bob&p=pw%261&t=v&cp=&ua=" + ua + "&gameCode=0104"
                    + "&keytext=userinfo:loadscore:gc:gameuser:willplay:playedgame:hotgame:plog:cre", sent.get(1));
            // Set from the userinfo reply; later requests send it in place of the user name and
            // password.
            String key = (String) field("sessionKey");
            assertTrue(key.length() > 0);
            assertTrue(texts(4).contains("\u6e38\u620f0104|"));
            assertEquals("\u6e38\u620f0201", ((String[]) field("newGame"))[1]);

            moveTo("\u8bc4\u5206");
            fire();
            moveTo("poll:4");
            fire();
            assertEquals("/portal/sns key=" + key + "&gameCode=0104&keytext=doscore&score=4", last());
            assertTrue(texts(1).contains("\uff081\u4eba\u8bc4\uff09"));

            moveTo("\u73a9\u5bb6\u8bc4\u8bba");
            fire();
            moveTo("sendPL");
            fire();
            type("hello");
            assertEquals("/portal/sns key=" + key + "&t=s&cnt=hello&cp=&ua=" + ua + "&gameCode=0104&keytext=gc", last());
            assertTrue(texts(2).contains("hello|"));

            moveTo("GETPL=1");
            fire();
            assertEquals("/portal/sns key=" + key + "&t=d&oid=1&cp=&ua=" + ua + "&gameCode=0104&keytext=gc", last());
            assertTrue(overlayText().contains("bob\uff1ahello"));
            key(Canvas.FIRE);
            // FIRE in the overlay opens the reply box. The reply is sent as t=r with its text
            // URL-encoded, so "re&x=1%" becomes "re%26x%3D1%25".
            type("re&x=1%");
            assertEquals("/portal/sns key=" + key + "&t=r&oid=1&cnt=re%26x%3D1%25&cp=&ua=" + ua + "&gameCode=0104&keytext=gc",
                    last());
            moveTo("GETPL=1");
            fire();
            assertTrue(overlayText().contains("[#1]bob\uff1are&x=1%"));
            leave();
        } finally {
            stub.stop();
        }
    }

    @Test
    public void serverDownAndWrongPasswordShowTheirMessages() throws Exception {
        AccountStore.saveLogin("bob", "bad", false);
        launch();
        moveTo("\u8bc4\u5206");
        fire();
        // No StubServer is running yet, so the request fails and the dialog shows labels[25]
        // followed by the code -3.
        assertEquals(((String[]) field("labels"))[25] + "(-3)", dialog());
        leave();
        stub = StubServer.start(port);
        try {
            // a phone whose soft keys have other codes
            leftKey = -21;
            rightKey = -22;
            launch();
            moveTo("\u8bc4\u5206");
            fire();
            // A fresh StubServer holds no accounts, so the saved login fails and the page shows
            // the message that server returns for a wrong user name or password.
            assertEquals("\u7528\u6237\u540d\u6216\u5bc6\u7801\u9519\u8bef", dialog());
            leave();
        } finally {
            stub.stop();
        }
    }

    private void launch() throws Exception {
        // Cleared first so that the wait below sees the new page and not the previous visit's;
        // launchPortal runs on its own thread because it blocks until the page is left.
        PortalCanvas.instance = null;
        portal = new Thread(() -> PortalCanvas.launchPortal(MainMIDlet.instance, GameCanvas.instance, "0104", "", "",
                GameCanvas.screenWidth, GameCanvas.screenHeight, leftKey, rightKey));
        portal.start();
        waitFor("the portal page", () -> PortalCanvas.instance != null && field("focusItem") != null);
        ua = AccountStore.userAgent;
    }

    /** Closes a popup with the right soft key, then leaves with the left one: launchPortal returns and the game is shown again. */
    private void leave() throws Exception {
        // A nonzero overlayMode means a popup is open, so the right soft key is pressed until it
        // reads 0.
        while ((Integer) field("overlayMode") != 0) {
            PortalCanvas.instance.keyPressed(rightKey);
            Thread.sleep(100);
        }
        PortalCanvas.instance.keyPressed(leftKey);
        portal.join(5000);
        assertFalse(portal.isAlive());
        waitFor("the game", () -> Display.getDisplay(MainMIDlet.instance).getCurrent() == GameCanvas.instance);
    }

    /** Presses a key and waits until a frame took it and the page waits for the user again. */
    private void key(int gameAction) throws Exception {
        // Maps the game action to this device's key code. navDirection stays above 0 while a move
        // runs, and up to 20 polls of 50 ms let it settle. After that the page must be idle,
        // waiting in a modal, or showing a Form.
        PortalCanvas.instance.keyPressed(PortalCanvas.instance.getKeyCode(gameAction));
        for (int i = 0; i < 20 && (Integer) field("navDirection") > 0; i++) {
            Thread.sleep(50);
        }
        waitFor("the portal", () -> (Integer) field("screenState") == 0 || (Boolean) field("modalWaiting")
                || Display.getDisplay(MainMIDlet.instance).getCurrent() instanceof Form);
    }

    /** FIRE on the focused item, passing the one-time network notice. */
    private void fire() throws Exception {
        key(Canvas.FIRE);
        Hashtable overlay = (Hashtable) field("overlayButtons");
        String[] labels = (String[]) field("labels");
        // The one-time notice is recognized by its title, labels[24] followed by labels[56]; a
        // second FIRE passes it.
        if (overlay != null && overlay.get("title").equals(labels[24] + labels[56])) {
            key(Canvas.FIRE);
        }
    }

    /** Moves the focus down, then from the end of the page up, to the item whose value or text is target. */
    private void moveTo(String target) throws Exception {
        // An overlay in mode 1 is closed with FIRE first. If navDirection is still above 0 after
        // key's second of waiting, the focus is taken to be stuck at the page's end and the search
        // turns upward. After 80 presses the assertion names the target.
        while ((Integer) field("overlayMode") == 1) {
            key(Canvas.FIRE);
        }
        int direction = Canvas.DOWN;
        for (int i = 0; i < 80 && !focused(target); i++) {
            key(direction);
            if ((Integer) field("navDirection") > 0) {
                direction = Canvas.UP;
            }
        }
        assertTrue("focus on " + target, focused(target));
    }

    private boolean focused(String target) {
        Object[] focus = (Object[]) field("focusItem");
        // focusItem[1] is the item's array: index 5 holds its value and index 2 its text, and
        // either one may match.
        return focus != null && (target.equals(((Object[]) focus[1])[5]) || target.equals(((Object[]) focus[1])[2]));
    }

    private void type(String text) throws Exception {
        // Sets the text and calls commandAction with an OK command directly, as the user's OK
        // would, then waits for the request to finish.
        waitFor("the text box", () -> field("inputBox") != null && (Boolean) field("modalWaiting"));
        TextBox box = (TextBox) field("inputBox");
        box.setString(text);
        PortalCanvas.instance.commandAction(new Command("OK", Command.OK, 1), box);
        idle();
    }

    /** Fills the two fields of AccountStore's form and chooses OK. */
    private void fillForm(String first, String second) throws Exception {
        Display display = Display.getDisplay(MainMIDlet.instance);
        waitFor("the form", () -> display.getCurrent() instanceof Form);
        Form form = (Form) display.getCurrent();
        ((TextField) form.get(0)).setString(first);
        ((TextField) form.get(1)).setString(second);
        // MIDP's Displayable has no public getter for its listener, so it is fetched by reflection
        // and given OK as if the user chose it.
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        listener.setAccessible(true);
        ((CommandListener) listener.invoke(form)).commandAction(new Command("OK", Command.OK, 1), form);
    }

    private void idle() throws Exception {
        waitFor("the request", () -> (Integer) field("screenState") == 0);
    }

    private String last() {
        return stub.requests.get(stub.requests.size() - 1);
    }

    private static String dialog() {
        return String.join("", (String[]) field("dialogLines"));
    }

    /** The texts of a section's rows, each followed by '|'. */
    private static String texts(int tab) {
        // screens[tab] is a Vector of rows, and each row's element 1 is a Vector of items; only
        // items whose element 0 is "1" add their element 2. For example, such items "a" and "b"
        // give "a|b|".
        StringBuilder sb = new StringBuilder();
        for (Object row : (Vector) ((Object[]) field("screens"))[tab]) {
            for (Object item : (Vector) ((Object[]) row)[1]) {
                if ("1".equals(((Object[]) item)[0])) {
                    sb.append(((Object[]) item)[2]).append('|');
                }
            }
        }
        return sb.toString();
    }

    private static String overlayText() {
        StringBuilder sb = new StringBuilder();
        for (Object entry : (Vector) field("overlayContent")) {
            sb.append(((Object[]) entry)[1]).append('|');
        }
        return sb.toString();
    }

    /**
     * Reads a private field of the current PortalCanvas.instance; instance fields need that
     * instance to be set, which is why the waits check instance != null first. Reflection errors
     * are rethrown as RuntimeException.
     */
    private static Object field(String name) {
        try {
            Field f = PortalCanvas.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(PortalCanvas.instance);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static void waitFor(String what, BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }
}
