/*
 * Runs a turn-based battle between up to three party members and up to three enemies. It loads the
 * battle art, places the actors, picks whose turn it is, animates each action and pays out rewards
 * before handing control back to the map. Each update first advances every actor's FIFO of
 * ScriptActions by its head entry. It then drives a state machine through stepPhase with enter
 * (0), update (1) and exit (2) phases, where a return of 5 means "stay". Player choices come
 * through the rotating menu and its dialogs, which queue actions and set stateCode, while enemy
 * choices come from runEnemyTurn. onEnter must run before update or paint, and clearStack restores
 * the party and map afterwards.
 */
package app.screen;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ui.anim.Animation;
import ui.anim.AnimationFrame;
import ui.widget.MessageBox;
import ui.widget.SingleItemContainer;
import ui.widget.TabContainer;
import ui.widget.Event;
import ui.util.ResourcePack;
import ui.util.RandomUtil;
import game.sprite.Actor;
import game.FileSprite;
import game.Enemy;
import game.sprite.GameState;
import game.sprite.ImageSprite;
import game.sprite.Reward;
import game.sprite.Sprite;
import game.sprite.Unit;
import app.battle.RotatingWheel;
import main.GameCanvas;
import main.MainMIDlet;
import main.SceneListener;
import main.ScriptAction;
import portal.AccountStore;
import portal.PortalCanvas;
import app.skill.Item;
import app.skill.ConsumableItem;

/**
 * Full-screen battle UI: turn-based combat between the party and up to three
 * enemies, with attacks, skills, magic, items, defending and escaping.
 */
public final class BattleScreen extends Screen implements SceneListener {
    /**
     * Battle positions (x, y) for hero slots 0 to 2 on the right half. setupParty copies row i
     * into hero i, so a hero's slot index fixes where it stands.
     */
    private static final short[][] heroPositions = { { 188, 160 }, { 208, 112 }, { 208, 208 } };
    /**
     * Enemy positions for slots 0 to 2 on the left half. setupEnemies skips empty slots, so the
     * remaining enemies keep their own slot's row and are not packed together.
     */
    private static final short[][] enemyPositions = { { 52, 160 }, { 32, 112 }, { 32, 208 } };

    private Image background = null;
    private Image statusBorder = null;
    private Image missIcon = null;
    private Image angryIcon = null;

    /**
     * Filled by loadImages. clearStack sets statusImage, actionIcons and both arrows back to null.
     */
    public static Image statusImage;
    public static Image[] actionIcons;
    public static Image upArrow;
    public static Image downArrow;
    private static Image[] elementIcons;
    private static Image[] optionIcons;
    private Image highlightIcon = null;
    private Image arrowIcon = null;
    /**
     * Result message boxes queued by the result phase's enter step. Its update step shows and
     * removes them oldest first, one per update.
     */
    private Vector pendingMessages = new Vector();

    public Actor[] heroes = null;
    private Enemy[] enemies = null;
    /**
     * Sprites added through trackSprite. paint draws them and tickSprites ticks them after the
     * actors, and the action state's exit step empties the list.
     */
    private Vector pendingEffects = new Vector();
    /**
     * Head of the linked list of actor sprites that paint walks. linkSprites builds it, and update
     * re-inserts a hero or enemy whenever a queued action with opcode 29 runs on it.
     */
    private Sprite firstSprite = null;
    private Sprite skillEffect = null;
    /**
     * Integer mean of stat 0 over the enemies that are present, set by setupEnemies and read only
     * by the escape roll.
     */
    private int averageLevel = 0;
    /**
     * Map snapshot taken by saveParty and put back by clearStack: the leader's px/py plus each
     * party member's action, frame and loop count.
     */
    private int[] leaderPosition = null;
    private int[] savedActions = null;
    private int[] savedFrames = null;
    private int[] savedLoops = null;
    /**
     * Per map unit {loop count, frame} recorded in onEnter before the map releases its resources.
     */
    private int[][] savedUnitStates = null;
    private ScriptAction stageInfo = null;
    /**
     * Maps each hero and enemy to a Vector used as a FIFO of ScriptActions. update executes only
     * the head of each vector per frame, so one sprite's actions play strictly in order while the
     * queues of different sprites advance side by side. addScript only works for sprites
     * registered here.
     */
    private Hashtable effectQueues = null;
    private RotatingWheel menuDialog = null;
    private Actor activeSprite = null;
    private Actor chosenTarget = null;
    private ConsumableItem chosenSkill = null;
    /**
     * Selects the hit-reaction pass in the action state: 0 basic attack, 1 skill, 2 every enemy. 3
     * (set by useItem) and any other value run no pass.
     */
    private byte actionMode = 0;
    /**
     * Copied from the range of the chosen skill or item. useItem reads 1 as "target the enemies".
     */
    private byte targetSide = 1;
    /**
     * 1 means the single chosenTarget and 2 means the whole side, as read by applyHitReactions,
     * applySkillHitReactions and the skill and item builders.
     */
    private byte targetType = 1;
    /**
     * True while a hero acts. runEnemyTurn clears it, and applySkillHitReactions uses it to pick
     * which side receives reactions.
     */
    private boolean heroTurn = true;
    /**
     * State requested by menu handlers, dialogs and the static use helpers while a task sits on
     * the stack. update consumes it once and resets it to 5, which means "no change".
     */
    private byte stateCode = 3;
    private int previousMusic = -1;
    /**
     * Map unit fought in a direct encounter. It is null for scripted battles, in which case
     * stageInfo supplies the same data.
     */
    private Unit battleTarget = null;
    private ItemInfoBar infoBar = new ItemInfoBar(this, null);

    private static int[] borderColors = { 0x9F400A, 0x9F400A, 0x9F400A };
    public static int barHeight = 64;
    private static int[] gaugeColors = { 0xFFFA00, 0xFFFA00, 0xFFFA00, 0xFFFA00, 0xFF9100, 0xFF9100, 0xFF9100, 0xFF9100 };
    public static final int[] hpBarColors = { 0xFF1E, 0xFF1E, 0xFF1E, 0xFF1E, 0xA213, 0xA213, 0xA213, 0xA213 };
    private static int[] mpBarColors = { 0x0EFCFF, 0x0EFCFF, 0x0EFCFF, 0x0EFCFF, 0x221EFC, 0x221EFC, 0x221EFC, 0x221EFC };
    public static int statusPanelHeight = 64;
    /**
     * Vertical gap between the four 8-pixel rows of a hero cell. With a 64-pixel panel it is (64 -
     * 32) / 5 = 6, which leaves five gaps around four rows and totals 62 pixels.
     */
    private static int barPadding = (64 - (hpBarColors.length << 2)) / 5;

    private int gaugeWidth = 0;
    private int barWidth = 0;
    private boolean missed = false;
    /**
     * Current stepPhase state: 0 waiting on the menu, 1 action playing, 2 results, 3 scanning for
     * the next ready actor, 4 start of an actor's turn. The constructor sets it to 3.
     */
    private byte screenMode = -1;
    /**
     * Scan positions that persist across calls, so state 3 resumes after the actor that last acted
     * instead of restarting at slot 0.
     */
    private int heroCursor = 0;
    private int enemyCursor = 0;

    /**
     * Text for the six wheel entries. handleEvent chooses its branch by comparing the label the
     * wheel reports against these entries.
     */
    private static String[] menuLabels = { "", "", "", "", "", "" };

    /**
     * Creates a battle screen driven by a script action.
     *
     * @param script
     *            the script that triggered the battle
     * @return a configured BattleScreen
     */
    public static BattleScreen forScript(ScriptAction script) {
        BattleScreen screen = new BattleScreen();
        // Exactly one of stageInfo and battleTarget is set by the two factories. loadImages,
        // onEnter, setupEnemies and handleEvent test stageInfo first and otherwise dereference
        // battleTarget.
        screen.stageInfo = script;
        return screen;
    }

    /**
     * Creates a battle screen for a direct unit encounter.
     *
     * @param unit
     *            the map unit being fought
     * @return a configured BattleScreen
     */
    public static BattleScreen forUnit(Unit unit) {
        BattleScreen screen = new BattleScreen();
        screen.battleTarget = unit;
        return screen;
    }

    private BattleScreen() {
        super((byte) 4);
        infoBar.x = 0;
        infoBar.y = 0;
        infoBar.width = GameCanvas.screenWidth;
        infoBar.height = barHeight;
        // Width of the top bar in a hero cell: four fifths of the screen split three ways, e.g.
        // 240 px gives 960 / 5 / 3 = 64.
        barWidth = (GameCanvas.screenWidth << 2) / 5 / 3;
        // Gauge length is the bar width minus the icon and the 5-pixel gap. That matches the
        // hpBarX and mpBarX offsets in paint, so each gauge ends where the top bar ends.
        gaugeWidth = (GameCanvas.screenWidth << 2) / 5 / 3 - GameState.hpImage.getWidth() - 5;
        screenMode = 3;
        // Recomputed from statusPanelHeight so the row spacing follows the current panel height.
        barPadding = (statusPanelHeight - (hpBarColors.length << 2)) / 5;
    }

    private void loadImages() {
        if (stageInfo != null) {
            // Scripted battles name the backdrop by stageInfo.subMode, while map encounters use
            // the unit's background id.
            background = RandomUtil.loadImage("" + stageInfo.subMode + ".png");
        } else {
            background = RandomUtil.loadImage("" + battleTarget.getBackgroundId() + ".png");
        }
        // A missing or unreadable backdrop falls back to the default image so paint still has
        // something to draw.
        if (background == null) {
            background = RandomUtil.loadImage("/b0.png");
        }
        ResourcePack pak = ResourcePack.open("/battle.pak");
        statusImage = pak.loadImage("status.png");
        actionIcons = new Image[3];
        actionIcons[0] = pak.loadImage("a.png");
        actionIcons[1] = pak.loadImage("d.png");
        actionIcons[2] = pak.loadImage("s.png");
        upArrow = pak.loadImage("up.png");
        downArrow = pak.loadImage("down.png");
        missIcon = pak.loadImage("miss.png");
        statusBorder = pak.loadImage("statusBorder.png");
        angryIcon = pak.loadImage("angry.png");
        elementIcons = new Image[6];
        optionIcons = new Image[6];
        // Six icon pairs for the rotating menu, passed to RotatingWheel in stepPhase. The first
        // icon's width also sizes the wheel.
        for (int i = 0; i < 6; i++) {
            elementIcons[i] = pak.loadImage("ficon" + i + ".png");
            optionIcons[i] = pak.loadImage("foption" + i + ".png");
        }
        highlightIcon = pak.loadImage("hlight.png");
        arrowIcon = pak.loadImage("arrowr.png");
    }

