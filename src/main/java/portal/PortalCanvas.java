/*
 * Runs a full-screen MIDP canvas in two phases, chosen by the static stage counter. The first is a
 * timed splash that decrypts a bundled payload and then starts the main MIDlet. The second is a
 * portal page of collapsible tabs, built from rows of Object-array items. In the portal phase a
 * run thread repaints and calls processScreenState every 33 ms, while key and pointer handlers
 * only set navDirection, screenState or overlay fields. Requests go through sendRequest,
 * postWithRetry and postForm, and handleResponse passes each returned section to a fill method
 * that rebuilds that tab's rows.
 */
package portal;

import json.JsonArray;
import json.JsonObject;

import http.HttpRequest;
import http.HttpResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

import main.MainMIDlet;

/**
 * Implements Runnable so one class serves both the splash thread and the portal run loop, and
 * CommandListener so it receives the OK and cancel commands of the text boxes it shows.
 */
public final class PortalCanvas extends Canvas implements Runnable, CommandListener {
    /**
     * Set by the first launchPortal call and reused by later ones; launchPortal's wait loop reads
     * and changes this instance's busy state through this field.
     */
    public static PortalCanvas instance = null;
    private MIDlet midlet;
    /**
     * Chooses the footer's left label in paint: 1 shows labels[33], 2 shows labels[39], and any
     * other value keeps labels[32].
     */
    public static int footerMode = 1;
    private static String pendingKey = "";
    private static boolean fullScreen = true;
    private static boolean busy = false;
    private static boolean ready = false;
    private static boolean running = true;
    private static boolean firstRun = true;
    private int leftKey;
    private int rightKey;
    private int screenWidth;
    private int screenHeight;
    private Image topBanner;
    private String[] labels;
    private String[] menuNames;
    private int lineHeight = 0;
    /**
     * One Vector of rows per tab, indexed like menuItems. Each row is the array from
     * makeVectorItem, and paint walks them in index order to lay out the page from top to bottom.
     */
    private Object[] screens = new Object[9];
    /**
     * Each entry is {name, request key, expanded, loaded, needs login}, the last three as Boolean
     * objects that are replaced, not changed in place, whenever a flag changes.
     */
    private Object[] menuItems = new Object[9];
    /**
     * Hand-off from openUrl to the run loop, which opens this URL in screen state 5.
     */
    private String pendingUrl = "";
    /**
     * Text box that screen state 4, 13 or 14 shows; commandAction ignores events from any other
     * displayable by comparing against this field.
     */
    private TextBox inputBox;
    /**
     * Input items of the login tab, kept so a missing-credential prompt can wrap them with
     * makeContainerItem and move focus straight onto them.
     */
    private Object[] userNameItem;
    private Object[] passwordItem;
    private String userName = "";
    private String password = "";
    /**
     * Filled from the last userinfo reply. Once it is non-empty, sendRequest and the score vote
     * send key= instead of the user name and password, and hasLocalLogin reports false.
     */
    private String sessionKey;
    private String userId;
    static String serverUrl = "https://203.0.113.4:8081/portal/sns";
    /**
     * Passed to HttpRequest.execute on every post. loadLogin sets it from the stored account, and
     * postWithRetry flips it when a post fails before any reply has succeeded.
     */
    private boolean useAltRoute = false;
    /**
     * Set on the first 200 reply that carries data; from then on a failed execute no longer
     * toggles useAltRoute.
     */
    private boolean connectedOnce = false;
    private String gameCode;
    private String gameName;
    /**
     * Spinner appended to busy messages. launchPortal swaps it between its two frames every 100 ms
     * and patches the last dialog line to match, so that line must still end with the current
     * frame.
     */
    private String spinnerFrame = " /";
    /**
     * Keeps both the run loop and launchPortal's wait loop going; clearing it ends the portal,
     * after which the run loop puts returnScreen back on the display.
     */
    private static boolean canvasRunning = false;
    private static Display display;
    private static Displayable returnScreen;
    /**
     * Held true by showAndWait while a text box is shown; commandAction clears it to release the
     * waiting thread.
     */
    private boolean modalWaiting = false;
    private int rowOffset = 0;
    /**
     * Tab last handed to selectRow. Choosing a different tab collapses this one first if it is
     * still expanded, except for the first and last tabs.
     */
    private int selectedTab = 0;
    /**
     * Current focus as a makeContainerItem array {index, item, y, height, tab}. The index is the
     * item's 1-based position among focusable items in paint order; 9999 marks an index that the
     * next paint sets again when it reaches the item.
     */
    private Object[] focusItem = null;
    /**
     * Focus neighbours found during paint, one index below and one index above the focus; UP and
     * DOWN moves land on these items.
     */
    private Object[] prevFocusItem = null;
    private Object[] nextFocusItem = null;
    /**
     * Pending move set by keyPressed and applied inside paint by onItemFocus, which sets it back
     * to 0 once the move is done.
     */
    private int navDirection = -1;
    private int NAV_UP = 1;
    private int NAV_DOWN = 2;
    private int NAV_SELECT = 3;
    /**
     * Colours here are decimal RGB values handed straight to Graphics.setColor; items store them
     * again as strings.
     */
    private int colorText = 16777215;
    private static int colorDark = 3355443;
    private int colorPanel = 15527148;
    private int colorHighlight = 13619151;
    private int colorRow = 12566206;
    private int colorFocusBg = 16316832;
    private int colorBorder = 16312377;
    private static int colorAccent = 12582912;
    private static int colorTitleBar = 10027008;
    private int colorDivider = 10066329;
    /**
     * Running count of focusable items during one paint. It is taken before off-screen rows are
     * skipped, so each item keeps the same index however far the list is scrolled.
     */
    private int visibleItems = 0;
    /**
     * Vertical offset of the whole tab list, 0 or negative; paint adds it to every row's y so the
     * page scrolls as one piece.
     */
    private int scrollY = 0;
    /**
     * Horizontal offset of a focused title that is wider than the screen. It swings between 0 and
     * the point where the text's end is 10 pixels inside the right edge.
     */
    private int marqueeX = 0;
    private boolean marqueeForward = true;
    /**
     * Height of all rows laid out in the last paint. The down-arrow test reads it, and so does
     * onItemFocus when DOWN has no next item to move to.
     */
    private int contentHeight = 0;
    private int scrollStep = 0;
    private Font fontNormal = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private Font fontUnderline = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_UNDERLINED, Font.SIZE_SMALL);
    private Font fontBold = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    /**
     * Height of the overlay content from its last paint, used to decide whether DOWN may still
     * scroll it.
     */
    private int listHeight = 0;
    /**
     * Overlay content area from computeLayout. listX and listY are its top-left corner; the title
     * bar sits one line above it and the buttons one line below.
     */
    private int listAreaHeight = 0;
    private int listAreaWidth = 0;
    private int listX = 0;
    private int listY = 0;
    /**
     * Toggled by # or by a tap inside the overlay. computeLayout then stretches the overlay to
     * nearly the full screen, and paint stops drawing the tab list behind it.
     */
    private boolean compactMode = false;
    /**
     * Together with animInterval, times the bounce of the scroll arrows in paint.
     */
    private long lastAnimTick = 0L;
    private long animInterval = 800L;
    /**
     * Work code for the run loop: 1 full load, 2 score vote, 4 text entry, 5 open a URL, 7 message
     * query, 8 register, 9 and 10 single-section loads, 12 to 15 comment actions. While it is
     * non-zero, keys and taps are ignored and the dialog is drawn. processScreenState sets it back
     * to 0, and handleResponse drops replies that arrive after that.
     */
    private int screenState = 0;
    /**
     * Wrapped message lines and their box size, set by showMessage and drawn centred by paint.
     */
    private String dialogLines[];
    private int dialogWidth = 0;
    private int dialogHeight = 0;
    /**
     * 0 none, 1 a message that any key or tap dismisses, 10 the modal list overlay built by
     * makeOverlay; paint's arrow code also handles 2.
     */
    private static int overlayMode = 0;
    /**
     * Time of the last idle pass in launchPortal; a request state lasting more than 90 s past it
     * is abandoned.
     */
    private long lastActivity = 0L;
    /**
     * Button setup from makeOverlay: text, action and value for the left and right buttons, plus
     * the overlay title. runSoftKey reads it and clears it when the overlay closes.
     */
    private static Hashtable overlayButtons;
    /**
     * Overlay body as makeTriggerItem entries: type 0 is an image, 1 is text wrapped to the
     * overlay width, and 2 is a bar whose value is its height in pixels.
     */
    private static Vector overlayContent;
    /**
     * Built once and reused by every rebuild of the comment list, so the same object can be
     * focused again after a post or a page change.
     */
    private Object[] sendItem;
    /**
     * Text entered for a reply or a new comment, sent as cnt by sendRequest.
     */
    private String replyText = "";
    /**
     * Number of whole lines that fit in the overlay content area, set by computeLayout.
     */
    private int rowsVisible = 0;
    /**
     * Title shown in the overlay's top bar. paint copies it from overlayButtons after drawing the
     * bar, so a new title appears from the next frame.
     */
    private String titleText = "";
    /**
     * Overlay scroll offsets, 0 or negative, reset by computeLayout and makeOverlay; being static,
     * they carry over between instances.
     */
    private static int listScrollY = 0;
    private static int imageScrollX = 0;
    /**
     * Marquee offset and direction for an overlay title wider than the content area.
     */
    private int titleOffset = 0;
    private boolean titleForward = true;
    private boolean listForward = true;
    /**
     * Created once by createInput and reused, so commandAction can tell the two apart by identity.
     */
    private Command okCommand;
    private Command cancelCommand;
    /**
     * Command that closed the last text box; states 13 and 14 use the entered text only when it is
     * okCommand.
     */
    private Command lastCommand;
    /**
     * Four strings for the last tab: a leading field (written as "0"), the name, the link and the
     * description. handleResponse writes them to record 1 in this order, and the constructor reads
     * them back in the same order.
     */
    private String newGame[];
    /**
     * Image for the last tab, shown instead of the labels[46] link when present.
     */
    private Image newGameImage;
    /**
     * Text and target of the footer's right-hand link; the constructor substitutes defaults when
     * either app property is missing.
     */
    private String cpName = "";
    private String cpUrl = "";
    private String partnerId = "";
    private String userAgent = "";
    /**
     * Twenty strings filled by initPayload from the decrypted payload; paint then passes them
     * through decodeString, one per splash frame.
     */
    private static String runtimeStrings[] = new String[20];
    /**
     * Next runtimeStrings slot for paint to decode; decoding stops at 20.
     */
    private int decodeCursor = 0;
    /**
     * Splash pacing set by the public constructor. Each shown frame adds frameDelay to
     * elapsedTicks until it reaches frameLimit, so 64 and 2048 give 32 frames of about 64 ms.
     */
    private int frameDelay;
    private long frameLimit;
    /**
     * Static and reset only by the splash constructor, so the is* checks below subtract the value
     * it reached at the end of the splash.
     */
    private static long elapsedTicks;
    private static MIDlet midletInstance;
    private Image splashImage;
    /**
     * First byte a payload must carry for decryptPayload to accept it.
     */
    private byte versionByte = 2;
    /**
     * Bundled payload in decryptPayload's layout; initPayload replaces it with the plaintext and
     * then drops the reference.
     */
    private static byte encryptedBlob[] = {
        2, -22, 108, -1, 87, 51, -75, -32, 76, -35, -95, -30, 117, -29, 6, 105,
        17, -87, 52, -81, -44, -96, 60, 98, 36, -23, -49, 101, 75, -105, 98, -78,
        -106, 37, -63, -78, 122, 119, 81, 37, -73, -118, -14, -72, 35, 9, -64, 24,
        120, -45, -84, -11, -36, -119, 62, -8, 84, -16, 32, 34, -48, 112, -107, 93,
        9, -27, -67, 33, 12, 57, 58, 30, -102, -122, -70, 43, -40, 117, -84, 48,
        119, 82, -66, 11, 45, -67, 112, -55, 29, 50, 85, 107, 13, -108, 67, -9,
        -42, 63, -114, -114, 102, -49, -25, -25, 73, -117, 90, -7, -80, 116, -62, 76,
        50, 118, 21, 39, -77, 53, 102, -5, -57, -77, 101, -45, 97, -76, 70, 18,
        65, 37, -94, 42, -16, 43, 109, 98, -34, -108, -55, 67, -86, -29, -57, -36,
        29, 108, -98, 60, -109, 117, -86, -75, -84, 75, -67, -13, 66, -37, -77, -26,
        19, 27, 30, -90, -19, -86, -12, 86, 45, -45, 62, 61, 125, 107, 64, 28,
        -49, -22, -35, -7, -68, 4, 103, -25, -60, -97, 23, -82, -18, 49, 43, -68,
        106, -45, -25, 26, 41, -96, 15, -26, 97, 109, 81, -107, -106, -123, -29, -55,
        104, -69, -27, -11, -3, 60, -49, -97, 97, 55, -11, -6, -87, 26, -113, -104,
        -48, -42, 4, -125, 70, -116, 29, 65, 63, -77, -13, -105, 117, 38, -56, 76,
        -90, 74, -101, 55, -121, -116, -42, -97, 59, 113, -17, 35, 28, -33, 62, 42,
        122, -127, 85, -28, 110, 126, 49, -2, 74, -51, -117, 54, 29, 61, -55, -7,
        8, 98, 117, -70, 33, -23, 116, -121, -32, 99, 8, 94, 67, 101, -56, 81,
        55, 42, 116, 34, -96, 106, -92, -34, 26, -11, 23, -123, 59, 83, 27, -22,
        -88, 63, 100, -90, 114, -8, -94, -22, -125, 109, 98, 31, 3, 114, 22, -98,
        -70, 126, -55, -58, 112, -87, 112, 64, 122, -75, -27, -89, -9, 49, -12, -21,
        -127, 54, -9, -123, -72, -3, -31, 95, -92, 75, -7, -62, 81, -44, -8, 126,
        110, -101, -58, 126, 4, -24, -59, -2, 60, -14, -98, 123, 127, -11, -127, -65,
        113, 91, 54, -58, 96, -6, -29, 85, 117, -120, -17, -22, 50, 51, 75, 12,
        -75, -76, -75, -77, 88, 37, -109, 68, -82, 81, 28, 3, 88, -113, -87, -58,
        116, -122, 122, 109, 68, -7, 88, -31, 59, 8, 109, 71, -53, -72, -53, 9,
        -113, 55, 91, -57, -68, -108, 46, 81, -48, -52, 31, -71, -111, 89, -100, 106,
        104, 47, -83, -2, 72, -62, 59, -15, -99, 23, 96, -115, -72, 116, -71, -39,
        -113, -11, 71, 0, -41, -41, 101, 100, -118, -23, 5, 54, 24, 102, 18, 122,
        0, 66, -83, -35, 103, -119, 43, -37, 52, 125, 82, 89, 74, 28, -102, 108,
        1, -79
    };
    /**
     * RC4 permutation shared between initRc4Key and rc4Crypt, with rc4I and rc4J as its two
     * running indexes, so one key setup serves a whole stream.
     */
    private final byte rc4State[] = new byte[256];
    private int rc4I;
    private int rc4J;
    /**
     * Five SHA-1 chaining values, set by initDigest and updated by processBlock.
     */
    private int digestA;
    private int digestB;
    private int digestC;
    private int digestD;
    private int digestE;
    /**
     * Holds bits, not bytes, despite its name: processBlock adds 512 per 64-byte block and
     * writeDigest adds eight per buffered byte.
     */
    private long byteCount;
    /**
     * Bytes waiting in blockBuffer for the next full 64-byte block.
     */
    private int bufferOffset;
    /**
     * Block buffer and 80-word schedule, allocated by initDigest and dropped by writeDigest, so
     * every new digest needs initDigest first.
     */
    private byte blockBuffer[];
    private int wordBuffer[];
    /**
     * 0 during the splash and raised once by incrementStage when the splash ends; run, paint, now,
     * openResource and getActiveScreen all branch on it.
     */
    private static int stage = 0;
    // check variables
    private static int checkIntA = -72193853;
    private static long checkLongA = -72193853L;
    private static int checkIntB = -2053627989;
    private static long checkLongB = 19526L;
    private static int checkIntC = 285017570;
    private static long checkLongC = 456141970L;
    private static int checkIntD = -531976851;
    private static long checkLongD = -1402930415L;
    private static int checkIntE = 19546;
    private static long checkLongE = 815846602L;
    private static int checkIntF = -664336614;
    private static long checkLongF = 3169526L;
    private static int checkIntG = -93731927;
    private static long checkLongG = 1555974360L;
    private static int checkIntH = -1597112596;
    private static long checkLongH = 3169526L;
    private static int checkIntI = 19546;
    private static long checkLongI = 19526L;
    private static int checkIntJ = 815846602;
    private static long checkLongJ = -118880052L;

    /**
     * Builds the whole portal page. loadResources must run before menuItems is filled, because the
     * labels, menu names and default newGame strings come from it. lineHeight must be known before
     * any row is made.
     */
    private PortalCanvas(MIDlet midlet, String gameCode, String gameName,
            String childGameCode, int screenWidth, int screenHeight,
            int leftKey, int rightKey) {
        PortalCanvas me = this;
        setFullScreenMode(fullScreen);
        me.midlet = midlet;
        me.gameCode = gameCode;
        me.gameName = gameName;
        me.screenWidth = screenWidth;
        me.screenHeight = screenHeight;
        // A width or height of 0 means the caller wants the canvas's own size.
        if (me.screenWidth == 0)
            me.screenWidth = getWidth();
        if (me.screenHeight == 0)
            me.screenHeight = getHeight();
        me.leftKey = leftKey;
        me.rightKey = rightKey;
        me.topBanner = loadImage("/live_top.png");
        me.topBanner.getHeight();
        me.loadResources();
        // Request keys by tab index; tab 0 has an empty key, which buildRequestKeys skips.
        String keys[] = {
            "",
            "loadscore",
            "gc",
            "gameuser",
            "willplay",
            "playedgame",
            "hotgame",
            "plog",
            "cre"
        };
        // All nine entries start collapsed, unloaded and open to everyone. Right after, the first
        // and last tabs are expanded for good, and plog and playedgame are marked as needing
        // login.
        for (int n = 0; n < me.menuItems.length; n++) {
            me.menuItems[n] = new Object[] {
                me.menuNames[n], keys[n], new Boolean(false),
                new Boolean(false), new Boolean(false)
            };
        }

        ((Object[]) me.menuItems[0])[2] = new Boolean(true);
        ((Object[]) me.menuItems[me.menuItems.length - 1])[2] = new Boolean(
                true);
        ((Object[]) me.menuItems[me.indexOfTab("plog")])[4] = new Boolean(true);
        ((Object[]) me.menuItems[me.indexOfTab("playedgame")])[4] = new Boolean(
                true);
        // Tab names now live only in menuItems; processScreenState matches focused titles against
        // them there.
        me.menuNames = null;

        // Row height for the whole page is the font height plus 4, so a 12-pixel font gives
        // 16-pixel rows; scrollStep moves by one such row.
        me.lineHeight = me.fontNormal.getHeight() + 4;
        me.scrollStep = me.lineHeight;

        // Fills userName, password and useAltRoute from the stored account before the login rows
        // are built, so the register link below can depend on them.
        me.loadLogin();

        try {
            // Failures here are printed and ignored, leaving partnerId and userAgent empty and the
            // footer values to the fallback check below.
            AccountStore.init(me.midlet);
            me.partnerId = AccountStore.partnerId;
            me.userAgent = AccountStore.userAgent;
            me.cpName = me.midlet.getAppProperty("cpname");
            me.cpUrl = me.midlet.getAppProperty("cpurl");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Both footer values fall back together when either is missing, so the name and link
        // always belong together.
        if (me.cpName == null || me.cpName.equals("") || me.cpUrl == null || me.cpUrl.equals("")) {
            me.cpName = "portal.example";
            me.cpUrl = "http://portal.example/";
        }

        // newGame keeps the resource defaults unless record 1 of the store can be read.
        String storeName = "lakooRms";
        boolean storeMissing = false;
        RecordStore store = null;
        try {
            // The store is opened without creation, so a missing store raises a
            // RecordStoreException. Any other failure, such as a short record, leaves storeMissing
            // false, so nothing is created.
            ByteArrayInputStream input = new ByteArrayInputStream(readWriteRecord(1, null, "lakooRms"));
            DataInputStream in = new DataInputStream(input);
            me.newGame[0] = in.readUTF();
            me.newGame[1] = in.readUTF();
            me.newGame[2] = in.readUTF();
            me.newGame[3] = in.readUTF();
            in.close();
            input.close();
        } catch (Exception e) {
            storeMissing = e instanceof RecordStoreException;
        }
        // Creates the store with three one-byte records so record 1 exists for the setRecord call
        // in handleResponse.
        if (storeMissing) {
            try {
                store = RecordStore.openRecordStore(storeName, true);
                store.addRecord(new byte[] {
                    0
                }, 0, 1);
                store.addRecord(new byte[] {
                    0
                }, 0, 1);
                store.addRecord(new byte[] {
                    0
                }, 0, 1);
            } catch (Exception e) {
                e.printStackTrace();
            }
            closeStore(store);
        }

        // Banner row layout: the logo is drawn 23 pixels from the left and the version text 28
        // pixels past the banner's width. The vertical codes are 1 (centre) and 2 (bottom).
        char topW = 28;
        char labelW = 23;
        char logoVSpace = 1;
        char dashVSpace = 2;
        int i = 0;
        Vector items = new Vector();
        Vector rows = new Vector();

        items.addElement(makeImageItem(0, me.topBanner, labelW, logoVSpace));
        items.addElement(makeTextItem(
                logoVSpace,
                false,
                "v 1.2.2",
                topW + me.topBanner.getWidth(), dashVSpace, null,
                me.fontNormal, 11447982, ""));
        // The banner row is 30 pixels tall and filled with colorText.
        rows.addElement(makeVectorItem(i, items, 30, me.colorText));

        items = new Vector();
        i = 0;// 用户名
        char aVSpace = 1;
        char aHSpace = 5;
        // Input boxes are as wide as twelve sample characters and two pixels taller than the font.
        int inputWidth = me.fontNormal.stringWidth("ABCDEABCDEAB");
        int inputHeight = me.fontNormal.getHeight() + 2;
        int colorInput = me.colorText;
        int colorInputFont = colorDark;
        // At paint time the ${username} template is replaced by the current userName, so the box
        // always shows the live value.
        items.addElement(makeInputItem(3, me.labels[0],
                "userName", aHSpace, inputWidth, inputHeight, colorInput, "${username}",
                me.fontNormal, colorInputFont));
        rows.addElement(makeVectorItem(i, items,
                me.fontNormal.getHeight() + 4, -1));
        me.userNameItem = ((Object[]) items.elementAt(0));

        items = new Vector();
        // Shifts the password label right by the width difference between the two labels, so both
        // input boxes start at the same x. With label widths 30 and 20, the label starts at 15 and
        // both boxes at 37.
        items.addElement(makeInputItem(
                        3,
                        me.labels[1],
                        "password",
                        aHSpace
                                + me.fontNormal.stringWidth(me.labels[0])
                                - me.fontNormal.stringWidth(me.labels[1]),
                        me.fontNormal.stringWidth("ABCDEABCDEAB"),
                        me.fontNormal.getHeight() + 2, colorInput,
                        "${password}", me.fontNormal, colorInputFont));
        rows.addElement(makeVectorItem(i, items,
                me.fontNormal.getHeight() + 4, -1));
        me.passwordItem = ((Object[]) items.elementAt(0));

        // The register link appears only when no account is stored yet.
        if (me.userName == null || me.userName.equals("")) {
            items = new Vector();
            items.addElement(makeTextItem(aVSpace, true, me.labels[2],
                    aHSpace, aVSpace, "REG_ID", me.fontUnderline, colorAccent,
                    ""));
            rows.addElement(makeVectorItem(i, items, me.lineHeight, -1));
        }
        me.screens[i] = rows;

        ((Object[]) me.menuItems[i])[3] = new Boolean(true);

        // Tabs 1 to 7 start with three rows: the bold TITLE link and two one-pixel spacer rows
        // that share one item Vector. The fill methods keep these three and replace everything
        // after them; a collapsed tab draws only the first two.
        for (i = 1; i < me.menuItems.length - 1; i++) {
            items = new Vector();
            rows = new Vector();
            items.addElement(makeTextItem(aVSpace, true,
                    ((Object[]) me.menuItems[i])[0].toString(), aHSpace,
                    aVSpace, "TITLE", me.fontBold, colorDark, ""));
            rows.addElement(makeVectorItem(i, items, me.lineHeight,
                    me.colorRow));
            Vector spacerItems = new Vector();
            spacerItems.addElement(makeSpacerItem(dashVSpace, me.screenWidth,
                    aVSpace, me.colorPanel));
            rows.addElement(makeVectorItem(i, spacerItems, aVSpace,
                    me.colorPanel));
            rows.addElement(makeVectorItem(i, spacerItems, aVSpace,
                    me.colorPanel));
            me.screens[i] = rows;
        }

        // The last tab's first row is a plain title on an accent background; buildCreScreen keeps
        // it and replaces the rest.
        items = new Vector();
        rows = new Vector();
        items.addElement(makeTextItem(aVSpace, false,
                ((Object[]) me.menuItems[me.menuItems.length - 1])[0]
                        .toString(), aHSpace, aVSpace, null, me.fontBold,
                me.colorText, ""));
        rows.addElement(makeVectorItem(me.menuItems.length - 1, items,
                me.lineHeight, colorAccent));
        me.screens[me.menuItems.length - 1] = rows;

        // The score tab gets five more rows. Row 3 holds labels[3] until fillScoreList puts the
        // stars there, row 4 is a zero-height row for an overflowing count, rows 5 and 7 are
        // spacers, and row 6 holds the vote links.
        i = me.indexOfTab("loadscore");
        rows = (Vector) me.screens[i];
        items = new Vector();
        items.addElement(makeTextItem(aVSpace, false, me.labels[3],
                aHSpace, aVSpace, null, me.fontNormal, colorDark, ""));
        rows.addElement(makeVectorItem(i, items, me.lineHeight,
                me.colorHighlight));
        items = new Vector();
        items.addElement(makeTextItem(aVSpace, false, "", aHSpace,
                aVSpace, null, me.fontNormal, colorDark, ""));
        // Height 0 keeps this row invisible until fillScoreList gives it a full line of height.
        rows.addElement(makeVectorItem(i, items, 0, me.colorHighlight));
        items = new Vector();
        items.addElement(makeSpacerItem(dashVSpace, me.screenWidth,
                aVSpace, me.colorPanel));
        rows.addElement(makeVectorItem(i, items, aVSpace, me.colorPanel));
        items = new Vector();
        // Vote links count down from 5 to 1 with values poll:5 to poll:1; each starts 4 pixels
        // after the previous link's text.
        int pos = aHSpace;
        for (int j = 5; j > 0; j -= 1) {
            items.addElement(makeTextItem(
                    aVSpace,
                    true,
                    new StringBuffer().append(j).append(me.labels[4]).toString(),
                    pos, aVSpace,
                    new StringBuffer().append("poll:").append(j).toString(),
                    me.fontUnderline, colorAccent, ""));
            pos += me.fontUnderline.stringWidth(new StringBuffer().append(j)
                    .append(me.labels[4]).toString()) + 4;
        }

        rows.addElement(makeVectorItem(i, items, me.lineHeight,
                me.colorHighlight));
        items = new Vector();
        items.addElement(makeSpacerItem(dashVSpace, me.screenWidth, dashVSpace,
                me.colorPanel));
        rows.addElement(makeVectorItem(i, items, dashVSpace, me.colorPanel));
        // Overlay geometry depends on lineHeight and the screen size, both known by this point.
        me.computeLayout();
        // Adds the last tab's content from newGame, which the record read above may have replaced.
        me.buildCreScreen();
    }

    /**
     * Sets the overlay area. In compact mode it spans the screen less two lines and a few border
     * pixels. Otherwise the width shrinks by 80, 60 or 20 depending on screen width, the height
     * leaves two or three lines above and below, and the height is rounded down to whole lines.
     * For 176x208 with 16-pixel lines this gives width 156, height 144 (9 lines), listY 32 and
     * listX 10.
     */
    private void computeLayout() {
        // Scroll offsets go back to the top because the area's size may change.
        listScrollY = 0;
        imageScrollX = 0;
        if (compactMode) {
            listAreaWidth = screenWidth - 4;
            listAreaHeight = (screenHeight - lineHeight * 2) - 6;
            listY = lineHeight + 3;
            listX = 2;
            return;
        }
        if (screenWidth > 240)
            listAreaWidth = screenWidth - 80;
        else if (screenWidth == 240)
            listAreaWidth = screenWidth - 60;
        else
            listAreaWidth = screenWidth - 20;
        if (screenHeight <= 208) {
            listAreaHeight = screenHeight - lineHeight * 4;
            listY = lineHeight * 2;
        } else {
            listAreaHeight = screenHeight - lineHeight * 6;
            listY = lineHeight * 3;
        }
        // The integer division drops a partial line, so the height becomes a whole number of
        // lines.
        rowsVisible = listAreaHeight / lineHeight;
        listAreaHeight = rowsVisible * lineHeight;
        listX = (screenWidth - listAreaWidth) / 2;
    }

    /**
     * Calls selectRow only when the focused item's stored tab equals tabIndex. selectRow toggles
     * that tab, so a reply for a tab the user has moved away from leaves the page alone.
     */
    private void refreshRow(int tabIndex) {
        if (focusItem != null
                && Integer.parseInt(focusItem[4].toString()) == tabIndex) {
            selectRow(tabIndex);
        }
    }

    /**
     * Rebuilds the last tab below its title row. It adds the image (or a labels[46] reload link),
     * the newGame name as a link to newGame[2], the description wrapped to the screen width, and a
     * labels[5] link to the same target.
     */
    private void buildCreScreen() {
        Vector creRows = (Vector) screens[menuItems.length - 1];
        while (creRows.size() > 1)
            creRows.removeElementAt(1);

        Vector tmpRow = new Vector();
        // Image rows take the image height plus 2 instead of lineHeight.
        if (newGameImage != null) {
            tmpRow.addElement(makeImageItem(0, newGameImage, 5, 2));
            creRows.addElement(makeVectorItem(menuItems.length - 1, tmpRow,
                    newGameImage.getHeight() + 2, -1));
        } else {
            // REST_CRE asks for this section again when no image was received.
            tmpRow.addElement(makeTextItem(1, true, labels[46], 5, 1,
                    "REST_CRE", fontUnderline, colorAccent, ""));
            creRows.addElement(makeVectorItem(menuItems.length - 1, tmpRow,
                    lineHeight, -1));
        }
        tmpRow = new Vector();
        tmpRow.addElement(makeTextItem(1, true, newGame[1], 5, 1, newGame[2],
                fontUnderline, colorAccent, ""));
        creRows.addElement(makeVectorItem(menuItems.length - 1, tmpRow,
                lineHeight, -1));
        // Wrapped to the screen width less 4 pixels; each line gets its own row.
        String descLines[] = wrapText(newGame[3], fontNormal, screenWidth - 4);
        for (int i = 0; i < descLines.length; i++) {
            tmpRow = new Vector();
            tmpRow.addElement(makeTextItem(1, false, descLines[i], 5, 1, null,
                    fontNormal, colorDark, ""));
            creRows.addElement(makeVectorItem(menuItems.length - 1, tmpRow,
                    lineHeight, -1));
        }

        tmpRow = new Vector();
        tmpRow.addElement(makeTextItem(1, true, labels[5], 5, 1, newGame[2],
                fontUnderline, colorAccent, ""));
        creRows.addElement(makeVectorItem(menuItems.length - 1, tmpRow,
                lineHeight, -1));
    }

    /**
     * Handles the loadscore section (tab 1) and the vote reply (998). On success it replaces row
     * 3's items with labels[6], a star bar and the vote count, moving the count into row 4 when it
     * does not fit. A negative code shows the server's message instead. Either way the score tab
     * is then marked loaded.
     */
    private void fillScoreList(int tabIndex, String content, int httpCode,
            String httpMsg) {
        try {
            Vector loadScoreRows = (Vector) screens[indexOfTab("loadscore")];
            Vector scoreRowItems = (Vector) ((Object[]) loadScoreRows
                    .elementAt(3))[1];
            // A negative code means the server refused this section; the content is then ignored.
            if (httpCode >= 0) {
                if (!content.equals("null")) {
                    JsonArray scoreArr = new JsonArray(content);
                    String score = "";
                    String count = "";
                    String numText = "";
                    // Clears row 3's items in place, so the row object held in screens stays the
                    // same.
                    while (scoreRowItems.size() > 0)
                        scoreRowItems.removeElementAt(0);
                    // Only the last entry's score and count survive this loop.
                    for (int i = 0; i < scoreArr.length(); i++) {
                        JsonObject scoreObj = (JsonObject) scoreArr.get(i);
                        score = scoreObj.getString("score");
                        count = scoreObj.getString("count");
                    }
                    // The count is placed between the two escaped characters, with labels[7] after
                    // it.
                    numText = new StringBuffer().append("\uff08").append(count)
                            .append(labels[7]).append("\uff09").toString();
                    // Whole stars come from the integer part. The fraction comes from its first
                    // two digits scaled to 15 pixels: score 3.5 gives 3 stars and 50 * 15 / 100 =
                    // 7 pixels.
                    int fullStars = 0;
                    int fracPixels = 0;
                    if (score.indexOf(".") > 0) {
                        fullStars = Integer.parseInt(score.substring(0, score.indexOf(".")));
                        String fracStr = new StringBuffer().append(
                                score.substring(score.indexOf(".") + 1, score.length()))
                                .append("0").toString();
                        if (fracStr.length() > 2)
                            fracStr = fracStr.substring(0, 2);
                        fracPixels = Integer.parseInt(fracStr) * 15 / 100;
                    } else {
                        fullStars = Integer.parseInt(score);
                    }
                    // Each star is 13 pixels wide with a 2-pixel gap, so a score of 3.5 makes a
                    // 3*13 + 7 + 6 = 52-pixel image.
                    int scoreWidth = fullStars * 13 + fracPixels + (fullStars << 1);
                    Image starImg = Image.createImage(scoreWidth, 14);
                    Graphics g = starImg.getGraphics();
                    g.setColor(colorHighlight);
                    g.fillRect(0, 0, starImg.getWidth(), starImg.getHeight());
                    // Draws one star more than fullStars and lets the image width clip it. For 3.5
                    // the fourth star starts at x 45, and only 7 of its pixels show.
                    for (int i = 0; i < fullStars + 1; i++) {
                        g.setColor(16777062);
                        g.fillTriangle(7 + i * 13 + (i << 1), 0, 0 + i * 13 + (i << 1), 13,
                                13 + i * 13 + (i << 1), 13);
                        g.setColor(10066176);
                        g.drawLine(7 + i * 13 + (i << 1), 0, 0 + i * 13 + (i << 1), 13);
                        g.drawLine(7 + i * 13 + (i << 1), 0, 13 + i * 13 + (i << 1), 13);
                        g.drawLine(0 + i * 13 + (i << 1), 13, 13 + i * 13 + (i << 1), 13);
                    }
                    // Label, stars and count are placed left to right from x 5, with 3 pixels of
                    // space after the stars.
                    int pos = 5;
                    scoreRowItems.addElement(makeTextItem(1, false, labels[6], pos, 1, "",
                            fontNormal, colorDark, ""));
                    pos += fontNormal.stringWidth(labels[6]);
                    scoreRowItems.addElement(makeImageItem(0, starImg, pos, 1));
                    pos += starImg.getWidth() + 3;
                    // The count stays on this row only if it fits before the screen's right edge
                    // less 8 pixels. Otherwise row 4 takes the text and gets a full line of
                    // height.
                    if (screenWidth - 8 - pos >= fontNormal.stringWidth(numText))
                        scoreRowItems.addElement(makeTextItem(1, false, numText, pos, 1, "",
                                fontNormal, colorDark, ""));
                    else {
                        ((Object[]) ((Vector) ((Object[]) loadScoreRows
                                .elementAt(4))[1]).elementAt(0))[2] = numText;
                        ((Object[]) loadScoreRows.elementAt(4))[2] = new StringBuffer().append(lineHeight).append("").toString();
                    }
                }
                // 998 is the vote reply, which also shows labels[8] as a message.
                if (tabIndex == 998)
                    showMessage(labels[8], 1);
                refreshRow(tabIndex);
            } else {
                showMessage(httpMsg, 1);
            }
            if (tabIndex == 998)
                refreshRow(tabIndex);
            ((Object[]) menuItems[indexOfTab("loadscore")])[3] = new Boolean(
                    true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds one of tabs 4 to 6 after its three fixed rows. Each entry becomes a MSGBOX=code
     * link plus a spacer; a "null" body gives labels[3], and a negative code shows the server's
     * message in the list. Code -777 fills the rows without toggling the tab or marking it loaded.
     */
    private void fillMessageList(int tabIndex, String content, int httpCode,
            String message) {
        try {
            Vector chatRows = (Vector) screens[tabIndex];
            Vector tmp = null;
            while (chatRows.size() > 3)
                chatRows.removeElementAt(3);

            if (httpCode >= 0) {
                if (!content.equals("null")) {
                    JsonArray chatArr = new JsonArray(content);
                    for (int i = 0; i < chatArr.length(); i++) {
                        JsonObject chatObj = (JsonObject) chatArr.get(i);
                        Vector someRow = new Vector();
                        // Text is indented by the width of one escaped glyph plus 5 pixels, the
                        // same indent the other lists use.
                        someRow.addElement(makeTextItem(1, true, chatObj.getString("title"),
                                fontUnderline.stringWidth("\u706b") + 5, 1, new StringBuffer().append("MSGBOX=")
                                        .append(chatObj.getString("code")).toString(), fontUnderline,
                                colorAccent, ""));
                        chatRows.addElement(makeVectorItem(tabIndex, someRow, lineHeight,
                                colorHighlight));
                        tmp = new Vector();
                        tmp.addElement(makeSpacerItem(2, screenWidth, 1, colorPanel));
                        chatRows.addElement(makeVectorItem(tabIndex, tmp, 1, colorPanel));
                    }
                } else {
                    tmp = new Vector();
                    tmp.addElement(makeTextItem(1, false, labels[3],
                            fontNormal.stringWidth("\u706b") + 5, 1, "", fontNormal, colorDark, ""));
                    chatRows.addElement(makeVectorItem(tabIndex, tmp, lineHeight,
                            colorHighlight));
                }
            } else {
                tmp = new Vector();
                tmp.addElement(makeTextItem(1, false, message, fontNormal.stringWidth("\u706b") + 5,
                        1, "", fontNormal, colorDark, ""));
                chatRows.addElement(makeVectorItem(tabIndex, tmp, lineHeight, colorHighlight));
            }
            if (httpCode != -777) {
                refreshRow(tabIndex);
                ((Object[]) menuItems[tabIndex])[3] = new Boolean(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles tab 2, the comment section, in two ways. In screen state 12 it turns the replies
     * into an overlay with a reply button that leads to state 13. Otherwise it rebuilds the list
     * with one GETPL= link per comment, a send link and page links.
     */
    private void fillPageList(int tabIndex, String content, int httpCode,
            String message) {
        // State 12 means a comment was opened; its replies go to the overlay and the list is left
        // unchanged.
        if (screenState == 12) {
            if (httpCode >= 0) {
                if (!content.equals("null")) {
                    try {
                        JsonArray pageArr = new JsonArray(content);
                        overlayContent = new Vector();
                        for (int i = 0; i < pageArr.length(); i++) {
                            StringBuffer replyLine = new StringBuffer();
                            JsonObject pageObj = (JsonObject) pageArr.get(i);
                            String replyUser = pageObj.getString("uname");
                            // Replies without an author show labels[55] in that place.
                            if (replyUser == null || replyUser.equals(""))
                                replyUser = labels[55];
                            // The floor-number prefix is added only when the server sent one.
                            if (!pageObj.getString("floorNum").equals(""))
                                replyLine.append(new StringBuffer().append("[#")
                                        .append(pageObj.getString("floorNum")).append("]").toString());
                            replyLine.append(new StringBuffer().append(replyUser).append("\uff1a")
                                    .append(pageObj.getString("content")).toString());
                            // Each reply is a text entry followed by a 2-pixel bar in
                            // colorHighlight that separates it from the next.
                            overlayContent.addElement(makeTriggerItem(1, replyLine.toString(),
                                    colorDark));
                            overlayContent.addElement(makeTriggerItem(
                                    2, "2", colorHighlight));
                        }

                        // The left button runs state 13 (write a reply) through runSoftKey's doing
                        // action; the right button just closes the overlay.
                        overlayButtons = makeOverlay(labels[51], labels[32], "doing",
                                "cancel", "13", "", labels[52]);
                        return;
                    } catch (Exception e) {
                        // Any failure while parsing the replies shows labels[26].
                        showMessage(labels[26], 1);
                        return;
                    }
                }
                // A "null" body means there are no replies, so labels[50] is shown.
                showMessage(labels[50], 1);
                return;
            }
            showMessage(message, 1);
            return;
        }
        try {
            Vector pageRows = (Vector) screens[tabIndex];
            Vector rowItems = null;
            // Keeps the title and the two spacer rows.
            while (pageRows.size() > 3)
                pageRows.removeElementAt(3);

            int totalPages = 0;
            if (httpCode >= 0 && !content.equals("null")) {
                JsonArray pageArr = new JsonArray(content);
                for (int i = 0; i < pageArr.length(); i++) {
                    JsonObject pageObj = (JsonObject) pageArr.get(i);
                    // total is read from every entry; the last entry decides the page links.
                    totalPages = Integer.parseInt(pageObj.getString("total"));
                    rowItems = new Vector();
                    String commentText = pageObj.getString("content");
                    // A comment too wide for the line is cut. Characters are added while the width
                    // reserved for the indent and ellipsis, plus the text so far, stays under the
                    // screen width; then the escaped ellipsis character is appended.
                    if (fontUnderline.stringWidth(commentText)
                            + fontUnderline.stringWidth("\u706b") + 5 > screenWidth) {
                        int commentMaxWidth = fontUnderline.stringWidth("\u706b\u2026\u2026") + 5;
                        StringBuffer trimmedComment = new StringBuffer();
                        int charIndex = 0;
                        while (i <= commentText.length()
                                && (commentMaxWidth + fontUnderline
                                        .stringWidth(trimmedComment.toString()) < screenWidth)) {
                            trimmedComment.append(commentText.substring(charIndex, charIndex + 1));
                            charIndex++;
                        }
                        trimmedComment.append("\u2026");
                        commentText = trimmedComment.toString();
                    }
                    rowItems.addElement(makeTextItem(
                            1,
                            true,
                            commentText,
                            fontUnderline.stringWidth("\u706b") + 5,
                            1,
                            new StringBuffer().append("GETPL=")
                                    .append(pageObj.getString("id")).toString(),
                            fontUnderline, colorAccent, ""));
                    pageRows.addElement(makeVectorItem(tabIndex, rowItems,
                            lineHeight, colorHighlight));

                    rowItems = new Vector();
                    rowItems.addElement(makeSpacerItem(2, screenWidth, 1,
                            colorPanel));
                    pageRows.addElement(makeVectorItem(tabIndex, rowItems,
                            1, colorPanel));
                }
            }
            // Made only once, so focus placed on it survives rebuilds.
            if (sendItem == null)
                sendItem = makeTextItem(1, true, labels[49],
                        fontUnderline.stringWidth("\u706b") + 5, 1, "sendPL",
                        fontUnderline, colorDark, "");
            rowItems = new Vector();
            rowItems.addElement(sendItem);
            // Page links start after the send link's text plus 8 pixels.
            int xOffset = fontUnderline.stringWidth(new StringBuffer()
                    .append("\u706b").append(labels[49]).toString())
                    + 5 + 3;
            // Five comments per page, rounded up. A total of 12 gives 2 full pages plus a
            // remainder, so 3 links [1] [2] [3] with values plPage=0, 5 and 10.
            int totalPageNeeded = totalPages / 5;
            if (totalPages % 5 > 0)
                totalPageNeeded++;
            if (totalPageNeeded > 0) {
                for (int pageNum = 0; pageNum < totalPageNeeded; pageNum++) {
                    String pageNumStr = new StringBuffer().append("[")
                            .append(pageNum + 1).append("]").toString();
                    // Stops at the first link that would reach the right edge, so later pages get
                    // no link.
                    if (xOffset + fontUnderline.stringWidth(pageNumStr) + 3 >= screenWidth)
                        break;
                    rowItems.addElement(makeTextItem(
                            1,
                            true,
                            pageNumStr,
                            xOffset,
                            1,
                            new StringBuffer().append("plPage=")
                                    .append(pageNum * 5)
                                    .toString(),
                            fontUnderline, colorDark, ""));
                    xOffset += fontUnderline.stringWidth(pageNumStr) + 5;
                }
            }
            pageRows.addElement(makeVectorItem(tabIndex, rowItems,
                    lineHeight, colorPanel));
            // After a reply, a post or a page change, focus moves to the send link and the tab is
            // neither toggled nor marked loaded.
            if (screenState == 13 || screenState == 14
                    || screenState == 15) {
                focusItem = makeContainerItem(9999, sendItem, 0, 0,
                        tabIndex);
                return;
            }
            refreshRow(tabIndex);
            ((Object[]) menuItems[tabIndex])[3] = new Boolean(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the fields of the last entry as newGameName, newGameInfo, newGameLink and imgSize.
     * It returns null when the body is "null", the array is empty or parsing fails.
     */
    private static Hashtable parseNewGame(String content) {
        Hashtable adMap = null;
        try {
            if (!content.equals("null")) {
                JsonArray adArr = new JsonArray(content);
                for (int i = 0; i < adArr.length(); i++) {
                    adMap = new Hashtable();
                    JsonObject adObj = (JsonObject) adArr.get(i);
                    adMap.put("newGameName", adObj.getString("title"));
                    adMap.put("newGameInfo", adObj.getString("context"));
                    adMap.put("newGameLink", adObj.getString("url"));
                    adMap.put("imgSize", adObj.getString("size"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return adMap;
    }

    /**
     * Rebuilds tab 3 after its three fixed rows, with one plain, unfocusable name row and a spacer
     * per entry. A "null" body gives labels[3] and a negative code the server's message; code -777
     * skips the toggle and the loaded flag.
     */
    private void fillNameList(int tabIndex, String content, int httpCode, String message) {
        try {
            Vector nameRows = (Vector) screens[tabIndex];
            Vector someRow = null;
            while (nameRows.size() > 3)
                nameRows.removeElementAt(3);

            if (httpCode >= 0) {
                if (!content.equals("null")) {
                    JsonArray nameArr = new JsonArray(content);
                    for (int i = 0; i < nameArr.length(); i++) {
                        JsonObject nameObj = (JsonObject) nameArr.get(i);
                        Vector nameRow = new Vector();
                        nameRow.addElement(makeTextItem(1, false, nameObj.getString("name"),
                                fontUnderline.stringWidth("\u706b") + 5, 1, null, fontNormal,
                                colorDark, ""));
                        nameRows.addElement(makeVectorItem(4, nameRow, lineHeight,
                                colorHighlight));
                        someRow = new Vector();
                        someRow.addElement(makeSpacerItem(2, screenWidth, 1, colorPanel));
                        nameRows.addElement(makeVectorItem(4, someRow, 1, colorPanel));
                    }
                } else {
                    someRow = new Vector();
                    someRow.addElement(makeTextItem(1, false, labels[3],
                            fontNormal.stringWidth("\u706b") + 5, 1, "", fontNormal, colorDark, ""));
                    nameRows.addElement(makeVectorItem(tabIndex, someRow, lineHeight,
                            colorHighlight));
                }
            } else {
                someRow = new Vector();
                someRow.addElement(makeTextItem(1, false, message, 5, 1, "", fontNormal,
                        colorDark, ""));
                nameRows.addElement(makeVectorItem(tabIndex, someRow, lineHeight,
                        colorHighlight));
            }
            if (httpCode != -777) {
                refreshRow(tabIndex);
                ((Object[]) menuItems[tabIndex])[3] = new Boolean(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void fillDescList(int tabIndex, String content, int httpCode,
            String message) {
        try {
            Vector descRows = (Vector) screens[tabIndex];
            Vector someRow = null;
            while (descRows.size() > 3)
                descRows.removeElementAt(3);

            if (httpCode >= 0) {
                if (!content.equals("null")) {
                    JsonArray descArr = new JsonArray(content);
                    for (int i = 0; i < descArr.length(); i++) {
                        JsonObject descObj = (JsonObject) descArr.get(i);
                        String name = descObj.getString("title");
                        String desc = descObj.getString("desc");
                        Vector nameRow = new Vector();
                        if (desc != null && !desc.equals("")) {
                            if (desc.indexOf("http://") == 0)
                                nameRow.addElement(makeTextItem(1, true, name, 5, 1, desc,
                                        fontUnderline, colorAccent, desc));
                            else
                                nameRow.addElement(makeTextItem(1, true, name, 5, 1, "OST",
                                        fontUnderline, colorAccent, desc));
                        } else {
                            nameRow.addElement(makeTextItem(1, false, name, 5, 1, null,
                                    fontNormal, colorDark, ""));
                            // The REST link sits 8 pixels after the name's width.
                            nameRow.addElement(makeTextItem(
                                    1,
                                    true,
                                    labels[45],
                                    fontNormal.stringWidth(name) + 8,
                                    1,
                                    "REST",
                                    fontUnderline, colorAccent, ""));
                        }
                        descRows.addElement(makeVectorItem(tabIndex, nameRow, lineHeight,
                                colorHighlight));
                        someRow = new Vector();
                        someRow.addElement(makeSpacerItem(2, screenWidth, 1, colorPanel));
                        descRows.addElement(makeVectorItem(tabIndex, someRow, 1, colorPanel));
                    }
                } else {
                    someRow = new Vector();
                    someRow.addElement(makeTextItem(1, false, labels[3],
                            fontNormal.stringWidth("\u706b") + 5, 1, "", fontNormal, colorDark, ""));
                    descRows.addElement(makeVectorItem(tabIndex, someRow, lineHeight,
                            colorHighlight));
                }
            } else {
                someRow = new Vector();
                someRow.addElement(makeTextItem(1, false, message,
                        fontNormal.stringWidth("\u706b") + 5, 1, "", fontNormal, colorDark, ""));
                descRows.addElement(makeVectorItem(tabIndex, someRow, lineHeight,
                        colorHighlight));
            }
            // In state 9 (this section reloaded through REST), onItemFocus has already moved focus
            // back, so only the next-neighbour guess is cleared instead of toggling the tab.
            if (httpCode != -777) {
                if (screenState != 9)
                    refreshRow(tabIndex);
                else {
                    nextFocusItem = null;
                }
                ((Object[]) menuItems[tabIndex])[3] = new Boolean(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the login reply. An empty key shows labels[13]. Otherwise the login tab is rebuilt
     * below its banner row with the user name, a masked password and a SHOW_PSW toggle, and the
     * credentials are saved through AccountStore.
     */
    private void fillLoginInfo(String content, int httpCode, String message) {
        try {
            if (httpCode >= 0) {
                JsonArray loginArr = new JsonArray(content);
                // sessionKey and userId come from the last entry.
                for (int u = 0; u < loginArr.length(); u++) {
                    JsonObject loginObj = (JsonObject) loginArr.get(u);
                    sessionKey = loginObj.getString("key");
                    userId = loginObj.getString("uid");
                }
                if (sessionKey == null || sessionKey.equals("")) {
                    showMessage(labels[13], 1);
                } else {
                    Vector loginFrame = (Vector) screens[0];
                    Vector someRow = null;
                    // Drops the input rows and any register link, keeping only the banner row.
                    while (loginFrame.size() > 1)
                        loginFrame.removeElementAt(1);
                    someRow = new Vector();
                    someRow.addElement(makeTextItem(1, false, new StringBuffer()
                            .append(labels[0]).append(userName).toString(), 5, 1,
                            null, fontNormal, colorDark, ""));
                    loginFrame.addElement(makeVectorItem(0, someRow, lineHeight, -1));
                    someRow = new Vector();
                    someRow.addElement(makeTextItem(1, false, new StringBuffer()
                            .append(labels[1]).append("******").toString(), 5, 1,
                            null, fontNormal, colorDark, ""));
                    // The toggle link is placed after the width of the real password, not the
                    // mask, so it does not overlap the text when SHOW_PSW reveals it.
                    someRow.addElement(makeTextItem(
                            1,
                            true,
                            labels[11],
                            8 + fontNormal.stringWidth(new StringBuffer()
                                    .append(labels[1]).append(password)
                                    .toString()), 1, "SHOW_PSW",
                            fontUnderline, colorAccent, ""));
                    loginFrame.addElement(makeVectorItem(0, someRow, lineHeight, -1));
                    // Credentials are stored only after the server returned a key for them.
                    AccountStore.saveLogin(userName, password, useAltRoute);
                }
            } else {
                showMessage(message, 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Toggles tab tabIndex open or closed and recolours its title row: expanded titles get
     * colorText on colorAccent, collapsed ones colorDark on colorRow. It first collapses the
     * previous tab if that is a different middle tab that is still expanded.
     */
    private void selectRow(int tabIndex) {
        // Colours go into the item and row arrays as strings, because paint parses every value
        // there.
        if (((Boolean) ((Object[]) menuItems[selectedTab])[2]).booleanValue()) {
            if (tabIndex != selectedTab && selectedTab != 0
                    && selectedTab != menuItems.length - 1) {
                Vector prevRows = (Vector) screens[selectedTab];
                Vector tmp = (Vector) ((Object[]) prevRows.elementAt(0))[1];
                ((Object[]) tmp.elementAt(0))[7] = new StringBuffer()
                        .append(colorDark).append("").toString();
                ((Object[]) prevRows.elementAt(0))[3] = new StringBuffer().append(
                        colorRow).append("").toString();
                boolean expanded = ((Boolean) ((Object[]) menuItems[selectedTab])[2])
                        .booleanValue();
                ((Object[]) menuItems[selectedTab])[2] = new Boolean(!expanded);
            }
        }
        selectedTab = tabIndex;
        // The first and last tabs stay expanded; only middle tabs toggle.
        if (selectedTab != 0 && selectedTab != menuItems.length - 1) {
            boolean expanded = ((Boolean) ((Object[]) menuItems[selectedTab])[2])
                    .booleanValue();
            ((Object[]) menuItems[selectedTab])[2] = new Boolean(!expanded);
            Vector currentRows = (Vector) screens[selectedTab];
            Vector tmp = (Vector) ((Object[]) currentRows.elementAt(0))[1];
            if (((Boolean) ((Object[]) menuItems[selectedTab])[2]).booleanValue()) {
                ((Object[]) tmp.elementAt(0))[7] = new StringBuffer()
                        .append(colorText).append("").toString();
                ((Object[]) currentRows.elementAt(0))[3] = new StringBuffer()
                        .append(colorAccent).append("").toString();
            } else {
                ((Object[]) tmp.elementAt(0))[7] = new StringBuffer()
                        .append(colorDark).append("").toString();
                ((Object[]) currentRows.elementAt(0))[3] = new StringBuffer()
                        .append(colorRow).append("").toString();
            }
        }
        // Scrolls back to the top first. If (selectedTab - 1) lines plus the banner and two lines
        // pass the screen height less four lines, it scrolls by half the screen's lines, rounded
        // up to an even number. At 208 pixels with 16 per line that is 13 / 2 = 6 lines, so
        // scrollY becomes -96.
        scrollY = 0;
        if ((selectedTab - 1) * lineHeight + topBanner.getHeight() + 2
                * lineHeight > screenHeight - 4 * lineHeight) {
            int rowsToScroll = (screenHeight / lineHeight) / 2;
            if (rowsToScroll % 2 > 0)
                rowsToScroll++;
            scrollY = -lineHeight * rowsToScroll;
        }
        // 9999 makes the cached focus index match no neighbour until the next paint sets it again
        // at the focused item.
        if (focusItem != null)
            focusItem[0] = "9999";
    }

    /**
     * Focus record {index, item, y, height, tab}, with every number stored as a string.
     */
    private static Object[] makeContainerItem(int index, Object[] widget, int y,
            int h, int tabIndex) {
        return (new Object[] {
            new StringBuffer().append(index).append("").toString(),
            widget,
            new StringBuffer().append(y).append("").toString(),
            new StringBuffer().append(h).append("").toString(),
            new StringBuffer().append(tabIndex).append("").toString()
        });
    }

    /**
     * Row record {tab, items, height, background}. A background of -1 leaves the row unfilled,
     * because fillBand skips negative colours.
     */
    private static Object[] makeVectorItem(int tabIndex, Vector items, int h,
            int color) {
        return (new Object[] {
            new StringBuffer().append(tabIndex).append("").toString(),
            items, new StringBuffer().append(h).append("").toString(),
            new StringBuffer().append(color).append("").toString()
        });
    }

    /**
     * Image item {type 0, focusable false, image, x, vertical alignment, null}. The y argument is
     * an alignment code for alignOffset, not a pixel position.
     */
    private static Object[] makeImageItem(int index, Image img, int x, int y) {
        return (new Object[] {
            new StringBuffer().append(0).append("").toString(),
            new Boolean(false), img,
            new StringBuffer().append(x).append("").toString(),
            new StringBuffer().append(y).append("").toString(), null
        });
    }

    /**
     * Input item {type 3, focusable, label, key, x, width, height, background, alignment 1,
     * template, font, text colour}. The key doubles as the text box title, which commandAction
     * uses to decide where the text goes.
     */
    private static Object[] makeInputItem(int index, String title, String key,
            int x, int w, int h, int bg, String tpl, Font font, int fontColor) {
        return (new Object[] {
            new StringBuffer().append(3).append("").toString(),
            new Boolean(true),
            title,
            key,
            new StringBuffer().append(x).append("").toString(),
            new StringBuffer().append(w).append("").toString(),
            new StringBuffer().append(h).append("").toString(),
            new StringBuffer().append(bg).append("").toString(),
            new StringBuffer().append(1).append("").toString(),
            tpl, font,
            new StringBuffer().append(fontColor).append("").toString()
        });
    }

    /**
     * Text item {type 1, focusable, text, x, alignment, action value, font, colour, hint}. The
     * action value drives onItemFocus on select, and TITLE marks a tab header.
     */
    private static Object[] makeTextItem(int index, boolean focusable,
            String text, int x, int y, String value, Font font, int color,
            String hint) {
        return (new Object[] {
            new StringBuffer().append(1).append("").toString(),
            new Boolean(focusable), text,
            new StringBuffer().append(x).append("").toString(),
            new StringBuffer().append(y).append("").toString(),
            value, font,
            new StringBuffer().append(color).append("").toString(), hint
        });
    }

    /**
     * Spacer item {type 2, x 0, width, height, colour}, drawn as a plain filled rectangle at the
     * row's top.
     */
    private static Object makeSpacerItem(int index, int w, int h, int color) {
        return (new Object[] {
            new StringBuffer().append(2).append("").toString(),
            new StringBuffer().append(0).append("").toString(),
            new StringBuffer().append(w).append("").toString(),
            new StringBuffer().append(h).append("").toString(),
            new StringBuffer().append(color).append("").toString()
        });
    }

    /**
     * Splash instances run a fixed number of frames and then start the main MIDlet. Portal
     * instances loop every 33 ms, repainting and then doing any pending work, until canvasRunning
     * is cleared.
     */
    public final void run() {
        if (stage < 1) {
            // frame time only advances while the canvas is shown
            while (elapsedTicks < frameLimit) {
                if (isShown()) {
                    long frameStart = System.currentTimeMillis();
                    tick();
                    repaint();
                    serviceRepaints();
                    // Sleeps only for the rest of frameDelay, so a slow frame is not delayed
                    // further.
                    int elapsed = (int) (System.currentTimeMillis() - frameStart);
                    if (elapsed < frameDelay) {
                        try {
                            Thread.sleep(frameDelay - elapsed);
                        } catch (Exception ignored) {
                        }
                    }
                    // Counts the nominal frame length, not the real time taken, so the splash
                    // always lasts frameLimit / frameDelay shown frames.
                    elapsedTicks += frameDelay;
                } else {
                    Thread.yield();
                }
            }

            // Raising stage before launchMain switches paint, now and openResource over to portal
            // behaviour.
            incrementStage();
            try {
                launchMain();
            } catch (Exception ignored) {
            }
            return;
        }
        // Network calls and modal text boxes run on this thread inside processScreenState, so this
        // loop's repainting pauses while they block; launchPortal's loop repaints the spinner
        // meanwhile.
        while (canvasRunning) {
            repaint();
            serviceRepaints();
            processScreenState();
            sleepMillis(33L);
        }
        // Shows returnScreen, which the caller gave to launchPortal, once the loop ends.
        display.setCurrent(returnScreen);
    }

    /**
     * Does the blocking work named by screenState on the run thread, then sets screenState back to
     * 0; the dialog shown while it was non-zero disappears with it.
     */
    private void processScreenState() {
        switch (screenState) {
            // Finds the tab whose name equals the focused title's text, falling back to tab 0 when
            // none matches.
            case 1: {
                String widgetTitle = ((Object[]) focusItem[1])[2].toString();
                int tabIndex = 0;
                for (int i = 0; i < menuItems.length; i++) {
                    if (widgetTitle.equals(((Object[]) menuItems[i])[0]
                            .toString())) {
                        tabIndex = i;
                        break;
                    }
                }

                // A login-only tab needs both credentials. A missing one shows a prompt and moves
                // focus to its input item, and no request is sent.
                boolean needsLogin = ((Boolean) ((Object[]) menuItems[tabIndex])[4])
                        .booleanValue();
                Vector requestKeys = new Vector();
                if (needsLogin) {
                    if (userName != null && !userName.equals("")) {
                        if (password != null && !password.equals("")) {
                            requestKeys = buildRequestKeys(true);
                        } else {
                            showMessage(labels[15], 1);
                            focusItem = makeContainerItem(9999, passwordItem, 0,
                                    0, 0);
                            scrollY = 0;
                        }
                    } else {
                        showMessage(labels[14], 1);
                        focusItem = makeContainerItem(9999, userNameItem, 0, 0,
                                0);
                        scrollY = 0;
                    }
                } else if (userName != null && !userName.equals("")
                        && password != null && !password.equals("")) {
                    // Other tabs load everything with login when both credentials exist, and
                    // otherwise only the sections open to everyone.
                    requestKeys = buildRequestKeys(true);
                } else {
                    requestKeys = buildRequestKeys(false);
                }
                // An empty key list means a prompt was shown instead of a request.
                if (requestKeys.size() > 0)
                    sendRequest(requestKeys);

                break;
            }

            // Sends a vote. Without a session key it logs in with the user name and password, and
            // also asks for userinfo, gameuser, playedgame and plog so those tabs refresh along
            // with the vote. The score is the digit after poll: in the focused link's value, so
            // poll:4 sends score=4.
            case 2: {
                if (userName != null && !userName.equals("")) {
                    if (password != null && !password.equals("")) {
                        StringBuffer body = new StringBuffer();
                        String loginKeys = "";
                        if (userName != null && !userName.equals("")) {
                            if (sessionKey != null && !sessionKey.equals(""))
                                body.append(new StringBuffer().append("key=")
                                        .append(sessionKey).toString());
                            else {
                                body.append(new StringBuffer().append("u=")
                                        .append(HttpRequest.urlEncode(userName)).toString());
                                body.append(new StringBuffer().append("&p=")
                                        .append(HttpRequest.urlEncode(password)).toString());
                                loginKeys = "userinfo:gameuser:playedgame:plog:";
                            }
                        }

                        // keytext ends with doscore, which indexOfTab maps to 998 so the reply
                        // reaches fillScoreList.
                        body.append(new StringBuffer().append("&gameCode=")
                                .append(gameCode).toString());
                        body.append(new StringBuffer().append("&keytext=")
                                .append(loginKeys).append("doscore").toString());
                        String pollValue = ((Object[]) focusItem[1])[5].toString();
                        if (pollValue.indexOf("poll:") != -1)
                            pollValue = pollValue.substring(5, pollValue.length());
                        body.append(new StringBuffer().append("&score=")
                                .append(pollValue).toString());
                        Hashtable response = postWithRetry(serverUrl, body.toString(), "POST");
                        int code;
                        // handleResponse runs before screenState is cleared, because it ignores
                        // replies while screenState is 0.
                        if ((code = Integer.parseInt(response.get("code").toString())) == 0)
                            handleResponse((byte[]) response.get("data"));
                        else
                            showMessage(new StringBuffer().append(labels[25]).append("(")
                                    .append(code).append(")").toString(), 1);
                        screenState = 0;
                    } else {
                        showMessage(labels[15], 1);
                        focusItem = makeContainerItem(9999, passwordItem, 0, 0, 0);
                        scrollY = 0;
                    }
                } else {
                    showMessage(labels[14], 1);
                    focusItem = makeContainerItem(9999, userNameItem, 0, 0, 0);
                    scrollY = 0;
                }
                break;
            }

            // Shows the text box prepared by onItemFocus and blocks until it is closed.
            case 4:
                if (inputBox != null)
                    showAndWait(inputBox);
                break;

            // platformRequest returning true means the MIDlet has to exit before the request can
            // be served, so the app is closed and the run loop stopped.
            case 5:
                try {
                    boolean launched = midlet.platformRequest(pendingUrl);
                    if (launched) {
                        midlet.notifyDestroyed();
                        canvasRunning = false;
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                break;

            // Queries the code after MSGBOX= in the focused link with keytext qgi. The reply comes
            // back as an advert shown in the overlay, or as error -9 when none arrives.
            case 7: {
                String msgBoxValue = ((Object[]) focusItem[1])[5].toString();
                StringBuffer body = new StringBuffer();
                body.append(new StringBuffer().append("gameCode=")
                        .append(msgBoxValue.substring("MSGBOX=".length(), msgBoxValue.length()))
                        .toString());
                body.append(new StringBuffer().append("&ua=")
                        .append(userAgent).toString());
                body.append(new StringBuffer().append("&cp=")
                        .append(partnerId).toString());
                body.append("&keytext=qgi");
                if (userId != null && !userId.equals(""))
                    body.append(new StringBuffer().append("&uid=")
                            .append(userId).toString());
                Hashtable response = postWithRetry(serverUrl,
                        body.toString(), "POST");
                int code;
                if ((code = Integer.parseInt(response.get("code").toString())) == 0)
                    handleResponse((byte[]) response.get("data"));
                else
                    showMessage(new StringBuffer()
                            .append(labels[25]).append("(")
                            .append(code).append(")").toString(), 1);
                screenState = 0;
                break;
            }

            // Registration. The first-run notice comes first; once it is accepted,
            // AccountStore.register runs. If an account name now exists, the login is reloaded and
            // a full load (state 1) runs straight away.
            case 8: {
                if (handleFirstRun())
                    break;

                AccountStore.register(midlet, this, gameCode);
                String registeredName;
                if ((registeredName = AccountStore.loadAccount(midlet, gameCode)[2]) != null
                        && !registeredName.equals("")) {
                    loadLogin();
                    showMessage(new StringBuffer().append(labels[18])
                            .append(spinnerFrame).toString(), 0);
                    screenState = 1;
                    processScreenState();
                }
                // Clearing focus lets the next paint pick the first focusable item, since the page
                // may have been rebuilt.
                focusItem = null;
                break;
            }

            // Reloads the plog section only.
            case 9: {
                Vector requestKeys = new Vector();
                requestKeys.addElement("plog");
                sendRequest(requestKeys);
                break;
            }

            case 10: {
                Vector requestKeys = new Vector();
                requestKeys.addElement("cre");
                sendRequest(requestKeys);
                break;
            }

            // Opens a comment: asks for gc with the GETPL= id, plus userinfo when the credentials
            // still have to be sent.
            case 12: {
                Vector requestKeys = new Vector();
                requestKeys.addElement("gc");
                if (hasLocalLogin())
                    requestKeys.addElement("userinfo");
                showMessage(new StringBuffer().append(labels[18])
                        .append(spinnerFrame).toString(), 0);
                sendRequest(requestKeys);
                break;
            }

            // Reply to the open comment. The entered text is sent only after OK and only when
            // non-empty; an empty text shows labels[53].
            case 13:
                inputBox = createInput("", labels[54], 100);
                if (inputBox != null)
                    showAndWait(inputBox);
                // inputBox is read after showAndWait returns, so it must still be the same box
                // here.
                if (lastCommand != null && lastCommand.equals(okCommand)) {
                    replyText = inputBox.getString();
                    if (replyText == null || replyText.equals("")) {
                        showMessage(labels[53], 1);
                    } else {
                        Vector requestKeys = new Vector();
                        requestKeys.addElement("gc");
                        if (hasLocalLogin())
                            requestKeys.addElement("userinfo");
                        showMessage(new StringBuffer().append(labels[18])
                                .append(spinnerFrame).toString(), 0);
                        sendRequest(requestKeys);
                    }
                }
                inputBox = null;
                break;

            // New comment, sent like a reply but without a comment id.
            case 14:
                inputBox = createInput("", labels[49], 100);
                if (inputBox != null)
                    showAndWait(inputBox);
                if (lastCommand != null && lastCommand.equals(okCommand)) {
                    replyText = inputBox.getString();
                    if (replyText == null || replyText.equals("")) {
                        showMessage(labels[53], 1);
                    } else {
                        Vector requestKeys = new Vector();
                        requestKeys.addElement("gc");
                        if (hasLocalLogin())
                            requestKeys.addElement("userinfo");
                        showMessage(new StringBuffer().append(labels[18])
                                .append(spinnerFrame).toString(), 0);
                        sendRequest(requestKeys);
                    }
                }
                inputBox = null;
                break;

            // Page change; sendRequest reads the page start from the focused plPage= link.
            case 15: {
                Vector requestKeys = new Vector();
                requestKeys.addElement("gc");
                if (hasLocalLogin())
                    requestKeys.addElement("userinfo");
                showMessage(new StringBuffer().append(labels[18])
                        .append(spinnerFrame).toString(), 0);
                sendRequest(requestKeys);
                break;
            }

            default:
                break;
        }
        // Every state, including codes with no case above, ends back at 0 here.
        screenState = 0;
    }

    /**
     * True only when there is no session key but both credentials are set, that is, when the
     * request will log in and should also ask for userinfo.
     */
    private boolean hasLocalLogin() {
        boolean hasLogin = true;
        if (sessionKey == null || sessionKey.length() <= 0) {
            if (userName == null || userName.equals("") || password == null
                    || password.equals(""))
                hasLogin = false;
        } else {
            hasLogin = false;
        }
        return hasLogin;
    }

    /**
     * Lists section keys for a full load: userinfo first when logging in, then each tab's key
     * except tab 0's empty one and the last tab's. Without login, tabs marked login-only are left
     * out. cre is added while the last tab is not yet loaded.
     */
    private Vector buildRequestKeys(boolean useLogin) {
        Vector keys = new Vector();
        if (useLogin)
            keys.addElement("userinfo");
        for (int i = 0; i < menuItems.length - 1; i++) {
            String pageKey = ((Object[]) menuItems[i])[1].toString();
            boolean loginOnly = ((Boolean) ((Object[]) menuItems[i])[4])
                    .booleanValue();
            if (pageKey != null && !pageKey.equals("")) {
                if (useLogin)
                    keys.addElement(pageKey);
                else if (!loginOnly)
                    keys.addElement(pageKey);
            }
        }

        // With login and the last tab unloaded, the full list is userinfo, loadscore, gc,
        // gameuser, willplay, playedgame, hotgame, plog, cre.
        if (!((Boolean) ((Object[]) menuItems[menuItems.length - 1])[3])
                .booleanValue())
            keys.addElement("cre");
        return keys;
    }

    /**
     * Makes up to three attempts. A first -3 before any success flips useAltRoute; any negative
     * first code gets one retry, and a -5 after that gets one more. For example, -3 then 0
     * switches route and returns the second result.
     */
    private Hashtable postWithRetry(String url, String requestBody,
            String method) {
        Hashtable result = null;
        try {
            int code;
            if ((code = Integer.parseInt((result = postForm(url, requestBody))
                    .get("code").toString())) == -3 && !connectedOnce)
                useAltRoute = !useAltRoute;
            if (code < 0)
                result = postForm(url, requestBody);
            if (Integer.parseInt(result.get("code").toString()) == -5)
                result = postForm(url, requestBody);
        } catch (Exception e) {
            result.put("code", "-7");
        }
        return result;
    }

    /**
     * Posts a form-encoded UTF-8 body and reports the outcome in "code": 0 with "data" on success,
     * -3 if execute threw, -4 for no response, -5 for a 200 reply whose content type is neither
     * audio/midi nor image/, -6 for any other status or missing data, and -8 for other failures.
     */
    private Hashtable postForm(String url, String requestBody) {
        Hashtable result = new Hashtable();
        try {
            Hashtable headers = new Hashtable();
            headers.put("Content-Type", "application/x-www-form-urlencoded");
            HttpRequest httpRequest = new HttpRequest(url, "POST",
                    requestBody.getBytes("UTF-8"), headers);
            HttpResponse resp = new HttpResponse();
            try {
                resp = HttpRequest.execute(httpRequest, useAltRoute, "");
            } catch (Exception e) {
                result.put("code", "-3");
                return result;
            }
            if (resp == null) {
                result.put("code", "-4");
                return result;
            }
            // Any 200 reply with data counts as a connection, even one then refused for its
            // content type.
            if (resp.getResponseCode() == 200 && resp.getData() != null) {
                connectedOnce = true;
                String contentType = resp.getContentType();
                if (contentType.indexOf("audio/midi") == -1
                        && contentType.indexOf("image/") == -1) {
                    result.put("code", "-5");
                    return result;
                }
                result.put("code", "0");
                result.put("data", resp.getData());
            } else {
                result.put("code", "-6");
                return result;
            }

        } catch (Exception exception) {
            result.put("code", "-8");
        }
        return result;
    }

    /**
     * Shows the one-time notice overlay (labels[48]) and returns true so the caller abandons its
     * action; the left button's doing action runs the same screen state again. firstRun is static,
     * so this happens once per run of the application.
     */
    private boolean handleFirstRun() {
        if (firstRun) {
            firstRun = false;
            overlayContent = new Vector();
            overlayContent.addElement(makeTriggerItem(1, labels[48],
                    colorDark));
            overlayButtons = makeOverlay(labels[30], labels[32], "doing",
                    "cancel", new StringBuffer().append(screenState).append("")
                            .toString(), "", new StringBuffer()
                            .append(labels[24]).append(labels[56]).toString());
            return true;
        }
        return false;
    }

    /**
     * Builds the button settings for the list overlay and opens it by setting overlayMode to 10,
     * with its scroll offsets back at 0.
     */
    private static Hashtable makeOverlay(String leftLabel, String rightLabel,
            String leftAction, String rightAction, String leftValue,
            String rightValue, String title) {
        listScrollY = 0;
        imageScrollX = 0;
        Hashtable overlay = new Hashtable();
        overlay.put("L_Txt", leftLabel);
        overlay.put("R_Txt", rightLabel);
        overlay.put("L_Act", leftAction);
        overlay.put("R_Act", rightAction);
        overlay.put("L_Value", leftValue);
        overlay.put("R_Value", rightValue);
        overlay.put("title", title);
        overlayMode = 10;
        return overlay;
    }

    /**
     * Overlay entry {type, value, colour}; the types are listed at overlayContent.
     */
    private static Object[] makeTriggerItem(int index, Object value, int color) {
        return (new Object[] {
            new StringBuffer().append(index).append("").toString(),
            value, new StringBuffer().append(color).append("").toString()
        });
    }

    /**
     * Posts one request for the given section keys, joined with colons, so gc and userinfo become
     * keytext=gc:userinfo. Authentication is key= when a session exists, otherwise u= and p= when
     * a user name is set, otherwise nothing. The t parameter follows screenState: d opens a
     * comment, r replies, s posts, v views with an optional page start.
     */
    private void sendRequest(Vector vector) {
        if (handleFirstRun())
            return;
        String keyText = "";
        for (int i = 0; i < vector.size(); i++) {
            if (keyText.equals(""))
                keyText = vector.elementAt(i).toString();
            else {
                keyText = new StringBuffer().append(keyText).append(":")
                        .append(vector.elementAt(i).toString()).toString();
            }
        }

        StringBuffer body = new StringBuffer();
        if (userName != null && !userName.equals("")) {
            if (sessionKey != null && !sessionKey.equals(""))
                body.append(new StringBuffer().append("key=")
                        .append(sessionKey).toString());
            else {
                body.append(new StringBuffer().append("u=")
                        .append(HttpRequest.urlEncode(userName)).toString());
                body.append(new StringBuffer().append("&p=")
                        .append(HttpRequest.urlEncode(password)).toString());
            }
        }
        // States 12, 13 and 15 read ids from the focused link, so focus must still be on the
        // GETPL= or plPage= item.
        if (screenState == 12) {
            String commentValue = ((Object[]) focusItem[1])[5].toString();
            body.append("&t=d");
            body.append(new StringBuffer().append("&oid=")
                    .append(commentValue.substring("GETPL=".length(), commentValue.length()))
                    .toString());
        } else if (screenState == 13) {
            String commentValue = ((Object[]) focusItem[1])[5].toString();
            body.append("&t=r");
            body.append(new StringBuffer().append("&oid=")
                    .append(commentValue.substring("GETPL=".length(), commentValue.length()))
                    .toString());
            body.append(new StringBuffer().append("&cnt=")
                    .append(HttpRequest.urlEncode(replyText)).toString());
        } else if (screenState == 14) {
            body.append("&t=s");
            body.append(new StringBuffer().append("&cnt=")
                    .append(HttpRequest.urlEncode(replyText)).toString());
        } else if (screenState == 15) {
            // pn is the index of the page's first comment, so plPage=10 sends pn=10.
            String pageValue = ((Object[]) focusItem[1])[5].toString();
            body.append("&t=v");
            body.append(new StringBuffer().append("&pn=")
                    .append(pageValue.substring("plPage=".length(), pageValue.length()))
                    .toString());
        } else {
            body.append("&t=v");
        }
        body.append(new StringBuffer().append("&cp=")
                .append(partnerId).toString());
        body.append(new StringBuffer().append("&ua=")
                .append(userAgent).toString());

        body.append(new StringBuffer().append("&gameCode=")
                .append(gameCode).toString());
        body.append(new StringBuffer().append("&keytext=")
                .append(keyText).toString());
        // The reply is handled before screenState is reset, since handleResponse ignores data once
        // it is 0.
        Hashtable response = postWithRetry(serverUrl, body.toString(), "POST");
        int code;
        if ((code = Integer.parseInt(response.get("code").toString())) == 0)
            handleResponse((byte[]) response.get("data"));
        else
            showMessage(new StringBuffer().append(labels[25]).append("(")
                    .append(code).append(")").toString(), 1);
        screenState = 0;
    }

    /**
     * Maps a section key to its tab index, to 995-999 for sections without a tab, or to -1 when
     * the key is unknown.
     */
    private int indexOfTab(String s) {
        int i = -1;
        if (s.equals("userinfo"))
            return 999;
        if (s.equals("doscore"))
            return 998;
        if (s.equals("qgi"))
            return 997;
        if (s.equals("qwp"))
            return 996;
        if (s.equals("cin"))
            return 995;
        for (int j = 0; j < menuItems.length; j++) {
            if (((Object[]) menuItems[j])[1].toString().equals(s)) {
                i = j;
                break;
            }
        }

        return i;
    }

    /**
     * Reads a reply made of a UTF JSON header listing sections with q (key), r (code) and d
     * (message), one UTF body per section in the same order, then any image bytes to the end. Each
     * body goes to its fill method. An advert section is kept and, after the loop, either stored
     * for the last tab (full load) or shown in the overlay.
     */
    private void handleResponse(byte data[]) {
        // A reply that arrives after the watchdog or another path has reset the state is dropped.
        if (screenState == 0)
            return;
        try {
            Hashtable advert = null;
            ByteArrayInputStream input = new ByteArrayInputStream(data);
            DataInputStream in = new DataInputStream(input);
            String header = in.readUTF();
            JsonArray entries = new JsonArray(header);
            for (int i = 0; i < entries.length(); i++) {
                JsonObject entry = (JsonObject) entries.get(i);
                int tabIndex = indexOfTab(entry.getString("q"));
                // Bodies must be read in header order even for unknown sections, or every later
                // body would be read at the wrong place.
                String body = in.readUTF();
                int code = Integer.parseInt(entry.getString("r"));
                switch (tabIndex) {
                    case 1:
                    case 998:
                        fillScoreList(tabIndex, body, code, entry.getString("d"));
                        break;

                    case 2:
                        fillPageList(tabIndex, body, code, entry.getString("d"));
                        break;

                    case 3:
                        fillNameList(tabIndex, body, code, entry.getString("d"));
                        break;

                    case 4:
                    case 5:
                    case 6:
                        fillMessageList(tabIndex, body, code, entry.getString("d"));
                        break;

                    case 7:
                        fillDescList(tabIndex, body, code, entry.getString("d"));
                        break;

                    case 8:
                    case 997:
                        entry.getString("d");
                        advert = parseNewGame(body);
                        break;

                    case 999:
                        fillLoginInfo(body, code, entry.getString("d"));
                        break;

                    default:
                        break;
                }
            }

            // Without an advert nothing more is read; state 7 expected one, so it shows error -9.
            if (advert == null) {
                if (screenState == 7)
                    showMessage(new StringBuffer().append(labels[25])
                            .append("(-9)").toString(), 1);
                return;
            }
            // Any positive size only enables reading; the image is whatever bytes remain, however
            // many there are.
            int imageSize = Integer.parseInt(advert.get("imgSize").toString());
            byte imageData[] = null;
            if (imageSize > 0) {
                byte chunk[] = new byte[256];
                int filled = 0;
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                int read;
                // Reads into a 256-byte buffer at a moving offset that wraps to 0 when full,
                // appending each chunk until the stream ends.
                while ((read = in.read(chunk, filled, 256 - filled)) >= 0) {
                    output.write(chunk, filled, read);
                    if ((filled += read) >= 256)
                        filled = 0;
                }
                imageData = output.toByteArray();
            }
            // Full load (state 1): the advert becomes the last tab's content and is stored in
            // record 1 in the same four-string format the constructor reads.
            if (screenState == 1) {
                newGame[0] = "0";
                newGame[1] = advert.get("newGameName").toString();
                newGame[2] = advert.get("newGameLink").toString();
                newGame[3] = advert.get("newGameInfo").toString();
                try {
                    if (imageData != null)
                        newGameImage = Image.createImage(imageData, 0,
                                imageData.length);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(output);
                try {
                    out.writeUTF(newGame[0]);
                    out.writeUTF(newGame[1]);
                    out.writeUTF(newGame[2]);
                    out.writeUTF(newGame[3]);
                    readWriteRecord(1, output.toByteArray(), "lakooRms");
                    out.close();
                    output.close();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                buildCreScreen();
                ((Object[]) menuItems[indexOfTab("cre")])[3] = new Boolean(
                        true);
            } else {
                // Any other state shows the advert in the overlay, with a button that opens its
                // link.
                listScrollY = 0;
                imageScrollX = 0;
                listForward = true;
                overlayContent = new Vector();
                try {
                    if (imageData != null)
                        overlayContent.addElement(makeTriggerItem(
                                0,
                                Image.createImage(imageData, 0,
                                        imageData.length), colorDark));
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
                overlayContent.addElement(makeTriggerItem(1,
                        advert.get("newGameInfo").toString(), colorDark));
                overlayButtons = makeOverlay(labels[31], labels[32],
                        "jump_wap", "cancel", advert.get("newGameLink")
                                .toString(), "", advert.get("newGameName")
                                .toString());
            }
            in.close();
            input.close();
            // Makes the next paint look for the focus's next neighbour again, since rows may have
            // changed.
            nextFocusItem = null;
        } catch (Exception e3) {
            // Any failure while reading the reply shows labels[27] with code -7.
            showMessage(new StringBuffer().append(labels[27]).append("(-7)")
                    .toString(), 1);
        }
    }

    /**
     * Splash frames draw the splash image on black and decode one runtime string each. Portal
     * frames draw the tab list, the busy or message dialog, the list overlay, the footer and the
     * scroll arrows, in that order. They call onItemFocus for each on-screen item, so focus moves
     * happen during painting.
     */
    protected final void paint(Graphics g) {
        if (stage < 1) {
            if (decodeCursor < 20) {
                runtimeStrings[decodeCursor] = decodeString(runtimeStrings[decodeCursor]);
                decodeCursor++;
            }
            g.setColor(0x000000);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(0xffffff);
            if (splashImage != null) {
                g.drawImage(splashImage, getWidth() / 2, getHeight() / 2,
                        Graphics.HCENTER | Graphics.VCENTER);
            }
            return;
        }
        // The tab list is skipped only when a compact overlay covers it.
        if (!compactMode || overlayMode != 10) {
            rowOffset = 0;
            g.setClip(0, 0, screenWidth, screenHeight);
            fillBand(g, colorPanel, 0, screenWidth, screenHeight + 30);
            visibleItems = 0;
            for (int i = 0; i < screens.length; i++) {
                if (screens[i] == null) {
                    continue;
                }
                Vector currentRow = (Vector) screens[i];
                int rowCount = currentRow.size();
                boolean expanded = ((Boolean) ((Object[]) menuItems[i])[2])
                        .booleanValue();
                // A collapsed tab shows only its title row and first spacer row.
                if (!expanded && rowCount > 2)
                    rowCount = 2;
                for (int i1 = 0; i1 < rowCount; i1++) {
                    Object currentRowTmp[] = (Object[]) currentRow
                            .elementAt(i1);
                    int rowTab = Integer.parseInt(currentRowTmp[0]
                            .toString());
                    int rowBgColor = Integer.parseInt(currentRowTmp[3]
                            .toString());
                    int rowHeight = Integer.parseInt(currentRowTmp[2]
                            .toString());

                    fillBand(
                            g,
                            rowBgColor,
                            scrollY + rowOffset,
                            screenWidth,
                            rowHeight);
                    Vector rowItems = (Vector) currentRowTmp[1];
                    for (int rowItemsIndex = 0; rowItemsIndex < rowItems.size(); rowItemsIndex++) {
                        Object item[] = (Object[]) rowItems
                                .elementAt(rowItemsIndex);
                        int itemType = Integer.parseInt(item[0].toString());
                        if (itemType == 0 || itemType == 1 || itemType == 3) {
                            boolean itemFocusable = ((Boolean) item[1])
                                    .booleanValue();
                            if (itemFocusable)
                                visibleItems++;
                        }
                        // Rows outside the area above the footer are skipped for both drawing and
                        // focus, so focus can only move to on-screen items.
                        if (scrollY + rowOffset >= screenHeight - lineHeight
                                || scrollY + rowOffset + rowHeight <= 0) {
                            continue;
                        }
                        switch (itemType) {
                            case 0: {
                                boolean focusable = ((Boolean) item[1])
                                        .booleanValue();
                                Image icon = (Image) item[2];
                                // The item's y slot is an alignment code: 1 centres the image in
                                // the row, so a 14-pixel icon in a 20-pixel row starts 3 pixels
                                // down.
                                int iconVSpace = alignOffset(
                                        Integer.parseInt(item[4].toString()),
                                        rowHeight, icon.getHeight());
                                int iconHSpace = Integer.parseInt(item[3]
                                        .toString());
                                iconVSpace += rowOffset;
                                onItemFocus(0, focusable, item,
                                        iconVSpace, rowHeight, rowTab);
                                g.drawImage(icon, iconHSpace, scrollY
                                        + iconVSpace, 0);
                                if (this.focusItem != null
                                        && item == this.focusItem[1]) {
                                    g.setColor(colorBorder);
                                    g.drawRect(iconHSpace, scrollY + iconVSpace,
                                            icon.getWidth(), icon.getHeight());
                                }
                                break;
                            }

                            case 1: {
                                boolean focusable = ((Boolean) item[1])
                                        .booleanValue();
                                Font font = (Font) item[6];
                                int textVSpace = alignOffset(
                                        Integer.parseInt(item[4].toString()),
                                        rowHeight, font.getHeight());
                                int textColor = Integer.parseInt(item[7]
                                        .toString());
                                int textHSpace = Integer.parseInt(item[3]
                                        .toString());
                                // ${GAME} in any text becomes the game's name.
                                String itemStr = AccountStore.replace(
                                        item[2].toString(), "${GAME}",
                                        gameName);
                                textVSpace += rowOffset;

                                onItemFocus(1, focusable, item,
                                        textVSpace, rowHeight, rowTab);
                                boolean titleFocused = false;
                                if (focusItem != null
                                        && item == focusItem[1]) {
                                    // A focused TITLE paints its whole row: colorTitleBar if the
                                    // tab is open and is not the last one, colorDivider otherwise.
                                    if (item[5].toString().equals("TITLE")) {
                                        boolean tabExpanded = ((Boolean) ((Object[]) menuItems[rowTab])[2])
                                                .booleanValue();
                                        if (tabExpanded
                                                && rowTab != menuItems.length - 1) {
                                            fillBand(g, colorTitleBar, scrollY
                                                    + rowOffset, screenWidth,
                                                    rowHeight);
                                            textColor = colorText;
                                        } else {
                                            fillBand(g, colorDivider,
                                                    scrollY + rowOffset,
                                                    screenWidth, rowHeight);
                                            textColor = colorDark;
                                        }
                                        titleFocused = true;
                                    } else {
                                        g.setColor(colorFocusBg);
                                        g.fillRect(textHSpace - 1, scrollY
                                                + textVSpace - 1,
                                                font.stringWidth(itemStr) + 2,
                                                font.getHeight() + 2);
                                        g.setColor(colorBorder);
                                        g.drawRect(textHSpace - 1, scrollY
                                                + textVSpace - 1,
                                                font.stringWidth(itemStr) + 2,
                                                font.getHeight() + 2);
                                    }
                                }
                                g.setFont(font);
                                g.setColor(textColor);
                                if (titleFocused) {
                                    // A focused title wider than the screen scrolls left one pixel
                                    // per frame until its end is 10 pixels inside the right edge,
                                    // then back until it reaches 0.
                                    if (textHSpace
                                            + font.stringWidth(itemStr) > screenWidth) {
                                        if (marqueeForward) {
                                            marqueeX--;
                                            if (marqueeX + textHSpace
                                                    + font.stringWidth(itemStr) < screenWidth - 10)
                                                marqueeForward = false;
                                        } else {
                                            marqueeX++;
                                            if (marqueeX > 0)
                                                marqueeForward = true;
                                        }
                                    }
                                    g.drawString(itemStr, marqueeX
                                            + textHSpace, scrollY + textVSpace,
                                            0);
                                } else {
                                    g.drawString(itemStr, textHSpace, scrollY
                                            + textVSpace, 0);
                                }
                                break;
                            }

                            case 2:
                                g.setColor(Integer.parseInt(item[4].toString()));
                                g.fillRect(Integer.parseInt(item[1].toString()),
                                        scrollY + rowOffset, Integer
                                                .parseInt(item[2].toString()),
                                        Integer.parseInt(item[3].toString()));
                                break;

                            case 3: {
                                boolean focusable = ((Boolean) item[1])
                                        .booleanValue();
                                String labelText = item[2].toString();
                                String labelValue = item[3].toString();
                                int inputX = Integer.parseInt(item[4]
                                        .toString());
                                int inputWidth = Integer.parseInt(item[5]
                                        .toString());
                                int inputHeight = Integer.parseInt(item[6]
                                        .toString());
                                int inputBg = Integer.parseInt(item[7]
                                        .toString());
                                int inputAlign = Integer.parseInt(item[8]
                                        .toString());
                                String inputTemplate = item[9].toString();
                                Font font = (Font) item[10];
                                int inputFontColor = Integer.parseInt(item[11]
                                        .toString());

                                // The template is shown with both placeholders filled from the
                                // current credentials.
                                String inputText = AccountStore.replace(
                                        AccountStore.replace(inputTemplate,
                                                "${username}", userName),
                                        "${password}", password);
                                int inputY = rowOffset
                                        + alignOffset(inputAlign, rowHeight,
                                                rowHeight);

                                onItemFocus(3, focusable, item, inputY,
                                        rowHeight, rowTab);
                                g.setColor(inputBg);
                                // A focused input box is filled with the border colour instead of
                                // its background.
                                if (focusItem != null
                                        && item == focusItem[1])
                                    g.setColor(colorBorder);
                                g.fillRect(inputX
                                        + font.stringWidth(labelText) + 2,
                                        scrollY + inputY, inputWidth,
                                        inputHeight);
                                g.setColor(colorDark);
                                g.drawRect(
                                        inputX
                                                + font.stringWidth(labelText)
                                                + 2, scrollY + inputY,
                                        inputWidth, inputHeight);
                                int textY = rowOffset
                                        + alignOffset(inputAlign, rowHeight,
                                                font.getHeight());
                                g.setFont(font);
                                g.setColor(inputFontColor);
                                g.drawString(labelText, inputX, scrollY
                                        + textY, 0);
                                // The password box shows six asterisks when a password is set and
                                // nothing otherwise, never the text itself.
                                if (labelValue.equals("password")) {
                                    if (password != null
                                            && !password.equals(""))
                                        g.drawString(
                                                "******",
                                                inputX
                                                        + font.stringWidth(labelText)
                                                        + 5, scrollY
                                                        + textY, 0);
                                    else
                                        g.drawString(
                                                "",
                                                inputX
                                                        + font.stringWidth(labelText)
                                                        + 5, scrollY
                                                        + textY, 0);
                                    break;
                                }
                                g.drawString(inputText, inputX
                                        + font.stringWidth(labelText) + 5,
                                        scrollY + textY, 0);
                                break;
                            }

                            default:
                                break;
                        }
                    }

                    rowOffset += rowHeight;
                }
            }
        }
        // Busy dialogs stay up while screenState is non-zero; messages (overlayMode 1) stay until
        // dismissed.
        if (screenState > 0 || overlayMode == 1) {
            int padX = 5;
            int padY = 3;
            g.setFont(fontNormal);
            g.setColor(0x333333);
            g.fillRect((screenWidth - dialogWidth) / 2 - padX,
                    (screenHeight - dialogHeight) / 2 - padY, dialogWidth + 2 * padX,
                    dialogHeight + 2 * padY);
            g.setColor(colorText);
            for (int lineIndex = 0; lineIndex < dialogLines.length; lineIndex++) {
                g.drawString(dialogLines[lineIndex], (screenWidth - dialogWidth) / 2,
                        (screenHeight - dialogHeight) / 2 + lineIndex * lineHeight
                                + (lineHeight - fontNormal.getHeight()) / 2, 0);
            }
        }
        // List overlay: a title bar above the content area and two button halves below it, with
        // the title and the content each clipped to their own area.
        if (overlayMode == 10) {
            String leftText = overlayButtons.get("L_Txt").toString();
            String rightText = overlayButtons.get("R_Txt").toString();

            g.setFont(fontBold);
            g.setColor(colorTitleBar);
            g.fillRect(listX - 2, (listY - 3) - lineHeight, listAreaWidth + 4,
                    (listAreaHeight + 4) + lineHeight * 2 + 3);
            g.setColor(colorPanel);
            g.fillRect(listX, listY, listAreaWidth, listAreaHeight);
            g.drawRect(listX, listY + listAreaHeight + 1, listAreaWidth / 2,
                    lineHeight);
            g.drawRect(listX + listAreaWidth / 2, listY + listAreaHeight + 1,
                    (listAreaWidth / 2) - 1, lineHeight);
            g.drawRect(listX, ((listY - lineHeight) - 1), listAreaWidth - 1,
                    lineHeight - 1);

            g.drawString(leftText,
                    listX
                            + ((listAreaWidth / 2) - fontBold.stringWidth(leftText))
                            / 2, listY + listAreaHeight + 1 + (lineHeight
                            - fontBold.getHeight()) / 2, 0);
            g.setFont(fontNormal);
            g.drawString(rightText, listX
                    + ((listAreaWidth / 2) - fontBold.stringWidth(rightText)) / 2
                    + listAreaWidth / 2, listY + listAreaHeight + 1
                    + (lineHeight - fontBold.getHeight()) / 2, 0);
            g.setClip(listX, (listY - lineHeight) - 1, listAreaWidth - 1,
                    lineHeight - 1);
            g.setFont(fontBold);
            // A title narrower than the area is centred; a wider one swings by 2 pixels a frame
            // between 0 and 4 pixels short of the area's right edge.
            if (fontBold.stringWidth(titleText) < listAreaWidth) {
                g.drawString(titleText, listX
                        + (listAreaWidth - fontBold.stringWidth(titleText)) / 2,
                        (listY - lineHeight) - 1 + (lineHeight - fontBold
                                .getHeight()) / 2, 0);
            } else {
                g.drawString(titleText, listX + 4 + titleOffset, (listY - lineHeight)
                        - 1 + (lineHeight - fontBold.getHeight()) / 2, 0);
                if (titleForward) {
                    titleOffset -= 2;
                    if (titleOffset + fontBold.stringWidth(titleText) < listAreaWidth - 4)
                        titleForward = !titleForward;
                } else {
                    titleOffset += 2;
                    if (titleOffset >= 0)
                        titleForward = !titleForward;
                }
            }
            g.setClip(listX, listY, listAreaWidth, listAreaHeight);
            titleText = overlayButtons.get("title").toString();
            int contentY = 0;
            g.setFont(fontNormal);
            // Content is laid out top to bottom from listY plus listScrollY; listHeight records
            // the total for the DOWN key test.
            for (int u = 0; u < overlayContent.size(); u++) {
                Object entry[] = (Object[]) overlayContent.elementAt(u);
                int entryType = Integer.parseInt(entry[0].toString());
                switch (entryType) {
                    case 0: {
                        Image imageItem = (Image) entry[1];
                        g.drawImage(imageItem, imageScrollX + listX + 4, contentY
                                + listScrollY + listY + 2, 0);
                        contentY += imageItem.getHeight();
                        // Images wider than the area swing left and right by 2 pixels a frame.
                        if (imageItem.getWidth() + 4 > listAreaWidth) {
                            if (listForward) {
                                imageScrollX -= 2;
                                if (imageScrollX + imageItem.getWidth() + 4 < listAreaWidth - 4)
                                    listForward = !listForward;
                            } else {
                                imageScrollX += 2;
                                if (imageScrollX >= 0)
                                    listForward = !listForward;
                            }
                        }
                        break;
                    }

                    case 1: {
                        g.setColor(Integer.parseInt(entry[2].toString()));
                        String lines[] = wrapText(entry[1].toString(), fontNormal,
                                listAreaWidth - 4);
                        for (int lineIndex = 0; lineIndex < lines.length; lineIndex++) {
                            g.drawString(lines[lineIndex], listX + 4, listScrollY
                                    + listY + contentY
                                    + (lineHeight - fontNormal.getHeight()) / 2, 0);
                            contentY += lineHeight;
                        }
                        break;
                    }

                    case 2: {
                        g.setColor(Integer.parseInt(entry[2].toString()));
                        int barHeight = Integer.parseInt(entry[1].toString());
                        g.fillRect(listX + 2, contentY + listScrollY + listY,
                                listAreaWidth - 4, barHeight);
                        contentY += barHeight;
                        break;
                    }

                    default:
                        break;
                }
            }

            listHeight = contentY;
        }
        // The tab list height recorded here drives the main arrows and DOWN scrolling.
        contentHeight = rowOffset;
        g.setColor(colorTitleBar);
        g.fillRect(0, screenHeight - lineHeight, screenWidth, lineHeight);
        g.setFont(fontNormal);
        g.setColor(colorText);
        String footerText = labels[32];
        switch (footerMode) {
            case 1:
                footerText = labels[33];
                break;
            case 2:
                footerText = labels[39];
                break;
            default:
                break;
        }
        g.drawString(footerText, 5, screenHeight - lineHeight
                + (lineHeight - fontNormal.getHeight()) / 2, 0);
        g.drawString(cpName, screenWidth - 5 - fontNormal.stringWidth(cpName),
                screenHeight - lineHeight
                        + (lineHeight - fontNormal.getHeight()) / 2, 0);
        int scrollPos = 0;
        int scrollContent = 0;
        int arrowTop = 0;
        int arrowBottom = 0;
        int scrollView = 0;
        // Arrows follow the main list (mode 0) or the overlay (modes 2 and 10); other modes leave
        // all values at 0, so no arrows are drawn.
        switch (overlayMode) {
            case 0:
                scrollPos = scrollY;
                scrollContent = contentHeight;
                scrollView = screenHeight - lineHeight;
                arrowTop = 0;
                arrowBottom = screenHeight - lineHeight - 7;
                break;

            case 2:
                scrollPos = listScrollY;
                scrollContent = 0;
                scrollView = listAreaHeight;
                arrowTop = listY;
                arrowBottom = listY + scrollView - 7;
                break;

            case 10:
                scrollPos = listScrollY;
                scrollContent = listHeight;
                scrollView = listAreaHeight;
                arrowTop = listY;
                arrowBottom = listY + scrollView - 7;
                break;

            default:
                break;
        }
        // arrows bounce toward the content every animInterval ms
        if (System.currentTimeMillis() - lastAnimTick > animInterval) {
            arrowTop += 6;
            arrowBottom -= 6;
            lastAnimTick = System.currentTimeMillis();
        } else if (System.currentTimeMillis() - lastAnimTick > animInterval) {
            lastAnimTick = System.currentTimeMillis();
        }
        // Up arrow whenever the view is scrolled down at all.
        if (scrollPos < 0) {
            g.setColor(16777062);
            g.fillTriangle(screenWidth / 2, arrowTop, screenWidth / 2 - 7,
                    arrowTop + 7, screenWidth / 2 + 7, arrowTop + 7);
            g.setColor(10066176);
            g.drawLine(screenWidth / 2, arrowTop, screenWidth / 2 - 7, arrowTop + 7);
            g.drawLine(screenWidth / 2, arrowTop, screenWidth / 2 + 7, arrowTop + 7);
            g.drawLine(screenWidth / 2 + 7, arrowTop + 7, screenWidth / 2 - 7,
                    arrowTop + 7);
        }
        // Down arrow while content still runs past the visible area; scrollY -32, contentHeight
        // 300 and a view of 192 give 268 > 192.
        if (scrollPos + scrollContent > scrollView) {
            g.setColor(16777062);
            g.fillTriangle(screenWidth / 2 - 7, arrowBottom, screenWidth / 2 + 7,
                    arrowBottom, screenWidth / 2, arrowBottom + 7);
            g.setColor(10066176);
            g.drawLine(screenWidth / 2 - 7, arrowBottom, screenWidth / 2 + 7,
                    arrowBottom);
            g.drawLine(screenWidth / 2 + 7, arrowBottom, screenWidth / 2,
                    arrowBottom + 7);
            g.drawLine(screenWidth / 2 - 7, arrowBottom, screenWidth / 2,
                    arrowBottom + 7);
        }
    }

    /**
     * Fills a full-width band; a negative colour such as -1 means the band stays transparent.
     */
    private static void fillBand(Graphics g, int color, int y, int width,
            int height) {
        if (color < 0)
            return;
        g.setColor(color);
        g.fillRect(0, y, width, height);
    }

    /**
     * Wraps msg to three quarters of the screen width (132 pixels on a 176-pixel screen) and sizes
     * the dialog to the widest line and one lineHeight per line. State 1 makes a message that the
     * next key or tap clears; state 0 is used for busy text, which shows only while screenState is
     * non-zero.
     */
    private void showMessage(String msg, int state) {
        dialogLines = wrapText(msg, fontNormal, (screenWidth / 4) * 3);
        dialogWidth = 0;
        dialogHeight = 0;
        for (int u = 0; u < dialogLines.length; u++) {
            int width;
            if ((width = fontNormal.stringWidth(dialogLines[u])) > dialogWidth)
                dialogWidth = width;
        }

        dialogHeight = lineHeight * dialogLines.length;
        overlayMode = state;
    }

    /**
     * Called from paint for each on-screen image, text or input item, in order. It keeps the focus
     * record's index and position current and notes the items one index below and above as
     * neighbours. It then applies the pending navDirection: moving focus, scrolling by scrollStep
     * when no neighbour is available, or running the focused item's action on select.
     */
    private void onItemFocus(int itemType, boolean focusable, Object item[],
            int y, int height, int tabIndex) {
        if (focusable) {
            // With no focus yet, the first focusable item drawn takes it.
            if (focusItem == null)
                focusItem = makeContainerItem(visibleItems, item, y, height,
                        tabIndex);
            else if (((Object[]) focusItem[1]).equals(item)) {
                focusItem[0] = new StringBuffer().append(visibleItems).append(
                        "").toString();
                focusItem[2] = new StringBuffer().append(y).append("")
                        .toString();
                focusItem[3] = new StringBuffer().append(height).append("")
                        .toString();
                focusItem[4] = new StringBuffer().append(tabIndex).append("")
                        .toString();
            }
            if (focusItem != null) {
                // visibleItems already counts this item, so the item is the next neighbour when
                // the focus index plus 1 equals it; a remembered neighbour with another index is
                // dropped.
                if (Integer.parseInt(focusItem[0].toString()) + 1 == visibleItems
                        && nextFocusItem == null)
                    nextFocusItem = makeContainerItem(visibleItems, item, y,
                            height, tabIndex);
                if (nextFocusItem != null
                        && Integer.parseInt(focusItem[0].toString()) + 1 != Integer
                                .parseInt(nextFocusItem[0].toString()))
                    nextFocusItem = null;
                if (Integer.parseInt(focusItem[0].toString()) - 1 == visibleItems
                        && prevFocusItem == null)
                    prevFocusItem = makeContainerItem(visibleItems, item, y,
                            height, tabIndex);
                if (prevFocusItem != null
                        && Integer.parseInt(focusItem[0].toString()) - 1 != Integer
                                .parseInt(prevFocusItem[0].toString()))
                    prevFocusItem = null;
            }
        }
        // DOWN moves onto the next neighbour when its item is reached. With none known and content
        // still below the view less two lines, it scrolls one step instead.
        if (navDirection == NAV_DOWN) {
            if (nextFocusItem != null) {
                if (((Object[]) nextFocusItem[1]).equals(item)) {
                    focusItem = makeContainerItem(visibleItems, item, y, height,
                            tabIndex);
                    navDirection = 0;
                    nextFocusItem = null;
                    prevFocusItem = null;
                }
            } else if (scrollY + contentHeight > screenHeight - lineHeight * 2) {
                scrollY -= scrollStep;
                navDirection = 0;
                nextFocusItem = null;
                prevFocusItem = null;
            }
        }
        // UP moves onto the previous neighbour; with none known it scrolls up one step, never past
        // 0.
        if (navDirection == NAV_UP) {
            if (prevFocusItem != null) {
                if (((Object[]) prevFocusItem[1]).equals(item)) {
                    focusItem = makeContainerItem(visibleItems, item, y, height,
                            tabIndex);
                    navDirection = 0;
                    nextFocusItem = null;
                    prevFocusItem = null;
                }
            } else {
                if (scrollY < 0) {
                    scrollY += scrollStep;
                    nextFocusItem = null;
                    prevFocusItem = null;
                }
                if (scrollY > 0) {
                    scrollY = 0;
                }
                navDirection = 0;
            }
        }
        // Select acts only on the focused item; image items do nothing.
        if (navDirection == NAV_SELECT && focusItem != null
                && focusItem[1].equals(item)) {
            switch (itemType) {
                case 0:
                    return;
                case 1: {
                    String value = ((Object[]) focusItem[1])[5].toString();
                    // A TITLE on an unloaded tab starts a full load (state 1); on a loaded tab it
                    // toggles the tab.
                    if (value.equals("TITLE")) {
                        boolean loaded = ((Boolean) ((Object[]) menuItems[tabIndex])[3])
                                .booleanValue();
                        if (!loaded) {
                            showMessage(new StringBuffer().append(labels[18])
                                    .append(spinnerFrame).toString(), 0);
                            screenState = 1;
                        } else {
                            selectRow(Integer.parseInt(focusItem[4].toString()));
                        }
                    } else if (value.equals("REST")) {
                        // Moves focus to the previous item before reloading, since the reply
                        // rebuilds this link's row.
                        focusItem = prevFocusItem;
                        showMessage(new StringBuffer().append(labels[18])
                                .append(spinnerFrame).toString(), 0);
                        screenState = 9;
                    } else if (value.equals("REST_CRE")) {
                        showMessage(new StringBuffer().append(labels[18])
                                .append(spinnerFrame).toString(), 0);
                        // Loads everything (state 1) while the score tab is collapsed, or only the
                        // last tab (state 10) when it is open.
                        boolean scoreExpanded = ((Boolean) ((Object[]) menuItems[indexOfTab("loadscore")])[2])
                                .booleanValue();
                        if (!scoreExpanded)
                            screenState = 1;
                        else
                            screenState = 10;
                    } else if (value.equals("SHOW_PSW")) {
                        // Toggles row 2 of the login tab between the masked and the real password,
                        // and swaps the link text between labels[11] and labels[12]. The test
                        // looks for the mask after the label's start.
                        Vector loginRows = (Vector) screens[0];
                        Vector passwordRow = (Vector) ((Object[]) loginRows
                                .elementAt(2))[1];
                        if (((Object[]) passwordRow.elementAt(0))[2].toString()
                                .indexOf("****") > 0) {
                            ((Object[]) passwordRow.elementAt(0))[2] = new StringBuffer()
                                    .append(labels[1])
                                    .append(password).toString();
                            ((Object[]) passwordRow.elementAt(1))[2] = labels[12];
                        } else {
                            ((Object[]) passwordRow.elementAt(0))[2] = new StringBuffer()
                                    .append(labels[1]).append(
                                            "******").toString();
                            ((Object[]) passwordRow.elementAt(1))[2] = labels[11];
                        }
                    } else if (value.equals("REG_ID")) {
                        // Registration runs on the run thread as state 8.
                        showMessage(labels[36], 0);
                        screenState = 8;
                    } else if (value.equals("OST")) {
                        String hint;
                        // Shows the hint stored with the item, if it has one.
                        if ((hint = ((Object[]) focusItem[1])[8].toString())
                                .length() > 0)
                            showMessage(hint, 1);
                    } else if (value.indexOf("MSGBOX=") == 0) {
                        showMessage(new StringBuffer().append(labels[18])
                                .append(spinnerFrame).toString(), 0);
                        screenState = 7;
                    } else if (value.indexOf("http://") == 0)
                        openUrl(value);
                    else if (value.indexOf("poll:") != -1) {
                        showMessage(new StringBuffer().append(labels[34])
                                .append(spinnerFrame).toString(), 0);
                        screenState = 2;
                    } else if (value.endsWith("upPhoneMumber")) {
                        showMessage(new StringBuffer().append(labels[35])
                                .append(spinnerFrame).toString(), 0);
                        screenState = 3;
                    } else if (value.indexOf("GETPL=") != -1) {
                        showMessage(new StringBuffer().append(labels[18])
                                .append(spinnerFrame).toString(), 0);
                        screenState = 12;
                    } else if (value.equals("sendPL"))
                        screenState = 14;
                    else if (value.indexOf("plPage=") != -1)
                        screenState = 15;
                    navDirection = 0;
                    return;
                }

                // An input item opens a text box titled with its key, prefilled from the template
                // and limited to 12 characters; state 4 then shows it.
                case 3: {
                    showMessage(labels[36], 0);
                    String inputTemplate = ((Object[]) focusItem[1])[9]
                            .toString();
                    String inputValue = AccountStore.replace(inputTemplate,
                            "${username}", userName);
                    inputBox = createInput(AccountStore.replace(inputValue,
                            "${password}", password), ((Object[]) focusItem[1])[3]
                            .toString(), 12);
                    screenState = 4;
                    navDirection = 0;
                    break;
                }

                default:
                    break;
            }
        }
    }

    /**
     * Offset of a child inside its parent along one axis: 0 top, 1 centred, 2 bottom, and 0 for
     * any other code. Centring 14 in 20 gives 3.
     */
    private static int alignOffset(int align, int parentSize, int childSize) {
        int offset = 0;
        switch (align) {
            case 0:
                offset = 0;
                break;

            case 1:
                offset = (parentSize - childSize) / 2;
                break;

            case 2:
                offset = parentSize - childSize;
                break;

            default:
                break;
        }

        return offset;
    }

    /**
     * Touch input. It is ignored while busy, and a tap dismisses a message. In the overlay, taps
     * hit the two buttons or toggle compact mode. Footer taps exit on the left or open cpUrl on
     * the right.
     */
    protected final void pointerPressed(int x, int y) {
        if (screenState > 0)
            return;
        if (overlayMode == 1) {
            overlayMode = 0;
            return;
        }
        if (overlayMode == 10) {
            if (x > listX && x < listX + listAreaWidth / 2 && y > listY + listAreaHeight
                    && y < listY + listAreaHeight + lineHeight) {
                runSoftKey("left");
                return;
            }
            if (x > listX + listAreaWidth / 2 && x < listX + listAreaWidth && y > listY + listAreaHeight
                    && y < listY + listAreaHeight + lineHeight) {
                runSoftKey("right");
                return;
            }
            if (x > listX && x < listX + listAreaWidth && y > listY - lineHeight && y < listY
                    + listAreaHeight) {
                compactMode = !compactMode;
                computeLayout();
            }
            return;
        }
        // The exit area is as wide as labels[39].
        if (x >= 0 && x <= fontNormal.stringWidth(labels[39]) && y >= screenHeight
                - lineHeight) {
            canvasRunning = false;
            return;
        }
        if (x >= screenWidth - fontNormal.stringWidth(cpName) - 5 && x <= screenWidth && y >= screenHeight
                - lineHeight) {
            openUrl(cpUrl);
        }
    }

    /**
     * Runs an overlay button's action: doing sets screenState from the value and closes the
     * overlay, cancel closes it, jump_wap opens the value as a URL, and exit closes the portal.
     * Any key name other than right uses the left button.
     */
    private void runSoftKey(String key) {
        String softKeyAction;
        String softKeyValue;
        if (key.equals("right")) {
            softKeyAction = overlayButtons.get("R_Act").toString();
            softKeyValue = overlayButtons.get("R_Value").toString();
        } else {
            softKeyAction = overlayButtons.get("L_Act").toString();
            softKeyValue = overlayButtons.get("L_Value").toString();
        }
        if (softKeyAction.equals("doing")) {
            screenState = Integer.parseInt(softKeyValue);
            overlayMode = 0;
            overlayContent = null;
            overlayButtons = null;
            return;
        }
        if (softKeyAction.equals("cancel")) {
            overlayMode = 0;
            overlayContent = null;
            overlayButtons = null;
            return;
        }
        // jump_wap leaves overlayMode alone here; openUrl's showMessage sets it to 0.
        if (softKeyAction.equals("jump_wap")) {
            openUrl(softKeyValue);
            overlayContent = null;
            overlayButtons = null;
            return;
        }
        if (softKeyAction.equals("exit")) {
            overlayMode = 0;
            canvasRunning = false;
        }
    }

    /**
     * Key input. It is ignored while busy, and any key dismisses a message. In the overlay, the
     * soft keys press its buttons, # toggles compact mode, UP and DOWN scroll a line, and FIRE
     * presses the left button. Otherwise the left soft key closes the portal, the right opens
     * cpUrl, and game actions set navDirection for the next paint.
     */
    protected final void keyPressed(int keyCode) {
        if (screenState > 0)
            return;
        if (overlayMode == 1) {
            overlayMode = 0;
            return;
        }
        if (overlayMode == 10) {
            if (keyCode == leftKey) {
                runSoftKey("left");
                return;
            }
            if (keyCode == rightKey) {
                runSoftKey("right");
                return;
            }
            if (keyCode == KEY_POUND) {
                compactMode = !compactMode;
                computeLayout();
            }
            switch (getGameAction(keyCode)) {
                case UP:
                    // Scroll offsets are 0 or negative; UP stops at 0, and DOWN stops once the
                    // content's end is inside the area.
                    if (listScrollY < 0) {
                        listScrollY += lineHeight;
                        return;
                    }
                    break;

                case DOWN:
                    if (listScrollY + listHeight > listAreaHeight) {
                        listScrollY -= lineHeight;
                        return;
                    }
                    break;

                case FIRE:
                    runSoftKey("ok");
                    break;

                case LEFT:
                case RIGHT:
                default:
                    break;
            }
            return;
        }
        if (keyCode == leftKey) {
            canvasRunning = false;
            return;
        }
        if (keyCode == rightKey) {
            openUrl(cpUrl);
            return;
        }
        // Any navigation restarts the title marquee.
        marqueeX = 0;
        int gameAction;
        switch (gameAction = getGameAction(keyCode)) {
            case UP:
                navDirection = NAV_UP;
                break;

            case LEFT:
            case RIGHT:
                // On a title, LEFT collapses an open tab and RIGHT opens a closed one; elsewhere
                // LEFT acts as UP and RIGHT as DOWN.
                if (((Object[]) focusItem[1])[5].toString().equals("TITLE")) {
                    int tabIndex = Integer.parseInt(focusItem[4].toString());
                    boolean expanded = ((Boolean) ((Object[]) menuItems[tabIndex])[2])
                            .booleanValue();
                    if (expanded && gameAction == LEFT)
                        navDirection = NAV_SELECT;
                    else if (!expanded && gameAction == RIGHT)
                        navDirection = NAV_SELECT;
                } else if (gameAction == LEFT)
                    navDirection = NAV_UP;
                else
                    navDirection = NAV_DOWN;
                break;

            case DOWN:
                navDirection = NAV_DOWN;
                break;

            case FIRE:
                navDirection = NAV_SELECT;
                break;

            default:
                break;
        }
    }

    /**
     * Records which command closed the text box; on OK the text goes into userName or password,
     * chosen by the box's title. Clearing modalWaiting releases showAndWait.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (displayable == inputBox) {
            if (command == cancelCommand) {
                lastCommand = cancelCommand;
            } else {
                lastCommand = okCommand;
                if (inputBox.getTitle().equals("userName"))
                    userName = inputBox.getString();
                else if (inputBox.getTitle().equals("password"))
                    password = inputBox.getString();
            }
            modalWaiting = false;
        }
    }

    private void tick() {
    }

    /**
     * Returns null when the resource cannot be read.
     */
    private static Image loadImage(String resourcePath) {
        Image img = null;
        try {
            img = Image.createImage(resourcePath);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return img;
    }

    private static void sleepMillis(long millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Hands the URL to the run loop as state 5, with labels[37] shown meanwhile.
     */
    private void openUrl(String url) {
        showMessage(labels[37], 0);
        screenState = 5;
        pendingUrl = url;
    }

    /**
     * Takes the user name, the password and the alternate-route flag (slot 4, matched as "true" in
     * any case) from the stored account; a failure keeps the current values.
     */
    private void loadLogin() {
        try {
            String value[] = AccountStore.loadAccount(midlet, gameCode);
            userName = value[0];
            password = value[1];
            String altRoute;
            if ((altRoute = value[4]) != null && !altRoute.equals("")
                    && altRoute.toLowerCase().equals("true"))
                useAltRoute = true;
            else
                useAltRoute = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a text box with the shared OK and cancel commands; commandAction later uses its title
     * to route the text.
     */
    private TextBox createInput(String value, String title, int maxSize) {
        if (okCommand == null) {
            okCommand = new Command(labels[28], Command.OK, 0);
            cancelCommand = new Command(labels[32], Command.BACK, 1);
        }
        TextBox textbox = new TextBox(title, value, maxSize, TextField.ANY);
        textbox.addCommand(okCommand);
        textbox.addCommand(cancelCommand);
        textbox.setCommandListener(this);
        return textbox;
    }

    /**
     * Blocks the calling thread, polling every 60 ms, until commandAction clears modalWaiting,
     * then restores the screen that was current before. It is called from the run thread, which
     * leaves the event thread free to deliver the command.
     */
    private void showAndWait(Displayable displayable) {
        Display d = Display.getDisplay(midlet);
        Displayable prevScreen = getActiveScreen();
        modalWaiting = true;
        d.setCurrent(displayable);
        while (modalWaiting)
            sleepMillis(60L);
        d.setCurrent(prevScreen);
    }

    /**
     * Shows the portal and blocks the caller until it closes. Each call starts a new run thread
     * and reuses the existing page. While waiting, it abandons request states older than 90 s with
     * labels[44] and animates the busy spinner.
     */
    public static void launchPortal(MIDlet midlet, Displayable returnTo,
            String gameCode, String gameName, String childGameCode, int screenWidth,
            int screenHeight, int leftKey, int rightKey) {
        display = Display.getDisplay(midlet);
        returnScreen = returnTo;
        if (instance == null) {
            instance = new PortalCanvas(midlet, gameCode, gameName, childGameCode,
                screenWidth, screenHeight, leftKey, rightKey);
        }
        PortalCanvas instanceRef = instance;
        canvasRunning = true;
        new Thread(instanceRef).start();
        // Credentials are reloaded only when no session is active, so a logged-in session keeps
        // its key.
        if (instanceRef.sessionKey == null
                || instanceRef.sessionKey.equals(""))
            instanceRef.loadLogin();
        display.setCurrent(instance);
        while (canvasRunning && running) {
            if (instance != null) {
                if (instance.screenState == 1 || instance.screenState == 2
                        || instance.screenState == 7
                        || instance.screenState == 9
                        || instance.screenState == 10) {
                    // Once this limit passes, the request state is cleared; a late reply is then
                    // dropped by handleResponse.
                    if (now() - instance.lastActivity > 90000L) {
                        instance.screenState = 0;
                        instance.showMessage(instance.labels[44], 1);
                    }
                } else {
                    instance.lastActivity = now();
                }
                if (instance.dialogLines != null
                        && instance.screenState > 0) {
                    if (instance.spinnerFrame.equals(" /")) {
                        instance.dialogLines[instance.dialogLines.length - 1] = AccountStore
                                .replace(instance.dialogLines[instance.dialogLines.length - 1],
                                        instance.spinnerFrame, " \\");
                        instance.spinnerFrame = " \\";
                    } else {
                        instance.dialogLines[instance.dialogLines.length - 1] = AccountStore
                                .replace(instance.dialogLines[instance.dialogLines.length - 1],
                                        instance.spinnerFrame, " /");
                        instance.spinnerFrame = " /";
                    }
                    instance.repaint();
                    instance.serviceRepaints();
                }
            }
            sleepMillis(100L);
        }
    }

    /**
     * Closes the store if one was opened, printing any failure.
     */
    private static void closeStore(RecordStore rs) {
        if (rs == null)
            return;
        try {
            rs.closeRecordStore();
            return;
        } catch (RecordStoreNotOpenException e) {
            e.printStackTrace();
            return;
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads record 1 when data is null and overwrites it otherwise, closing the store in every
     * case. The store is not created, so a missing one throws.
     */
    private static byte[] readWriteRecord(int recordId, byte data[],
            String store) throws RecordStoreException {
        byte result[] = null;
        RecordStore recordstore = RecordStore.openRecordStore(store, false);
        try {
            if (data == null) {
                result = new byte[recordstore.getRecordSize(1)];
                recordstore.getRecord(1, result, 0);
            } else {
                recordstore.setRecord(1, data, 0, data.length);
            }
        } finally {
            closeStore(recordstore);
        }
        return result;
    }

    /**
     * Breaks text into lines no wider than maxWidth, keeping existing newlines. A newline is
     * inserted before the character that overflows, so maxWidth 30 with 7-pixel characters puts 4
     * characters on each line. A null text or font returns one marker line holding the text.
     */
    private static String[] wrapText(String text, Font font, int maxWidth) {
        if (text == null || font == null) {
            return (new String[] {
                new StringBuffer().append("BUG split: ").append(text)
                        .toString()
            });
        }
        StringBuffer textWrap = new StringBuffer(text);
        char charArr[] = text.toCharArray();
        int length = charArr.length;
        int lineWidth = 0;
        int lineCount = 0;
        int insertCount = 0;
        for (int i = 0; i < length; i++) {
            if (charArr[i] == '\n') {
                lineCount++;
                lineWidth = 0;
            } else {
                lineWidth += font.charWidth(charArr[i]);
                // The overflowing character starts the new line, so its width becomes the new line
                // width.
                if (lineWidth > maxWidth) {
                    textWrap.insert(i + insertCount, '\n');
                    lineCount++;
                    insertCount++;
                    lineWidth = font.charWidth(charArr[i]);
                }
            }
        }

        // The final line is counted and closed with a newline, so splitLines finds a break after
        // every counted line.
        lineCount++;
        textWrap.append('\n');
        return splitLines(textWrap.toString(), '\n', lineCount);
    }

    // always splits at '\n'; once no break is left, the remaining slots get the rest of the text
    private static String[] splitLines(String text, char splitChar,
            int maxSplits) {
        // With no count given, the count becomes the number of newlines plus one.
        if (maxSplits <= 0) {
            maxSplits = 1;
            int currentPos = -1;
            while ((currentPos = text.indexOf(10, currentPos + 1)) >= 0)
                maxSplits++;
            if (maxSplits < 0) {
                return new String[] {
                        text
                };
            }
        }
        // Character 10 is the newline.
        String result[] = new String[maxSplits];
        for (int i = 0; i < maxSplits; i++) {
            int breakPos;
            if ((breakPos = text.indexOf(10)) == -1) {
                result[i] = text;
            } else {
                result[i] = text.substring(0, breakPos);
                text = text.substring(breakPos + 1);
            }
        }

        return result;
    }

    /**
     * Reads the bundled resource: a UTF header that is skipped, then a section count, then for
     * each section an int count and that many UTF strings. Sections 0, 1 and 2 fill labels,
     * menuNames and newGame.
     */
    private void loadResources() {
        String resPath = "/lakoo.cn";
        DataInputStream dis = new DataInputStream(openResource(
            getClass(), resPath));
        try {
            dis.readUTF();
            int count = dis.readInt();
            for (int i = 0; i < count; i++) {
                switch (i) {
                    case 0: {
                        int textCount = dis.readInt();
                        labels = new String[textCount];
                        for (int j = 0; j < textCount; j++) {
                            labels[j] = dis.readUTF();
                        }
                        break;
                    }
                    case 1: {
                        int menuCount = dis.readInt();
                        menuNames = new String[menuCount];
                        for (int j = 0; j < menuCount; j++) {
                            menuNames[j] = dis.readUTF();
                        }
                        break;
                    }
                    case 2: {
                        int newCreCount = dis.readInt();
                        newGame = new String[newCreCount];
                        for (int j = 0; j < newCreCount; j++) {
                            newGame[j] = dis.readUTF();
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            try {
                dis.close();
            } catch (IOException ex) {
            }
        }
    }

    /**
     * RC4 key schedule: starts from the identity permutation and swaps each slot with one chosen
     * from the running sum of state and key bytes, cycling through the key.
     */
    private void initRc4Key(byte[] key) {
        for (int i = 0; i < 256; i++) {
            rc4State[i] = (byte) i;
        }

        for (int j = 0, i = 0; i < 256; i++) {
            j = (j + (rc4State[i] & 0xFF) + (key[i % key.length] & 0xFF)) & 0xFF;
            byte temp = rc4State[i];
            rc4State[i] = rc4State[j];
            rc4State[j] = temp;
        }

        rc4I = 0;
        rc4J = 0;
    }

    /**
     * Hash that starts at 147 and, for each byte from the last to the first, multiplies by 147 and
     * XORs in the sign-extended byte. For "a" it gives 147 * 147 = 21609, then 21609 ^ 97 = 21512.
     */
    private static final int hashString(String s) {
        byte src[] = s.getBytes();
        int hash = 147;
        try {
            for (int k = src.length; k > 0;) {
                hash *= 147;
                hash ^= src[--k];
            }
        } catch (Exception exception) {
        }
        return hash;
    }

    /**
     * Returns 0 during the splash and wall-clock milliseconds after it.
     */
    public static long now() {
        if (stage < 1) {
            return 0L;
        } else {
            return System.currentTimeMillis();
        }
    }

    /**
     * Returns a resource stream, or null during the splash; without a class, the path is made
     * absolute and loaded through String's class.
     */
    public static InputStream openResource(Class clazz, String s) {
        if (stage < 1) {
            return null;
        }
        InputStream res = null;
        if (clazz == null) {
            if (!s.startsWith("/")) {
                s = new StringBuffer().append("/").append(s).toString();
            }
            res = "".getClass().getResourceAsStream(s);
        } else {
            res = clazz.getResourceAsStream(s);
        }
        return res;
    }

    /**
     * Maps each character c at index i to (c - 1) XOR i, so "AB" becomes two '@' characters.
     */
    private String decodeString(String s) {
        char temp[] = new char[s.length()];
        s.getChars(0, s.length(), temp, 0);
        for (char i = '\0'; i < temp.length; i++) {
            temp[i] = (char) (temp[i] - 1 ^ i);
        }
        return new String(temp);
    }

    /**
     * RC4 stream step: XORs length bytes with the keystream, continuing from the saved indexes so
     * that several calls form one stream.
     */
    private void rc4Crypt(byte[] input, int inOffset, byte[] output, int outOffset, int length) {
        int sI = rc4I;
        int sJ = rc4J;
        for (int pos = 0; pos < length; pos++) {
            sI = (sI + 1) & 0xFF;
            sJ = (sJ + (rc4State[sI] & 0xFF)) & 0xFF;
            byte temp = rc4State[sI];
            rc4State[sI] = rc4State[sJ];
            rc4State[sJ] = temp;
            byte keyByte = rc4State[(rc4State[sI] + rc4State[sJ]) & 0xFF];
            output[outOffset + pos] = (byte) (input[inOffset + pos] ^ keyByte);
        }
        rc4I = sI;
        rc4J = sJ;
    }

    /**
     * Starts a new SHA-1 digest with its standard initial values and fresh buffers.
     */
    private final void initDigest() {
        digestA = 0x67452301;
        digestB = 0xefcdab89;
        digestC = 0x98badcfe;
        digestD = 0x10325476;
        digestE = 0;
        byteCount = 0L;
        bufferOffset = 0;
        digestE = 0xc3d2e1f0;
        blockBuffer = new byte[64];
        wordBuffer = new int[80];
    }

    /**
     * Writes value as four big-endian bytes.
     */
    private static void writeBigEndianInt(byte[] dest, int offset, int value) {
        dest[offset] = (byte) (value >>> 24);
        dest[offset + 1] = (byte) (value >>> 16);
        dest[offset + 2] = (byte) (value >>> 8);
        dest[offset + 3] = (byte) (value & 0xFF);
    }

    /**
     * One SHA-1 compression of the 64 bytes at srcOffset: expands 16 big-endian words to 80, runs
     * four rounds of 20 steps and adds the result into the chaining values.
     */
    private void processBlock(byte[] srcData, int srcOffset) {
        int[] sched = wordBuffer;
        // bytes to big-endian 32-bit words
        for (int i = 0; i < 16; i++) {
            sched[i] = ((srcData[srcOffset] & 0xFF) << 24)
                    | ((srcData[srcOffset + 1] & 0xFF) << 16)
                    | ((srcData[srcOffset + 2] & 0xFF) << 8)
                    | (srcData[srcOffset + 3] & 0xFF);
            srcOffset += 4;
        }
        for (int i = 16; i < 80; i++) {
            int traverse = sched[i - 3] ^ sched[i - 8] ^ sched[i - 14] ^ sched[i - 16];
            sched[i] = (traverse << 1) | (traverse >>> 31);
        }
        int a = digestA, b = digestB, c = digestC, d = digestD, e = digestE;
        int i;
        for (i = 0; i < 20; i++) {
            int temp = ((a << 5) | (a >>> 27))
                    + ((b & c) | (~b & d)) + e + sched[i] + 0x5a827999;
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = temp;
        }
        for (; i < 40; i++) {
            int temp = ((a << 5) | (a >>> 27))
                    + (b ^ c ^ d) + e + sched[i] + 0x6ed9eba1;
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = temp;
        }
        for (; i < 60; i++) {
            int temp = ((a << 5) | (a >>> 27))
                    + ((b & c) | (b & d) | (c & d)) + e + sched[i] - 0x70e44324;
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = temp;
        }
        for (; i < 80; i++) {
            int temp = ((a << 5) | (a >>> 27))
                    + (b ^ c ^ d) + e + sched[i] - 0x359d3e2a;
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = temp;
        }
        digestA += a;
        digestB += b;
        digestC += c;
        digestD += d;
        digestE += e;
        // Adds 512 bits per block.
        byteCount += 512;
    }

    /**
     * Pads the buffered bytes with 0x80, zeros and the 64-bit bit length, compresses them, then
     * writes the five values big-endian. If 56 or more bytes were buffered, the padding needs an
     * extra block; for example, 60 bytes leave no room for the length. The buffers are dropped
     * afterwards, so a second call only writes the same 20 bytes again.
     */
    private final void writeDigest(byte[] out, int outOffset) {
        if (blockBuffer != null) {
            byte[] buf = blockBuffer;
            int used = bufferOffset;
            long bitLen = byteCount + (used << 3);
            buf[used++] = (byte) 0x80;
            if (used > 56) {
                while (used < 64) {
                    buf[used++] = 0;
                }
                processBlock(buf, 0);
                used = 0;
            }
            while (used < 56) {
                buf[used++] = 0;
            }
            writeBigEndianInt(buf, 56, (int) (bitLen >> 32));
            writeBigEndianInt(buf, 60, (int) bitLen);
            processBlock(buf, 0);
            blockBuffer = null;
            wordBuffer = null;
        }
        writeBigEndianInt(out, outOffset, digestA);
        writeBigEndianInt(out, outOffset + 4, digestB);
        writeBigEndianInt(out, outOffset + 8, digestC);
        writeBigEndianInt(out, outOffset + 12, digestD);
        writeBigEndianInt(out, outOffset + 16, digestE);
    }

    /**
     * 20-byte digest of everything fed in since initDigest.
     */
    private final byte[] computeDigest() {
        byte digest[] = new byte[20];
        writeDigest(digest, 0);
        return digest;
    }

    /**
     * Feeds bytes in. It first tops up a partly filled block, then compresses whole 64-byte blocks
     * straight from data, and buffers the rest. With 7 bytes buffered, a 16-byte key leaves 23
     * buffered.
     */
    private final void updateDigest(byte[] data, int offset, int length) {
        if (bufferOffset > 0) {
            int n = 64 - bufferOffset;
            if (length >= n) {
                System.arraycopy(data, offset, blockBuffer, bufferOffset, n);
                processBlock(blockBuffer, 0);
                bufferOffset = 0;
                offset += n;
                length -= n;
            }
        }
        while (length >= 64) {
            processBlock(data, offset);
            offset += 64;
            length -= 64;
        }
        System.arraycopy(data, offset, blockBuffer, bufferOffset, length);
        bufferOffset += length;
    }

    /**
     * Returns the screen currently shown, or null during the splash or when none is set.
     */
    public static Displayable getActiveScreen() {
        if (Display.getDisplay(midletInstance).getCurrent() == null) {
            return null;
        }
        if (stage < 1) {
            return null;
        }
        return Display.getDisplay(midletInstance).getCurrent();
    }

    private void incrementStage() {
        stage++;
    }

    /**
     * Reads four big-endian bytes as an int.
     */
    private static int readBigEndianInt(byte src[], int offset) {
        return ((src[offset] & 0xFF) << 24) | ((src[offset + 1] & 0xFF) << 16)
                | ((src[offset + 2] & 0xFF) << 8) | (src[offset + 3] & 0xFF);
    }

    /**
     * Checks and decrypts a payload. Byte 0 must equal versionByte and the length must be at least
     * 36. Bytes 1 to 7 plus the key are hashed into the RC4 key that decrypts everything after
     * byte 8. A digest of the first 8 bytes and the decrypted body must equal the body's last 20
     * bytes, and the body must start with a length and the 0xffffffff marker. Any failure throws
     * IllegalArgumentException.
     */
    private byte[] decryptPayload(byte key[], byte payload[]) {
        int payloadLen = payload.length;
        if (payloadLen < 36 || payload[0] != versionByte) {
            throw new IllegalArgumentException();
        }
        initDigest();
        updateDigest(payload, 1, 7);
        updateDigest(key, 0, key.length);
        initRc4Key(computeDigest());
        byte work[] = new byte[payloadLen - 8];
        rc4Crypt(payload, 8, work, 0, payloadLen - 8);
        initDigest();
        updateDigest(payload, 0, 8);
        // The tag covers the 8 cleartext bytes and the decrypted body up to its last 20 bytes; a
        // 100-byte payload gives a 92-byte body whose bytes 72 to 91 hold the tag.
        updateDigest(work, 0, payloadLen - 28);
        byte test[] = computeDigest();
        for (int i = 0; i < 20; i++) {
            if (test[i] != work[(payloadLen - 28) + i]) {
                throw new IllegalArgumentException();
            }
        }
        int dataLen = readBigEndianInt(work, 0);
        int header = readBigEndianInt(work, 4);
        byte result[] = new byte[dataLen];
        if (header == 0xffffffff) {
            // 36 bytes are overhead (8 header, 8 body header, 20 tag), so a 100-byte payload
            // yields 64 data bytes; dataLen must be at least that large for the copy to fit.
            System.arraycopy(work, 8, result, 0, payloadLen - 36);
        } else {
            throw new IllegalArgumentException();
        }
        return result;
    }

    /**
     * Builds a 16-byte key from the first 8 bytes of two decodeString results and decrypts the
     * bundled payload with it; any failure gives null.
     */
    private byte[] buildKey() {
        try {
            byte truncKey[] = new byte[16];
            byte headKey[] = decodeString("238f7635").getBytes();
            System.arraycopy(headKey, 0, truncKey, 0, 8);
            byte tailKey[] = decodeString(":86hfbd?").getBytes();
            System.arraycopy(tailKey, 0, truncKey, 8, 8);
            return decryptPayload(truncKey, encryptedBlob);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Replaces the payload with its plaintext. The first 80 bytes become 20 decimal strings in
     * runtimeStrings, each read as a big-endian int, and the rest is decoded as the splash image.
     * Any failure ends the MIDlet.
     */
    private void initPayload() {
        try {
            encryptedBlob = buildKey();
            int offset2 = 0;
            // Four bytes per string, so the 20 strings use bytes 0 to 79.
            for (int i = 0; i < runtimeStrings.length; i++) {
                int xored = ((encryptedBlob[offset2] & 0xff) << 24)
                        | ((encryptedBlob[offset2 + 1] & 0xff) << 16)
                        | ((encryptedBlob[offset2 + 2] & 0xff) << 8)
                        | (encryptedBlob[offset2 + 3] & 0xff);
                offset2 += 4;
                runtimeStrings[i] = (new StringBuffer().append("").
                        append(xored).toString());
            }
            splashImage = Image.createImage(encryptedBlob, 80, encryptedBlob.length - 80);
            encryptedBlob = null;
            if (splashImage == null) {
                PortalCanvas.midletInstance.notifyDestroyed();
            }
        } catch (Exception e) {
            encryptedBlob = null;
            PortalCanvas.midletInstance.notifyDestroyed();
        }
    }

    /**
     * midletInstance must be a MainMIDlet for this cast to succeed.
     */
    public void launchMain() {
        ((MainMIDlet) midletInstance).initScreen();
    }

    /**
     * Splash constructor: sets the pacing, decrypts the payload and shows itself at once;
     * startSplash then begins the frame loop.
     */
    public PortalCanvas(MIDlet midlet) {
        frameDelay = 64;
        frameLimit = 2048L;
        elapsedTicks = 0L;
        PortalCanvas.midletInstance = midlet;
        initPayload();
        setFullScreenMode(true);
        Display.getDisplay(PortalCanvas.midletInstance).setCurrent(this);
    }

    public void startSplash() {
        new Thread(this).start();
    }

    /**
     * Each of these checks compares a stored constant with a runtimeStrings hash minus
     * elapsedTicks and returns true on a mismatch, so the result depends on the splash having run
     * to its end.
     */
    public static boolean isTampered() {
        return checkLongG != hashString(runtimeStrings[13]) - elapsedTicks;
    }

    public static boolean isChecksumBad() {
        return checkLongF != hashString(runtimeStrings[11]) - elapsedTicks;
    }

    public static boolean isLocked() {
        return checkLongJ != hashString(runtimeStrings[19]) - elapsedTicks;
    }

    // drops the cached portal page, so the next launchPortal builds it afresh
    public static void refresh() {
        instance = null;
    }
}
