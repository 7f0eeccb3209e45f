/*
 * Shows a hero's portrait, HP, MP and a third stat, a row of coloured orbs for socketed magic
 * stones, and a list whose first row sockets a new stone and whose later rows are the hero's
 * consumables. layout() loads the portrait, builds the list and caches stat bonuses and maximums
 * through loadStats(). paint() draws from that cache, so every action that changes stones or
 * consumables calls loadStats() again. Key 5 on row 0 opens a socket picker; on any other row it
 * offers to use the consumable on targets chosen through buildOptions() or to remove it. List row
 * r maps to consumable r - 1.
 */
package app.battle;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ui.util.RandomUtil;
import game.sprite.Actor;
import game.sprite.GameState;
import main.GameCanvas;
import ui.widget.MenuItem;
import ui.widget.MessageBox;
import ui.widget.SingleItemContainer;
import ui.widget.TwoColumnList;
import app.skill.Card;
import app.skill.ConsumableItem;
import app.skill.Item;

public final class MagicStoneScreen extends MenuItem {
    private TwoColumnList list = null;
    private Actor hero = null;

    private Image portrait = null;
    private int headerHeight = 0;

    /**
     * loadStats() fills these and paint() reads them; each one counts the orbs of one stone kind.
     */
    private int intel = 0;
    private int vitality = 0;
    private int agility = 0;
    private int strength = 0;
    private int maxHp = 0;
    private int maxMp = 0;

    private static String[] USE_ITEM_CONTENT = {
        "\u4f7f\u7528", "\u5378\u4e0b", "\u8fd4\u56de"
    };

    private static String[] UNLOAD_ITEM_CONTENT = {
        "\u5378\u4e0b", "\u8fd4\u56de"
    };

    private static String[] EQUIP_ITEM_CONTENT = {
        "\u88c5\u5907", "\u8fd4\u56de"
    };

    /**
     * Vertical gap between the three stat rows in the header, set at the end of layout().
     */
    private int rowGap = 0;

    public MagicStoneScreen(Actor hero) {
        super(hero.name);
        this.hero = hero;
    }

    protected final void layout() {
        // The portrait path is built from the hero's icon name; if the image fails to load, a
        // 64-pixel header is used instead, so the layout below keeps the same shape.
        this.portrait = RandomUtil.loadImage("/h" + this.hero.iconName + ".png");
        if (this.portrait != null) {
            this.headerHeight = portrait.getHeight();
        } else {
            this.headerHeight = 64;
        }

        // The separator sits 4 pixels below the header, and the list starts 4 pixels below the
        // separator.
        int y = 4 + this.headerHeight;

        addSeparator(y);
        y += 4;

        this.list = new TwoColumnList();
        // Row 0 is a fixed action row, not a consumable, which is why every later row is offset by
        // one from the hero's consumable index.
        this.list.addRow("\u88c5\u5907\u9b54\u77f3", "");
        Vector consumables = this.hero.getConsumables();
        for (int i = 0; i < consumables.size(); i++) {
            ConsumableItem cons = (ConsumableItem) consumables.elementAt(i);
            // The second column shows stats[0], the same value the use action compares with
            // current MP.
            this.list.addRow(cons.name, "" + cons.stats[0]);
        }

        this.list.x = 0;
        this.list.y = y;
        this.list.width = this.width;
        this.list.height = this.height - y;
        addChild(list);

        loadStats();

        // Splits the header height, less 8 px, into four equal gaps around three text rows.
        // Example: headerHeight 64 and font height 12 give (64 - 8 - 36) / 4 = 5.
        this.rowGap = (headerHeight - 8 - GameState.numImage.getHeight() * 3) / 4;
    }

    private void loadStats() {
        // The bonus kinds are the single-bit codes 1, 2, 4 and 8, the same codes paint() passes to
        // drawDots, so each orb group takes its kind's colour.
        strength = hero.getBonus((byte) 2);
        agility = hero.getBonus((byte) 4);
        intel = hero.getBonus((byte) 8);
        vitality = hero.getBonus((byte) 1);

        maxHp = this.hero.getMaxHp();
        maxMp = this.hero.getMaxMp();
    }