    public final void onEnter() {
        // While active is true, paint only draws the loading bar; it is cleared at the end, once
        // the battle data exists.
        active = true;
        GameState.reset();
        Unit[] units = GameState.map.getUnits();
        if (units != null) {
            // Records each unit's animation position before the map releases its resources.
            // clearStack re-applies it after reloading, but only if the unit count still matches.
            savedUnitStates = new int[units.length][2];
            for (int i = 0; i < savedUnitStates.length; i++) {
                savedUnitStates[i][0] = units[i].getLoopCount();
                savedUnitStates[i][1] = units[i].getFrame();
            }
        }
        GameState.advance();
        // Frees the map's art before the battle art is loaded, with a collection and short pause
        // in between.
        GameState.map.releaseResources();
        System.gc();
        RandomUtil.sleep(100L);
        super.setProgress(10);
        GameCanvas.instance.flushFrame();
        PortalCanvas.now();
        // Must exist before setupParty and setupEnemies register each actor's queue in it.
        effectQueues = new Hashtable();
        loadImages();
        super.setProgress(20);
        GameCanvas.instance.flushFrame();
        // saveParty must run before setupParty, which re-animates and repositions the battle
        // heroes. Otherwise the map pose and leader position restored by clearStack would be lost.
        saveParty();
        setupParty();
        setupEnemies();
        // Needs both the heroes and enemies arrays, so it runs last.
        linkSprites();
        previousMusic = GameState.currentMusic;
        // A negative stage kind keeps whatever music is already playing.
        if (stageInfo != null && stageInfo.kind >= 0) {
            GameState.playMusic(stageInfo.kind, -1);
        } else if (battleTarget != null) {
            GameState.playMusic(battleTarget.getMusicId(), -1);
        }
        super.setProgress(100);
        GameCanvas.instance.flushFrame();
        active = false;
    }

