package main;

import app.screen.BattleScreen;
import app.screen.Screen;
import app.screen.SplashScreen;

import game.sprite.GameState;

import ui.util.RandomUtil;

import portal.PortalCanvas;

import ui.widget.MarqueeLabel;
import ui.widget.MessageBox;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {

    static {
        int[][] mergeTable = {
            {
                72, 80
            },
            {
                71, 80
            },
            {
                67, 80
            },
            {
                80, 95
            },};
    }

        /**
         * The single canvas instance.
         */
        public static GameCanvas instance = null;
    public static int tickCount = 0;
    /**
     * Set to true to stop the game loop.
     */
    private volatile boolean stopRequested = false;
    private Thread gameThread = null;
    // Son basilan, henuz alinmamis tus.
    private int lastKey = 0;
    // Basılı tutulan tuşu
    public int heldKey = 0;
    /**
     * Screen dimensions.
     */
    public static int screenWidth = 0;
    /**
     * Screen dimensions.
     */
    public static int screenHeight = 0;
    /**
     * Screen center.
     */
    public static int centerX = 0;
    /**
     * Screen center.
     */
    public static int centerY = 0;
    /**
     * Game dimensions.
     */
    public static int gameWidth = 0;
    /**
     * Game dimensions.
     */
    public static int gameHeight = 0;
    private static int loopCounter = 0;

    public GameCanvas() {

        setFullScreenMode(true);
        screenWidth = 240;
        screenHeight = 320;

        // The center comes from the fixed size, so 240 by 320 gives 120, 160.
        centerX = screenWidth / 2;
        centerY = screenHeight / 2;

        // Sizes under 240 wide or 300 high pick the smaller layout values; with 240 by 320 set
        // above, the larger values apply.
        if (screenWidth < 240 || screenHeight < 300) {
            gameWidth = screenWidth;
            gameHeight = screenHeight;

            BattleScreen.statusPanelHeight = 40;
            BattleScreen.barHeight = 30;
            MessageBox.visibleRows = 2;
            MarqueeLabel.LINE_HEIGHT = 40;
        } else {
            gameWidth = screenWidth;
            gameHeight = screenHeight;

            BattleScreen.statusPanelHeight = 64;
            BattleScreen.barHeight = 64;
            MessageBox.visibleRows = 3;
            MarqueeLabel.LINE_HEIGHT = 64;

        }

    }

    /**
     * Game loop: updates the current screen, switches to the next one when
     * requested, repaints and keeps a frame time of about 33 ms.
     */
    public void run() {

        long frameStart = 0, frameEnd, elapsed, diff;
        // The loop keeps going while stopRequested is false and this is still the canvas. stop() sets
        // stopRequested to true, and the MIDlet is then destroyed; a canvas replaced by a new one only ends
        // its own loop.
        while (!this.stopRequested && instance == this) {

            frameStart = PortalCanvas.now();

            try {

                loopCounter++;
                // Wraps around so the counter stays within 0 to 9999.
                if (loopCounter > 9999) {
                    loopCounter = 0;
                }

                // The key is read once per frame. Reading clears it, so one press reaches only one
                // update.
                int key = this.consumeKey();

                this.currentScene.update(key, this.heldKey);

                Screen nextScreen = currentScene.getNextScreen();
               
                // When the scene reports a next screen, its stack and next link are cleared first,
                // then the next screen becomes current and gets onEnter.
                if (nextScreen != null) {
                    currentScene.clearStack();
                    currentScene.nextScreen = null;
                    currentScene = nextScreen;
                    
                    currentScene.onEnter();
                    
                }

                PortalCanvas.now();

                PortalCanvas.now();

                flushFrame();

                PortalCanvas.now();

            } catch (Exception e) {
                // An exception only ends the current frame; the loop goes on with the next one.
                e.printStackTrace();
            }


            frameEnd = PortalCanvas.now();
            elapsed = frameEnd - frameStart;

            // The frame budget is 33 ms, so a 20 ms frame sleeps 13 ms. A frame of 33 ms or more
            // still sleeps 2 ms, which lets other threads run.
            diff = 33 - elapsed;

            if (elapsed < 33) {
                RandomUtil.sleep(diff);
            } else {
                RandomUtil.sleep(2);
            }


        }

        if (instance == this) {
            MainMIDlet.instance.notifyDestroyed();
        }

    }

    protected final synchronized void keyPressed(int key) {
        // Soft keys are passed on unchanged.
        if (key == -6 || key == -7) {
            this.lastKey = key;
            this.heldKey = key;
        } else {
            // Maps the key into the number values. Like 2, 4, 6, etc..
            int gameAction = getGameAction(key);
            switch (gameAction) {

                case UP:
                    // Map it to 2.
                    key = KEY_NUM2;
                    break;
                case LEFT:
                    // Map it to 4.
                    key = KEY_NUM4;
                    break;
                case RIGHT:
                    // Map it to 6.
                    key = KEY_NUM6;
                    break;
                case DOWN:
                    // Map it to 8.
                    key = KEY_NUM8;
                    break;

                case FIRE:
                    // Map it to 5.
                    key = KEY_NUM5;
                    break;
            }

            // Actions other than the five listed keep their raw key code.
            this.lastKey = key;
            this.heldKey = key;
        }
    }

    protected final void keyReleased(int key) {
        // Any release clears the held key, even if another key is still down.
        this.heldKey = 0;
    }

    public final void flushFrame() {
        this.repaint();
        // Blocks until paint has run, so the frame is drawn before the loop measures its time.
        this.serviceRepaints();
    }

    /**
     * Stops the game loop.
     */
    public final void stop() {
        this.stopRequested = true;
    }

    protected final void showNotify() {
        // The splash screen and loop thread are created only once; each later showNotify only
        // reloads GameState.
        if (this.gameThread == null) {
            this.currentScene = new SplashScreen();
            this.currentScene.onEnter();

            this.gameThread = new Thread(this);
            this.gameThread.start();
        }
        GameState.load();

    }

    /**
     * Ekrandan basılan tuslari almak için. Birden fazla varsa en sonuncuyu alır.
     */
    public final synchronized int consumeKey() {
        int key = this.lastKey;
        this.lastKey = 0;
        return key;
    }

    /**
     * Ekrana, buffere cizdir.
     */
    protected final void paint(Graphics graphic) {

        // The font is set only when it differs from the shared one.
        if (graphic.getFont() != RandomUtil.font) {
            graphic.setFont(RandomUtil.font);
        }

        this.currentScene.paint(graphic);

    }
    /**
     * Current screen / scene for the game.
     */
    public Screen currentScene = null;
}