    public final void handleKey(int key, int actions) {
        switch (key) {
        // key 5: open the menu for the selected row
        case Canvas.KEY_NUM5:

            switch (this.list.getSelectedIndex()) {
            case 0: {
                MessageBox messageBox = MessageBox.create(EQUIP_ITEM_CONTENT,
                        (byte) 0, (byte) 1, true);

                // The return value is ignored here and only the selected text decides; comparing
                // from the literal side keeps a null text from throwing.
                messageBox.show();

                String result = messageBox.getSelectedText();

                if ("\u88c5\u5907".equals(result)) {
                    // The socket picker takes the whole screen, not just the centred game area.
                    SingleItemContainer tabs = new SingleItemContainer(0, 0,
                            GameCanvas.screenWidth, GameCanvas.screenHeight);

                    SocketScreen socketScreen = new SocketScreen(this.hero);
                    tabs.addItem(socketScreen);

                    if (tabs.show() == 1) {
                        int itemId = socketScreen.selectedItemId();
                        Card card = (Card) GameState.findItem(itemId);

                        // Only an item of type 18 is socketed, and its consumableId names the
                        // consumable whose row is appended. The row is added and the stone
                        // socketed only when that consumable exists, and loadStats() then runs so
                        // the orbs and maxima include the new stone.
                        if ((card != null) &&
                                (card.type == 18)) {
                            ConsumableItem cons = (ConsumableItem) GameState.findItem(card.consumableId);

                            if (cons != null) {
                                this.list.addRow(cons.name, "" + cons.stats[0]);
                                this.hero.socketStone(itemId);
                                loadStats();
                            }
                        }
                    }
                }

                break;
            }
            default: {
                // Subtracts the header row; for example, list row 3 selects consumable 2.
                int selectedIndex = this.list.getSelectedIndex() - 1;
                ConsumableItem cons = hero.getConsumable(selectedIndex);

                if (cons != null) {
                    byte type = (byte) 1;
                    MessageBox messageBox = null;

                    // Bit 0 of stats[24] decides whether the menu offers the use option; without
                    // it, the menu offers only remove and back.
                    if ((cons.stats[24] & 1) != 0) {
                        messageBox = MessageBox.create(USE_ITEM_CONTENT,
                                (byte) 0, type, true);
                    } else {
                        messageBox = MessageBox.create(UNLOAD_ITEM_CONTENT,
                                (byte) 0, type, true);
                    }

                    int res = messageBox.show();

                    if (res == 1) {
                        String result = messageBox.getSelectedText();

                        if (result.equals("\u4f7f\u7528")) {
                            // Check the hero has enough magic to use the item
                            Actor hero = this.hero;
                            ConsumableItem magic = cons;

                            if ((hero != null) && (magic != null)) {
                                // Using the item needs current MP (stat 4, the value drawn on the
                                // MP row) of at least the magnitude of stats[0]. For example,
                                // stats[0] of -15 passes with 20 MP, but with 10 MP the timed
                                // message is shown instead.
                                if (Math.abs(magic.stats[0]) <= hero.getStat(4)) {
                                    MessageBox options = buildOptions(magic);
                                    int res2 = options.show();

                                    if (res2 == 1) {
                                        String content = options.getSelectedText();

                                        // Matches the entry buildOptions puts first for
                                        // whole-party items; the item is applied with no single
                                        // target, and only when its targetType is 2.
                                        if (content.equals("\u5168\u90e8")) {
                                            Item item = magic;

                                            if ((item != null) &&
                                                    item.targetType == 2) {
                                                item.apply(this.hero, null,
                                                    GameState.party);
                                            }
                                        } else {
                                            // get target hero by name
                                            Actor targetHero = GameState.findActor(content);
                                            Item item = magic;

                                            if ((targetHero != null) && (item != null)) {
                                                if (item.targetType == 1) {
                                                    item.apply(this.hero, targetHero,
                                                        GameState.party);
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    messageBox = MessageBox.create(
                                            "\u9b54\u6cd5\u4e0d\u8db3!", 3000L);
                                    messageBox.show();
                                }
                            }
                        } else if (result.equals("\u5378\u4e0b")) {
                            // Converts back to a list row; the row and the consumable are removed
                            // at matching positions, so row r still maps to consumable r - 1, and
                            // loadStats() then refreshes the cached values.
                            int remove = selectedIndex + 1;

                            this.list.removeRow(remove);
                            hero.removeConsumable(remove - 1);
                            loadStats();
                        }
                    }
                }

                break;
            }
            }

            break;

        // key 2
        case Canvas.KEY_NUM2:
            this.list.selectPrevious();

            break;

        // key 8
        case Canvas.KEY_NUM8:
            this.list.selectNext();

            break;
        }
    }

    /**
     * Builds the target menu from the consumable's targetType. Type 1 lists every party member by
     * name with the back entry last, so a three-member party gives four entries with back at index
     * 3. Type 2 offers the whole-party entry and back. Any other type leaves content null and
     * passes that to MessageBox.create.
     */
    private static MessageBox buildOptions(ConsumableItem cons) {
        // Build the list of targets
        String[] content = null;

        switch (cons.targetType) {
        case 1:
            content = new String[GameState.party.length + 1];

            for (int i = 0; i < GameState.party.length; ++i) {
                content[i] = GameState.party[i].name;
            }

            content[content.length - 1] = "\u8fd4\u56de";

            break;

        case 2:
            content = new String[] {
                    "\u5168\u90e8", "\u8fd4\u56de"
                };

            break;

        default:
            break;
        }

        return MessageBox.create(content, (byte) 0,
                (byte) 2, true);
    }

    public final void paint(Graphics g, int x, int y) {
        super.paint(g, x, y);

        // Stat icons and numbers start after a 4-pixel margin plus one icon width.
        int left = x + 4 + GameState.hpImage.getWidth();
        int top = y + 4;

        if (this.portrait != null) {
            g.drawImage(this.portrait, x + this.width - 4, top, Graphics.TOP | Graphics.RIGHT);
        }

        // Each row: icon, a value right-aligned to four digits, a slash and a second value
        int rowY = y + 4 + this.rowGap;

        int hp = hero.getStat(2);

        g.drawImage(GameState.hpImage, left, rowY, Graphics.TOP | Graphics.LEFT);
        // Numbers start two icon widths after the icon and are right-aligned in a four-digit
        // field. For example, an HP of 57 has two digits, so it shifts by (4 - 2) × digitWidth,
        // which is 12 px for a digit width of 6; the slash follows after the fourth digit slot.
        int numX = left + (2 * GameState.hpImage.getWidth());
        RandomUtil.drawNumber(g, GameState.numImage, hp,
            numX + ((4 - ("" + hp).length()) * GameState.digitWidth), rowY);
        int slashX = numX + (4 * GameState.digitWidth);
        g.drawImage(GameState.slashImage, slashX, rowY, Graphics.TOP | Graphics.LEFT);
        RandomUtil.drawNumber(g, GameState.numImage, maxHp,
            slashX + GameState.slashImage.getWidth(), rowY);

        // The next row sits one gap plus one digit height lower; with digits 12 high and a gap of
        // 5, each row is 17 px below the previous one.
        rowY += this.rowGap + GameState.numImage.getHeight();
        left = x + 4 + GameState.hpImage.getWidth();

        int mp = hero.getStat(4);

        g.drawImage(GameState.mpImage, left, rowY, Graphics.TOP | Graphics.LEFT);
        numX = left + (2 * GameState.mpImage.getWidth());
        RandomUtil.drawNumber(g, GameState.numImage, mp,
            numX + ((4 - ("" + mp).length()) * GameState.digitWidth), rowY);
        slashX = numX + (4 * GameState.digitWidth);
        g.drawImage(GameState.slashImage, slashX, rowY, Graphics.TOP | Graphics.LEFT);
        RandomUtil.drawNumber(g, GameState.numImage, maxMp,
            slashX + GameState.slashImage.getWidth(), rowY);

        rowY += this.rowGap + GameState.numImage.getHeight();
        left = x + 4 + GameState.hpImage.getWidth();

        // The third row compares stat 6 with a fixed maximum of 100, not with a cached value.
        int sp = hero.getStat(6);

        g.drawImage(GameState.apImage, left, rowY, Graphics.TOP | Graphics.LEFT);
        numX = left + (2 * GameState.apImage.getWidth());
        RandomUtil.drawNumber(g, GameState.numImage, sp,
            numX + ((4 - ("" + sp).length()) * GameState.digitWidth), rowY);
        slashX = numX + (4 * GameState.digitWidth);
        g.drawImage(GameState.slashImage, slashX, rowY, Graphics.TOP | Graphics.LEFT);

        RandomUtil.drawNumber(g, GameState.numImage, 100,
            slashX + GameState.slashImage.getWidth(), rowY);

        // Draw magic stones
        int dotY = y + 4 + this.headerHeight - 8;
        // The orb row starts 8 pixels above the header's bottom edge, so it overlaps the lower
        // part of the header.
        int dotX = x + 4;

        // Each orb takes an 8-pixel step (i << 3), and i counts the orbs drawn so far, so each
        // group starts where the previous one ended. For example, 2 strength and 1 vitality orbs
        // put vitality at dotX + 16 and intel at dotX + 24.
        int size = 8;
        int i = 0;

        // Draw strength orbs
        drawDots(g, (byte) 2, this.strength, dotX + (i << 3), dotY, size);
        i += this.strength;
        // Draw vitality orbs
        drawDots(g, (byte) 1, this.vitality, dotX + (i << 3), dotY, size);
        i += this.vitality;
        // Draw intel orbs
        drawDots(g, (byte) 8, this.intel, dotX + (i << 3), dotY, size);
        i += this.intel;
        // Draw agility orbs
        drawDots(g, (byte) 4, this.agility, dotX + (i << 3), dotY, size);
        i += this.agility;

        // The remaining slots up to Actor.magicStones are drawn with kind -1; if the groups
        // already reach or pass that total, the count is zero or negative and nothing is drawn.
        drawDots(g, (byte) -1, Actor.magicStones - i, dotX + (i << 3), dotY,
            size);
    }

    /**
     * Draws count filled circles 8 px wide in a row at 8-px spacing, so neighbouring orbs touch,
     * and draws nothing for a count of zero or less. Kind -1 uses a fixed colour; every other kind
     * takes its colour from Actor.colorOf.
     */
    public static final void drawDots(Graphics g, byte kind, int count, int x,
        int y, int diameter) {
        if (count <= 0) {
            return;
        }

        int color = (kind == -1) ? 0x123456 : Actor.colorOf(kind);

        g.setColor(color);

        for (int i = 0; i < count; ++i) {
            g.fillArc(x + (i << 3), y, 8, 8, 0, 360);
        }
    }

    public final void activate() {
    }
}