    public final void clearStack() {
        super.clearStack();
        active = true;
        // Teardown that reverses onEnter. It revives and restores the party, drops battle images
        // and queues, releases enemies, reloads the map and then restores the map music.
        GameState.reset();
        super.setProgress(0);
        super.clearStack();
        background = null;
        statusImage = null;
        actionIcons = null;
        actionIcons = null;
        upArrow = null;
        downArrow = null;
        angryIcon = null;
        missIcon = null;
        statusBorder = null;
        effectQueues.clear();
        effectQueues = null;
        menuDialog = null;
        for (int i = 0; i < GameState.party.length; i++) {
            Actor member = GameState.party[i];
            // A party member that ended the battle dead gets stat 2, which paint draws as HP, set
            // to 1.
            if (member.isDead()) {
                member.setStat((byte) 2, 1);
            }
            member.resetBattleState();
            member.setStatus((short) 0);
            // Reloads the member's map animation from resourcePath, then restores the action, loop
            // and frame captured by saveParty.
            member.animationSet = Animation.load(member.resourcePath);
            member.setAction(savedActions[i], savedLoops[i]);
            member.setFrame(savedFrames[i]);
            // Every member is moved to the saved leader position, and member 0 becomes the map
            // leader again.
            GameState.party[i].px = leaderPosition[0];
            GameState.party[i].py = leaderPosition[1];
        }
        GameState.map.setLeader(GameState.party[0]);
        // Cuts the hero nodes out of the battle sprite list so no links remain from the drawing
        // order.
        if (heroes != null) {
            for (int i = 0; i < heroes.length; i++) {
                Sprite hero = heroes[i];
                if (hero != null) {
                    hero.prev = null;
                    hero.next = null;
                }
            }
        }
        heroes = null;
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i] != null) {
                enemies[i].clearAnimation();
                enemies[i].release();
            }
        }
        enemies = null;
        super.setProgress(30);
        GameCanvas.instance.flushFrame();
        long startTime = PortalCanvas.now();
        GameState.map.reloadResources();
        Unit[] units;
        // Unit poses are restored only when the reloaded map has exactly as many units as were
        // recorded; otherwise they keep their reload defaults.
        if (GameState.map != null
                && (units = GameState.map.getUnits()) != null
                && savedUnitStates != null
                && units.length == savedUnitStates.length) {
            for (int i = 0; i < units.length; i++) {
                units[i].setAction(units[i].currentAction, savedUnitStates[i][0]);
                units[i].setFrame(savedUnitStates[i][1]);
            }
        }
        super.setProgress(60);
        GameCanvas.instance.flushFrame();
        super.setProgress(100);
        GameCanvas.instance.flushFrame();
        // The fought map unit is hidden and marked dirty whenever clearStack runs, whatever the
        // outcome.
        if (battleTarget != null) {
            battleTarget.isHidden = true;
            battleTarget.visible = false;
            battleTarget.dirty = true;
            battleTarget.clearAnimation();
        }
        if (stageInfo != null) {
            stageInfo.finish();
        }
        GameState.playMusic(previousMusic, -1);
        // keep the loading screen up for at least 1.5 seconds
        long remaining = 1500L - (PortalCanvas.now() - startTime);
        RandomUtil.sleep(remaining <= 0L ? 100L : remaining);
        active = false;
    }

    private void setupEnemies() {
        enemies = new Enemy[3];
        if (stageInfo != null) {
            // An id of 0 leaves the slot empty; otherwise GameState.createEnemy builds the enemy
            // from its id.
            enemies[0] = stageInfo.targetId == 0 ? null : GameState.createEnemy(stageInfo.targetId);
            enemies[1] = stageInfo.amountA == 0 ? null : GameState.createEnemy(stageInfo.amountA);
            enemies[2] = stageInfo.amountB == 0 ? null : GameState.createEnemy(stageInfo.amountB);
        } else {
            enemies[0] = battleTarget.enemyId1 == 0 ? null : GameState.createEnemy(battleTarget.enemyId1);
            enemies[1] = battleTarget.enemyId2 == 0 ? null : GameState.createEnemy(battleTarget.enemyId2);
            enemies[2] = battleTarget.enemyId3 == 0 ? null : GameState.createEnemy(battleTarget.enemyId3);
        }
        int count = 0;
        int totalLevel = 0;
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i] != null) {
                totalLevel += enemies[i].getStat(0);
                count++;
                // Each present enemy gets its own action queue before init and placement, so
                // addScript can target it.
                effectQueues.put(enemies[i], new Vector());
                enemies[i].init();
                enemies[i].setAction(0, -1);
                enemies[i].px = enemyPositions[i][0];
                enemies[i].py = enemyPositions[i][1];
                enemies[i].endTurn();
            }
        }
        // At least one slot must be filled, because count is the divisor. For example, levels 4
        // and 7 give averageLevel 5.
        averageLevel = totalLevel / count;
    }

    public final void paint(Graphics g) {
        Screen.fillScreen(g, 0x14122C);
        if (active) {
            Screen.drawLoadingBar(g, progress);
            return;
        }
        if (background != null) {
            // The backdrop is anchored by its bottom-left corner to the top of the status panel,
            // so it fills the area above the hero cells.
            g.drawImage(background, 0, GameCanvas.screenHeight - statusPanelHeight, Graphics.BOTTOM | Graphics.LEFT);
        }
        int panelW = GameCanvas.screenWidth;
        int panelH = barHeight;
        g.setColor(0xE08C0F);
        // The top info area is inset by borderColors.length (3) pixels per side, and infoBar
        // paints over it.
        g.fillRect(0 + borderColors.length, 0 + borderColors.length, panelW - 2 * borderColors.length,
                panelH - 2 * borderColors.length);
        infoBar.paint(g, 0, 0);
        int cellW = 0;
        // cellX uses the previous pass's cellW, which is 0 for the first cell. The last cell takes
        // the rounding leftover, so at 241 px the widths are 80, 80 and 81.
        for (int i = 0; i < 3; i++) {
            int cellX = i * cellW;
            int cellY = GameCanvas.screenHeight - statusPanelHeight;
            cellW = i == 2 ? GameCanvas.screenWidth - (GameCanvas.screenWidth / 3 << 1) : GameCanvas.screenWidth / 3;
            Actor hero = i >= heroes.length ? null : heroes[i];
            g.setColor(0x24465F);
            g.fillRect(cellX + 1, cellY + 1, cellW - 3, statusPanelHeight - 3);
            g.setColor(0);
            g.drawRect(cellX, cellY, cellW - 1, statusPanelHeight - 1);
            if (hero != null) {
                int barX = cellX + cellW / 10;
                int barY = cellY + barPadding;
                int barH = hpBarColors.length;
                g.setColor(0);
                g.fillRect(barX, barY, barWidth, barH);
                // Filled length of the top bar from hero.getPercentFill(); for example, 64 px at
                // 50 gives 32.
                int barLen = barWidth * hero.getPercentFill() / 100;
                // gradient from red-orange to yellow along the filled part
                int startColor = 0xFF4601;
                int endColor = 0xFFFA00;
                if (barLen != 0) {
                    // Per-channel step is the channel's difference divided by the filled length,
                    // with a zero step replaced by -1 or +1. With barLen 50, green steps by 3
                    // while red and blue step by -1. At offset 10, red is 245, green 100 and blue
                    // clamps to 0.
                    int dr;
                    if ((dr = ((endColor >> 16 & 255) - (startColor >> 16 & 255)) / barLen) == 0) {
                        dr = -1;
                    }
                    int dg;
                    if ((dg = ((endColor >> 8 & 255) - (startColor >> 8 & 255)) / barLen) == 0) {
                        dg = 1;
                    }
                    int db;
                    if ((db = ((endColor & 255) - (startColor & 255)) / barLen) == 0) {
                        db = -1;
                    }
                    int color = startColor;
                    for (int offset = 0; offset < barLen; offset++) {
                        g.setColor(color);
                        g.drawLine(barX + offset, barY, barX + offset, barY + barH - 1);
                        if (color != endColor) {
                            int r;
                            if ((r = (startColor >> 16 & 255) + offset * dr) > 255) {
                                r = 255;
                            } else if (r < 0) {
                                r = 0;
                            }
                            int gr;
                            if ((gr = (startColor >> 8 & 255) + offset * dg) > 255) {
                                gr = 255;
                            } else if (gr < 0) {
                                gr = 0;
                            }
                            int b;
                            if ((b = (startColor & 255) + offset * db) > 255) {
                                b = 255;
                            } else if (b < 0) {
                                b = 0;
                            }
                            color = r << 16 | gr << 8 | b;
                        }
                    }
                }
                // Rows follow one another at barPadding plus the 8-pixel band height: top bar,
                // then HP, MP and the stat 6 gauge.
                int hpY = barY + (barPadding + hpBarColors.length);
                g.drawImage(GameState.hpImage, barX, hpY, Graphics.TOP | Graphics.LEFT);
                int hpBarX = barX + (5 + GameState.hpImage.getWidth());
                drawGauge(g, gaugeWidth, hpBarX, hpY, hero.getHpPercent(), hpBarColors);
                RandomUtil.drawNumber(g, GameState.numImage, hero.getStat(2), hpBarX, hpY);
                int mpIconX = cellX + cellW / 10;
                int mpY = hpY + (barPadding + hpBarColors.length);
                g.drawImage(GameState.mpImage, mpIconX, mpY, Graphics.TOP | Graphics.LEFT);
                int mpBarX = mpIconX + (5 + GameState.mpImage.getWidth());
                drawGauge(g, gaugeWidth, mpBarX, mpY, hero.getMpPercent(), mpBarColors);
                RandomUtil.drawNumber(g, GameState.numImage, hero.getStat(4), mpBarX, mpY);
                int spY = mpY + (barPadding + mpBarColors.length);
                int spIconX = cellX + cellW / 10;
                g.drawImage(GameState.apImage, spIconX, spY, Graphics.TOP | Graphics.LEFT);
                int spBarX = spIconX + (5 + GameState.apImage.getWidth());
                // Stat 6 is passed straight in as a percentage; drawGauge caps it at 100, while
                // the number beside it shows the raw value.
                drawGauge(g, gaugeWidth, spBarX, spY, hero.getStat(6), gaugeColors);
                RandomUtil.drawNumber(g, GameState.numImage, hero.getStat(6), spBarX, spY);
            }
        }
        // Actors are drawn in linked-list order, the order produced by Sprite.insertByY in
        // linkSprites and update. Effect sprites are drawn after them so they appear on top.
        for (Sprite sprite = firstSprite; sprite != null; sprite = sprite.next) {
            sprite.draw(g, sprite.px, sprite.py);
        }
        if (pendingEffects.size() > 0) {
            for (int i = 0; i < pendingEffects.size(); i++) {
                Sprite effectSprite = (Sprite) pendingEffects.elementAt(i);
                effectSprite.draw(g, effectSprite.px, effectSprite.py);
            }
        }
        // Status icons are hidden while an action plays (state 1) and drawn above each living,
        // animated actor otherwise.
        if (screenMode != 1) {
            for (int i = 0; i < enemies.length; i++) {
                if (enemies[i] != null && !enemies[i].isDead() && enemies[i].animation != null) {
                    drawStatusIcons(g, enemies[i], enemies[i].px + enemies[i].width / 2,
                            enemies[i].py - enemies[i].height, false);
                }
            }
            for (int i = 0; i < heroes.length; i++) {
                Actor hero = heroes[i];
                if (!hero.isDead() && hero.animation != null) {
                    // Hero icons sit left of the hero's centre, shifted by half the border width,
                    // and are drawn mirrored.
                    drawStatusIcons(g, hero, hero.px - hero.width / 2 - statusBorder.getWidth() / 2,
                            hero.py - hero.height * 3 / 4, true);
                }
            }
        }
        paintStack(g);
    }

    /**
     * Draws a dark frame colorBand.length + 2 pixels tall, then one line per band row, inset by 1.
     * For example, width 52 at 50% draws 25-pixel lines; a null band draws nothing and a
     * non-positive percent draws only the frame.
     */
    public static void drawGauge(Graphics g, int width, int x, int y, int percent, int[] colorBand) {
        if (colorBand == null) {
            return;
        }
        g.setColor(0x391018);
        g.fillRect(x, y, width, colorBand.length + 2);
        if (percent <= 0) {
            return;
        }
        if (percent > 100) {
            percent = 100;
        }
        int barLen = (width - 2) * percent / 100;
        for (int i = 0; i < colorBand.length; i++) {
            g.setColor(colorBand[i]);
            g.drawLine(x + 1, y + 1 + i, x + barLen, y + 1 + i);
        }
    }

    public final void handleEvent(Event widget) {
        // Only events from the rotating menu are interpreted; any other widget is simply dismissed
        // at the end.
        if (widget == menuDialog) {
            String label = menuDialog.getLabel();
            if (label.equals("")) {
                // The target-selection branch disables the wheel while a ListSelector over the
                // enemies is open. Any result other than 1 cancels, restoring the wheel and the
                // actor's name in the info bar.
                menuDialog.enabled = false;
                targetType = 1;
                ListSelector selector = new ListSelector(this, enemies, targetSide, targetType, false);
                if (selector.show() != 1) {
                    menuDialog.enabled = true;
                    infoBar.setItem(null);
                    infoBar.setText(activeSprite.label);
                    return;
                }
                Actor selected = selector.getSelectedItem();
                targetSide = 1;
                targetType = 1;
                actionMode = 0;
                chosenTarget = selected;
                infoBar.setText(activeSprite.label + "");
                // Queues the attack animation and damage on the actor's queue. stateCode 1 then
                // moves the state machine to the action state on this update.
                queueHeroAttack(activeSprite, chosenTarget);
                stateCode = 1;
                menuDialog.dismiss();
            } else if (label.equals("")) {
                // A blocked actor gets a message, and the wheel stays open for another choice.
                if (activeSprite.isSkillBlocked()) {
                    MessageBox.create("\u65e0\u6cd5\u4f7f\u7528\u6280\u80fd!", 3000L).show();
                    return;
                }
                menuDialog.enabled = false;
                SingleItemContainer skillDlg = new SingleItemContainer(GameCanvas.screenWidth / 10,
                        GameCanvas.screenHeight / 8, (GameCanvas.screenWidth << 2) / 5,
                        GameCanvas.screenHeight * 3 / 4);
                skillDlg.addItem(new ItemSelector(this, activeSprite));
                // The skill list dialog returning 2 re-enables the wheel; any other result closes
                // the wheel.
                if (skillDlg.show() != 2) {
                    menuDialog.dismiss();
                    return;
                }
                menuDialog.enabled = true;
            } else if (label.equals("")) {
                // Escape is refused when bit 1 of the stage's extraValue is clear or the map unit
                // disallows it, and the wheel stays open.
                if (stageInfo != null ? (stageInfo.extraValue & 1) == 0 : !battleTarget.allowsEscape()) {
                    MessageBox.create("", 3000L).show();
                    return;
                }
                Actor actor = activeSprite;
                boolean fled;
                if (actor != null) {
                    int level = actor.getStat(0);
                    int chance;
                    // escape chance depends on the level difference to the enemies
                    if (level >= averageLevel) {
                        chance = 100 - 2500 / (level - averageLevel + 50);
                    } else {
                        chance = 2500 / (50 - level + averageLevel);
                    }
                    fled = RandomUtil.random(100) < chance;
                } else {
                    fled = false;
                }
                MessageBox resultBox;
                if (fled) {
                    resultBox = MessageBox.create("", 3000L);
                    // State 2 with neither side beaten queues no rewards, so the result phase goes
                    // straight to the Camera screen.
                    stateCode = 2;
                } else {
                    resultBox = MessageBox.create("", 3000L);
                    // A failed escape spends the turn as an action with nothing queued.
                    stateCode = 1;
                }
                resultBox.show();
                menuDialog.dismiss();
            } else if (label.equals("")) {
                if (activeSprite.isMagicBlocked()) {
                    MessageBox.create("\u65e0\u6cd5\u4f7f\u7528\u9b54\u6cd5!", 3000L).show();
                    return;
                }
                menuDialog.enabled = false;
                SingleItemContainer magicDlg = new SingleItemContainer(GameCanvas.screenWidth / 10,
                        GameCanvas.screenHeight / 8, (GameCanvas.screenWidth << 2) / 5,
                        GameCanvas.screenHeight * 3 / 4);
                magicDlg.addItem(new SecondaryItemSelector(this, activeSprite));
                if (magicDlg.show() != 2) {
                    menuDialog.dismiss();
                    return;
                }
                menuDialog.enabled = true;
            } else {
                if (label.equals("")) {
                    // Defending lasts until the actor's next turn starts, where state 4's enter
                    // step clears it. Until then applyHitReaction plays action 6 instead of 7 for
                    // a non-monster.
                    stateCode = 1;
                    activeSprite.defending = true;
                } else {
                    if (!label.equals("")) {
                        return;
                    }
                    menuDialog.enabled = false;
                    // Items come from a two-page tab dialog. A result of 2 re-enables the wheel;
                    // any other result falls through and closes it.
                    TabContainer itemTabs = new TabContainer(GameCanvas.screenWidth / 10, GameCanvas.screenHeight / 8,
                            (GameCanvas.screenWidth << 2) / 5, GameCanvas.screenHeight * 3 / 4);
                    itemTabs.addItem(new ItemList(this, (byte) 0));
                    itemTabs.addItem(new ItemList(this, (byte) 1));
                    if (itemTabs.show() == 2) {
                        menuDialog.enabled = true;
                        return;
                    }
                }
                menuDialog.dismiss();
            }
            return;
        }
        widget.dismiss();
    }

    public final void handleAction(Event widget) {
        Screen.removeTask(widget);
    }

    private ScriptAction[] buildItemUseScript(Actor actor, Item item) {
        // Builds the visual script for one item target. It starts with either a sprite op on the
        // target (range 1) or a named sprite at its position, then floats the item's popups upward
        // by half the target's height, then adds the HP-driven pose checks.
        if (item != null && actor != null) {
            Vector scripts = new Vector();
            ScriptAction action;
            if (item.range == 1) {
                action = ScriptAction.createSpriteOp(actor, 2, 0, 0, null, false);
            } else {
                action = ScriptAction.createNamedSprite("", (short) actor.px, (short) actor.py, 0);
            }
            scripts.addElement(action);
            Sprite[] popups;
            if ((popups = item.buildPopups(null, actor)) != null) {
                for (int i = 0; i < popups.length; i++) {
                    addOverlay(popups[i]);
                }
                ScriptAction[][] moves = new ScriptAction[popups.length][1];
                for (int i = 0; i < moves.length; i++) {
                    moves[i][0] = ScriptAction.createMoveTo(popups[i].px, popups[i].py - actor.height / 2,
                            popups[i], 2, 1);
                }
                scripts.addElement(ScriptAction.createSequence(moves));
            }
            scripts.addElement(buildStatusScript(actor));
            ScriptAction[] actions = new ScriptAction[scripts.size()];
            scripts.copyInto(actions);
            return actions;
        }
        return null;
    }

    private void queueEnemyAttack(Actor attacker, Actor target, boolean fromRight) {
        // Queues an enemy's basic attack on its own queue: optional approach, swing, hit or miss
        // feedback, optional return and idle.
        if (attacker != null && target != null) {
            int savedX = attacker.px;
            int savedY = attacker.py;
            // Misses when the roll exceeds 95, or 20 when the attacker is blind, so blindness
            // greatly raises the miss rate.
            missed = RandomUtil.random(100) > 95 - (attacker.isBlind() ? 75 : 0);
            // Walks beside the target only when settings[1] is off and the attacker is a melee
            // mover (moveType 1); fromRight chooses which side to stand on.
            if (!GameState.settings[1] && attacker.moveType == 1) {
                short x;
                if (fromRight) {
                    x = (short) (target.px + target.width / 2 + attacker.width / 2);
                } else {
                    x = (short) (target.px - target.width / 2 - attacker.width / 2);
                }
                addScript(attacker, ScriptAction.createMoveTo(x, target.py + 1, attacker, 999, 2));
            }
            // On a miss the target is nudged half its width sideways here, and the move queued
            // after the miss icon puts it back.
            if (missed) {
                if (fromRight) {
                    addScript(attacker, ScriptAction.createMoveTo(target.px - target.width / 2, target.py, target, 4, 2));
                } else {
                    addScript(attacker, ScriptAction.createMoveTo(target.px + target.width / 2, target.py, target, 4, 2));
                }
            }
            addScript(attacker, ScriptAction.createSpriteOp(attacker, 1, 0, 0, null, false));
            int spriteY = target.py - target.height / 2;
            if (!missed) {
                int damage = attacker.calcDamage(target, false);
                // Lowers the target's stat 2 by the damage and raises its stat 6 by 2, both as
                // queued state changes rather than immediate edits.
                addScript(attacker, ScriptAction.createSpriteState(target, (byte) 2, (short) -damage, (byte) 0));
                addScript(attacker, ScriptAction.createSpriteState(target, (byte) 6, (short) 2, (byte) 0));
                Image digits = GameState.numrImage;
                // Centres the damage number by treating the digit image as ten equal glyphs. For
                // example, 125 damage with a 100-pixel strip starts 3 * 10 / 2 = 15 pixels left of
                // the target.
                int spriteX = target.px - String.valueOf(damage).length() * digits.getWidth() / 10 / 2;
                Sprite[] popups = new Sprite[1];
                popups[0] = ImageSprite.createNumber(damage, spriteX, spriteY, GameState.numrImage);
                addOverlay(popups[0]);
                ScriptAction[] hitScript;
                if ((hitScript = buildHitScript(popups, target)) != null) {
                    for (int i = 0; i < hitScript.length; i++) {
                        addScript(attacker, hitScript[i]);
                    }
                }
            } else {
                int spriteX = target.px - missIcon.getWidth() / 2;
                ImageSprite missSprite = ImageSprite.createImage(missIcon, spriteX, spriteY);
                addOverlay(missSprite);
                addScript(attacker, ScriptAction.createMoveTo(spriteX, spriteY - target.height / 2, missSprite, 2, 1));
                addScript(attacker, ScriptAction.createMoveTo(target.px, target.py, target, 4, 2));
            }
            // Returns the attacker to the position saved before the approach, then sets action 0.
            if (!GameState.settings[1] && attacker.moveType == 1) {
                addScript(attacker, ScriptAction.createMoveTo((short) savedX, (short) savedY, attacker, 999, 2));
            }
            addScript(attacker, ScriptAction.createSpriteOp(attacker, 0, -1, -1, null, false));
        }
    }

    private ScriptAction[] buildHitScript(Sprite[] hitSprites, Actor actor) {
        // Gives each popup sprite a rise of 20 pixels, grouped into one sequence action, then
        // appends the target's HP-driven pose checks. It returns null if either argument is null.
        if (actor != null && hitSprites != null) {
            Vector scripts = new Vector();
            ScriptAction[][] moves = new ScriptAction[hitSprites.length][1];
            for (int i = 0; i < hitSprites.length; i++) {
                moves[i][0] = ScriptAction.createMoveTo(hitSprites[i].px, hitSprites[i].py - 20, hitSprites[i], 2, 1);
            }
            scripts.addElement(ScriptAction.createSequence(moves));
            scripts.addElement(buildStatusScript(actor));
            ScriptAction[] actions = new ScriptAction[scripts.size()];
            scripts.copyInto(actions);
            return actions;
        }
        return null;
    }

    private static ScriptAction buildStatusScript(Actor actor) {
        // Builds three conditional actions on the actor's stat 2, each with a second child that
        // wraps the conditional itself. The first compares against 1 and sets action 3, using the
        // extended op for non-monsters. The others compare against a fifth of max HP and set
        // action 0; max HP 250 gives thresholds 50 and 49.
        if (actor == null) {
            return null;
        }
        boolean isMonster = actor.kind == 8;
        ScriptAction[] checks = new ScriptAction[3];
        checks[0] = ScriptAction.createConditional(actor, (byte) 2, (byte) 2, 1, null);
        checks[0].children = new ScriptAction[2];
        if (isMonster) {
            checks[0].children[0] = ScriptAction.createSpriteOp(actor, 3, 0, -1, null, false);
        } else {
            checks[0].children[0] = ScriptAction.createSpriteOpExtended(actor, 3, 0, -1, null, false, true);
        }
        checks[0].children[1] = ScriptAction.createWrapper(checks[0]);
        checks[1] = ScriptAction.createConditional(actor, (byte) 2, (byte) 2, (short) (actor.getMaxHp() / 5), null);
        checks[1].children = new ScriptAction[2];
        checks[1].children[0] = ScriptAction.createSpriteOp(actor, 0, -1, -1, null, false);
        checks[1].children[1] = ScriptAction.createWrapper(checks[1]);
        checks[2] = ScriptAction.createConditional(actor, (byte) 2, (byte) 0, (short) (actor.getMaxHp() / 5 - 1), null);
        checks[2].children = new ScriptAction[2];
        checks[2].children[0] = ScriptAction.createSpriteOp(actor, 0, -1, -1, null, false);
        checks[2].children[1] = ScriptAction.createWrapper(checks[2]);
        return ScriptAction.createGroup(checks);
    }

    private void queueHeroAttack(Actor attacker, Actor target) {
        // Queues a hero's basic attack. A separate roll above 95 marks an "angry" hit, which shows
        // the angry icon, plays action 4 and passes true to calcDamage.
        if (attacker != null && target != null) {
            int savedX = attacker.px;
            int savedY = attacker.py;
            missed = RandomUtil.random(100) > 95 - (attacker.isBlind() ? 75 : 0);
            boolean angry = RandomUtil.random(100) > 95;
            if (angry && !missed) {
                Sprite angrySprite = ImageSprite.createImage(angryIcon, attacker.px - attacker.width / 2,
                        attacker.py - attacker.height / 2);
                addOverlay(angrySprite);
                addScript(attacker, ScriptAction.createMoveTo(angrySprite.px, angrySprite.py - attacker.height,
                        angrySprite, 2, 1));
            }
            if (!GameState.settings[1] && attacker.moveType == 1) {
                addScript(attacker, ScriptAction.createSpriteOp(attacker, 1, -1, -1, null, false));
                short x = (short) (target.px + target.width / 2 + attacker.width / 2);
                addScript(attacker, ScriptAction.createMoveTo(x, target.py + 1, attacker, 8, 2));
            }
            if (missed) {
                addScript(attacker, ScriptAction.createMoveTo(target.px - target.width / 2, target.py, target, 4, 2));
            }
            if (!missed && angry) {
                addScript(attacker, ScriptAction.createSpriteOp(attacker, 4, 0, 0, null, false));
            } else {
                addScript(attacker, ScriptAction.createSpriteOp(attacker, 2, 0, 0, null, false));
                // Misses and ordinary swings add 1 to the attacker's stat 6; angry hits do not.
                attacker.changeStat((byte) 6, 1);
            }
            int spriteY = target.py - target.height / 2;
            if (missed) {
                int spriteX = target.px - missIcon.getWidth() / 2;
                ImageSprite missSprite = ImageSprite.createImage(missIcon, spriteX, spriteY);
                addOverlay(missSprite);
                addScript(attacker, ScriptAction.createMoveTo(spriteX, spriteY - 20, missSprite, 2, 1));
                addScript(attacker, ScriptAction.createMoveTo(target.px, target.py, target, 4, 2));
            } else {
                int damage = attacker.calcDamage(target, angry);
                addScript(attacker, ScriptAction.createSpriteState(target, (byte) 2, (short) -damage, (byte) 0));
                Sprite[] hits = new Sprite[1];
                Image digits = GameState.numrImage;
                hits[0] = ImageSprite.createNumber(damage,
                        target.px - String.valueOf(damage).length() * digits.getWidth() / 20, spriteY, digits);
                for (int i = 0; i < hits.length; i++) {
                    addOverlay(hits[i]);
                }
                ScriptAction[] hitScript;
                if ((hitScript = buildHitScript(hits, target)) != null) {
                    for (int i = 0; i < hitScript.length; i++) {
                        addScript(attacker, hitScript[i]);
                    }
                }
            }
            // Melee movers play action 1 with the last flag set before walking back to the saved
            // position, then get the HP pose checks.
            if (!GameState.settings[1] && attacker.moveType == 1) {
                addScript(attacker, ScriptAction.createSpriteOp(attacker, 1, -1, -1, null, true));
                addScript(attacker, ScriptAction.createMoveTo((short) savedX, (short) savedY, attacker, 8, 2));
            }
            addScript(attacker, buildStatusScript(attacker));
        }
    }

    private void queueEnemySkill(Enemy caster, Actor target, Actor[] targets, ConsumableItem skill, boolean heroSide) {
        // Nothing is queued while PortalCanvas reports locked.
        if (PortalCanvas.isLocked()) {
            return;
        }
        // A single-target skill needs target, and a whole-side skill needs targets; otherwise
        // nothing is queued.
        if (caster != null && skill != null && (skill.targetType != 1 || target != null)
                && (skill.targetType != 2 || targets != null)) {
            int savedX = caster.px;
            int savedY = caster.py;
            // stats[25] == 1 marks a skill whose caster walks up to the target first, unless
            // settings[1] is on. A stats[28] of -1 means "use action 1" for the cast.
            if (skill.stats[25] == 1 && !GameState.settings[1]) {
                short x = (short) (target.px - target.width / 2 - caster.width / 2);
                addScript(caster, ScriptAction.createMoveTo(x, target.py + 1, caster, 999, 2));
            }
            short castAction;
            if ((castAction = skill.stats[28]) == -1) {
                castAction = 1;
            }
            addScript(caster, ScriptAction.createSpriteOp(caster, castAction, 0, 0, null, false));
            // The effect sprite is loaded from the file named by stats[22] and tracked so paint
            // and tickSprites handle it. stats[27] picks its action below.
            skillEffect = new FileSprite("" + skill.stats[22]);
            skillEffect.init();
            skillEffect.setAction(-1, -1);
            skillEffect.visible = true;
            trackSprite(skillEffect);
            short baseX = 0;
            short baseY = 0;
            boolean mirrored = false;
            switch (skill.targetType) {
                case 1:
                    baseX = (short) target.px;
                    baseY = (short) target.py;
                    break;
                case 2:
                    // Whole-side effects are centred vertically: at one third of the width for the
                    // hero side, or at two thirds and mirrored otherwise.
                    baseY = (short) (GameCanvas.screenHeight / 2);
                    if (heroSide) {
                        baseX = (short) (GameCanvas.screenWidth / 3);
                        break;
                    }
                    mirrored = true;
                    baseX = (short) ((GameCanvas.screenWidth << 1) / 3);
                    break;
                default:
                    break;
            }
            skillEffect.px = baseX;
            skillEffect.py = baseY;
            if (skill.range == 1) {
                // Reads the field chosenTarget rather than the target argument, so callers set the
                // field before calling.
                chosenTarget.changeStat((byte) 6, 2);
            }
            addScript(caster, ScriptAction.createSpriteOp(skillEffect, skill.stats[27], 0, -1, null, mirrored));
            // The task that applies the skill is queued before the per-target popup scripts, so
            // its effect lands before the numbers rise.
            addScript(caster, ScriptAction.createTask(skill, caster, target, targets));
            ScriptAction[][] scripts = null;
            switch (skill.targetType) {
                case 1:
                    scripts = new ScriptAction[1][];
                    scripts[0] = buildItemScript(skill, caster, target);
                    break;
                case 2:
                    scripts = new ScriptAction[targets.length][];
                    for (int i = 0; i < targets.length; i++) {
                        scripts[i] = buildItemScript(skill, caster, targets[i]);
                    }
                    break;
                default:
                    break;
            }
            addScript(caster, ScriptAction.createSequence(scripts));
            if (skill.stats[25] == 1 && !GameState.settings[1]) {
                addScript(caster, ScriptAction.createMoveTo((short) savedX, (short) savedY, caster, 999, 2));
            }
        }
    }

    private ScriptAction[] buildItemScript(Item item, Actor actor, Actor target) {
        // Dead targets and skills without popups yield null; the sequence built from these rows
        // may therefore contain null rows.
        if (item != null && target != null && !target.isDead()) {
            Sprite[] sprites;
            if ((sprites = item.buildPopups(actor, target)) == null) {
                return null;
            }
            for (int i = 0; i < sprites.length; i++) {
                if (sprites[i] != null) {
                    addOverlay(sprites[i]);
                }
            }
            return buildHitScript(sprites, target);
        }
        return null;
    }

    private void addScript(Sprite sprite, ScriptAction action) {
        ((Vector) effectQueues.get(sprite)).addElement(action);
    }

    public final void update(int keyCode, int keyState) {
        // Sprites and the widget stack tick first, so the queued actions executed below see the
        // current animation frames.
        tickSprites();
        tickStack();
        Enumeration queues = effectQueues.elements();
        while (queues.hasMoreElements()) {
            Vector pending = (Vector) queues.nextElement();
            if (!pending.isEmpty()) {
                ScriptAction action = (ScriptAction) pending.elementAt(0);
                action.execute();
                // Opcode 29 can change an actor's position, so a hero (kind 6) or enemy (kind 8)
                // it touches is re-inserted into the draw list.
                if (action.opcode == 29 && (action.target.kind == 8 || action.target.kind == 6)) {
                    firstSprite = Sprite.insertByY(firstSprite, action.target);
                }
                // An action stays at the head and runs again next frame until isDone reports true,
                // which holds back that sprite's later actions.
                if (action.isDone()) {
                    pending.removeElement(action);
                }
            }
        }
        byte result;
        // While a dialog or menu is on the stack it gets the keys, and the state machine only
        // moves through stateCode, which is consumed here.
        if (!Screen.isStackEmpty()) {
            Screen.peekTask().keyPressed(keyCode, keyState);
            result = stateCode;
            stateCode = 5;
        } else {
            result = stepPhase(screenMode, (byte) 1, keyCode, keyState);
        }
        // A change runs the old state's exit phase, then switches, then runs the new state's enter
        // phase, all in this update.
        if (result != 5 && result != screenMode) {
            stepPhase(screenMode, (byte) 2, keyCode, keyState);
            screenMode = result;
            stepPhase(screenMode, (byte) 0, keyCode, keyState);
        }
    }

    private void applyHitReaction(AnimationFrame animation, Actor target) {
        // Reacts only on the frame that isHitFrame marks, and never on dead targets. Monsters play
        // action 2, defending actors action 6 and others action 7.
        if (animation != null && target != null && !target.isDead()) {
            boolean hit = animation.isHitFrame();
            if (!hit) {
                return;
            }
            if (target.kind == 8) {
                target.setAction(2, 0);
                return;
            }
            if (target.defending) {
                target.setAction(6, 0);
                return;
            }
            target.setAction(7, 0);
        }
    }

    private boolean hasNoPendingActions() {
        // True when every queue is empty or there are none; the action state and turn start both
        // wait on it.
        if (effectQueues.isEmpty()) {
            return true;
        }
        Enumeration queues = effectQueues.elements();
        while (queues.hasMoreElements()) {
            if (!((Vector) queues.nextElement()).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    private void tickSprites() {
        // Heroes are ticked without a null check, so setupParty's array must have no empty entries
        // here.
        for (int i = 0; i < heroes.length; i++) {
            heroes[i].tick();
        }
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i] != null) {
                enemies[i].tick();
            }
        }
        if (pendingEffects.size() > 0) {
            for (int i = 0; i < pendingEffects.size(); i++) {
                ((Sprite) pendingEffects.elementAt(i)).tick();
            }
        }
    }

    private boolean enemiesDefeated() {
        // Empty slots count as beaten, so the check only looks at enemies that were created.
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i] != null && !enemies[i].isDead()) {
                return false;
            }
        }
        return true;
    }

    private boolean partyDefeated() {
        // Every hero slot counts, so the party is beaten only when all battle heroes are dead.
        for (int i = 0; i < heroes.length; i++) {
            if (!heroes[i].isDead()) {
                return false;
            }
        }
        return true;
    }

    private void applyHitReactions() {
        // Reactions for a basic attack on the active actor's own animation: one target, or for
        // type 2 every enemy slot.
        switch (targetType) {
            case 1:
                applyHitReaction(activeSprite.animation, chosenTarget);
                break;
            case 2:
                for (int i = 0; i < enemies.length; i++) {
                    applyHitReaction(activeSprite.animation, enemies[i]);
                }
                break;
            default:
                break;
        }
    }

    private void applySkillHitReactions() {
        if (chosenSkill == null) {
            return;
        }
        // Reactions go to the opposing side of the current turn, using the effect sprite's
        // animation when it has one and the caster's otherwise.
        Actor[] targets = heroTurn ? enemies : heroes;
        AnimationFrame animation = activeSprite.animation;
        if (skillEffect.animation != null) {
            animation = skillEffect.animation;
        }
        switch (targetType) {
            case 1:
                applyHitReaction(animation, chosenTarget);
                break;
            case 2:
                for (int i = 0; i < targets.length; i++) {
                    if (targets[i] != null && !targets[i].isDead()) {
                        applyHitReaction(animation, targets[i]);
                    }
                }
                break;
            default:
                break;
        }
    }

    private static void tickStatusEffects(Actor actor) {
        if (actor == null) {
            return;
        }
        // Counts down each running timer once per turn; a timer reaching 0 calls expireStatus for
        // that index, while timers already at 0 are left alone.
        for (int i = 0; i < actor.statusTimers.length; i++) {
            if (actor.statusTimers[i] > 0) {
                actor.statusTimers[i]--;
                if (actor.statusTimers[i] == 0) {
                    actor.expireStatus(i);
                }
            }
        }
    }

    private boolean allActionsDone() {
        // True only when every hero and present enemy has finished its current animation.
        if (heroes != null) {
            for (int i = 0; i < heroes.length; i++) {
                if (!heroes[i].isAnimationDone()) {
                    return false;
                }
            }
        }
        if (enemies != null) {
            for (int i = 0; i < enemies.length; i++) {
                if (enemies[i] != null && !enemies[i].isAnimationDone()) {
                    return false;
                }
            }
        }
        return true;
    }

    private byte nextPhase() {
        // Either side being beaten leads to the result state 2; otherwise the turn scan (3)
        // continues.
        if (enemiesDefeated()) {
            return 2;
        }
        if (partyDefeated()) {
            return 2;
        }
        return 3;
    }

    private static String buildResultText(int exp, int gold, Item[] items) {
        // One line for experience, one for gold, then one "+1" line per dropped item in slot
        // order.
        StringBuffer sb = new StringBuffer();
        sb.append("");
        sb.append(':');
        sb.append("\n");
        sb.append("");
        sb.append('+');
        sb.append(exp);
        sb.append("\n");
        sb.append("");
        sb.append('+');
        sb.append(gold);
        if (items != null) {
            for (int i = 0; i < items.length; i++) {
                if (items[i] != null) {
                    sb.append("\n");
                    sb.append(items[i].name);
                    sb.append('+');
                    sb.append("1");
                    sb.append("");
                }
            }
        }
        return sb.toString();
    }

    /**
     * Returns actors whose one-shot animation has finished to their idle
     * action.
     */
    private void resetIdleAnimations() {
        if (PortalCanvas.isTampered()) {
            return;
        }
        for (int i = 0; i < heroes.length; i++) {
            Actor hero = heroes[i];
            // Only finished, finite, living animations return to idle. A non-hero (kind other than
            // 6) at 20% HP or less keeps its current pose.
            if (hero != null && hero.isAnimationDone() && hero.getLoopCount() != -1 && !hero.isDead()) {
                if (hero.getHpPercent() <= 20) {
                    if (hero.kind != 6) {
                        continue;
                    }
                } else if (hero.isDead()) {
                    continue;
                }
                hero.setAction(0, -1);
            }
        }
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i] != null && enemies[i].isAnimationDone() && enemies[i].getLoopCount() != -1
                    && !enemies[i].isDead()) {
                enemies[i].setAction(0, -1);
            }
        }
    }

    private void saveParty() {
        // Captures the leader's map position and every party member's action, frame and loop for
        // clearStack.
        leaderPosition = new int[2];
        leaderPosition[0] = GameState.party[0].px;
        leaderPosition[1] = GameState.party[0].py;
        savedActions = new int[GameState.party.length];
        savedFrames = new int[GameState.party.length];
        savedLoops = new int[GameState.party.length];
        for (int i = 0; i < GameState.party.length; i++) {
            savedActions[i] = GameState.party[i].currentAction;
            savedFrames[i] = GameState.party[i].getFrame();
            savedLoops[i] = GameState.party[i].getLoopCount();
        }
    }

    private void setupParty() {
        heroes = GameState.getSelectedHeroes();
        for (int i = 0; i < heroes.length; i++) {
            Actor hero = heroes[i];
            if (hero != null) {
                // The battle animation is loaded from the hero's typeId, and each hero gets a
                // queue before being posed at its slot.
                heroes[i].animationSet = Animation.load("" + heroes[i].typeId);
                effectQueues.put(hero, new Vector());
                hero.getHpPercent();
                hero.setAction(0, -1);
                hero.px = heroPositions[i][0];
                hero.py = heroPositions[i][1];
                hero.initTurn();
            }
        }
    }

    private void drawStatusIcons(Graphics g, Actor actor, int x, int y, boolean mirrored) {
        // Shows one icon: the lowest of the six status bits that is set, e.g. status 0b0110 shows
        // icon 1. The icon is cut from a sheet split into six equal columns and drawn over a
        // border.
        if (actor != null && !actor.isDead() && actor.getStatus() != 0 && statusImage != null) {
            int statusIconW = statusImage.getWidth() / 6;
            int statusIconH = statusImage.getHeight();
            short status = actor.getStatus();
            for (int i = 0; i < 6; i++) {
                if ((status & 1 << i) != 0) {
                    RandomUtil.drawRegion(g, statusBorder, 0, 0, statusBorder.getWidth(), statusBorder.getHeight(),
                            mirrored ? 2 : 0, x, y, Graphics.BOTTOM | Graphics.LEFT);
                    RandomUtil.drawRegion(g, statusImage, i * statusIconW, 0, statusIconW, statusIconH, 0,
                            x + statusBorder.getWidth() / 2, y - 3, Graphics.BOTTOM | Graphics.HCENTER);
                    return;
                }
            }
        }
    }

    private byte stepPhase(byte state, byte phase, int keyCode, int keyState) {
        switch (state) {
            case 0:
                return 5;
            case 1:
                switch (phase) {
                    case 0:
                        infoBar.setItem(null);
                        break;
                    case 1: {
                        // Runs the reaction pass chosen by actionMode every frame. It leaves the
                        // action state once all queues are empty and all animations have ended.
                        switch (actionMode) {
                            case 0:
                                if (!missed) {
                                    applyHitReaction(activeSprite.animation, chosenTarget);
                                }
                                break;
                            case 1:
                                applySkillHitReactions();
                                break;
                            case 2:
                                applyHitReactions();
                                break;
                            default:
                                break;
                        }
                        boolean scriptsDone = hasNoPendingActions();
                        resetIdleAnimations();
                        boolean animationsDone = allActionsDone();
                        if (scriptsDone && animationsDone) {
                            return nextPhase();
                        }
                        break;
                    }
                    case 2: {
                        Actor actor;
                        int turns;
                        // A limited status loses one turn here; reaching 0 clears the whole status
                        // word, e.g. 1 remaining turn clears it now.
                        if ((actor = activeSprite) != null && (turns = actor.getStatusTurns()) > 0) {
                            actor.setStatusTurns(turns - 1);
                            if (turns - 1 <= 0) {
                                actor.setStatus((short) 0);
                            }
                        }
                        tickStatusEffects(activeSprite);
                        activeSprite.endTurn();
                        // Turn bookkeeping is cleared so the next actor starts without a stale
                        // target, skill, miss flag or effect sprite.
                        chosenSkill = null;
                        activeSprite = null;
                        chosenTarget = null;
                        missed = false;
                        pendingEffects.removeAllElements();
                        skillEffect = null;
                        infoBar.setText(null);
                        break;
                    }
                    default:
                        break;
                }
                return 5;
            case 2:
                return runResultPhase(phase);
            case 3:
                switch (phase) {
                    case 1:
                        // Heroes are scanned from heroCursor and get first pick each round. Each
                        // living one gets prepareTurn, and the first that reports ready becomes
                        // the active actor.
                        while (heroCursor < heroes.length) {
                            Actor hero = heroes[heroCursor];
                            if (hero != null && !hero.isDead()) {
                                hero.prepareTurn();
                                if (hero.isReady()) {
                                    activeSprite = hero;
                                    heroTurn = true;
                                    heroCursor++;
                                    return 4;
                                }
                            }
                            heroCursor++;
                        }
                        // After all heroes, heroCursor returns to 0 and the enemies are scanned
                        // the same way. If none is ready, 5 keeps state 3 and the scan repeats
                        // next update.
                        heroCursor = 0;
                        while (enemyCursor < enemies.length) {
                            if (enemies[enemyCursor] != null && !enemies[enemyCursor].isDead()) {
                                enemies[enemyCursor].prepareTurn();
                                if (enemies[enemyCursor].isReady()) {
                                    activeSprite = enemies[enemyCursor];
                                    enemyCursor++;
                                    return 4;
                                }
                            }
                            enemyCursor++;
                        }
                        enemyCursor = 0;
                        return 5;
                    default:
                        return 5;
                }
            case 4:
                switch (phase) {
                    case 0: {
                        activeSprite.defending = false;
                        Actor actor = activeSprite;
                        // Status value 1 costs a random share of current HP at turn start: 200 HP
                        // with a roll of 7 loses 14, and a zero result still costs 1.
                        if (actor != null && actor.getStatus() != 0) {
                            switch (actor.getStatus()) {
                                case 1: {
                                    // poison: lose a random part of the current HP
                                    int damage = actor.getStat(2) * RandomUtil.random(10) / 100;
                                    int baseX = actor.px;
                                    int baseY = actor.py - actor.height / 2;
                                    Image digits = GameState.numrImage;
                                    int digitW = digits.getWidth() / 10;
                                    int amount = Math.max(1, damage);
                                    Sprite[] popups = new Sprite[1];
                                    popups[0] = ImageSprite.createNumber(amount,
                                            baseX - String.valueOf(amount).length() * digitW / 2, baseY, digits);
                                    for (int i = 0; i < popups.length; i++) {
                                        if (popups[i] != null) {
                                            addOverlay(popups[i]);
                                        }
                                    }
                                    actor.changeStat((byte) 2, -amount);
                                    ScriptAction[] hitScript;
                                    if ((hitScript = buildHitScript(popups, actor)) != null) {
                                        for (int i = 0; i < hitScript.length; i++) {
                                            addScript(actor, hitScript[i]);
                                        }
                                    }
                                    break;
                                }
                                default:
                                    break;
                            }
                        }
                        if ((actor = activeSprite) != null) {
                            // HP and MP regenerate by a percentage of their maximum (max 300 at 5
                            // gives 15), while stat 6 regenerates by a flat amount.
                            if (actor.hpRegen > 0) {
                                actor.changeStat((byte) 2, actor.getMaxHp() * actor.hpRegen / 100);
                            }
                            if (actor.mpRegen > 0) {
                                actor.changeStat((byte) 4, actor.getMaxMp() * actor.mpRegen / 100);
                            }
                            if (actor.spRegen > 0) {
                                actor.changeStat((byte) 6, actor.spRegen);
                            }
                        }
                        infoBar.setText(activeSprite.label);
                        break;
                    }
                    case 1:
                        // Waits for start-of-turn scripts to finish. Dead actors end the turn,
                        // stunned ones skip to the action state, status bit 8 runs a confused
                        // attack, and monsters use the AI; anyone else gets the menu.
                        if (hasNoPendingActions()) {
                            if (activeSprite.isDead()) {
                                return nextPhase();
                            }
                            if (activeSprite.isStunned()) {
                                return 1;
                            }
                            if ((activeSprite.getStatus() & 8) != 0) {
                                runConfusedTurn(activeSprite);
                                return 1;
                            }
                            if (activeSprite.kind == 8) {
                                return runEnemyTurn((Enemy) activeSprite);
                            }
                            // The wheel is pushed as a task and returns state 0. From then on keys
                            // go to it, and handleEvent sets stateCode when a choice completes.
                            menuDialog = new RotatingWheel(GameCanvas.centerX, GameCanvas.centerY,
                                    elementIcons[0].getWidth() * 3 / 2, elementIcons, optionIcons, menuLabels,
                                    highlightIcon, arrowIcon, false, false);
                            Screen.pushTask(menuDialog);
                            menuDialog.setListener(this);
                            return 0;
                        }
                        break;
                    default:
                        break;
                }
                return 5;
            default:
                return 5;
        }
    }

    /** A confused actor attacks a randomly chosen side. */
    private void runConfusedTurn(Actor actor) {
        if (actor != null) {
            // Even odds decide whether the confused actor hits the foe side. If that side has no
            // target, the other side is used instead, with the flag flipped to match.
            boolean attackFoe = RandomUtil.random(100) < 50;
            if (actor.kind == 6) {
                chosenTarget = actor.pickTarget(attackFoe ? enemies : heroes);
                if (chosenTarget == null) {
                    chosenTarget = actor.pickTarget(attackFoe ? heroes : enemies);
                    attackFoe = !attackFoe;
                }
            } else {
                chosenTarget = actor.pickTarget(attackFoe ? heroes : enemies);
                if (chosenTarget == null) {
                    chosenTarget = actor.pickTarget(attackFoe ? enemies : heroes);
                    attackFoe = !attackFoe;
                }
            }
            if (attackFoe) {
                if (actor.kind == 8) {
                    queueEnemyAttack(actor, chosenTarget, false);
                } else {
                    queueHeroAttack(actor, chosenTarget);
                }
            } else {
                // Hitting its own side uses an inline attack with no miss roll or movement, and
                // adds 5 to the victim's stat 6.
                Actor target = chosenTarget;
                if (actor != null && target != null) {
                    addScript(actor, ScriptAction.createSpriteOp(actor, actor.kind == 6 ? 2 : 1, 0, 0, null, false));
                    int spriteY = target.py - target.height / 2;
                    int damage = actor.calcDamage(target, false);
                    addScript(actor, ScriptAction.createSpriteState(target, (byte) 2, (short) -damage, (byte) 0));
                    addScript(actor, ScriptAction.createSpriteState(target, (byte) 6, (short) 5, (byte) 0));
                    Sprite[] hits = new Sprite[1];
                    Image digits = GameState.numrImage;
                    hits[0] = ImageSprite.createNumber(damage,
                            target.px - String.valueOf(damage).length() * digits.getWidth() / 20, spriteY, digits);
                    for (int i = 0; i < hits.length; i++) {
                        addOverlay(hits[i]);
                    }
                    ScriptAction[] script;
                    if ((script = buildHitScript(hits, target)) != null) {
                        for (int i = 0; i < script.length; i++) {
                            addScript(actor, script[i]);
                        }
                    }
                }
            }
            actionMode = 0;
            targetType = 1;
        }
    }

    private byte runEnemyTurn(Enemy enemy) {
        if (enemy != null) {
            // Enemies act with heroTurn false, so pickTargets and queueEnemySkill treat the party
            // as the opposing side.
            heroTurn = false;
            Actor[] party = heroes;
            ConsumableItem healSkill = enemy.getHealSkill();
            // heal a badly wounded enemy first
            if (!heroTurn && enemies != null && healSkill != null && enemy.getStatus() != 2) {
                for (int i = 0; i < enemies.length; i++) {
                    if (enemies[i] != null && enemies[i].getHpPercent() < 30 && !enemies[i].isDead()) {
                        chosenSkill = healSkill;
                        enemy.selectSkill(healSkill, -1);
                        actionMode = 1;
                        targetType = chosenSkill.targetType;
                        targetSide = chosenSkill.range;
                        Actor[] targets = pickTargets(heroTurn, chosenSkill);
                        chosenTarget = enemies[i];
                        queueEnemySkill(enemy, chosenTarget, targets, chosenSkill, heroTurn);
                        infoBar.setText(chosenSkill.name);
                        return 1;
                    }
                }
            }
            // Otherwise there is a 60% chance of using a skill from pickSkill; if no skill comes
            // back, it falls through to a basic attack.
            if (RandomUtil.random(100) < 60 && enemy.getStatus() != 2) {
                chosenSkill = enemy.pickSkill();
                if (chosenSkill != null) {
                    enemy.selectSkill(chosenSkill, -1);
                    actionMode = 1;
                    targetType = chosenSkill.targetType;
                    targetSide = chosenSkill.range;
                    Actor[] targets = pickTargets(heroTurn, chosenSkill);
                    chosenTarget = enemy.pickTarget(targets);
                    queueEnemySkill(enemy, chosenTarget, targets, chosenSkill, heroTurn);
                    infoBar.setText(chosenSkill.name);
                    return 1;
                }
            }
            chosenTarget = enemy.pickTarget(party);
            // heroTurn is false here, so the enemy stands on the left side of its target.
            queueEnemyAttack(enemy, chosenTarget, heroTurn);
            actionMode = 0;
            targetType = 1;
            targetSide = 1;
            infoBar.setText(activeSprite.label + "");
        }
        return 1;
    }

    private Actor[] pickTargets(boolean heroSide, ConsumableItem skill) {
        // Range 1 means the side opposing the user: enemies for a hero, heroes for an enemy; any
        // other range means the user's own side.
        if (skill == null) {
            return null;
        }
        if (heroSide) {
            if (skill.range == 1) {
                return enemies;
            }
            return heroes;
        }
        if (skill.range == 1) {
            return heroes;
        }
        return enemies;
    }

    private byte runResultPhase(byte phase) {
        // While PortalCanvas reports tampering, the result phase returns state 0 and does nothing
        // else.
        if (PortalCanvas.isTampered()) {
            return 0;
        }
        switch (phase) {
            case 0:
                if (enemiesDefeated()) {
                    GameState.playMusic(4, 1);
                    for (int i = 0; i < heroes.length; i++) {
                        if (heroes[i] != null) {
                            heroes[i].setAction(8, 0);
                        }
                    }
                    int totalExp = 0;
                    for (int i = 0; i < enemies.length; i++) {
                        if (enemies[i] != null) {
                            totalExp += enemies[i].getStat(1);
                        }
                    }
                    int enemyLevel = GameState.partyLevel(enemies);
                    int partyLevel = GameState.partyLevel(heroes);
                    int scaledExp;
                    // Enemies more than five levels above the party double the experience.
                    // Otherwise each level of difference shifts it by a fifth: 100 base at +2
                    // gives 140, and at -2 gives 60.
                    if (enemyLevel - 5 > partyLevel) {
                        scaledExp = totalExp << 1;
                    } else {
                        scaledExp = (enemyLevel - partyLevel) * totalExp / 5 + totalExp;
                    }
                    int exp;
                    // The reward scale is halved, and a non-positive result still grants 1
                    // experience.
                    if ((exp = scaledExp * GameState.getRewardScale() / 2) <= 0) {
                        exp = 1;
                    }
                    int totalGold = 0;
                    for (int i = 0; i < enemies.length; i++) {
                        if (enemies[i] != null) {
                            totalGold += enemies[i].gold;
                        }
                    }
                    enemyLevel = GameState.partyLevel(enemies);
                    partyLevel = GameState.partyLevel(heroes);
                    // Gold is reduced only when the enemies are lower level, e.g. 100 gold at -2
                    // levels gives 60. A negative result after scaling becomes 1, while 0 stays 0.
                    if (enemyLevel < partyLevel) {
                        totalGold = (enemyLevel - partyLevel) * totalGold / 5 + totalGold;
                    }
                    int gold;
                    if ((gold = totalGold * GameState.getGoldScale() / 2) < 0) {
                        gold = 1;
                    }
                    Item[] drops = new Item[enemies.length];
                    for (int i = 0; i < enemies.length; i++) {
                        Item drop;
                        if (enemies[i] == null) {
                            drop = null;
                        } else {
                            Enemy enemy = enemies[i];
                            // Each present enemy drops its item when the roll is at or below
                            // dropChance; empty slots give null entries.
                            if (RandomUtil.random(100) <= enemy.dropChance) {
                                drop = GameState.findItem(enemy.dropItem);
                            } else {
                                drop = null;
                            }
                        }
                        drops[i] = drop;
                    }
                    GameState.gold += gold;
                    String[] levelUps = new String[3];
                    for (int i = 0; i < heroes.length; i++) {
                        // Experience goes only to living heroes. The level (stat 0) is read before
                        // and after, and a change produces a level-up text.
                        int oldLevel = heroes[i].getStat(0);
                        if (!heroes[i].isDead()) {
                            heroes[i].changeStat((byte) 1, exp);
                        }
                        Actor hero = heroes[i];
                        String text;
                        if (hero == null) {
                            text = null;
                        } else {
                            int newLevel;
                            if ((newLevel = hero.getStat(0)) == oldLevel) {
                                text = null;
                            } else {
                                StringBuffer info = new StringBuffer();
                                info.append(hero.label);
                                info.append("");
                                info.append(hero.getStat(0));
                                info.append("");
                                // list skills learned on the way to the new level
                                for (int lv = oldLevel + 1; lv <= newLevel; lv++) {
                                    Item learned;
                                    if ((learned = GameState.findItem(hero.getSkillAtLevel(lv))) != null
                                            && learned.type == 12) {
                                        info.append("");
                                        info.append(learned.name);
                                    }
                                }
                                text = info.toString();
                            }
                        }
                        levelUps[i] = text;
                    }
                    if (drops != null) {
                        for (int i = 0; i < drops.length; i++) {
                            GameState.addLoot(drops[i], 1);
                        }
                    }
                    MessageBox victory = MessageBox.create(buildResultText(exp, gold, drops), 5000L);
                    pendingMessages.addElement(victory);
                    for (int i = 0; i < levelUps.length; i++) {
                        if (levelUps[i] != null) {
                            MessageBox info = MessageBox.create(levelUps[i], 3000L);
                            pendingMessages.addElement(info);
                        }
                    }
                } else if (partyDefeated()) {
                    MessageBox.create("", 5000L).show();
                }
                // Clears any pending stateCode so the result state is not left right away.
                stateCode = 5;
                break;
            case 1: {
                // Waits until at least one hero's animation, such as the victory pose, has
                // finished.
                boolean anyDone = false;
                for (int i = 0; i < heroes.length; i++) {
                    if (heroes[i] != null) {
                        anyDone |= heroes[i].isAnimationDone();
                    }
                }
                if (anyDone) {
                    // Queued boxes are shown oldest first, one per update, and only then is the
                    // next screen chosen.
                    if (pendingMessages.isEmpty()) {
                        if (partyDefeated()) {
                            // When defeat is not allowed (stage bit 2 clear or unit refusing it),
                            // a two-option dialog offers a revival.
                            if (stageInfo != null ? (stageInfo.extraValue & 2) == 0 : !battleTarget.allowsDefeat()) {
                                MessageBox mbDlg;
                                if ((mbDlg = MessageBox.create(new String[] { "", "" }, (byte) 0, (byte) 1, true))
                                        .show() == 1 && mbDlg.getSelectedText().equals("")) {
                                    String msg = "";
                                    boolean paid;
                                    // The full version revives directly; otherwise the revival
                                    // goes through AccountStore.purchase.
                                    if (GameState.isFullVersion()) {
                                        paid = true;
                                    } else {
                                        AccountStore.pendingOrder = null;
                                        paid = AccountStore.purchase(MainMIDlet.instance, GameCanvas.instance,
                                                msg, "0104", String.valueOf(5), "2", 200, false);
                                    }
                                    if (paid) {
                                        AccountStore.recordPurchase(String.valueOf(5), 0);
                                        GameState.addItem(1304, 2);
                                        // Revives every non-monster hero to idle and returns 3, so
                                        // the battle resumes at the turn scan.
                                        for (int i = 0; i < heroes.length; i++) {
                                            if (heroes[i] != null && heroes[i].kind != 8) {
                                                heroes[i].revive();
                                                heroes[i].setAction(0, -1);
                                            }
                                        }
                                        MessageBox.create("", 3000L).show();
                                        return 3;
                                    }
                                }
                                // A declined or failed revival ends on the game-over screen.
                                nextScreen = new GameOverScreen();
                                break;
                            }
                        }
                        // Victory, allowed defeat and escape all leave to the Camera screen.
                        nextScreen = new Camera();
                        break;
                    }
                    ((MessageBox) pendingMessages.elementAt(0)).show();
                    pendingMessages.removeElementAt(0);
                }
                break;
            }
            default:
                break;
        }
        return 5;
    }

    private void trackSprite(Sprite sprite) {
        // Null is ignored, so a failed effect load does not put a null into the painted list.
        if (sprite == null) {
            return;
        }
        pendingEffects.addElement(sprite);
    }

    private void linkSprites() {
        // Hero 0 becomes the list head without a null check; the others and the enemies are
        // inserted through Sprite.insertByY.
        firstSprite = heroes[0];
        for (int i = 1; i < heroes.length; i++) {
            if (heroes[i] != null) {
                firstSprite = Sprite.insertByY(firstSprite, heroes[i]);
            }
        }
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i] != null) {
                firstSprite = Sprite.insertByY(firstSprite, enemies[i]);
            }
        }
    }

    public final Enemy[] getEnemies() {
        return enemies;
    }

    static ItemInfoBar getInfoBar(BattleScreen screen) {
        return screen.infoBar;
    }

    static void updateSprites(BattleScreen screen) {
        screen.tickSprites();
    }

    static int previousIndex(BattleScreen screen, int index, Actor[] actors, boolean includeDead) {
        if (actors != null) {
            // Steps backward with wrap-around, at most once per slot, and returns the first
            // non-null entry that is alive or allowed dead. From 0 in three slots it checks 2, 1,
            // then 0, and returns -1 if none qualify.
            for (int i = 0; i < actors.length; i++) {
                index = (index - 1 + actors.length) % actors.length;
                if (actors[index] != null && (!actors[index].isDead() || includeDead)) {
                    return index;
                }
            }
        }
        return -1;
    }

    static int nextIndex(BattleScreen screen, int index, Actor[] actors, boolean includeDead) {
        if (actors != null) {
            // Same search stepping forward: from 2 in three slots it checks 0, 1, then 2 itself
            // last.
            for (int i = 0; i < actors.length; i++) {
                index = (index + 1) % actors.length;
                if (actors[index] != null && (!actors[index].isDead() || includeDead)) {
                    return index;
                }
            }
        }
        return -1;
    }

    static Actor getActiveActor(BattleScreen screen) {
        return screen.activeSprite;
    }

    static Enemy[] getEnemyList(BattleScreen screen) {
        return screen.enemies;
    }

    static void useSkill(BattleScreen screen, Actor target, ConsumableItem skill) {
        // Records the hero's skill choice and queues its whole performance on the caster's queue.
        // This covers approach, cast (stats[28], or 5 when it is -1), effect sprite, the task that
        // applies the skill, popups and return.
        screen.targetSide = skill.range;
        screen.targetType = skill.targetType;
        screen.actionMode = 1;
        screen.chosenTarget = target;
        screen.chosenSkill = skill;
        screen.infoBar.setText(skill.name);
        Actor caster = screen.activeSprite;
        Actor chosen = screen.chosenTarget;
        if (caster != null && skill != null && (skill.targetType != 1 || chosen != null)) {
            int savedX = caster.px;
            int savedY = caster.py;
            if (skill.stats[25] == 1 && !GameState.settings[1]) {
                screen.addScript(caster, ScriptAction.createSpriteOp(caster, 1, -1, -1, null, false));
                short x = (short) (chosen.px + chosen.width / 2 + caster.width / 2);
                screen.addScript(caster, ScriptAction.createMoveTo(x, chosen.py + 1, caster, 8, 2));
            }
            short castAction;
            if ((castAction = skill.stats[28]) == -1) {
                castAction = 5;
            }
            screen.addScript(caster, ScriptAction.createSpriteOp(caster, castAction, 0, 0, null, false));
            short baseX = 0;
            short baseY = 0;
            switch (skill.targetType) {
                case 1:
                    baseX = (short) chosen.px;
                    baseY = (short) chosen.py;
                    break;
                case 2:
                    baseX = (short) (GameCanvas.screenWidth / 3);
                    // Whole-side effects sit at four fifths of the battle area's height, e.g. (320
                    // - 64) * 4 / 5 = 204. They are one third across the width, moved to two
                    // thirds when the range is 0.
                    baseY = (short) ((GameCanvas.screenHeight - statusPanelHeight << 2) / 5);
                    if (skill.range == 0) {
                        baseX += GameCanvas.screenWidth / 3;
                    }
                    break;
                default:
                    break;
            }
            // Range-1 skills give the caster 1 point of stat 6.
            if (skill.range == 1) {
                caster.changeStat((byte) 6, 1);
            }
            screen.skillEffect = new FileSprite("" + skill.stats[22]);
            screen.skillEffect.px = baseX;
            screen.skillEffect.py = baseY;
            screen.skillEffect.init();
            screen.skillEffect.visible = true;
            screen.skillEffect.setAction(-1, 0);
            screen.trackSprite(screen.skillEffect);
            screen.addScript(caster,
                    ScriptAction.createSpriteOp(screen.skillEffect, skill.stats[27], 0, -1, null, false));
            // Range 1 aims at the enemies and anything else at the party. This list feeds both the
            // task and the per-target popups.
            Actor[] targets = skill.range == 1 ? screen.enemies : screen.heroes;
            screen.addScript(caster, ScriptAction.createTask(skill, caster, chosen, targets));
            ScriptAction[][] scripts = null;
            switch (skill.targetType) {
                case 1:
                    scripts = new ScriptAction[1][];
                    scripts[0] = screen.buildItemScript(skill, caster, chosen);
                    break;
                case 2:
                    scripts = new ScriptAction[targets.length][];
                    for (int i = 0; i < targets.length; i++) {
                        scripts[i] = screen.buildItemScript(skill, caster, targets[i]);
                    }
                    break;
                default:
                    break;
            }
            screen.addScript(caster, ScriptAction.createSequence(scripts));
            if (skill.stats[25] == 1 && !GameState.settings[1]) {
                screen.addScript(caster, ScriptAction.createSpriteOp(caster, 1, -1, -1, null, true));
                screen.addScript(caster, ScriptAction.createMoveTo((short) savedX, (short) savedY, caster, 8, 2));
            }
            screen.addScript(caster, buildStatusScript(caster));
        }
        // The action state is entered even when the checks above queued nothing, so the turn still
        // ends.
        screen.stateCode = 1;
    }

    static RotatingWheel getMenu(BattleScreen screen) {
        return screen.menuDialog;
    }

    static void useItem(BattleScreen screen, Actor target, Reward slot) {
        // Queues an item use as action mode 3, which gets no hit-reaction pass. The item's
        // targetType and range select one target or a whole side.
        screen.targetSide = slot.item.range;
        screen.targetType = slot.item.targetType;
        screen.actionMode = 3;
        screen.chosenTarget = target;
        screen.infoBar.setText(slot.item.name);
        Actor user = screen.activeSprite;
        Actor chosen = screen.chosenTarget;
        Actor[] targets = screen.targetSide == 1 ? screen.enemies : screen.heroes;
        Item item = slot.item;
        if (user != null && item != null && (item.targetType != 2 || targets != null)
                && (item.targetType != 1 || chosen != null)) {
            screen.addScript(user, ScriptAction.createSpriteOp(user, 5, 0, 0, null, false));
            screen.addScript(user, buildStatusScript(user));
            screen.addScript(user, ScriptAction.createTask(item, user, chosen, targets));
            ScriptAction effect;
            if (item != null && (item.targetType != 2 || targets != null) && (item.targetType != 1 || chosen != null)) {
                ScriptAction[][] scripts;
                switch (item.targetType) {
                    case 1:
                        scripts = new ScriptAction[1][];
                        scripts[0] = screen.buildItemUseScript(chosen, item);
                        effect = ScriptAction.createSequence(scripts);
                        break;
                    case 2:
                        scripts = new ScriptAction[targets.length][];
                        for (int i = 0; i < targets.length; i++) {
                            // Whole-side items skip empty slots, and skip dead targets unless the
                            // item is harmful; those rows stay null in the sequence.
                            if (targets[i] != null && (!targets[i].isDead() || item.isHarmful())) {
                                scripts[i] = screen.buildItemUseScript(targets[i], item);
                            }
                        }
                        effect = ScriptAction.createSequence(scripts);
                        break;
                    default:
                        effect = null;
                        break;
                }
            } else {
                effect = null;
            }
            screen.addScript(user, effect);
        }
        // One unit of the item is removed from the inventory whether or not anything was queued,
        // and stateCode 1 ends the turn.
        GameState.removeItem(slot.itemId, 1);
        screen.stateCode = 1;
    }
}
