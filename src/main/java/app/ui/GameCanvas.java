/*
 * Drives a full-screen game portal: collapsible tabs of rows (account fields, rating, comments,
 * name lists, a promoted game) filled from HTTP form posts and navigated by keypad or pointer.
 * Key, pointer and paint handlers request work by setting the integer state; the worker thread
 * runs processState, which posts a request and routes the binary reply through handleReply to
 * per-tab row builders. launch blocks its caller to time out slow requests and spin the wait
 * marker until running goes false. The public constructor and run() instead show a splash from an
 * RC4-decrypted, SHA-1-checked block, then raise loadState, which now(), openResource and
 * currentScreen wait for.
 */
package app.ui;

import parser.Record;
import parser.RecordList;

import net.HttpRequest;
import net.HttpResponse;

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

public final class GameCanvas extends Canvas implements Runnable, CommandListener {
    /**
     * Single shared canvas: launch builds it on the first call and reuses it on every later call,
     * so tab rows, focus and login state persist across launches.
     */
    public static GameCanvas instance = null;             //游戏界面实例
    private MIDlet midlet;
    /**
     * paint picks the bottom-left label from it: 1 shows strings[33], 2 shows strings[39], any
     * other value strings[32].
     */
    public static int softKeyMode = 1;                    //左软键文字：1、2 取不同的文字
    private static String tagText = "";
    private static boolean fullScreen = true;             //全屏
    private static boolean spareFlag = false;
    private static boolean spareSwitch = false;
    /**
     * launch keeps looping only while both this flag and running are true.
     */
    private static boolean keepRunning = true;
    /**
     * Static, so once showIntroOnce clears it the intro window is not shown again for the rest of
     * the application run, even across launches.
     */
    private static boolean introPending = true;           //只对第一次请求显示提示
    /**
     * Raw key codes supplied to launch; keyPressed compares incoming codes with them directly,
     * before any getGameAction mapping, so the soft keys take precedence over game actions.
     */
    private int leftKey, rightKey;
    private int width, height;                            //宽、高
    private Image topBanner;                              //顶区域图片
    /**
     * Row unit: font height plus 4, set in the constructor. Row heights, layout sums, scroll steps
     * and overlay line spacing all derive from it; a 16-pixel font gives 20.
     */
    private int lineHeight = 0;
    /**
     * One Vector of rows per tab, at the same index as tabs. Each row is [tab index, Vector of
     * cells, height, background colour], with the numbers stored as strings that paint parses on
     * every frame; a background of -1 paints nothing.
     */
    private Object[] screens = new Object[9];
    /**
     * Index 0 is the account area and the last index the promoted game; both start expanded and
     * selectTab never toggles either of them.
     */
    private Object[] tabs = new Object[9];                //[标题、关键字、是否展开、是否已加载、是否需登录]
    private String userName = "";                         //用户名
    private String password = "";                         //密码
    /**
     * Filled by applyLogin from the reply's key field. Once non-empty, every request sends key=
     * instead of the user name and password.
     */
    private String sessionKey;
    private String userId;
    private static String serverUrl = "https://203.0.113.4:8081/portal/sns";
    private boolean retryFlag = false;                    //连接方式，连接失败时切换
    /**
     * Set after the first 200 reply carrying data; after that a connection error no longer flips
     * retryFlag in postWithRetry.
     */
    private boolean connected = false;
    private String gameCode;                              //游戏唯一标识
    private String gameName;                              //游戏名称
    private static boolean running = false;               //运行中
    /**
     * Running top of the row being painted, reset to 0 each frame; its final value becomes
     * scrollBase, the total content height.
     */
    private int rowY = 0;
    private int selectedTab = 0;                          //展开的tab
    /**
     * Focus record made by the five-argument newPanelItem: [paint-order index, cell array, y,
     * height, tab index]. The cell is compared by reference with the cells being painted, so it
     * must be an array that paint actually reaches, such as userNameItem, passwordItem or
     * sendItem.
     */
    private Object[] selectedItem = null;
    /**
     * Focus neighbours captured by handleAction during paint: the focusable cells whose order
     * index is one less or one more than the selected one. Both are cleared whenever focus moves
     * or the list scrolls.
     */
    private Object[] previousItem = null;
    private Object[] nextItem = null;
    /**
     * keyPressed sets it to dirUp, dirDown or dirFire; handleAction acts on it during the next
     * paint and sets it back to 0.
     */
    private int moveDirection = -1;                       //焦点移动方向
    private int dirUp = 1, dirDown = 2;
    private int dirFire = 3;
    private int colorWhite = 0xFFFFFF;
    private static int colorDark = 0x333333;
    private int colorPanel = 0xECECEC;                    //分区域背景色
    private int colorHighlight = 0xCFCFCF;
    private int colorMuted = 0xBFBEBE;
    private int colorSelect = 0xF8F9A0;                   //选中项背景色
    private int colorFocus = 0xF8E839;                    //选中项边框色
    private static int colorButton = 0xC00000;
    private static int colorBar = 0x990000;
    private int colorTitle = 0x999999;
    private Font fontNormal = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    private Font fontBold = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_UNDERLINED, Font.SIZE_LARGE);
    private Font fontSmall = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
    /**
     * Counts focusable cells met so far in the current paint pass, including cells scrolled out of
     * view, which gives each focusable cell its position in focus order.
     */
    private int itemIndex = 0;
    private int scrollY = 0;                              //列表纵向滚动
    private int textOffset = 0;                           //标题文字滚动
    private boolean textForward = true;
    private int scrollBase = 0;                           //列表总高度
    /**
     * Distance scrollY moves per UP or DOWN press when no neighbouring focusable cell is visible;
     * the constructor sets it to lineHeight.
     */
    private int scrollStep = 0;
    /**
     * Time of the last arrow blink; paint draws the scroll arrows 6 pixels further in on the first
     * frame after blinkInterval has passed.
     */
    private long lastBlink = 0L;
    private long blinkInterval = 800L;                    //闪动间隔
    /**
     * Values used: 1 fetch tab lists, 2 submit a rating, 4 text input, 5 open a link, 7 message
     * box, 8 register, 9 reload the plog tab, 10 reload the promoted game, 12 to 15 comment
     * detail, reply, post and page. Any non-zero value also makes paint draw the wait box and
     * makes key and pointer input ignored.
     */
    private int state = 0;                                //当前要执行的操作，0 为空闲
    /**
     * In mode 10, paint and performSoftKey read softKeys and messageItems directly, so each
     * newSoftKeys call comes right after messageItems is filled.
     */
    private static int overlayMode = 0;                   //0:不显示 1:显示提示 10:显示带软键的窗口
    /**
     * Wrapped lines of the current overlay message and the size of their bounding box, computed by
     * showOverlay; paint centres a dark box 10 pixels wider and 6 pixels taller around them.
     */
    private String[] overlayLines;
    private int overlayWidth;
    private int overlayHeight;
    private String jumpUrl = "";                          //下载链接
    private TextBox inputBox;
    private Object[] userNameItem;
    private Object[] passwordItem;
    private boolean modalActive = false;                  //为 true 时等待文本框输入
    /**
     * Content height of the soft-key window measured in the last paint; keyPressed lets DOWN
     * scroll only while contentY plus this exceeds listAreaHeight.
     */
    private int listContentHeight = 0;
    private String[] strings;
    private String[] tabNames;
    private long lastActivity = 0L;                       //上一次活动
    /**
     * launch swaps it between a space-slash and a space-backslash every 100 ms and replaces it in
     * the last overlay line, which is why wait messages end with it.
     */
    private String spinner = " /";                        //转动的标记
    /**
     * Toggled by the # key or a tap inside the soft-key window; computeLayout then makes the
     * window nearly full-screen and paint stops drawing the tab list behind it.
     */
    private boolean zoomed = false;                       //放大窗口显示
    private static Display display;
    private static Displayable returnScreen;              //返回的屏幕
    /**
     * Kept across rebuilds so buildPostList reuses the same array; focus records compare cells by
     * reference, and states 13 to 15 point focus back at this exact cell.
     */
    private Object[] sendItem;                            //发表评论
    private String replyText = "";
    private Command lastCommand;
    /**
     * Soft-key window geometry from computeLayout: listX, listY is the content area's top-left,
     * the title strip sits one lineHeight above it and the soft-key buttons one row below it.
     */
    private int listAreaHeight = 0, listAreaWidth = 0;    //窗口的高、宽
    private int listX = 0, listY = 0;
    private int rowsPerPage = 0;
    private String marqueeText = "";                      //滚动标题
    /**
     * Scroll offsets inside the soft-key window: UP and DOWN move contentY by lineHeight, paint
     * pans contentX for an over-wide image, and newSoftKeys resets both for each new window.
     */
    private static int contentY = 0;
    private static int contentX = 0;
    private boolean marqueeForward = true;
    private int marqueeOffset = 0;
    private boolean imageForward = true;
    /**
     * Soft-key window description with keys L_Txt, R_Txt, L_Act, R_Act, L_Value, R_Value and
     * title. Each action is doing, cancel, jump_wap or exit, and its value is the state number or
     * link that action needs.
     */
    private static Hashtable softKeys;
    /**
     * Content of the soft-key window, entries of [type, content, colour]: type 0 an Image, 1 text
     * wrapped to the window width, 2 a spacer whose content is its height in pixels.
     */
    private static Vector messageItems;
    private Command okCommand, cancelCommand;
    private String[] newGameFields;                       //[标记、名称、链接、描述]
    private Image gameImage;                              //新游戏图片
    private String cpName = "";
    private String cpUrl = "";
    private String cpCode = "";
    private String userAgent = "";
    /**
     * loadAssets fills it with 20 big-endian ints from the decrypted payload written as decimal
     * strings; each splash paint then passes one entry through decodeChars, so all 20 are
     * transformed after 20 frames.
     */
    private static String[] hashes = new String[20];
    /**
     * Input of verifyBlob: byte 0 must equal versionByte, bytes 1 to 7 enter the key digest, and
     * the rest is RC4 ciphertext whose plaintext carries a SHA-1 check value. loadAssets replaces
     * it with the decrypted payload and then sets it to null.
     */
    private static byte[] encryptedBlob = new byte[]{
            2, -122, -20, 4, 94, -115, -105, -27, 40, -53, -35, 8, -25, -78, 83, -16,
            -60, 2, -42, 93, -69, -96, -19, -35, 87, -108, 121, -67, 101, 121, 5, 66,
            95, 87, 72, 44, 95, -20, 43, 15, -62, 91, 127, 85, -93, 28, -44, -109,
            -106, 62, 28, -15, -87, -43, -75, 77, -125, -107, -10, -58, -22, -44, 91, -92,
            -82, 45, -112, 68, 35, 46, -114, -98, 84, -92, -113, 40, -65, -67, -99, -79,
            124, -115, 47, 45, -37, 89, 8, 30, -49, -32, 61, 66, 112, 118, -39, -62,
            58, 123, 27, 60, -122, -89, 95, -107, -13, 54, 90, -115, -108, 29, -110, 56,
            -89, 98, -64, 64, 55, 120, -86, -107, 30, 23, -110, 12, -126, 34, -25, -86,
            -76, -119, 38, -122, 40, -108, 108, -99, -12, -86, -50, -118, -90, 102, 25, 115,
            -79, 99, 77, 11, 106, -112, 39, -68, -113, 73, -23, -64, -17, 34, -58, -116,
            61, -13, -65, 69, 62, -7, 120, 66, -99, -51, 13, 18, -51, -22, -79, 114,
            -80, -51, -110, 24, -39, 98, -24, 21, -106, -20, 53, -71, 92, -103, 2, -32,
            82, 105, 9, -20, -127, -3, -35, 29, 94, -97, -119, 49, 107, -59, -78, 71,
            -16, 23, -114, -75, 23, -120, 33, 124, 93, -123, -79, 91, 2, 20, -90, -92,
            56, -40, -50, 41, -20, -57, 100, 99, -43, -41, 69, -2, -25, 42, -95, -72,
            -105, -21, -62, 62, 35, 55, 124, 59, 110, -64, -125, -14, 3, -53, 77, 100,
            126, 83, -4, 124, -127, 30, 106, 10, 53, 21, 39, 45, 49, 98, 66, 54,
            17, 30, -91, 58, 34, 97, -9, 15, -106, 51, 49, 124, 103, 72, 123, 6,
            -92, -63, 90, -82, 83, -53, -77, 125, 87, 40, -116, 4, -12, 102, -63, -98,
            20, -121, 76, 52, -81, -45, -114, -64, -95, 112, -71, 107, 97, -61, -4, -8,
            -91, -117, 48, -94, -118, -5, -36, 90, 80, 56, -102, 54, 87, 63, 9, -41,
            -76, 75, 93, 73, -91, 19, 19, 108, -96, -90, 96, 77, 33, 83, -94, 99,
            -113, 115, 42, -126, -32, 29, 61, -120, -78, 97, -119, 29, 92, -88, 109, -106,
            -32, -19, 48, -46, 58, -51, 9, -20, -61, 89, -39, 74, 95, -70, -62, 53,
            -10, -42, -29, -91, -108, -80, 79, 51, 116, 51, -85, -40, -109, -25, 15, 4,
            -128, -98, -48, 52, 94, 107, 61, -94, 108, -121, 104, 118, -1, 46, -8, -95,
            -66, -124, -33, -127, 72, -106, 78, -60, 18, -116, 38, -54, 46, -32, -124, -18,
            -20, 95, -100, -121, 110, 96, 112, -104, 96, -31, -109, -20, 63, 34, -70, 63,
            84, 78, -46, 9, 71, -89, -88, -119, -76, -5, -52, 1, 32, -78, 57, -59,
            41, 123, -58, -112, -69, -60, -124, 51, 108, -105, 77, 21, -40, -38, 103, -61,
            -53, -92
    };
    /**
     * Next hashes entry for the splash paint to transform; it stops advancing at 20.
     */
    private int decodeIndex = 0;
    /**
     * Splash timing for the public constructor: each shown frame adds frameDelay (64 ms) to
     * elapsedTime until it reaches totalTime (2048 ms), which is 32 frames.
     */
    private int frameDelay;
    private long totalTime;
    /**
     * Static so the static checkSeedOne and checkSeedTwo can subtract it.
     */
    private static long elapsedTime;
    private static MIDlet appMidlet;
    private Image splashImage;
    /**
     * Expected first byte of encryptedBlob; verifyBlob rejects any other value.
     */
    private byte versionByte = 2;
    /**
     * RC4 permutation; initRc4 fills it and rc4Crypt advances it together with rc4I and rc4J, so
     * successive rc4Crypt calls continue one keystream.
     */
    private final byte[] rc4State = new byte[256];
    private int rc4I, rc4J;
    /**
     * SHA-1 chaining values and buffer. byteCount grows by 512 per 64-byte block and finishSha1
     * adds 8 per buffered byte, so it holds a bit count; blockLen bytes wait in block until 64 are
     * gathered.
     */
    private int h0, h1, h2, h3, h4;
    private long byteCount;
    private int blockLen;
    private byte[] block;
    private int[] words;
    /**
     * 0 while the splash runs; markLoaded raises it to 1 when the splash ends. now(), openResource
     * and currentScreen return 0 or null before then, and run() and paint use it to choose between
     * splash and portal behaviour.
     */
    private static int loadState = 0;
    //校验值
    private static int seedInt0 = 183730398;
    private static long seedLong0 = 440093326;
    private static int seedInt1 = 3172581;
    private static long seedLong1 = 183730398;
    private static int seedInt2 = 337966546;
    private static long seedLong2 = 1788025160;
    private static int seedInt3 = 19526;
    private static long seedLong3 = -136150828;
    private static int seedInt4 = -2053627989;
    private static long seedLong4 = 183730398;
    private static int seedInt5 = 3169526;
    private static long seedLong5 = -1867857405;
    private static int seedInt6 = -1340965521;
    private static long seedLong6 = -2053627989;
    private static int seedInt7 = 337966546;
    private static long seedLong7 = -1256792633;
    private static int seedInt8 = 3172030;
    private static long seedLong8 = 440093326;
    private static int seedInt9 = 337966546;
    private static long seedLong9 = 1760009450;

    /**
     * Builds the whole portal model up front: tab records, account, rating and promoted-game rows,
     * then the layout. It needs loadState of at least 1, because loadStrings reads the text
     * resource through openResource, which yields null before that. A width or height of 0 means
     * the canvas size.
     */
    private GameCanvas(MIDlet midlet, String gameCode, String gameName, String url, int width, int height, int leftKeyCode, int rightKeyCode) {
        setFullScreenMode(fullScreen);
        this.midlet = midlet;
        this.gameCode = gameCode;
        this.gameName = gameName;
        this.width = width;
        this.height = height;
        if (this.width == 0) {
            this.width = getWidth();
        }
        if (this.height == 0) {
            this.height = getHeight();
        }
        this.leftKey = leftKeyCode;
        this.rightKey = rightKeyCode;
        this.topBanner = loadImage("/live_top.png");
        this.topBanner.getHeight();
        loadStrings();
        // Protocol keys in tab order. They are joined into keytext for requests and mapped back by
        // findTabIndex in handleReply, so their positions fix handleReply's case numbers: 1
        // loadscore, 2 gc, 3 gameuser, 4 to 6 willplay, playedgame, hotgame, 7 plog, 8 cre.
        String[] tabKeysTmp = {"", "loadscore", "gc", "gameuser", "willplay", "playedgame", "hotgame", "plog", "cre"};
        // Every tab starts collapsed, not loaded and not requiring login; tabNames needs at least
        // nine entries.
        for (int i = 0; i < tabs.length; i++) {
            tabs[i] = new Object[]{tabNames[i],
                        tabKeysTmp[i],
                        new Boolean(false),
                        new Boolean(false),
                        new Boolean(false)};
        }
        ((Object[]) tabs[0])[2] = new Boolean(true);
        ((Object[]) tabs[tabs.length - 1])[2] = new Boolean(true);
        ((Object[]) tabs[findTabIndex("plog")])[4] = new Boolean(true);
        ((Object[]) tabs[findTabIndex("playedgame")])[4] = new Boolean(true);
        // tabNames only seeds the titles, so it is released once they are copied into tabs.
        tabNames = null;
        this.lineHeight = fontNormal.getHeight() + 4;
        this.scrollStep = this.lineHeight;
        // Loads the stored user name, password and connection choice before any row is built,
        // since the register link below depends on the user name.
        this.loadCredentials();
        try {
            // Portal supplies the cp code and user agent that every request sends; a failure here
            // leaves them empty and only prints the trace.
            Portal.init(this.midlet);
            this.cpCode = Portal.cpCode;
            this.userAgent = Portal.userAgent;
            this.cpName = this.midlet.getAppProperty("cpname");
            this.cpUrl = this.midlet.getAppProperty("cpurl");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Without both cpname and cpurl application properties the bottom-right link falls back to
        // a fixed portal name and address.
        if (this.cpName == null || this.cpName.equals("") || this.cpUrl == null || this.cpUrl.equals("")) {
            this.cpName = "portal.example";
            this.cpUrl = "http://portal.example/";
        }
        //读取保存的新游戏信息，没有则建立记录库
        boolean missing = false;
        RecordStore store = null;
        try {
            // Reads record 1 as four UTF strings over the bundled defaults. A missing store raises
            // RecordStoreException and marks a first run; the one-byte placeholder record written
            // below fails at the first readUTF with an IOException instead, so the defaults stay
            // and missing stays false.
            ByteArrayInputStream bais = new ByteArrayInputStream(dynamicRecordStore(1, null, "lakooRms"));
            DataInputStream dis = new DataInputStream(bais);
            this.newGameFields[0] = dis.readUTF();
            this.newGameFields[1] = dis.readUTF();
            this.newGameFields[2] = dis.readUTF();
            this.newGameFields[3] = dis.readUTF();
            dis.close();
            bais.close();
        } catch (Exception ex) {
            missing = ex instanceof RecordStoreException;
        }
        // First run: creates the store and three one-byte records so that record 1 exists for the
        // setRecord in handleReply.
        if (missing) {
            try {
                store = RecordStore.openRecordStore("lakooRms", true);
                store.addRecord(new byte[]{0}, 0, 1);
                store.addRecord(new byte[]{0}, 0, 1);
                store.addRecord(new byte[]{0}, 0, 1);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            closeStore(store);
        }
        //用户信息区域
        Vector header = new Vector();
        Vector userRows = new Vector();
        // Header row: the banner at x 23 and the version text 28 pixels past the banner's width,
        // both vertically centred in a 30-pixel white row.
        header.addElement(newImageItem(0, topBanner, 23, 1));
        header.addElement(newTextItem(1, false, "v 1.2.2", topBanner.getWidth() + 28, 2, null, fontNormal, 0xAEAEAE, ""));
        userRows.addElement(newPanelItem(0, header, 30, colorWhite));
        Vector nameRow = new Vector();
        // Input cell: its format ${username} is filled from userName when painted, and its field
        // name userName becomes the TextBox title that commandAction matches to store the typed
        // value. The box is as wide as twelve capital letters.
        Object[] nameInput = newInputItem(3, strings[0], "userName", 5, fontNormal.stringWidth("ABCDEABCDEAB"), fontNormal.getHeight() + 2, colorWhite,
                "${username}", fontNormal, colorDark);
        nameRow.addElement(nameInput);
        userRows.addElement(newPanelItem(0, nameRow, fontNormal.getHeight() + 4, -1));
        this.userNameItem = nameInput;
        Vector passwordRow = new Vector();
        // The x offset lines both input boxes up, since a box starts at x plus the label width
        // plus 2. Example: label widths 40 and 30 give x 15 here, so both boxes start at 47.
        Object[] passwordInput = newInputItem(3, strings[1], "password", 5 + fontNormal.stringWidth(strings[0]) - fontNormal.stringWidth(strings[1]),
                fontNormal.stringWidth("ABCDEABCDEAB"), fontNormal.getHeight() + 2, colorWhite, "${password}", fontNormal, colorDark);
        passwordRow.addElement(passwordInput);
        userRows.addElement(newPanelItem(0, passwordRow, fontNormal.getHeight() + 4, -1));
        this.passwordItem = passwordInput;
        // The register link (REG_ID) appears only when no user name is stored; applyLogin later
        // removes these rows.
        if (userName == null || userName.equals("")) {
            Vector regRow = new Vector();
            regRow.addElement(newTextItem(1, true, strings[2], 5, 1, "REG_ID", fontBold, colorButton, ""));
            userRows.addElement(newPanelItem(0, regRow, lineHeight, -1));
        }
        screens[0] = userRows;
        ((Object[]) tabs[0])[3] = new Boolean(true);
        //各tab的标题行
        for (int i = 1; i < tabs.length - 1; i++) {
            // Tabs 1 to 7 start with a TITLE row, the focus target that loads or expands the tab,
            // then two 1-pixel separator rows that share one cell Vector. The list builders keep
            // exactly these first three rows and replace the rest, and a collapsed tab paints only
            // its first two.
            Vector titleRow = new Vector();
            Vector rows = new Vector();
            titleRow.addElement(newTextItem(1, true, ((Object[]) tabs[i])[0].toString(), 5, 1, "TITLE", fontSmall, colorDark, ""));
            rows.addElement(newPanelItem(i, titleRow, lineHeight, colorMuted));
            Vector lineRow = new Vector();
            lineRow.addElement(newRectItem(2, this.width, 1, colorPanel));
            rows.addElement(newPanelItem(i, lineRow, 1, colorPanel));
            rows.addElement(newPanelItem(i, lineRow, 1, colorPanel));
            screens[i] = rows;
        }
        // The promoted-game title is not focusable and paints white on the button colour; its tab
        // stays expanded.
        Vector restTitle = new Vector();
        Vector restRows = new Vector();
        restTitle.addElement(newTextItem(1, false, ((Object[]) tabs[tabs.length - 1])[0].toString(), 5, 1, null, fontSmall, colorWhite, ""));
        restRows.addElement(newPanelItem(tabs.length - 1, restTitle, lineHeight, colorButton));
        screens[tabs.length - 1] = restRows;
        //评分区域
        int scoreTab = findTabIndex("loadscore");
        // Adds rows 3 to 7 of the rating tab: row 3 holds placeholder text that buildScoreBar
        // replaces with the star bar, row 4 stays 0 pixels high until the count label must wrap
        // into it, then a separator, the vote links and a 2-pixel bottom.
        Vector scoreRows = (Vector) screens[scoreTab];
        Vector emptyRow = new Vector();
        emptyRow.addElement(newTextItem(1, false, strings[3], 5, 1, null, fontNormal, colorDark, ""));
        scoreRows.addElement(newPanelItem(scoreTab, emptyRow, lineHeight, colorHighlight));
        Vector typeRow = new Vector();
        typeRow.addElement(newTextItem(1, false, "", 5, 1, null, fontNormal, colorDark, ""));
        scoreRows.addElement(newPanelItem(scoreTab, typeRow, 0, colorHighlight));
        Vector lineRow = new Vector();
        lineRow.addElement(newRectItem(2, this.width, 1, colorPanel));
        scoreRows.addElement(newPanelItem(scoreTab, lineRow, 1, colorPanel));
        Vector pollRow = new Vector();
        int x = 5;
        // Vote links run from 5 down to 1, each named poll:n for processState case 2. With
        // 30-pixel labels, x takes 5, 39, 73, 107 and 141, the label width plus 4 apart.
        for (int i = 5; i > 0; i--) {
            pollRow.addElement(newTextItem(1, true, i + strings[4], x, 1, "poll:" + i, fontBold, colorButton, ""));
            x = x + fontBold.stringWidth(i + strings[4]) + 4;
        }
        scoreRows.addElement(newPanelItem(scoreTab, pollRow, lineHeight, colorHighlight));
        Vector bottomRow = new Vector();
        bottomRow.addElement(newRectItem(2, this.width, 2, colorPanel));
        scoreRows.addElement(newPanelItem(scoreTab, bottomRow, 2, colorPanel));
        // buildRestItems runs last because it reads newGameFields, which may just have been
        // replaced from the record store.
        computeLayout();
        buildRestItems();
    }

    /**
     * Sizes the soft-key window. Zoomed, it fills the screen less a 2-pixel margin and a row above
     * and below. Otherwise width shrinks by 80, 60 or 20 pixels for screens wider than, equal to
     * or narrower than 240, and height loses 4 rows on screens up to 208 high, else 6 rows.
     * Example: 240 by 320 with lineHeight 20 gives 180 by 200 at x 30, y 60.
     */
    private void computeLayout() {
        // Any layout change restarts the window content at its top-left scroll position.
        contentY = 0;
        contentX = 0;
        if (this.zoomed) {
            this.listAreaWidth = this.width - 4;
            this.listAreaHeight = this.height - (this.lineHeight << 1) - 6;
            this.listY = this.lineHeight + 3;
            this.listX = 2;
            return;
        }
        if (this.width > 240) {
            this.listAreaWidth = this.width - 80;
        } else if (this.width == 240) {
            this.listAreaWidth = this.width - 60;
        } else {
            this.listAreaWidth = this.width - 20;
        }
        if (this.height <= 208) {
            this.listAreaHeight = this.height - (this.lineHeight << 2);
            this.listY = this.lineHeight << 1;
        } else {
            this.listAreaHeight = this.height - this.lineHeight * 6;
            this.listY = this.lineHeight * 3;
        }
        // rowsPerPage truncates and the height is snapped to whole rows: 200 / 20 gives 10 rows
        // and 200 pixels, while 136 / 18 gives 7 rows and 126 pixels.
        this.rowsPerPage = this.listAreaHeight / this.lineHeight;
        this.listAreaHeight = this.rowsPerPage * this.lineHeight;
        this.listX = (this.width - this.listAreaWidth) / 2;
    }

    /**
     * Runs selectTab only when focus sits in the tab whose data just arrived, so a tab the user
     * fired on expands once its rows are built; replies for other tabs leave expansion untouched.
     */
    private void refreshTab(int tabIndex) {
        if (this.selectedItem != null && Integer.parseInt(this.selectedItem[4].toString()) == tabIndex) {
            selectTab(tabIndex);
        }
    }

    private void buildRestItems() {
        Vector body = (Vector) this.screens[this.tabs.length - 1];
        while (body.size() > 1) {
            body.removeElementAt(1);
        }
        Vector infoRow = new Vector();
        if (gameImage != null) {
            infoRow.addElement(newImageItem(0, gameImage, 5, 2));
            body.addElement(newPanelItem(this.tabs.length - 1, infoRow, gameImage.getHeight() + 2, -1));
        } else {
            infoRow.addElement(newTextItem(1, true, strings[46], 5, 1, "REST_CRE", fontBold, colorButton, ""));
            body.addElement(newPanelItem(this.tabs.length - 1, infoRow, this.lineHeight, -1));
        }
        infoRow = new Vector();
        infoRow.addElement(newTextItem(1, true, newGameFields[1], 5, 1, newGameFields[2], fontBold, colorButton, ""));
        body.addElement(newPanelItem(this.tabs.length - 1, infoRow, this.lineHeight, -1));
        // The description is wrapped to the screen width less 4 and each line gets its own
        // lineHeight row.
        String[] lines = wrapText(newGameFields[3], fontNormal, this.width - 4);
        for (int lineIndex = 0; lineIndex < lines.length; lineIndex++) {
            infoRow = new Vector();
            infoRow.addElement(newTextItem(1, false, lines[lineIndex], 5, 1, null, fontNormal, colorDark, ""));
            body.addElement(newPanelItem(this.tabs.length - 1, infoRow, this.lineHeight, -1));
        }
        infoRow = new Vector();
        infoRow.addElement(newTextItem(1, true, strings[5], 5, 1, newGameFields[2], fontBold, colorButton, ""));
        body.addElement(newPanelItem(this.tabs.length - 1, infoRow, this.lineHeight, -1));
    }

    /**
     * Turns the loadscore reply into a row of stars with a count. Each record's score and count
     * overwrite the previous ones, so the last record wins; the literal body null leaves the
     * placeholder row. Any exception, such as a score that is not a number, only prints a trace
     * and leaves the tab unloaded.
     */
    private void buildScoreBar(int tabIndex, String responseBody,
                               int responseCode, String responseMessage) {
        try {
            Vector body = (Vector) this.screens[findTabIndex("loadscore")];
            // Row 3 of the rating tab, the placeholder row created in the constructor; its cells
            // are replaced by label, star image and count.
            Vector loadscoreRow = (Vector) ((Object[]) body.elementAt(3))[1];
            if (responseCode >= 0) {
                if (!responseBody.equals("null")) {
                    RecordList list = new RecordList(responseBody);
                    String score = "";
                    String type = "";
                    int fractionWidth = 0;
                    while (loadscoreRow.size() > 0) {
                        loadscoreRow.removeElementAt(0);
                    }
                    for (int i = 0; i < list.size(); i++) {
                        Record record = (Record) list.elementAt(i);
                        score = record.get("score");
                        type = record.get("count");
                    }
                    String scoreType = "\uff08" + type + this.strings[7] + "\uff09";
                    int value;
                    // The decimal part sets a partial star width out of 15 pixels: 3.5 gives value
                    // 3, text 50 (the appended 0 turns one digit into hundredths) and 50 * 15 /
                    // 100 = 7 pixels; 3.25 keeps 25 and gives 3.
                    if (score.indexOf(".") > 0) {
                        value = Integer.parseInt(score.substring(0, score.indexOf(".")));
                        String strLeft = score.substring(score.indexOf(".") + 1, score.length()) + "0";
                        if (strLeft.length() > 2) {
                            strLeft = strLeft.substring(0, 2);
                        }
                        fractionWidth = Integer.parseInt(strLeft) * 15 / 100;
                    } else {
                        value = Integer.parseInt(score);
                    }
                    //星形评分图
                    Image barImage = Image.createImage(value * 13 + fractionWidth + (value << 1), 14);
                    // Each whole star takes 13 pixels plus a 2-pixel gap. For 3.5 the image is
                    // 3*13 + 7 + 6 = 52 pixels wide and 14 high.
                    Graphics g = barImage.getGraphics();
                    g.setColor(this.colorHighlight);
                    g.fillRect(0, 0, barImage.getWidth(), barImage.getHeight());
                    // value + 1 triangles are drawn 15 pixels apart; drawing into the image clips
                    // the last one at its edge, which shows the fraction. For 3.5 the fourth star
                    // starts at 45 and is cut at 52; for a whole 4 it starts at 60, outside the
                    // image.
                    for (int i = 0; i < value + 1; i++) {
                        g.setColor(0xFFFF66);
                        g.fillTriangle(7 + i * 13 + (i << 1), 0, 0 + i * 13 + (i << 1), 13, 13 + i * 13 + (i << 1), 13);
                        g.setColor(0x999900);
                        g.drawLine(7 + i * 13 + (i << 1), 0, 0 + i * 13 + (i << 1), 13);
                        g.drawLine(7 + i * 13 + (i << 1), 0, 13 + i * 13 + (i << 1), 13);
                        g.drawLine(0 + i * 13 + (i << 1), 13, 13 + i * 13 + (i << 1), 13);
                    }
                    loadscoreRow.addElement(newTextItem(1, false, strings[6], 5, 1, "", fontNormal, colorDark, ""));
                    int scoreSum = 5 + fontNormal.stringWidth(strings[6]);
                    loadscoreRow.addElement(newImageItem(0, barImage, scoreSum, 1));
                    int typeVary = scoreSum + (barImage.getWidth() + 3);
                    // The count label follows the bar only if it fits before width - 8; otherwise
                    // it goes into row 4, whose height is raised from 0 to lineHeight.
                    if (width - 8 - typeVary >= fontNormal.stringWidth(scoreType)) {
                        loadscoreRow.addElement(newTextItem(1, false, scoreType, typeVary, 1, "", fontNormal, colorDark, ""));
                    } else {
                        //放不下时显示在下一行
                        Vector temp = (Vector) ((Object[]) body.elementAt(4))[1];
                        ((Object[]) temp.elementAt(0))[2] = scoreType;
                        ((Object[]) body.elementAt(4))[2] = lineHeight + "";
                    }
                }
                // 998 is the doscore section from submitting a vote, which gets a confirmation
                // message.
                if (tabIndex == 998) {
                    this.showOverlay(this.strings[8], 1);
                }
                refreshTab(tabIndex);
            } else {
                this.showOverlay(responseMessage, 1);
            }
            if (tabIndex == 998) {
                refreshTab(tabIndex);
            }
            ((Object[]) this.tabs[findTabIndex("loadscore")])[3] = new Boolean(true);     //加载完毕
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Fills a list tab (4 to 6) with one link row per record, named MSGBOX= plus the record's
     * code, each followed by a 1-pixel separator. The literal null body shows strings[3], a
     * negative code shows the server's message instead. Code -777 rebuilds the rows but leaves the
     * tab unloaded and its expansion alone.
     */
    private void buildMessageList(int tabIndex, String responseBody,
                                  int responseCode, String responseMessage) {
        try {
            Vector messageBody = (Vector) this.screens[tabIndex];
            // Keeps the title and two separator rows created in the constructor.
            while (messageBody.size() > 3) {
                messageBody.removeElementAt(3);
            }
            if (responseCode >= 0) {
                if (!responseBody.equals("null")) {
                    RecordList list = new RecordList(responseBody);
                    for (int i = 0; i < list.size(); i++) {
                        Record record = (Record) list.elementAt(i);
                        Vector item = new Vector();
                        item.addElement(newTextItem(1, true, record.get("title"), this.fontBold.stringWidth("\u706b") + 5, 1, "MSGBOX=" + record.get("code"), fontBold, colorButton, ""));
                        messageBody.addElement(newPanelItem(tabIndex, item, this.lineHeight, colorHighlight));
                        item = new Vector();
                        item.addElement(newRectItem(2, this.width, 1, this.colorPanel));
                        messageBody.addElement(newPanelItem(tabIndex, item, 1, this.colorPanel));
                    }
                } else {
                    Vector item = new Vector();
                    item.addElement(newTextItem(1, false, strings[3], this.fontNormal.stringWidth("\u706b") + 5, 1, "", fontNormal, colorDark, ""));
                    messageBody.addElement(newPanelItem(tabIndex, item, this.lineHeight, colorHighlight));
                }
            } else {
                Vector item = new Vector();
                item.addElement(newTextItem(1, false, responseMessage, this.fontNormal.stringWidth("\u706b") + 5, 1, "", fontNormal, colorDark, ""));
                messageBody.addElement(newPanelItem(tabIndex, item, this.lineHeight, colorHighlight));
            }
            if (responseCode != -777) {
                refreshTab(tabIndex);
                ((Object[]) this.tabs[tabIndex])[3] = new Boolean(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles the gc section in two ways. In state 12 it fills the soft-key window with the
     * comment thread, each entry [#floor]name: content plus a 2-pixel spacer, offering reply
     * (state 13) on the left key. Otherwise it rebuilds the comment tab: one GETPL= link per
     * comment, then a row with the post link and page links.
     */
    private void buildPostList(int tabIndex, String responseBody,
                               int responseCode, String responseMessage) {
        if (this.state == 12) {               //查看评论详情
            if (responseCode >= 0) {
                if (!responseBody.equals("null")) {
                    try {
                        RecordList dataArray = new RecordList(responseBody);
                        messageItems = new Vector();
                        for (int i = 0; i < dataArray.size(); i++) {
                            StringBuffer dataBuffer = new StringBuffer();
                            Record dataArrayWrap = (Record) dataArray.elementAt(i);
                            String name = dataArrayWrap.get("uname");
                            // Nameless posters show as strings[55].
                            if (name == null || name.equals("")) {
                                name = this.strings[55];
                            }
                            if (!dataArrayWrap.get("floorNum").equals("")) {
                                dataBuffer.append("[#" + dataArrayWrap.get("floorNum") + "]");
                            }
                            dataBuffer.append(name + "\uff1a" + dataArrayWrap.get("content"));
                            messageItems.addElement(newMessageItem(1, dataBuffer.toString(), colorDark));
                            messageItems.addElement(newMessageItem(2, "2", this.colorHighlight));
                        }
                        // Left key doing 13 runs processState case 13, the reply box; the right
                        // key just closes the window.
                        softKeys = newSoftKeys(strings[51], strings[32], "doing", "cancel", "13", "", strings[52]);
                        return;
                    } catch (Exception e) {
                        this.showOverlay(strings[26], 1);
                        return;
                    }
                }
                this.showOverlay(strings[50], 1);
                return;
            }
            this.showOverlay(responseMessage, 1);
            return;
        }
        try {
            Vector messageBody = (Vector) this.screens[tabIndex];
            while (messageBody.size() > 3) {
                messageBody.removeElementAt(3);
            }
            int totalNum = 0;
            if (responseCode >= 0 && !responseBody.equals("null")) {
                RecordList dataArray = new RecordList(responseBody);
                for (int i = 0; i < dataArray.size(); i++) {
                    Record dataArrayWrap = (Record) dataArray.elementAt(i);
                    // Every record carries the total comment count; the last one read sets the
                    // page count.
                    totalNum = Integer.parseInt(dataArrayWrap.get("total"));
                    Vector item = new Vector();
                    String temp = dataArrayWrap.get("content");
                    //过长时截断并加省略号
                    if (this.fontBold.stringWidth(temp) + this.fontBold.stringWidth("\u706b") + 5 > this.width) {
                        // A comment wider than the row is rebuilt character by character until the
                        // text, an indent and two ellipsis characters would reach the width, then
                        // one ellipsis is appended.
                        int total = this.fontBold.stringWidth("\u706b\u2026\u2026") + 5;
                        StringBuffer temp0 = new StringBuffer();
                        int j0 = 0;
                        while (i <= temp.length() && total + fontBold.stringWidth(temp0.toString()) < width) {
                            temp0.append(temp.substring(j0, j0 + 1));
                            j0++;
                        }
                        temp0.append("\u2026");
                        temp = temp0.toString();
                    }
                    item.addElement(newTextItem(1, true, temp, this.fontBold.stringWidth("\u706b") + 5, 1, "GETPL=" + dataArrayWrap.get("id"), fontBold, colorButton, ""));
                    messageBody.addElement(newPanelItem(tabIndex, item, this.lineHeight, colorHighlight));
                    item = new Vector();
                    item.addElement(newRectItem(2, this.width, 1, this.colorPanel));
                    messageBody.addElement(newPanelItem(tabIndex, item, 1, this.colorPanel));
                }
            }
            if (this.sendItem == null) {
                this.sendItem = newTextItem(1, true, strings[49], this.fontBold.stringWidth("\u706b") + 5, 1, "sendPL", fontBold, colorDark, "");
            }
            Vector item = new Vector();
            item.addElement(this.sendItem);
            int x = this.fontBold.stringWidth("\u706b" + strings[49]) + 5 + 3;
            // Five comments per page, rounded up: a total of 12 gives 3 links [1] [2] [3] named
            // plPage=0, plPage=5 and plPage=10; links stop before one would reach the screen's
            // right edge.
            int numberOfPages = totalNum / 5;
            if (totalNum % 5 > 0) {
                numberOfPages++;
            }
            if (numberOfPages > 0) {
                for (int i = 0; i < numberOfPages; i++) {
                    String temp = "[" + (i + 1) + "]";
                    if (x + this.fontBold.stringWidth(temp) + 3 >= this.width) {
                        break;
                    }
                    item.addElement(newTextItem(1, true, temp, x, 1, "plPage=" + (i * 5), fontBold, colorDark, ""));
                    x += this.fontBold.stringWidth(temp) + 5;
                }
            }
            messageBody.addElement(newPanelItem(tabIndex, item, this.lineHeight, colorPanel));
            // After a reply, post or page request focus returns to the post link; the tab's loaded
            // flag and expansion are left as they were.
            if (this.state == 13 || this.state == 14 || this.state == 15) {
                this.selectedItem = newPanelItem(9999, this.sendItem, 0, 0, tabIndex);
                return;
            }
            refreshTab(tabIndex);
            ((Object[]) this.tabs[tabIndex])[3] = new Boolean(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the promoted-game section into a Hashtable with keys newGameName, newGameInfo,
     * newGameLink and imgSize. Only the last record survives; the literal null, an empty list or a
     * parse error gives null.
     */
    private static Hashtable parseNewGame(String result) {
        Hashtable gameInfo = null;
        try {
            if (!result.equals("null")) {
                RecordList list = new RecordList(result);
                for (int i = 0; i < list.size(); i++) {
                    gameInfo = new Hashtable();
                    Record gameData = (Record) list.elementAt(i);
                    gameInfo.put("newGameName", gameData.get("title"));
                    gameInfo.put("newGameInfo", gameData.get("context"));
                    gameInfo.put("newGameLink", gameData.get("url"));
                    gameInfo.put("imgSize", gameData.get("size"));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return gameInfo;
    }

    /**
     * Rebuilds the gameuser tab as plain, non-focusable name rows with separators, otherwise
     * following buildMessageList's handling of null, negative codes and -777.
     */
    private void buildNameList(int tabIndex, String responseBody,
                               int responseCode, String responseMessage) {
        try {
            Vector messageBody = (Vector) this.screens[tabIndex];
            while (messageBody.size() > 3) {
                messageBody.removeElementAt(3);
            }
            if (responseCode >= 0) {
                if (!responseBody.equals("null")) {
                    RecordList dataArray = new RecordList(responseBody);
                    for (int i = 0; i < dataArray.size(); i++) {
                        Record dataArrayWrap = (Record) dataArray.elementAt(i);
                        Vector item = new Vector();
                        item.addElement(newTextItem(1, false, dataArrayWrap.get("name"), this.fontBold.stringWidth("\u706b") + 5, 1, null, fontNormal, colorDark, ""));
                        messageBody.addElement(newPanelItem(4, item, this.lineHeight, colorHighlight));
                        item = new Vector();
                        item.addElement(newRectItem(2, this.width, 1, this.colorPanel));
                        messageBody.addElement(newPanelItem(4, item, 1, this.colorPanel));
                    }
                } else {
                    Vector item = new Vector();
                    item.addElement(newTextItem(1, false, this.strings[3], this.fontNormal.stringWidth("\u706b") + 5, 1, "", fontNormal, colorDark, ""));
                    messageBody.addElement(newPanelItem(tabIndex, item, this.lineHeight, colorHighlight));
                }
            } else {
                Vector item = new Vector();
                item.addElement(newTextItem(1, false, responseMessage, 5, 1, "", fontNormal, colorDark, ""));
                messageBody.addElement(newPanelItem(tabIndex, item, this.lineHeight, colorHighlight));
            }
            if (responseCode != -777) {
                refreshTab(tabIndex);
                ((Object[]) this.tabs[tabIndex])[3] = new Boolean(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void buildDescList(int tabIndex, String responseBody,
                               int responseCode, String responseMessage) {
        try {
            Vector messageBody = (Vector) this.screens[tabIndex];
            while (messageBody.size() > 3) {
                messageBody.removeElementAt(3);
            }
            if (responseCode >= 0) {
                if (!responseBody.equals("null")) {
                    RecordList dataArray = new RecordList(responseBody);
                    for (int i = 0; i < dataArray.size(); i++) {
                        Record dataArrayWrap = (Record) dataArray.elementAt(i);
                        String title = dataArrayWrap.get("title");
                        String href = dataArrayWrap.get("desc");
                        Vector item = new Vector();
                        if (href != null && !href.equals("")) {
                            if (href.indexOf("http://") == 0) {
                                item.addElement(newTextItem(1, true, title, 5, 1, href, fontBold, colorButton, href));
                            } else {
                                item.addElement(newTextItem(1, true, title, 5, 1, "OST", fontBold, colorButton, href));
                            }
                        } else {
                            item.addElement(newTextItem(1, false, title, 5, 1, null, fontNormal, colorDark, ""));
                            item.addElement(newTextItem(1, true, strings[45], this.fontNormal.stringWidth(title) + 8, 1, "REST", fontBold, colorButton, ""));
                        }
                        messageBody.addElement(newPanelItem(tabIndex, item, this.lineHeight, colorHighlight));
                        item = new Vector();
                        item.addElement(newRectItem(2, this.width, 1, this.colorPanel));
                        messageBody.addElement(newPanelItem(tabIndex, item, 1, this.colorPanel));
                    }
                } else {
                    Vector item = new Vector();
                    item.addElement(newTextItem(1, false, this.strings[3], this.fontNormal.stringWidth("\u706b") + 5, 1, "", fontNormal, colorDark, ""));
                    messageBody.addElement(newPanelItem(tabIndex, item, this.lineHeight, colorHighlight));
                }
            } else {
                Vector item = new Vector();
                item.addElement(newTextItem(1, false, responseMessage, this.fontNormal.stringWidth("\u706b") + 5, 1, "", fontNormal, colorDark, ""));
                messageBody.addElement(newPanelItem(tabIndex, item, this.lineHeight, colorHighlight));
            }
            if (responseCode != -777) {
                if (this.state != 9) {
                    refreshTab(tabIndex);
                } else {
                    this.nextItem = null;
                }
                ((Object[]) this.tabs[tabIndex])[3] = new Boolean(true);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Processes the userinfo section. The last record's key and uid become sessionKey and userId.
     * With a key, the account rows after the header are replaced by the user name and a masked
     * password with a SHOW_PSW toggle, and the account is saved through Portal; without a key
     * strings[13] is shown, and a negative code shows the server message.
     */
    private void applyLogin(String responseBody,
                            int responseCode, String responseMessage) {
        try {
            if (responseCode >= 0) {
                RecordList dataArray = new RecordList(responseBody);
                for (int i = 0; i < dataArray.size(); i++) {
                    Record serverResponseParser = (Record) dataArray.elementAt(i);
                    this.sessionKey = serverResponseParser.get("key");
                    this.userId = serverResponseParser.get("uid");
                }
                if (this.sessionKey != null && !this.sessionKey.equals("")) {
                    Vector accountRows = (Vector) this.screens[0];
                    // Drops the input fields and register link, so userNameItem and passwordItem
                    // are no longer painted.
                    while (accountRows.size() > 1) {
                        accountRows.removeElementAt(1);
                    }
                    //登录成功后显示用户名与隐藏的密码
                    Vector infoRow = new Vector();
                    infoRow.addElement(newTextItem(1, false, this.strings[0] + this.userName, 5, 1, null, fontNormal, colorDark, ""));
                    accountRows.addElement(newPanelItem(0, infoRow, this.lineHeight, -1));
                    infoRow = new Vector();
                    infoRow.addElement(newTextItem(1, false, this.strings[1] + "******", 5, 1, null, fontNormal, colorDark, ""));
                    infoRow.addElement(newTextItem(1, true, this.strings[11], 8 + this.fontNormal.stringWidth(this.strings[1] + this.password), 1, "SHOW_PSW", fontBold, colorButton, ""));
                    accountRows.addElement(newPanelItem(0, infoRow, this.lineHeight, -1));
                    Portal.saveAccount(userName, password, retryFlag);
                    return;
                }
                this.showOverlay(this.strings[13], 1);
                return;
            }
            this.showOverlay(responseMessage, 1);
        } catch (Exception ex1) {
            ex1.printStackTrace();
        }
    }

    /**
     * Moves the expanded tab. A different, expanded middle tab is collapsed and recoloured first;
     * the new middle tab then toggles open or shut, with white text on the button colour when
     * open. scrollY returns to 0, or scrolls up when the tab row is low on screen, and the
     * selection index is set to 9999 so the next paint renumbers it.
     */
    private void selectTab(int newSelectedTab) {
        //收起之前展开的tab
        if (((Boolean) ((Object[]) tabs[selectedTab])[2]).booleanValue() && newSelectedTab != selectedTab && selectedTab != 0 && selectedTab != tabs.length - 1) {
            Vector unselectTabRow = (Vector) this.screens[this.selectedTab];
            Vector unselectTabRowData = (Vector) ((Object[]) unselectTabRow.elementAt(0))[1];
            ((Object[]) unselectTabRowData.elementAt(0))[7] = colorDark + "";
            ((Object[]) unselectTabRow.elementAt(0))[3] = this.colorMuted + "";
            boolean downState = ((Boolean) ((Object[]) tabs[selectedTab])[2]).booleanValue();
            ((Object[]) tabs[selectedTab])[2] = new Boolean(!downState);
        }
        this.selectedTab = newSelectedTab;
        if (this.selectedTab != 0 && this.selectedTab != tabs.length - 1) {
            boolean down = ((Boolean) ((Object[]) tabs[selectedTab])[2]).booleanValue();
            ((Object[]) tabs[selectedTab])[2] = new Boolean(!down);
            Vector selectedTabRow = (Vector) this.screens[this.selectedTab];
            Vector selectedTabRowData = (Vector) ((Object[]) selectedTabRow.elementAt(0))[1];
            if (((Boolean) ((Object[]) tabs[this.selectedTab])[2]).booleanValue()) {
                ((Object[]) selectedTabRowData.elementAt(0))[7] = this.colorWhite + "";
                ((Object[]) selectedTabRow.elementAt(0))[3] = colorButton + "";
            } else {
                ((Object[]) selectedTabRowData.elementAt(0))[7] = colorDark + "";
                ((Object[]) selectedTabRow.elementAt(0))[3] = this.colorMuted + "";
            }
        }
        this.scrollY = 0;
        // Estimated tab row position against the screen less four rows. Example: height 208,
        // lineHeight 20, banner 30: tab 4 gives 3*20 + 30 + 40 = 130 > 128, so lines = 208 / 20 /
        // 2 = 5, raised to the even 6, and scrollY = -120.
        if ((this.selectedTab - 1) * this.lineHeight + topBanner.getHeight() + (this.lineHeight << 1) > this.height - (this.lineHeight << 2)) {
            //超过屏幕一半时向上滚动
            int lines = this.height / this.lineHeight / 2;
            if (lines % 2 > 0) {
                lines++;
            }
            this.scrollY = -this.lineHeight * lines;
        }
        // 9999 is an index no cell gets; handleAction rewrites it when paint reaches the same
        // cell, so neighbour lookup uses the fresh paint order.
        if (this.selectedItem != null) {
            this.selectedItem[0] = "9999";
        }
    }

    /**
     * Focus record [index, cell, y, height, tab]; the type argument becomes the paint-order index,
     * and all numbers are stored as strings.
     */
    private static Object[] newPanelItem(int type, Object[] data, int height, int bgcolor, int x) {
        return new Object[]{"" + type, data, "" + height, "" + bgcolor, "" + x};
    }

    /**
     * Row record [tab, cells, height, background] as kept in screens.
     */
    private static Object[] newPanelItem(int type, Vector data, int height, int bgcolor) {
        return new Object[]{"" + type, data, "" + height, "" + bgcolor};
    }

    /**
     * Image cell [0, focusable false, image, x, align, null]; it is stored as type 0 and is not
     * focusable.
     */
    private static Object[] newImageItem(int type, Image image, int x, int align) {
        return new Object[]{"" + 0, new Boolean(false), image, "" + x, "" + align, null};
    }

    /**
     * Input cell [3, focusable, label, field name, x, width, height, field colour, align 1,
     * format, font, text colour]; the field name doubles as the TextBox title.
     */
    private static Object[] newInputItem(int type, String label, String fieldName, int x, int fieldWidth, int fieldHeight, int fieldColor, String format, Font inputFont, int inputColor) {
        return new Object[]{"" + 3, new Boolean(true), label, fieldName, "" + x, "" + fieldWidth, "" + fieldHeight, "" + fieldColor, "" + 1, format, inputFont, "" + inputColor};
    }

    /**
     * Text cell [1, focusable, text, x, align, action name, font, colour, extra]; handleAction
     * dispatches on the action name, and OST links show extra.
     */
    private static Object[] newTextItem(int type, boolean selected, String text, int left, int align, String name, Font font, int color, String extra) {
        return new Object[]{"" + 1, new Boolean(selected), text, "" + left, "" + align, name, font, "" + color, extra};
    }

    /**
     * Filled rectangle cell [2, x 0, width, height, colour], drawn at the row's top.
     */
    private static Object newRectItem(int type, int width, int height, int color) {
        return new Object[]{"" + 2, "" + 0, "" + width, "" + height, "" + color};
    }

    /**
     * Thread body with two modes chosen by loadState. Before loading it runs the splash until
     * elapsedTime reaches totalTime, raises loadState and hands over through notifyExit.
     * Afterwards it repaints and runs processState about every 33 ms while running, then restores
     * the screen passed to launch.
     */
    public final void run() {
        if (loadState < 1) {
            //启动画面
            while (elapsedTime < totalTime) {
                // Time advances only on frames drawn while the canvas is shown, by frameDelay each
                // however long the frame took; a frame faster than frameDelay sleeps the
                // remainder. With 64 and 2048 that is 32 frames.
                if (isShown()) {
                    long tickStartTime = System.currentTimeMillis();
                    tick();
                    repaint();
                    serviceRepaints();
                    int usedTime = (int) (System.currentTimeMillis() - tickStartTime);
                    if (usedTime < frameDelay) {
                        try {
                            Thread.sleep(frameDelay - usedTime);
                        } catch (Exception ex) {
                        }
                        elapsedTime += frameDelay;
                        continue;
                    }
                    elapsedTime += frameDelay;
                }
            }
            // loadState rises before notifyExit, so whatever runs from there already sees real
            // values from now(), openResource and currentScreen.
            markLoaded();
            try {
                notifyExit();
            } catch (Exception ex) {
            }
            return;
        }
        // Portal loop: paint, which also applies focus moves, is serviced before processState, so
        // a state set during paint is acted on in the same pass.
        while (running) {
            repaint();
            serviceRepaints();
            processState();
            sleepMillis(33L);
        }
        // launch stored returnScreen; leaving the loop hands the display back to it.
        display.setCurrent(returnScreen);
    }

    /**
     * Runs one pending request on the worker thread. Cases can block on the network or on a
     * TextBox through showModal, during which key input is ignored because state stays non-zero.
     * Every path leaves state at 0.
     */
    private void processState() {
        switch (this.state) {
            case 1: {                      //获取列表内容
                // The fired cell's text is matched against tab titles to learn which tab's login
                // rule applies; no match leaves tab 0.
                String itemType = ((Object[]) this.selectedItem[1])[2].toString();
                int tabTypeIndex = 0;
                for (int i = 0; i < this.tabs.length; i++) {
                    if (itemType.equals(((Object[]) this.tabs[i])[0].toString())) {
                        tabTypeIndex = i;
                        break;
                    }
                }
                // Login-only tabs first demand a user name, then a password, moving focus to the
                // missing field; other tabs fetch the full set when both are present and the
                // public set otherwise.
                boolean needsLogin = ((Boolean) ((Object[]) tabs[tabTypeIndex])[4]).booleanValue();
                Vector sendFields = new Vector();
                if (needsLogin) {
                    if (userName != null && !userName.equals("")) {
                        if (password != null && !password.equals("")) {
                            sendFields = collectTabNames(true);
                        } else {
                            this.showOverlay(this.strings[15], 1);
                            // Focus jumps to the password field; the 9999 index is renumbered by
                            // the next paint.
                            selectedItem = newPanelItem(9999, this.passwordItem, 0, 0, 0);
                            this.scrollY = 0;
                        }
                    } else {
                        this.showOverlay(this.strings[14], 1);
                        selectedItem = newPanelItem(9999, this.userNameItem, 0, 0, 0);
                        this.scrollY = 0;
                    }
                } else if ((userName != null && !userName.equals("")) && (password != null && !password.equals(""))) {
                    sendFields = collectTabNames(true);
                } else {
                    sendFields = collectTabNames(false);
                }
                if (sendFields.size() > 0) {
                    sendRequest(sendFields);
                }
                break;
            }
            case 2: {                      //提交评分
                // Voting requires stored credentials. Without a session key the request adds
                // userinfo, gameuser, playedgame and plog before doscore, so login and vote share
                // one round trip.
                if (this.userName != null && !this.userName.equals("")) {
                    if (this.password != null && !this.password.equals("")) {
                        StringBuffer postBuffer = new StringBuffer();
                        String keytext = "";
                        if (this.userName != null && !this.userName.equals("")) {
                            if (this.sessionKey != null && !this.sessionKey.equals("")) {
                                postBuffer.append("key=" + this.sessionKey);
                            } else {
                                postBuffer.append("u=" + HttpRequest.urlEncode(this.userName));
                                postBuffer.append("&p=" + HttpRequest.urlEncode(this.password));
                                keytext = "userinfo:gameuser:playedgame:plog:";
                            }
                        }
                        postBuffer.append("&gameCode=" + this.gameCode);
                        postBuffer.append("&keytext=" + keytext + "doscore");
                        // The vote link's name poll:n yields n: poll:4 becomes score=4.
                        String temp0 = ((Object[]) this.selectedItem[1])[5].toString();
                        if (temp0.indexOf("poll:") != -1) {
                            temp0 = temp0.substring(5, temp0.length());
                        }
                        postBuffer.append("&score=" + temp0);
                        Hashtable serverResponse = this.postWithRetry(serverUrl, postBuffer.toString(), "POST");
                        int r = Integer.parseInt(serverResponse.get("code").toString());
                        if (r == 0) {
                            this.handleReply((byte[]) serverResponse.get("data"));
                        } else {
                            this.showOverlay(this.strings[25] + "(" + r + ")", 1);
                        }
                        this.state = 0;
                        break;
                    }
                    this.showOverlay(this.strings[15], 1);
                    this.selectedItem = newPanelItem(9999, this.passwordItem, 0, 0, 0);
                    this.scrollY = 0;
                    break;
                }
                this.showOverlay(this.strings[14], 1);
                this.selectedItem = newPanelItem(9999, this.userNameItem, 0, 0, 0);
                this.scrollY = 0;
                break;
            }
            case 4: {                      //输入框
                // inputBox was prepared by handleAction for an input cell; this blocks until the
                // TextBox is confirmed or cancelled.
                if (this.inputBox != null) {
                    this.showModal(this.inputBox);
                }
                break;
            }
            case 5: {                      //打开链接
                try {
                    // platformRequest returning true means the MIDlet must exit before the request
                    // is served, so it destroys itself and stops the loop.
                    boolean downloadOk = this.midlet.platformRequest(this.jumpUrl);
                    if (downloadOk) {
                        this.midlet.notifyDestroyed();
                        running = false;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            }
            case 7: {                      //消息盒子内容
                // The focused MSGBOX= link supplies the code; keytext qgi maps to 997 in
                // findTabIndex, so the reply opens the promoted-game window.
                String temp = ((Object[]) this.selectedItem[1])[5].toString();
                StringBuffer postBuffer = new StringBuffer();
                postBuffer.append("gameCode=" + temp.substring("MSGBOX=".length(), temp.length()));
                postBuffer.append("&ua=" + this.userAgent);
                postBuffer.append("&cp=" + this.cpCode);
                postBuffer.append("&keytext=qgi");
                if (this.userId != null && !this.userId.equals("")) {
                    postBuffer.append("&uid=" + this.userId);
                }
                Hashtable serverResponse = this.postWithRetry(serverUrl, postBuffer.toString(), "POST");
                int r = Integer.parseInt(serverResponse.get("code").toString());
                if (r == 0) {
                    this.handleReply((byte[]) serverResponse.get("data"));
                } else {
                    this.showOverlay(this.strings[25] + "(" + r + ")", 1);
                }
                this.state = 0;
                break;
            }
            case 8: {                      //注册
                // The first network action shows the intro window instead; its left key reruns
                // state 8.
                if (this.showIntroOnce()) {
                    this.state = 0;
                    return;
                }
                // After Portal.register, a non-empty third account field reloads credentials and
                // fetches the tabs at once by recursing with state 1.
                Portal.register(this.midlet, this, this.gameCode);
                String registered = Portal.loadAccount(this.midlet, this.gameCode)[2];
                if (registered != null && !registered.equals("")) {
                    this.loadCredentials();
                    this.showOverlay(this.strings[18] + this.spinner, 0);
                    this.state = 1;
                    this.processState();
                }
                this.selectedItem = null;
                break;
            }
            case 9: {
                Vector sendFields = new Vector();
                sendFields.addElement("plog");
                sendRequest(sendFields);
                break;
            }
            case 10: {
                Vector sendFields = new Vector();
                sendFields.addElement("cre");
                sendRequest(sendFields);
                break;
            }
            case 12: {                     //查看评论
                Vector sendFields = new Vector();
                sendFields.addElement("gc");
                // canSubmit adds userinfo when credentials exist without a session, so the login
                // rides along.
                if (this.canSubmit()) {
                    sendFields.addElement("userinfo");
                }
                this.showOverlay(this.strings[18] + this.spinner, 0);
                sendRequest(sendFields);
                break;
            }
            // Reply: prompts for up to 100 characters, then sends t=r with the focused comment's
            // id; case 14 below does the same for a new post without an id.
            case 13: {                     //回复评论
                inputBox = null;
                inputBox = newInputBox("", this.strings[54], 100);
                if (inputBox != null) {
                    this.showModal(inputBox);
                }
                // lastCommand was set by commandAction when the TextBox closed; only OK with
                // non-empty text is sent, while empty text shows strings[53].
                if (lastCommand != null && lastCommand.equals(okCommand)) {
                    replyText = inputBox.getString();
                    if (replyText != null && !replyText.equals("")) {
                        Vector postItems = new Vector();
                        postItems.addElement("gc");
                        if (this.canSubmit()) {
                            postItems.addElement("userinfo");
                        }
                        this.showOverlay(this.strings[18] + this.spinner, 0);
                        sendRequest(postItems);
                    } else {
                        this.showOverlay(this.strings[53], 1);
                    }
                }
                inputBox = null;
                break;
            }
            case 14: {                     //发表评论
                inputBox = newInputBox("", this.strings[49], 100);
                if (inputBox != null) {
                    this.showModal(inputBox);
                }
                if (lastCommand != null && lastCommand.equals(okCommand)) {
                    this.replyText = inputBox.getString();
                    if (this.replyText != null && !this.replyText.equals("")) {
                        Vector postItems = new Vector();
                        postItems.addElement("gc");
                        if (this.canSubmit()) {
                            postItems.addElement("userinfo");
                        }
                        this.showOverlay(this.strings[18] + this.spinner, 0);
                        sendRequest(postItems);
                    } else {
                        this.showOverlay(this.strings[53], 1);
                    }
                }
                inputBox = null;
                break;
            }
            // Page: the focused plPage= link gives the offset sent as pn.
            case 15: {                     //评论翻页
                Vector postItems = new Vector();
                postItems.addElement("gc");
                if (this.canSubmit()) {
                    postItems.addElement("userinfo");
                }
                this.showOverlay(this.strings[18] + this.spinner, 0);
                sendRequest(postItems);
                break;
            }
            default:
                break;
        }
        this.state = 0;
    }

    //有用户名密码但还没有登录时需要同时登录
    private boolean canSubmit() {
        // Example: a stored name and password without a session key give true; any session key, or
        // a missing name or password, gives false.
        boolean result = true;
        if ((sessionKey != null && sessionKey.length() > 0)
                || userName == null || userName.equals("")
                || password == null || password.equals("")) {
            result = false;
        }
        return result;
    }

    /**
     * Builds keytext parts for loading. Logged-in requests get userinfo plus every non-empty tab
     * key; otherwise login-only tabs are left out. cre is added while the promoted game is not
     * loaded. Example, not logged in: loadscore, gc, gameuser, willplay, hotgame, cre.
     */
    private Vector collectTabNames(boolean loggedIn) {
        Vector sendFields = new Vector();
        if (loggedIn) {
            sendFields.addElement("userinfo");
        }
        for (int i = 0; i < this.tabs.length - 1; i++) {
            String tabKey = ((Object[]) this.tabs[i])[1].toString();
            boolean needsLogin = ((Boolean) ((Object[]) tabs[i])[4]).booleanValue();
            if (tabKey != null && !tabKey.equals("")) {
                if (loggedIn) {
                    sendFields.addElement(tabKey);
                } else if (!needsLogin) {
                    sendFields.addElement(tabKey);
                }
            }
        }
        if (!((Boolean) ((Object[]) tabs[tabs.length - 1])[3]).booleanValue()) {
            sendFields.addElement("cre");
        }
        return sendFields;
    }

    /**
     * Wraps postRequest with retries. A negative first code triggers a second attempt, and a -5
     * after that a third; a -3 before any successful connection first flips retryFlag so the retry
     * uses the other connection mode. Example: -3, then -5, then 0 returns the third reply.
     */
    private Hashtable postWithRetry(String serverUrl, String serverValueCodes, String method) {
        Hashtable serverResponseParser = null;
        try {
            serverResponseParser = postRequest(serverUrl, serverValueCodes);
            int r = Integer.parseInt(serverResponseParser.get("code").toString());
            if (r == -3 && !connected) {  //从未连接成功时切换连接方式
                retryFlag = !retryFlag;
            }
            if (r < 0) {
                serverResponseParser = postRequest(serverUrl, serverValueCodes);
            }
            if (Integer.parseInt(serverResponseParser.get("code").toString()) == -5) {
                serverResponseParser = postRequest(serverUrl, serverValueCodes);
            }
            return serverResponseParser;
        } catch (Exception ex) {
            serverResponseParser.put("code", "-7");
            return serverResponseParser;
        }
    }

    /**
     * Posts the form body as UTF-8 and reduces the outcome to a code: 0 with data, -3 if the
     * connection throws, -4 for no response, -5 for a 200 whose content type contains neither
     * audio/midi nor image/, -6 for another status or no data, -8 for other failures.
     */
    private Hashtable postRequest(String serverUrl, String serverValueCodes) {
        Hashtable serverResponseParser = new Hashtable();
        try {
            Hashtable connectionHeader = new Hashtable();
            connectionHeader.put("Content-Type", "application/x-www-form-urlencoded");
            HttpRequest urlRequester = new HttpRequest(serverUrl, "POST", serverValueCodes.getBytes("UTF-8"), connectionHeader);
            HttpResponse responseInfo = new HttpResponse();
            try {
                responseInfo = HttpRequest.execute(urlRequester, retryFlag, "");
            } catch (Exception ex1) {
                serverResponseParser.put("code", "-3"); //连接错误
                return serverResponseParser;
            }
            if (responseInfo == null) {
                serverResponseParser.put("code", "-4");
                return serverResponseParser;
            }
            if (responseInfo.getStatus() == 200 && responseInfo.getData() != null) {
                // Marks a working connection; postWithRetry stops flipping retryFlag afterwards.
                connected = true;
                String responseType = responseInfo.getContentType();
                if (responseType.indexOf("audio/midi") == -1 && responseType.indexOf("image/") == -1) {
                    serverResponseParser.put("code", "-5");
                    return serverResponseParser;
                }
                serverResponseParser.put("code", "0");
                serverResponseParser.put("data", responseInfo.getData());
                return serverResponseParser;
            }
            serverResponseParser.put("code", "-6");
            return serverResponseParser;
        } catch (Exception ex) {
            serverResponseParser.put("code", "-8");
            return serverResponseParser;
        }
    }

    //第一次联网前显示提示
    private boolean showIntroOnce() {
        // The intro's left key is doing with the current state, so accepting it restores that
        // state and the request runs again, this time past the check.
        if (introPending) {
            introPending = false;
            messageItems = new Vector();
            messageItems.addElement(newMessageItem(1, this.strings[48], colorDark));
            softKeys = newSoftKeys(this.strings[30], this.strings[32], "doing", "cancel", this.state + "", "", this.strings[24] + this.strings[56]);
            return true;
        }
        return false;
    }

    /**
     * Builds a soft-key window description and switches paint into mode 10, resetting the window
     * scroll.
     */
    private static Hashtable newSoftKeys(String leftText, String rightText, String leftAction, String rightAction, String leftValue, String rightValue, String title) {
        contentY = 0;
        contentX = 0;
        Hashtable softKeys = new Hashtable();
        softKeys.put("L_Txt", leftText);
        softKeys.put("R_Txt", rightText);
        softKeys.put("L_Act", leftAction);
        softKeys.put("R_Act", rightAction);
        softKeys.put("L_Value", leftValue);
        softKeys.put("R_Value", rightValue);
        softKeys.put("title", title);
        overlayMode = 10;
        return softKeys;
    }

    private static Object[] newMessageItem(int type, Object content, int color) {
        return new Object[]{"" + type, content, "" + color};
    }

    /**
     * Sends a request whose keytext lists the given keys, plus credentials, the comment parameters
     * for the current state and the cp, ua and gameCode values, then hands a successful reply to
     * handleReply or shows strings[25] with the code, such as (-6).
     */
    private void sendRequest(Vector sendFields) {
        if (this.showIntroOnce()) {
            return;
        }
        String action = "";
        // Joins the keys with colons: userinfo, loadscore and gc give userinfo:loadscore:gc.
        for (int i = 0; i < sendFields.size(); i++) {
            if (action.equals("")) {
                action = sendFields.elementAt(i).toString();
            } else {
                action = action + ":" + sendFields.elementAt(i).toString();
            }
        }
        StringBuffer postData = new StringBuffer();
        // No user name means an anonymous request; a session key replaces the name and password
        // once login has succeeded.
        if (this.userName != null && !this.userName.equals("")) {
            if (this.sessionKey != null && !this.sessionKey.equals("")) {
                postData.append("key=" + this.sessionKey);
            } else {
                postData.append("u=" + HttpRequest.urlEncode(this.userName));
                postData.append("&p=" + HttpRequest.urlEncode(this.password));
            }
        }
        // t selects the comment action: d detail, r reply, s post, v view. The id or page offset
        // comes from the focused link's name after its prefix, so GETPL=42 gives oid=42.
        if (this.state == 12) {             //查看评论
            String temp = ((Object[]) this.selectedItem[1])[5].toString();
            postData.append("&t=d");
            postData.append("&oid=" + temp.substring("GETPL=".length(), temp.length()));
        } else if (this.state == 13) {      //回复
            String temp = ((Object[]) this.selectedItem[1])[5].toString();
            postData.append("&t=r");
            postData.append("&oid=" + temp.substring("GETPL=".length(), temp.length()));
            postData.append("&cnt=" + HttpRequest.urlEncode(replyText));
        } else if (this.state == 14) {      //发表
            postData.append("&t=s");
            postData.append("&cnt=" + HttpRequest.urlEncode(replyText));
        } else if (this.state == 15) {      //翻页
            String temp = ((Object[]) this.selectedItem[1])[5].toString();
            postData.append("&t=v");
            postData.append("&pn=" + temp.substring("plPage=".length(), temp.length()));
        } else {
            postData.append("&t=v");
        }
        postData.append("&cp=" + this.cpCode);
        postData.append("&ua=" + this.userAgent);
        postData.append("&gameCode=" + this.gameCode);
        postData.append("&keytext=" + action);
        Hashtable serverResponseParser = postWithRetry(serverUrl, postData.toString(), "POST");
        int r = Integer.parseInt(serverResponseParser.get("code").toString());
        if (r == 0) {
            this.handleReply((byte[]) serverResponseParser.get("data"));
        } else {
            this.showOverlay(this.strings[25] + "(" + r + ")", 1);
        }
        this.state = 0;
    }

    /**
     * Maps a reply or key name to a tab index, with fixed codes above 990 for sections that are
     * not tabs: userinfo 999, doscore 998, qgi 997, qwp 996, cin 995. Unknown names give -1, which
     * handleReply ignores.
     */
    private int findTabIndex(String s) {
        int index = -1;
        if (s.equals("userinfo")) {
            return 999;
        }
        if (s.equals("doscore")) {
            return 998;
        }
        if (s.equals("qgi")) {
            return 997;
        }
        if (s.equals("qwp")) {
            return 996;
        }
        if (s.equals("cin")) {
            return 995;
        }
        for (int i = 0; i < tabs.length; i++) {
            if (((Object[]) tabs[i])[1].toString().equals(s)) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Parses a reply: a UTF header listing sections with keys q, r and d, then one UTF body per
     * section in the same order, then any image bytes. Each section goes to the builder for its
     * tab. A promoted game becomes the rest tab during initial loading (state 1) or a soft-key
     * window otherwise. With state 0 the reply is dropped; any read or parse failure shows
     * strings[27] with -7.
     */
    private void handleReply(byte[] data) {
        if (this.state == 0) {
            return;
        }
        try {
            Hashtable newGame = null;
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);
            String headerText = dis.readUTF();
            //按关键字分派各部分结果
            RecordList headers = new RecordList(headerText);
            for (int i = 0; i < headers.size(); i++) {
                Record responseRecord = (Record) headers.elementAt(i);
                // Bodies are read in header order even for unknown sections, so the stream stays
                // aligned with the header.
                int j = findTabIndex(responseRecord.get("q"));
                String responseStatement = dis.readUTF();
                int responseCode = Integer.parseInt(responseRecord.get("r"));
                switch (j) {
                    case 1:
                    case 998: {
                        this.buildScoreBar(j, responseStatement, responseCode, responseRecord.get("d"));
                        break;
                    }
                    case 2: {
                        this.buildPostList(j, responseStatement, responseCode, responseRecord.get("d"));
                        break;
                    }
                    case 3: {
                        this.buildNameList(j, responseStatement, responseCode, responseRecord.get("d"));
                        break;
                    }
                    case 4:
                    case 5:
                    case 6: {
                        this.buildMessageList(j, responseStatement, responseCode, responseRecord.get("d"));
                        break;
                    }
                    case 7: {
                        this.buildDescList(j, responseStatement, responseCode, responseRecord.get("d"));
                        break;
                    }
                    case 8:
                    case 997: {                                   //新游戏
                        responseRecord.get("d");
                        newGame = parseNewGame(responseStatement);
                        break;
                    }
                    case 999: {
                        this.applyLogin(responseStatement, responseCode, responseRecord.get("d"));
                        break;
                    }
                    default:
                        break;
                }
            }
            // A message-box request (state 7) that yields no promoted game reports -9.
            if (newGame == null) {
                if (state == 7) {
                    this.showOverlay(this.strings[25] + "(-9)", 1);
                }
                return;
            }
            // imgSize only decides whether image bytes follow; all remaining bytes are read as the
            // image, whatever the number.
            int len = Integer.parseInt(newGame.get("imgSize").toString());
            byte[] imageData = null;
            if (len > 0) {
                //读取其余的图片数据
                byte[] buf = new byte[256];
                int total = 0;
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                int bufcnt;
                // Copies the rest of the stream through a 256-byte buffer until read returns -1,
                // wrapping the write position at 256.
                while ((bufcnt = dis.read(buf, total, 256 - total)) >= 0) {
                    bout.write(buf, total, bufcnt);
                    total += bufcnt;
                    if (total >= 256) {
                        total = 0;
                    }
                }
                imageData = bout.toByteArray();
            }
            // During initial loading the promoted game is stored in record 1 and rebuilt into the
            // rest tab, which is then marked loaded so collectTabNames stops asking for cre.
            if (state == 1) {
                this.newGameFields[0] = "0";
                this.newGameFields[1] = newGame.get("newGameName").toString();
                this.newGameFields[2] = newGame.get("newGameLink").toString();
                this.newGameFields[3] = newGame.get("newGameInfo").toString();
                try {
                    if (imageData != null) {
                        gameImage = Image.createImage(imageData, 0, imageData.length);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                try {
                    dos.writeUTF(this.newGameFields[0]);
                    dos.writeUTF(this.newGameFields[1]);
                    dos.writeUTF(this.newGameFields[2]);
                    dos.writeUTF(this.newGameFields[3]);
                    dynamicRecordStore(1, baos.toByteArray(), "lakooRms");
                    dos.close();
                    baos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                this.buildRestItems();
                ((Object[]) this.tabs[this.findTabIndex("cre")])[3] = new Boolean(true);
            } else {
                // Any other state, such as a message box (7) or a REST_CRE reload (10), shows the
                // game in the soft-key window with a jump_wap link on the left key.
                contentY = 0;
                contentX = 0;
                this.imageForward = true;
                messageItems = new Vector();
                try {
                    if (imageData != null) {
                        messageItems.addElement(newMessageItem(0, Image.createImage(imageData, 0, imageData.length), colorDark));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                messageItems.addElement(newMessageItem(1, newGame.get("newGameInfo").toString(), colorDark));
                softKeys = newSoftKeys(strings[31], strings[32], "jump_wap", "cancel", newGame.get("newGameLink").toString(), "", newGame.get("newGameName").toString());
            }
            dis.close();
            bais.close();
            this.nextItem = null;
        } catch (Exception ex5) {
            this.showOverlay(this.strings[27] + "(-7)", 1);
        }
    }

    /**
     * Draws the splash until loading ends, then the tab list, the wait or message box, the
     * soft-key window, the bottom bar and the scroll arrows. Painting also drives focus:
     * handleAction runs for each visible interactive cell, applies pending key moves and may set
     * state, and several animations advance one step per frame.
     */
    protected final void paint(Graphics g) {
        if (loadState < 1) {
            //启动画面
            if (decodeIndex < 20) {
                // One hashes entry per frame passes through decodeChars, so all 20 are done after
                // 20 splash frames.
                hashes[decodeIndex] = decodeChars(hashes[decodeIndex]);
                decodeIndex++;
            }
            g.setColor(0x000000);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(0xFFFFFF);
            if (splashImage != null) {
                g.drawImage(splashImage, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
            }
            return;
        }
        // With a zoomed soft-key window the list behind it is skipped; rowY then stays 0 and
        // scrollBase follows.
        if (!this.zoomed || overlayMode != 10) {
            this.rowY = 0;
            g.setClip(0, 0, this.width, this.height);
            fillColorBar(g, colorPanel, 0, this.width, this.height + 30);
            this.itemIndex = 0;
            for (int tabIndex = 0; tabIndex < screens.length; tabIndex++) {
                if (screens[tabIndex] == null) {
                    continue;
                }
                Vector bodyRows = (Vector) screens[tabIndex];
                int rowCount = bodyRows.size();
                boolean open = ((Boolean) ((Object[]) tabs[tabIndex])[2]).booleanValue();
                //收起时只显示标题行
                if (!open && rowCount > 2) {
                    // A collapsed tab shows only its title row and first separator.
                    rowCount = 2;
                }
                for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
                    Object[] item = (Object[]) bodyRows.elementAt(rowIndex);
                    int rowTab = Integer.parseInt(item[0].toString());
                    int optionArgb = Integer.parseInt(item[3].toString());
                    int optionHeight = Integer.parseInt(item[2].toString());
                    fillColorBar(g, optionArgb, this.scrollY + this.rowY, this.width, optionHeight);
                    Vector optionRows = (Vector) item[1];
                    for (int k = 0; k < optionRows.size(); k++) {
                        Object[] option = (Object[]) optionRows.elementAt(k);
                        int optionItemType = Integer.parseInt(option[0].toString());
                        // Focusable cells are counted before the visibility test, so cells
                        // scrolled off-screen keep their place in focus order even though
                        // handleAction does not see them.
                        if (optionItemType == 0 || optionItemType == 1 || optionItemType == 3) {
                            if (((Boolean) option[1]).booleanValue()) {
                                this.itemIndex++;
                            }
                        }
                        // Cells in rows starting at or below the bottom bar, or ending above the
                        // top, are skipped; rowY still advances after the loop.
                        if (this.scrollY + this.rowY >= this.height - this.lineHeight || this.scrollY + this.rowY + optionHeight <= 0) {
                            continue;
                        }
                        switch (optionItemType) {
                            case 0: {  //图像
                                boolean focusable = ((Boolean) option[1]).booleanValue();
                                Image paintImage = (Image) option[2];
                                int cellY = this.rowY + alignOffset(Integer.parseInt(option[4].toString()), optionHeight, paintImage.getHeight());
                                int paintX = Integer.parseInt(option[3].toString());
                                // handleAction runs before drawing, so a focus change made now
                                // already shows in this frame's highlight.
                                this.handleAction(0, focusable, option, cellY, optionHeight, rowTab);
                                g.drawImage(paintImage, paintX, this.scrollY + cellY, 0);
                                if (this.selectedItem != null && option == this.selectedItem[1]) {
                                    g.setColor(this.colorFocus);
                                    g.drawRect(paintX, this.scrollY + cellY, paintImage.getWidth(), paintImage.getHeight());
                                }
                                break;
                            }
                            case 1: { //文本
                                boolean focusable = ((Boolean) option[1]).booleanValue();
                                Font paintFont = (Font) option[6];
                                int cellY = this.rowY + alignOffset(Integer.parseInt(option[4].toString()), optionHeight, paintFont.getHeight());
                                int paintColor = Integer.parseInt(option[7].toString());
                                int paintX = Integer.parseInt(option[3].toString());
                                // ${GAME} in a text is replaced by the game name at draw time.
                                String paintTitle = Portal.replace(option[2].toString(), "${GAME}", this.gameName);
                                this.handleAction(1, focusable, option, cellY, optionHeight, rowTab);
                                boolean framing = false;
                                if (this.selectedItem != null && option == this.selectedItem[1]) {
                                    // A focused TITLE fills its whole row: the bar colour when the
                                    // tab is open (except the last tab), grey otherwise; other
                                    // focused links get a yellow box.
                                    if (option[5].toString().equals("TITLE")) {
                                        boolean tabOpen = ((Boolean) ((Object[]) tabs[rowTab])[2]).booleanValue();
                                        if (tabOpen && rowTab != this.tabs.length - 1) {
                                            fillColorBar(g, colorBar, this.scrollY + this.rowY, this.width, optionHeight);
                                            paintColor = this.colorWhite;
                                        } else {
                                            fillColorBar(g, this.colorTitle, this.scrollY + this.rowY, this.width, optionHeight);
                                            paintColor = colorDark;
                                        }
                                        framing = true;
                                    } else {
                                        //当前选中项的背景
                                        g.setColor(this.colorSelect);
                                        g.fillRect(paintX - 1, this.scrollY + cellY - 1, paintFont.stringWidth(paintTitle) + 2, paintFont.getHeight() + 2);
                                        g.setColor(this.colorFocus);
                                        g.drawRect(paintX - 1, this.scrollY + cellY - 1, paintFont.stringWidth(paintTitle) + 2, paintFont.getHeight() + 2);
                                    }
                                }
                                g.setFont(paintFont);
                                g.setColor(paintColor);
                                if (framing) {
                                    // A focused title wider than the screen slides left one pixel
                                    // per frame until its end is 10 pixels inside, then back until
                                    // the offset passes 0; a key press on the list resets the
                                    // offset.
                                    if (paintX + paintFont.stringWidth(paintTitle) > this.width) {      //超出屏幕时来回滚动
                                        if (this.textForward) {
                                            this.textOffset--;
                                            if (this.textOffset + paintX + paintFont.stringWidth(paintTitle) < this.width - 10) {
                                                this.textForward = false;
                                            }
                                        } else {
                                            this.textOffset++;
                                            if (this.textOffset > 0) {
                                                this.textForward = true;
                                            }
                                        }
                                    }
                                    g.drawString(paintTitle, this.textOffset + paintX, this.scrollY + cellY, 0);
                                    break;
                                }
                                g.drawString(paintTitle, paintX, this.scrollY + cellY, 0);
                                break;
                            }
                            case 2: { //彩色框
                                g.setColor(Integer.parseInt(option[4].toString()));
                                g.fillRect(Integer.parseInt(option[1].toString()), this.scrollY + this.rowY, Integer.parseInt(option[2].toString()), Integer.parseInt(option[3].toString()));
                                break;
                            }
                            // Input cell: a box after the label, yellow when focused, holding the
                            // formatted value; the password field shows six asterisks whenever a
                            // password is set.
                            case 3: { //输入框
                                boolean focusable = ((Boolean) option[1]).booleanValue();
                                String hint = option[2].toString();
                                String fieldName = option[3].toString();
                                int fieldX = Integer.parseInt(option[4].toString());
                                int fieldWidth = Integer.parseInt(option[5].toString());
                                int fieldHeight = Integer.parseInt(option[6].toString());
                                int fieldColor = Integer.parseInt(option[7].toString());
                                int cellAlign = Integer.parseInt(option[8].toString());
                                String format = option[9].toString();
                                Font inputFont = (Font) option[10];
                                int textColor = Integer.parseInt(option[11].toString());
                                String text = Portal.replace(Portal.replace(format, "${username}", this.userName), "${password}", this.password);
                                int optionCellY = this.rowY + alignOffset(cellAlign, optionHeight, optionHeight);
                                this.handleAction(3, focusable, option, optionCellY, optionHeight, rowTab);
                                g.setColor(fieldColor);
                                if (this.selectedItem != null && option == this.selectedItem[1]) {
                                    g.setColor(this.colorFocus);
                                }
                                g.fillRect(fieldX + inputFont.stringWidth(hint) + 2, this.scrollY + optionCellY, fieldWidth, fieldHeight);
                                g.setColor(colorDark);
                                g.drawRect(fieldX + inputFont.stringWidth(hint) + 2, this.scrollY + optionCellY, fieldWidth, fieldHeight);
                                int y2 = this.rowY + alignOffset(cellAlign, optionHeight, inputFont.getHeight());
                                g.setFont(inputFont);
                                g.setColor(textColor);
                                g.drawString(hint, fieldX, this.scrollY + y2, 0);
                                if (fieldName.equals("password")) {
                                    if (password != null && !password.equals("")) {
                                        g.drawString("******", fieldX + inputFont.stringWidth(hint) + 5, this.scrollY + y2, 0);
                                        break;
                                    }
                                    g.drawString("", fieldX + inputFont.stringWidth(hint) + 5, this.scrollY + y2, 0);
                                    break;
                                }
                                g.drawString(text, fieldX + inputFont.stringWidth(hint) + 5, this.scrollY + y2, 0);
                                break;
                            }
                            default:
                                break;
                        }
                    }
                    this.rowY += optionHeight;
                }
            }
        }
        //提示框
        if (this.state > 0 || overlayMode == 1) {
            // A non-zero state shows the box even in overlay mode 0, which is how wait messages
            // stay up until the request ends; mode 1 keeps it until a key or tap.
            g.setFont(fontNormal);
            g.setColor(0x333333);
            g.fillRect((this.width - this.overlayWidth) / 2 - 5, (this.height - this.overlayHeight) / 2 - 3, this.overlayWidth + 10, this.overlayHeight + 6);
            g.setColor(this.colorWhite);
            for (int i = 0; i < this.overlayLines.length; i++) {
                g.drawString(this.overlayLines[i], (this.width - this.overlayWidth) / 2, (this.height - this.overlayHeight) / 2 + this.lineHeight * i + (this.lineHeight - fontNormal.getHeight()) / 2, 0);
            }
        }
        //带软键的窗口
        if (overlayMode == 10) {
            // Soft-key window: dark frame, content area, two half-width soft-key buttons below and
            // a title strip above.
            String leftSoftLabel = softKeys.get("L_Txt").toString();
            String rightSoftLabel = softKeys.get("R_Txt").toString();
            g.setFont(fontSmall);
            g.setColor(colorBar);
            g.fillRect(this.listX - 2, this.listY - 3 - this.lineHeight, this.listAreaWidth + 4, this.listAreaHeight + 4 + (this.lineHeight << 1) + 3);
            g.setColor(0xECECEC);
            g.fillRect(this.listX, this.listY, this.listAreaWidth, this.listAreaHeight);
            g.drawRect(this.listX, this.listY + this.listAreaHeight + 1, this.listAreaWidth / 2, this.lineHeight);
            g.drawRect(this.listX + this.listAreaWidth / 2, this.listY + this.listAreaHeight + 1, this.listAreaWidth / 2 - 1, this.lineHeight);
            g.drawRect(this.listX, this.listY - this.lineHeight - 1, this.listAreaWidth - 1, this.lineHeight - 1);
            g.drawString(leftSoftLabel, this.listX + (this.listAreaWidth / 2 - fontSmall.stringWidth(leftSoftLabel)) / 2, this.listY + this.listAreaHeight + 1 + (this.lineHeight - fontSmall.getHeight()) / 2, 0);
            g.setFont(fontNormal);
            g.drawString(rightSoftLabel, this.listX + (this.listAreaWidth / 2 - fontSmall.stringWidth(rightSoftLabel)) / 2 + this.listAreaWidth / 2,
                         this.listY + this.listAreaHeight + 1 + (this.lineHeight - fontSmall.getHeight()) / 2, 0);
            // The clip keeps the sliding title inside its strip; it is narrowed to the content
            // area before the items are drawn.
            g.setClip(this.listX, this.listY - this.lineHeight - 1, this.listAreaWidth - 1, this.lineHeight - 1);
            g.setFont(fontSmall);
            // Titles wider than the strip slide 2 pixels per frame between offset 0 and the point
            // where their end is 4 pixels inside.
            if (fontSmall.stringWidth(marqueeText) < this.listAreaWidth) {
                g.drawString(marqueeText, this.listX + (this.listAreaWidth - fontSmall.stringWidth(marqueeText)) / 2,
                             this.listY - this.lineHeight - 1 + (this.lineHeight - fontSmall.getHeight()) / 2, 0);
            } else {
                g.drawString(marqueeText, this.listX + 4 + this.marqueeOffset,
                             this.listY - this.lineHeight - 1 + (this.lineHeight - fontSmall.getHeight()) / 2, 0);
                if (this.marqueeForward) {
                    this.marqueeOffset -= 2;
                    if (this.marqueeOffset + fontSmall.stringWidth(marqueeText) < this.listAreaWidth - 4) {
                        this.marqueeForward = !this.marqueeForward;
                    }
                } else {
                    this.marqueeOffset += 2;
                    if (this.marqueeOffset >= 0) {
                        this.marqueeForward = !this.marqueeForward;
                    }
                }
            }
            g.setClip(this.listX, this.listY, this.listAreaWidth, this.listAreaHeight);
            // The title is taken for the next frame, after this one is drawn.
            this.marqueeText = softKeys.get("title").toString();
            int offsetY = 0;
            g.setFont(fontNormal);
            // Items stack downward from contentY; text wraps to the window width less 4 with one
            // lineHeight per line.
            for (int i = 0; i < messageItems.size(); i++) {
                Object[] option = (Object[]) messageItems.elementAt(i);
                int optionItemType = Integer.parseInt(option[0].toString());
                switch (optionItemType) {
                    case 0: {
                        Image optionImage = (Image) option[1];
                        g.drawImage(optionImage, contentX + this.listX + 4, offsetY + contentY + this.listY + 2, 0);
                        offsetY += optionImage.getHeight();
                        //图片过宽时来回移动
                        if (optionImage.getWidth() + 4 > this.listAreaWidth) {
                            // An image wider than the window pans 2 pixels per frame back and
                            // forth through contentX.
                            if (this.imageForward) {
                                contentX -= 2;
                                if (contentX + optionImage.getWidth() + 4 < this.listAreaWidth - 4) {
                                    this.imageForward = !this.imageForward;
                                }
                                break;
                            }
                            contentX += 2;
                            if (contentX >= 0) {
                                this.imageForward = !this.imageForward;
                            }
                        }
                        break;
                    }
                    case 1: {
                        g.setColor(Integer.parseInt(option[2].toString()));
                        String[] lines = wrapText(option[1].toString(), fontNormal, this.listAreaWidth - 4);
                        for (int j = 0; j < lines.length; j++) {
                            g.drawString(lines[j], this.listX + 4, contentY + this.listY + offsetY + (this.lineHeight - fontNormal.getHeight()) / 2, 0);
                            offsetY += this.lineHeight;
                        }
                        break;
                    }
                    case 2: {
                        g.setColor(Integer.parseInt(option[2].toString()));
                        int optionHeight = Integer.parseInt(option[1].toString());
                        g.fillRect(this.listX + 2, offsetY + contentY + this.listY, this.listAreaWidth - 4, optionHeight);
                        offsetY += optionHeight;
                        break;
                    }
                    default:
                        break;
                }
            }
            this.listContentHeight = offsetY;
        }
        // Total list height; handleAction and the arrows use it to tell whether more content lies
        // below.
        this.scrollBase = this.rowY;
        //底部软键栏
        g.setColor(colorBar);
        g.fillRect(0, this.height - this.lineHeight, this.width, this.lineHeight);
        g.setFont(fontNormal);
        g.setColor(this.colorWhite);
        String soft = this.strings[32];
        switch (softKeyMode) {
            case 1:
                soft = this.strings[33];
                break;
            case 2:
                soft = this.strings[39];
                break;
            default:
                break;
        }
        g.drawString(soft, 5, this.height - this.lineHeight + (this.lineHeight - fontNormal.getHeight()) / 2, 0);
        g.drawString(this.cpName, this.width - 5 - fontNormal.stringWidth(this.cpName), this.height - this.lineHeight + (this.lineHeight - fontNormal.getHeight()) / 2, 0);
        //滚动箭头
        int offset = 0;
        int contentSize = 0;
        int topY = 0;
        int bottomY = 0;
        int range = 0;
        // Arrow inputs per mode: the tab list compares scrollY and its height with the screen
        // above the bar; the soft-key window compares contentY and its content with the window.
        switch (overlayMode) {
            case 0: {
                offset = this.scrollY;
                contentSize = this.scrollBase;
                range = this.height - this.lineHeight;
                topY = 0;
                bottomY = this.height - this.lineHeight - 7;
                break;
            }
            case 2: {
                offset = contentY;
                contentSize = 0;
                range = this.listAreaHeight;
                topY = this.listY;
                bottomY = this.listY + range - 7;
                break;
            }
            case 10: {
                offset = contentY;
                contentSize = this.listContentHeight;
                range = this.listAreaHeight;
                topY = this.listY;
                bottomY = this.listY + range - 7;
                break;
            }
            default:
                break;
        }
        // For one frame after each blinkInterval the arrows are drawn 6 pixels further in, which
        // makes them flicker.
        if (System.currentTimeMillis() - this.lastBlink > this.blinkInterval) {    //箭头闪动
            topY += 6;
            bottomY -= 6;
            this.lastBlink = System.currentTimeMillis();
        } else if (System.currentTimeMillis() - this.lastBlink > this.blinkInterval) {
            this.lastBlink = System.currentTimeMillis();
        }
        // An up arrow when content lies above; a down arrow when offset plus content height
        // exceeds the visible range.
        if (offset < 0) {
            g.setColor(0xFFFF66);
            g.fillTriangle(this.width / 2, topY, this.width / 2 - 7, topY + 7, this.width / 2 + 7, topY + 7);
            g.setColor(0x999900);
            g.drawLine(this.width / 2, topY, this.width / 2 - 7, topY + 7);
            g.drawLine(this.width / 2, topY, this.width / 2 + 7, topY + 7);
            g.drawLine(this.width / 2 + 7, topY + 7, this.width / 2 - 7, topY + 7);
        }
        if (offset + contentSize > range) {
            g.setColor(0xFFFF66);
            g.fillTriangle(this.width / 2 - 7, bottomY, this.width / 2 + 7, bottomY, this.width / 2, bottomY + 7);
            g.setColor(0x999900);
            g.drawLine(this.width / 2 - 7, bottomY, this.width / 2 + 7, bottomY);
            g.drawLine(this.width / 2 + 7, bottomY, this.width / 2, bottomY + 7);
            g.drawLine(this.width / 2 - 7, bottomY, this.width / 2, bottomY + 7);
        }
    }

    /**
     * Negative colours, such as the -1 background, draw nothing.
     */
    private static void fillColorBar(Graphics g, int argb, int y, int width, int height) {
        if (argb >= 0) {
            g.setColor(argb);
            g.fillRect(0, y, width, height);
        }
    }

    /**
     * Wraps a message to three quarters of the screen width and sizes the box by its widest line
     * and line count; mode 0 shows it only while state is non-zero, mode 1 until the next key or
     * tap. Example: width 240 wraps at 180 pixels, and three lines at lineHeight 20 make a
     * 60-pixel box.
     */
    private void showOverlay(String content, int mode) {
        this.overlayLines = wrapText(content, fontNormal, this.width / 4 * 3);
        this.overlayWidth = 0;
        this.overlayHeight = 0;
        for (int i = 0; i < this.overlayLines.length; i++) {
            int lineWidth = fontNormal.stringWidth(this.overlayLines[i]);
            if (lineWidth > this.overlayWidth) {
                this.overlayWidth = lineWidth;
            }
        }
        this.overlayHeight = lineHeight * this.overlayLines.length;
        overlayMode = mode;
    }

    //更新焦点，并执行按键对应的操作
    private void handleAction(int optionItemType, boolean focusable, Object[] os, int y, int optionHeight, int tabIndex) {
        // Adds or refreshes the focus record: the first visible focusable cell gets focus when
        // none exists, and the focused cell's index and position are refreshed every frame.
        if (focusable) {
            if (this.selectedItem == null) {
                this.selectedItem = newPanelItem(this.itemIndex, os, y, optionHeight, tabIndex);
            } else if (((Object[]) this.selectedItem[1]).equals(os)) {
                this.selectedItem[0] = this.itemIndex + "";
                this.selectedItem[2] = y + "";
                this.selectedItem[3] = optionHeight + "";
                this.selectedItem[4] = tabIndex + "";
            }
            if (this.selectedItem != null) {
                // Neighbour capture: the cell numbered selected + 1 becomes nextItem and selected
                // - 1 previousItem; a neighbour whose number no longer fits is dropped.
                if (Integer.parseInt(this.selectedItem[0].toString()) + 1 == this.itemIndex && this.nextItem == null) {
                    this.nextItem = newPanelItem(this.itemIndex, os, y, optionHeight, tabIndex);
                }
                if (this.nextItem != null && Integer.parseInt(this.selectedItem[0].toString()) + 1 != Integer.parseInt(this.nextItem[0].toString())) {
                    this.nextItem = null;
                }
                if (Integer.parseInt(this.selectedItem[0].toString()) - 1 == this.itemIndex && this.previousItem == null) {
                    this.previousItem = newPanelItem(this.itemIndex, os, y, optionHeight, tabIndex);
                }
                if (this.previousItem != null && Integer.parseInt(this.selectedItem[0].toString()) - 1 != Integer.parseInt(this.previousItem[0].toString())) {
                    this.previousItem = null;
                }
            }
        }
        // DOWN moves focus when paint reaches nextItem's cell. With no next cell visible, it
        // scrolls one step if content still extends below the screen less two rows.
        if (this.moveDirection == this.dirDown) {
            if (this.nextItem != null) {
                if (((Object[]) this.nextItem[1]).equals(os)) {
                    this.selectedItem = newPanelItem(this.itemIndex, os, y, optionHeight, tabIndex);
                    this.moveDirection = 0;
                    this.nextItem = null;
                    this.previousItem = null;
                }
            } else if (this.scrollY + this.scrollBase > this.height - (this.lineHeight << 1)) {
                this.scrollY -= this.scrollStep;
                this.moveDirection = 0;
                this.nextItem = null;
                this.previousItem = null;
            }
        }
        // UP moves focus when paint reaches previousItem's cell; with no previous cell visible it
        // scrolls back one step toward 0, never past it, and ends the move.
        if (this.moveDirection == this.dirUp) {
            if (this.previousItem != null) {
                if (((Object[]) this.previousItem[1]).equals(os)) {
                    this.selectedItem = newPanelItem(this.itemIndex, os, y, optionHeight, tabIndex);
                    this.moveDirection = 0;
                    this.nextItem = null;
                    this.previousItem = null;
                }
            } else {
                if (this.scrollY < 0) {
                    this.scrollY += this.scrollStep;
                    this.nextItem = null;
                    this.previousItem = null;
                }
                if (this.scrollY > 0) {
                    this.scrollY = 0;
                }
                this.moveDirection = 0;
            }
        }
        // FIRE acts on the focused cell: text cells dispatch on their action name, input cells
        // open a TextBox, images do nothing.
        if (this.moveDirection == this.dirFire && this.selectedItem != null && this.selectedItem[1].equals(os)) {
            switch (optionItemType) {
                case 0:
                    return;
                case 1: {
                    String title = ((Object[]) this.selectedItem[1])[5].toString();
                    if (title.equals("TITLE")) {
                        // An unloaded tab title triggers a full fetch (state 1) and expands when
                        // its reply arrives through refreshTab; a loaded one toggles immediately.
                        boolean loaded = ((Boolean) ((Object[]) this.tabs[tabIndex])[3]).booleanValue();
                        if (!loaded) {
                            this.showOverlay(this.strings[18] + this.spinner, 0);
                            this.state = 1;
                        } else {
                            this.selectTab(Integer.parseInt(this.selectedItem[4].toString()));
                        }
                    } else if (title.equals("REST")) {
                        // REST moves focus to the previous cell before the plog reload, since this
                        // row is rebuilt.
                        this.selectedItem = this.previousItem;
                        this.showOverlay(this.strings[18] + this.spinner, 0);
                        this.state = 9;
                    } else if (title.equals("REST_CRE")) {
                        this.showOverlay(this.strings[18] + this.spinner, 0);
                        // REST_CRE fetches everything again while the rating tab is collapsed, and
                        // only the promoted game (state 10) while it is open.
                        boolean open = ((Boolean) ((Object[]) this.tabs[findTabIndex("loadscore")])[2]).booleanValue();
                        if (!open) {
                            this.state = 1;
                        } else {
                            this.state = 10;
                        }
                    } else if (title.equals("SHOW_PSW")) {               //显示或隐藏密码
                        // Row 2 of the account tab is the password row built by applyLogin; the
                        // asterisks sit after the label, so indexOf > 0 means masked.
                        Vector accountRows = (Vector) this.screens[0];
                        Vector accountRow = (Vector) ((Object[]) accountRows.elementAt(2))[1];
                        if (((Object[]) accountRow.elementAt(0))[2].toString().indexOf("****") > 0) {
                            ((Object[]) accountRow.elementAt(0))[2] = this.strings[1] + this.password;
                            ((Object[]) accountRow.elementAt(1))[2] = this.strings[12];
                        } else {
                            ((Object[]) accountRow.elementAt(0))[2] = this.strings[1] + "******";
                            ((Object[]) accountRow.elementAt(1))[2] = this.strings[11];
                        }
                    } else if (title.equals("REG_ID")) {
                        this.showOverlay(this.strings[36], 0);
                        this.state = 8;
                    } else if (title.equals("OST")) {
                        // OST links carry the description in the extra slot, shown as a message
                        // when non-empty.
                        String content = ((Object[]) this.selectedItem[1])[8].toString();
                        if (content.length() > 0) {
                            this.showOverlay(content, 1);
                        }
                    } else if (title.indexOf("MSGBOX=") == 0) {
                        this.showOverlay(this.strings[18] + this.spinner, 0);
                        this.state = 7;
                    } else if (title.indexOf("http://") == 0) {
                        this.openUrl(title);
                    } else if (title.indexOf("poll:") != -1) {
                        this.showOverlay(this.strings[34] + this.spinner, 0);
                        this.state = 2;
                    } else if (title.endsWith("upPhoneMumber")) {
                        this.showOverlay(this.strings[35] + this.spinner, 0);
                        this.state = 3;
                    } else if (title.indexOf("GETPL=") != -1) {
                        this.showOverlay(this.strings[18] + this.spinner, 0);
                        this.state = 12;
                    } else if (title.equals("sendPL")) {
                        this.state = 14;
                    } else if (title.indexOf("plPage=") != -1) {
                        this.state = 15;
                    }
                    this.moveDirection = 0;
                    return;
                }
                // Prepares a 12-character TextBox titled with the field name and prefilled from
                // the format; processState case 4 shows it.
                case 3: {
                    this.showOverlay(this.strings[36], 0);
                    String text = Portal.replace(((Object[]) this.selectedItem[1])[9].toString(), "${username}", this.userName);
                    this.inputBox = newInputBox(Portal.replace(text, "${password}", this.password), ((Object[]) this.selectedItem[1])[3].toString(), 12);
                    this.state = 4;
                    this.moveDirection = 0;
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Vertical offset of an item in a row: 0 top, 1 centre, 2 bottom. Example: a 20-pixel row and
     * a 16-pixel font give 2 when centred and 4 at the bottom.
     */
    private static int alignOffset(int align, int spaceHeight, int itemHeight) {
        int y = 0;
        switch (align) {
            case 0:
                y = 0;
                break;
            case 1:
                // centered
                y = (spaceHeight - itemHeight) / 2;
                break;
            case 2:
                y = spaceHeight - itemHeight;
                break;
            default:
                break;
        }
        return y;
    }

    /**
     * Touch input: ignored while a request runs; dismisses a message; in the soft-key window taps
     * the buttons or toggles zoom; otherwise the bottom-left label area exits and the bottom-right
     * cp name opens its link.
     */
    protected final void pointerPressed(int x, int y) {
        if (this.state > 0) {
            return;
        }
        if (overlayMode == 1) {
            overlayMode = 0;
            return;
        }
        if (overlayMode == 10) {
            if (x > this.listX && x < this.listX + this.listAreaWidth / 2 && y > this.listY + this.listAreaHeight && y < this.listY + this.listAreaHeight + this.lineHeight) {
                this.performSoftKey("left");
                return;
            }
            if (x > this.listX + this.listAreaWidth / 2 && x < this.listX + this.listAreaWidth && y > this.listY + this.listAreaHeight && y < this.listY + this.listAreaHeight + this.lineHeight) {
                this.performSoftKey("right");
                return;
            }
            //点击窗口内容时切换放大
            if (x > this.listX && x < this.listX + this.listAreaWidth && y > this.listY - this.lineHeight && y < this.listY + this.listAreaHeight) {
                this.zoomed = !this.zoomed;
                this.computeLayout();
            }
            return;
        }
        if (x >= 0 && x <= fontNormal.stringWidth(strings[39]) && y >= this.height - this.lineHeight) {
            running = false;
            return;
        }
        if (x >= this.width - fontNormal.stringWidth(this.cpName) - 5 && x <= this.width && y >= this.height - this.lineHeight) {
            this.openUrl(this.cpUrl);
        }
    }

    /**
     * Any side other than right uses the left action, so FIRE's ok behaves like the left key.
     * doing starts the stored state and closes the window, cancel closes it, jump_wap opens the
     * link, exit stops the loop.
     */
    private void performSoftKey(String side) {
        String actionType;
        String actionValue;
        if (side.equals("right")) {
            actionType = softKeys.get("R_Act").toString();
            actionValue = softKeys.get("R_Value").toString();
        } else {
            actionType = softKeys.get("L_Act").toString();
            actionValue = softKeys.get("L_Value").toString();
        }
        if (actionType.equals("doing")) {
            this.state = Integer.parseInt(actionValue);
            overlayMode = 0;
            messageItems = null;
            softKeys = null;
            return;
        }
        if (actionType.equals("cancel")) {
            overlayMode = 0;
            messageItems = null;
            softKeys = null;
            return;
        }
        if (actionType.equals("jump_wap")) {
            this.openUrl(actionValue);
            messageItems = null;
            softKeys = null;
            return;
        }
        if (actionType.equals("exit")) {
            overlayMode = 0;
            running = false;
        }
    }

    /**
     * Key input: ignored while a request runs; any key dismisses a message; the soft-key window
     * handles soft keys, # zoom and scrolling. Otherwise the left soft key exits, the right opens
     * the cp link and direction keys set moveDirection for the next paint.
     */
    protected final void keyPressed(int keyCode) {
        if (this.state > 0) {
            return;
        }
        if (overlayMode == 1) {
            overlayMode = 0;
            return;
        }
        if (overlayMode == 10) {
            if (keyCode == this.leftKey) {
                this.performSoftKey("left");
                return;
            }
            if (keyCode == this.rightKey) {
                this.performSoftKey("right");
                return;
            }
            // # toggles zoom and then still passes through the game action switch.
            if (keyCode == '#') {      //切换放大显示
                this.zoomed = !this.zoomed;
                this.computeLayout();
            }
            switch (this.getGameAction(keyCode)) {
                case Canvas.UP: {
                    // Scrolls up by one row while content lies above, never past 0.
                    if (contentY < 0) {
                        contentY += this.lineHeight;
                        return;
                    }
                    break;
                }
                case Canvas.LEFT:
                    return;
                case Canvas.RIGHT:
                    return;
                case Canvas.DOWN: {
                    if (contentY + this.listContentHeight > this.listAreaHeight) {
                        contentY -= this.lineHeight;
                        return;
                    }
                    break;
                }
                case Canvas.FIRE: {
                    this.performSoftKey("ok");
                    break;
                }
                default:
                    break;
            }
            return;
        }
        if (keyCode == this.leftKey) {
            running = false;
            return;
        }
        if (keyCode == this.rightKey) {
            this.openUrl(this.cpUrl);
            return;
        }
        // Any key here restarts the title scroll.
        this.textOffset = 0;
        int gameAction = this.getGameAction(keyCode);
        switch (gameAction) {
            case Canvas.UP: {
                this.moveDirection = this.dirUp;
                return;
            }
            // On a TITLE, LEFT collapses an open tab and RIGHT expands a closed one by acting as
            // FIRE; elsewhere LEFT works as UP and RIGHT as DOWN.
            case Canvas.LEFT:
            case Canvas.RIGHT: {
                //在标题上左右键用来收起或展开
                String title = ((Object[]) this.selectedItem[1])[5].toString();
                if (title.equals("TITLE")) {
                    int selectedItemIndex = Integer.parseInt(this.selectedItem[4].toString());
                    boolean selectedState = ((Boolean) ((Object[]) this.tabs[selectedItemIndex])[2]).booleanValue();
                    if (selectedState && gameAction == Canvas.LEFT) {
                        this.moveDirection = this.dirFire;
                        return;
                    }
                    if (!selectedState && gameAction == Canvas.RIGHT) {
                        this.moveDirection = this.dirFire;
                        return;
                    }
                    break;
                }
                if (gameAction == Canvas.LEFT) {
                    this.moveDirection = this.dirUp;
                    return;
                }
                this.moveDirection = this.dirDown;
                break;
            }
            case Canvas.DOWN: {
                this.moveDirection = this.dirDown;
                return;
            }
            case Canvas.FIRE: {
                this.moveDirection = this.dirFire;
                return;
            }
            default:
                break;
        }
    }

    /**
     * Listener for the TextBox. Any command other than Cancel counts as OK and stores the text
     * into userName or password when the box's title is that field name; either way showModal is
     * released and the command is kept in lastCommand for the comment cases.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (displayable == this.inputBox) {
            if (command == cancelCommand) {
                this.lastCommand = cancelCommand;
            } else {
                this.lastCommand = okCommand;
                if (this.inputBox.getTitle().equals("userName")) {
                    this.userName = this.inputBox.getString();
                } else if (this.inputBox.getTitle().equals("password")) {
                    this.password = this.inputBox.getString();
                }
            }
            modalActive = false;
        }
    }

    /**
     * Returns null when the resource cannot be read.
     */
    private static Image loadImage(String fileName) {
        Image image = null;
        try {
            image = Image.createImage(fileName);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return image;
    }

    private static void sleepMillis(long time) {
        try {
            Thread.sleep(time);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Opening a link is deferred to the worker thread through state 5, with strings[37] shown
     * meanwhile.
     */
    private void openUrl(String link) {
        this.showOverlay(this.strings[37], 0);
        this.state = 5;
        this.jumpUrl = link;
    }

    /**
     * Reads the account stored by Portal: index 0 user name, 1 password, 4 a case-insensitive true
     * or false connection setting for retryFlag.
     */
    private void loadCredentials() {
        try {
            String[] credentials = Portal.loadAccount(midlet, gameCode);
            this.userName = credentials[0];
            this.password = credentials[1];
            String retrySetting = credentials[4];
            if (retrySetting != null && !retrySetting.equals("") && retrySetting.toLowerCase().equals("true")) {
                retryFlag = true;
                return;
            }
            retryFlag = false;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * OK and Cancel commands are created once and shared by every box, so commandAction can
     * compare them by identity.
     */
    private TextBox newInputBox(String str, String title, int maxSize) {
        if (okCommand == null) {
            okCommand = new Command(strings[28], Command.OK, 0);
            cancelCommand = new Command(this.strings[32], Command.BACK, 1);
        }
        TextBox textbox = new TextBox(title, str, maxSize, TextField.ANY);
        textbox.addCommand(okCommand);
        textbox.addCommand(cancelCommand);
        textbox.setCommandListener(this);
        return textbox;
    }

    //显示输入框并等待用户确认或取消
    private void showModal(Displayable m) {
        // Blocks the calling thread, polling every 60 ms, until commandAction clears modalActive,
        // then restores the screen that was current before.
        Display midletDisplay = Display.getDisplay(this.midlet);
        Displayable previous = currentScreen();
        this.modalActive = true;
        midletDisplay.setCurrent(m);
        while (this.modalActive) {
            sleepMillis(60L);
        }
        midletDisplay.setCurrent(previous);
    }

    /**
     * Entry point: sets up or reuses the canvas, starts the worker thread, shows the canvas and
     * then blocks the caller until running is false. The wait loop gives up on a network state
     * after 90 seconds and animates the wait marker.
     */
    public static void launch(MIDlet midlet, Displayable screen,
                              String gameCode, String gameName, String url,
                              int width, int height, int leftKeyCode, int rightKeyCode) {
        display = Display.getDisplay(midlet);
        returnScreen = screen;
        if (instance == null) {
            instance = new GameCanvas(midlet, gameCode, gameName, url, width, height, leftKeyCode, rightKeyCode);
        }
        GameCanvas gameCanvas = instance;
        running = true;
        new Thread(gameCanvas).start();
        // Without a session, credentials are reread so a canvas reused from an earlier launch
        // picks up the currently stored account.
        if (gameCanvas.sessionKey == null || gameCanvas.sessionKey.equals("")) {
            gameCanvas.loadCredentials();
        }
        display.setCurrent(instance);
        while (running && keepRunning) {
            // lastActivity is refreshed whenever no network state (1, 2, 7, 9, 10) is active, so
            // the 90-second limit counts from when the request began; on timeout state returns to
            // 0 and strings[44] is shown.
            if (instance != null) {
                //联网操作超时
                if (instance.state != 1 && instance.state != 2 && instance.state != 7 && instance.state != 9 && instance.state != 10) {
                    instance.lastActivity = now();
                } else if (now() - instance.lastActivity > 90000L) {
                    instance.state = 0;
                    instance.showOverlay(instance.strings[44], 1);
                }
                // Every 100 ms during a request the last overlay line swaps its marker between
                // slash and backslash and is repainted.
                if (instance.overlayLines != null && instance.state > 0) {
                    if (instance.spinner.equals(" /")) {
                        instance.overlayLines[instance.overlayLines.length - 1] =
                                Portal.replace(instance.overlayLines[instance.overlayLines.length - 1], instance.spinner, " \\");
                        instance.spinner = " \\";
                    } else {
                        instance.overlayLines[instance.overlayLines.length - 1] =
                                Portal.replace(instance.overlayLines[instance.overlayLines.length - 1], instance.spinner, " /");
                        instance.spinner = " /";
                    }
                    instance.repaint();
                    instance.serviceRepaints();
                }
            }
            sleepMillis(100L);
        }
    }

    /**
     * Closes the store, printing instead of throwing any error; null is ignored.
     */
    private static void closeStore(RecordStore store) {
        if (store == null) {
            return;
        }
        try {
            store.closeRecordStore();
        } catch (RecordStoreNotOpenException ex) {
            ex.printStackTrace();
        } catch (RecordStoreException ex1) {
            ex1.printStackTrace();
        }
    }

    //数据为 null 时读取第1条记录，否则写入
    private static byte[] dynamicRecordStore(int cmd, byte[] dataToBeWritten, String recordName) throws RecordStoreException {
        // Opens the store without creating it, so a missing store throws RecordStoreException to
        // the caller; the store is closed in finally either way.
        byte[] result = null;
        RecordStore recordStore = RecordStore.openRecordStore(recordName, false);
        try {
            if (dataToBeWritten == null) {
                result = new byte[recordStore.getRecordSize(1)];
                recordStore.getRecord(1, result, 0);
            } else {
                recordStore.setRecord(1, dataToBeWritten, 0, dataToBeWritten.length);
            }
        } finally {
            closeStore(recordStore);
        }
        return result;
    }

    //按宽度自动换行
    private static String[] wrapText(String str, Font f, int width) {
        // Inserts a newline wherever the accumulated width would exceed the limit, restarting the
        // count with that character; existing newlines restart it too. Example: width 30 and
        // 10-pixel characters turn abcdef into abc and def.
        if (str != null && f != null) {
            StringBuffer str1 = new StringBuffer(str);
            char[] container = str.toCharArray();
            int len = 0;
            int lineCount = 0;
            int count0 = 0;
            for (int i = 0; i < container.length; i++) {
                if (container[i] == '\n') {
                    lineCount++;
                    len = 0;
                } else {
                    len += f.charWidth(container[i]);
                    if (len > width) {
                        // count0 shifts later inserts by the newlines already added, since str1
                        // grows while container does not.
                        str1.insert(count0 + i, '\n');
                        lineCount++;
                        count0++;
                        len = f.charWidth(container[i]);
                    }
                }
            }
            lineCount++;
            // A trailing newline ends the last line so splitLines finds it.
            str1.append('\n');
            return splitLines(str1.toString(), '\n', lineCount);
        }
        // Null text or font gives one line beginning with a marker.
        return new String[]{"BUG split: " + str};
    }

    /**
     * Splits at separator p into exactly lineCount strings; a non-positive count counts the
     * separators first. Text after the last wanted separator is dropped, so wrapText's trailing
     * newline adds no empty line.
     */
    private static String[] splitLines(String str, char p, int lineCount) {
        if (lineCount <= 0) {
            lineCount = 1;
            int lineBreakCount = -1;
            while ((lineBreakCount = str.indexOf(p, lineBreakCount + 1)) >= 0) {
                lineCount++;
            }
            if (lineCount < 0) {
                return new String[]{str};
            }
        }
        String[] container = new String[lineCount];
        for (int i = 0; i < lineCount; i++) {
            int lineBreakIndex;
            if ((lineBreakIndex = str.indexOf(p)) == -1) {
                container[i] = str;
            } else {
                container[i] = str.substring(0, lineBreakIndex);
                str = str.substring(lineBreakIndex + 1);
            }
        }
        return container;
    }

    //读取文字资源：界面文字、tab标题、默认新游戏信息
    private void loadStrings() {
        // Resource layout: a UTF header that is skipped, a section count, then per section an int
        // count and that many UTF strings: UI strings, tab titles, promoted-game defaults.
        // Sections past the third are not read.
        DataInputStream dis = new DataInputStream(GameCanvas.openResource(this.getClass(), "/lakoo.cn"));
        try {
            dis.readUTF();
            int n = dis.readInt();
            for (int i = 0; i < n; i++) {
                switch (i) {
                    case 0: {
                        int j = dis.readInt();
                        this.strings = new String[j];
                        for (int k = 0; k < j; k++) {
                            this.strings[k] = dis.readUTF();
                        }
                        break;
                    }
                    case 1: {
                        int j = dis.readInt();
                        this.tabNames = new String[j];
                        for (int k = 0; k < j; k++) {
                            this.tabNames[k] = dis.readUTF();
                        }
                        break;
                    }
                    case 2: {
                        int j = dis.readInt();
                        this.newGameFields = new String[j];
                        for (int k = 0; k < j; k++) {
                            this.newGameFields[k] = dis.readUTF();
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
     * RC4 key schedule: the identity permutation is shuffled with n = (n + S[i] + key[i mod
     * length]) & 0xff; the mask keeps signed bytes usable as indexes.
     */
    private void initRc4(byte[] pkey) {
        for (int i = 0; i < 256; i++) {
            rc4State[i] = (byte) i;
        }
        int n = 0;
        for (int i = 0; i < 256; i++) {
            n = n + rc4State[i] + pkey[i % pkey.length] & 0xff;
            byte tmp = rc4State[i];
            rc4State[i] = rc4State[n];
            rc4State[n] = tmp;
        }
        rc4I = 0;
        rc4J = 0;
    }

    /**
     * Multiplies by 147 and XORs each byte, walking from the last byte to the first. Example: the
     * single byte 49 gives 147 * 147 = 21609, XOR 49 = 21592.
     */
    private static final int hashString(String s) {
        byte[] sl = s.getBytes();
        int hash = 147;
        try {
            int c = sl.length;
            while (c > 0) {
                c--;
                hash = hash * 147 ^ sl[c];
            }
            return hash;
        } catch (Exception ex) {
            return hash;
        }
    }

    /**
     * Wall clock once loading is done, 0 before.
     */
    public static long now() {
        if (loadState >= 1) {
            return System.currentTimeMillis();
        }
        return 0L;
    }

    /**
     * Resource lookup, available only after loading; with no class a leading slash is added and
     * String's class is used.
     */
    public static InputStream openResource(Class c, String name) {
        if (loadState >= 1) {
            if (c != null) {
                return c.getResourceAsStream(name);
            }
            if (!name.startsWith("/")) {
                name = "/" + name;
            }
            return "".getClass().getResourceAsStream(name);
        }
        return null;
    }

    /**
     * Subtracts 1 from each char and XORs the result with its index: a code of 66 at index 2
     * becomes 65 XOR 2 = 67.
     */
    private String decodeChars(String s) {
        char[] cs = new char[s.length()];
        s.getChars(0, s.length(), cs, 0);
        int key = 0;
        for (int i = 0; i < cs.length; i++) {
            cs[i] = (char) (cs[i] - 1 ^ key++);
        }
        return new String(cs);
    }

    /**
     * RC4 keystream XOR from input to output, continuing from the stored indexes so consecutive
     * calls form one stream.
     */
    private void rc4Crypt(byte[] input, int offset, byte[] output, int outOffset, int length) {
        int i = rc4I;
        int j = rc4J;
        for (int k = 0; k < length; k++) {
            i = i + 1 & 0xff;
            j = j + rc4State[i] & 0xff;
            byte temp = rc4State[i];
            rc4State[i] = rc4State[j];
            rc4State[j] = temp;
            output[outOffset + k] = (byte) (input[offset + k] ^ rc4State[rc4State[i] + rc4State[j] & 0xff]);
        }
        rc4I = i;
        rc4J = j;
    }

    /**
     * SHA-1 initial values with an empty 64-byte block and 80-word schedule; needed before each
     * updateSha1 sequence, since finishSha1 releases the buffers.
     */
    private final void resetSha1() {
        h0 = 0x67452301;
        h1 = 0xEFCDAB89;
        h2 = 0x98BADCFE;
        h3 = 0x10325476;
        h4 = 0;
        byteCount = 0L;
        blockLen = 0;
        h4 = 0xC3D2E1F0;
        block = new byte[64];
        words = new int[80];
    }

    private static void writeBigEndian(byte[] buf, int offset, int value) {
        buf[offset] = (byte) (value >>> 24);
        buf[offset + 1] = (byte) (value >>> 16);
        buf[offset + 2] = (byte) (value >>> 8);
        buf[offset + 3] = (byte) value;
    }

    /**
     * SHA-1 compression of one 64-byte block: 16 big-endian words are expanded to 80 by rotating
     * the XOR of earlier words, then four 20-round stages update the chaining values.
     */
    private void processSha1Block(byte[] buf, int offset) {
        int[] w = this.words;
        int j = 0;
        while (j < 16) {
            w[j] = buf[offset] << 24 | (buf[offset + 1] & 0xff) << 16 | (buf[offset + 2] & 0xff) << 8 | buf[offset + 3] & 0xff;
            j++;
            offset += 4;
        }
        for (int i = 16; i < 80; i++) {
            int t = w[i - 3] ^ w[i - 8] ^ w[i - 14] ^ w[i - 16];
            w[i] = t << 1 | t >>> 31;
        }
        int a = h0;
        int b = h1;
        int c = h2;
        int d = h3;
        int e = h4;
        int i;
        for (i = 0; i < 20; i++) {
            int temp = (a << 5 | a >>> 27) + (b & c | ~b & d) + e + w[i] + 1518500249;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }
        for (; i < 40; i++) {
            int temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + w[i] + 1859775393;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }
        for (; i < 60; i++) {
            int temp = (a << 5 | a >>> 27) + (b & c | b & d | c & d) + e + w[i] - 1894007588;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }
        for (; i < 80; i++) {
            int temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + w[i] - 899497514;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }
        h0 += a;
        h1 += b;
        h2 += c;
        h3 += d;
        h4 += e;
        byteCount += 512L;
    }

    private final void finishSha1(byte[] buf, int offset) {
        byte[] block = this.block;
        if (block != null) {
            int i = blockLen;
            // Total length in bits, fixed before padding is added.
            long totalBits = byteCount + (i << 3);
            block[i++] = -128;
            // Past byte 56 the length no longer fits, so the block is finished with zeros and a
            // second padding block follows. Example: 60 buffered bytes put 0x80 at 60, zeros to
            // 63, then a block of zeros and the 64-bit length.
            if (i > 56) {
                while (i < 64) {
                    block[i++] = 0;
                }
                processSha1Block(block, 0);
                i = 0;
            }
            while (i < 56) {
                block[i++] = 0;
            }
            writeBigEndian(block, 56, (int) (totalBits >> 32));
            writeBigEndian(block, 60, (int) totalBits);
            processSha1Block(block, 0);
            this.block = null;
            words = null;
        }
        writeBigEndian(buf, offset, h0);
        writeBigEndian(buf, offset + 4, h1);
        writeBigEndian(buf, offset + 8, h2);
        writeBigEndian(buf, offset + 12, h3);
        writeBigEndian(buf, offset + 16, h4);
    }

    private final byte[] finishDigest() {
        byte[] buf = new byte[20];
        finishSha1(buf, 0);
        return buf;
    }

    /**
     * Fills a partial block first, then hashes whole 64-byte chunks straight from the input, then
     * buffers the remainder. Example: blockLen 10 and 100 input bytes take 54 to finish the block,
     * no whole chunk follows, 46 are buffered.
     */
    private final void updateSha1(byte[] buf, int offset, int length) {
        if (blockLen > 0) {
            int neededBytes = 64 - blockLen;
            if (length >= neededBytes) {
                System.arraycopy(buf, offset, block, blockLen, neededBytes);
                processSha1Block(block, 0);
                blockLen = 0;
                offset += neededBytes;
                length -= neededBytes;
            }
        }
        for (; length >= 64; length -= 64) {
            processSha1Block(buf, offset);
            offset += 64;
        }
        System.arraycopy(buf, offset, block, blockLen, length);
        blockLen += length;
    }

    /**
     * Null before loading or when nothing is shown.
     */
    public static Displayable currentScreen() {
        return Display.getDisplay(appMidlet).getCurrent() == null ? null
                : loadState < 1 ? null : Display.getDisplay(appMidlet).getCurrent();
    }

    private void markLoaded() {
        loadState++;
    }

    private static int readBigEndian(byte[] buf, int index) {
        return (buf[index] & 0xff) << 24 | (buf[index + 1] & 0xff) << 16 | (buf[index + 2] & 0xff) << 8 | buf[index + 3] & 0xff;
    }

    //校验并解密数据块
    private byte[] verifyBlob(byte[] pkey, byte[] buf) {
        // Derives the RC4 key as SHA-1 of bytes 1 to 7 and pkey, decrypts from byte 8, and
        // requires SHA-1 of the first 8 bytes plus all but the last 20 decrypted bytes to match
        // those 20. The first decrypted int is the payload length, the second must be -1, and
        // payload bytes start at 8. Example: a 100-byte block decrypts to 92 bytes, hashes 72 and
        // copies 64.
        int len = buf.length;
        if (len >= 36 && buf[0] == versionByte) {
            resetSha1();
            updateSha1(buf, 1, 7);
            updateSha1(pkey, 0, pkey.length);
            initRc4(finishDigest());
            byte[] decoded = new byte[len - 8];
            rc4Crypt(buf, 8, decoded, 0, len - 8);
            resetSha1();
            updateSha1(buf, 0, 8);
            updateSha1(decoded, 0, len - 28);
            byte[] computedDigest = finishDigest();
            for (int i = 0; i < 20; i++) {
                if (computedDigest[i] != decoded[len - 28 + i]) {
                    throw new IllegalArgumentException();
                }
            }
            int payloadLen = readBigEndian(decoded, 0);
            int marker = readBigEndian(decoded, 4);
            byte[] result = new byte[payloadLen];
            if (marker == -1) {
                // Only len - 36 bytes are copied, leaving out the 8-byte decrypted header and the
                // 20-byte check value; any further bytes of result stay 0.
                System.arraycopy(decoded, 8, result, 0, len - 36);
                return result;
            }
            throw new IllegalArgumentException();
        }
        throw new IllegalArgumentException();
    }

    /**
     * The 16-byte key is two 8-character strings passed through decodeChars; any failure returns
     * null.
     */
    private byte[] loadSecret() {
        try {
            byte[] key = new byte[16];
            System.arraycopy(decodeChars("394<24a3").getBytes(), 0, key, 0, 8);
            System.arraycopy(decodeChars("8ae7h4h3").getBytes(), 0, key, 8, 8);
            return verifyBlob(key, encryptedBlob);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Decrypts the block, reads 20 ints from its first 80 bytes into hashes and decodes the rest
     * as the splash image. Any failure, including a null payload, destroys the MIDlet.
     */
    private void loadAssets() {
        try {
            encryptedBlob = loadSecret();
            int idx = 0;
            for (int i = 0; i < hashes.length; i++) {
                hashes[i] = "" + ((encryptedBlob[idx] & 0xff) << 24 | (encryptedBlob[idx + 1] & 0xff) << 16 | (encryptedBlob[idx + 2] & 0xff) << 8
                        | encryptedBlob[idx + 3] & 0xff);
                idx += 4;
            }
            splashImage = Image.createImage(encryptedBlob, 80, encryptedBlob.length - 80);
            encryptedBlob = null;
            if (splashImage == null) {
                appMidlet.notifyDestroyed();
            }
        } catch (Exception ex) {
            encryptedBlob = null;
            appMidlet.notifyDestroyed();
        }
    }

    /**
     * Hands over to the game; the casts require appMidlet to be a MainMIDlet, and run() swallows
     * any exception from here.
     */
    public void notifyExit() {
        ((MainMIDlet) appMidlet).initGame();
        ((MainMIDlet) appMidlet).startGame();
    }

    private void tick() {
    }

    /**
     * Splash constructor: 64 ms frames for 2048 ms, with assets decrypted before the canvas is
     * shown full-screen. The thread started by start() runs the splash.
     */
    public GameCanvas(MIDlet appMidlet) {
        this.frameDelay = 64;
        this.totalTime = 2048L;
        elapsedTime = 0L;
        GameCanvas.appMidlet = appMidlet;
        loadAssets();
        this.setFullScreenMode(true);
        Display.getDisplay(GameCanvas.appMidlet).setCurrent(this);
    }

    public void start() {
        new Thread(this).start();
    }

    /**
     * True when seedLong7 differs from hashString of hashes[15] minus elapsedTime; the result
     * depends on paint having transformed that entry and on the splash time reached.
     */
    public static boolean checkSeedOne() {
        return seedLong7 != hashString(hashes[15]) - elapsedTime;
    }

    /**
     * Same comparison for seedInt1 against hashes[2].
     */
    public static boolean checkSeedTwo() {
        return seedInt1 != hashString(hashes[2]) - elapsedTime;
    }
}
