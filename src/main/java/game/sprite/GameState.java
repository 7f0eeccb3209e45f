package game.sprite;

import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import app.battle.MenuPanel;
import app.screen.Screen;
import app.skill.Card;
import app.skill.ConsumableItem;
import app.skill.Item;
import game.Enemy;
import main.ScriptAction;
import ui.anim.Animation;
import ui.anim.AnimationFrame;
import ui.util.RandomUtil;
import ui.widget.Event;

/**
 * The state of the game: the loaded art, the party, the items and money, the map and its
 * scripts, the switches, the settings and the purchases.
 */
public final class GameState {

    // ---- art loaded by LoadingScreen ----
    public static Image numImage, numImage2, nmImage, nlImage, stImage, slashImage, moneyImage;
    public static Image numgImage, numrImage, oImage, rImage, meImage, inImage, hpImage, mpImage;
    public static Image apImage, bgImage, pointerImage;
    public static int digitWidth = 0;
    public static int nlWidth = 0;
    public static Image[] iconImages = null;
    public static Image[] optionImages = null;
    public static AnimationFrame r131Frame = null;
    public static Animation[] mAnims = null;
    public static String[][] tipLines = null;

    // ---- settings: 0 music, 1 simple battle, 2 dynamic map ----
    public static boolean[] settings = { true, false, true };
    public static int currentMusic = -1;
    public static int playingMusic = -1;

    // ---- party ----
    public static Actor[] party = new Actor[0];
    public static short heroId = 0;
    public static short selectedId = 0;
    public static int focusType = 0;

    // ---- items and money ----
    public static Item[] itemTable = new Item[255];
    public static int[] itemCounts = new int[255];
    public static byte[] itemFlags = new byte[256];
    public static int itemCount = 0;
    public static int gold = 0;
    private static Hashtable items = null;

    // ---- map, scripts and switches ----
    public static MenuPanel map = null;
    // The story stage that incrementStage raises.
    public static int stage = 0;
    public static int mapId = -1;
    public static int spawnX = 0;
    public static int spawnY = 0;
    public static Hashtable savedStates = new Hashtable();
    public static ScriptAction pendingAction = null;
    public static ScriptAction activeScript = null;
    public static ScriptAction waitingScript = null;
    public static Event dialogBox = null;
    public static int inputMode = 1;
    public static boolean inputLocked = false;
    public static boolean pauseFlag = false;
    public static boolean battleActive = false;
    public static boolean loaded = false;
    public static byte[] switches = new byte[256];
    public static short achievementPoints = 0;
    public static byte weatherId, weatherIntensity, weatherMode;
    public static byte ambientId, ambientVolume;
    public static int ambientFade = 0;

    // ---- purchases and saves ----
    private static boolean fullVersion = false;
    private static int moneyMultiplier = 1;
    private static int expMultiplier = 1;
    private static boolean unlockedBox = false;
    public static byte[] resumeData = null;

    private GameState() {
    }

    public static void resetState() {
        tipLines = null;
    }

    public static void loadTextures() {
        // The maps are drawn in plain colours and the sprites as blank boxes: no textures to load.
    }

    public static void loadSounds() {
        // No sound files ship with the game: no sounds to load.
    }

    /**
     * The title music, when the music is on.
     */
    public static void enterMainMenu() {
        playMusic(0, -1);
    }

    /**
     * Reads the purchases that saveRecords kept in the record store.
     */
    public static void load() {
        byte[] record = SaveSlot.readRecord("records");
        if (record == null) {
            return;
        }
        DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(record));
        try {
            fullVersion = in.readBoolean();
            moneyMultiplier = in.readByte();
            expMultiplier = in.readByte();
            unlockedBox = in.readBoolean();
            Actor.magicStones = in.readByte();
        } catch (java.io.IOException e) {
            e.printStackTrace();
        }
    }

    // ---- items ----

    /**
     * The item of the given id, read from /items.txt: each line a type byte and then its record.
     */
    public static Item findItem(int id) {
        if (items == null) {
            items = new Hashtable();
            Vector records = RandomUtil.loadRecords("/items.txt");
            for (int i = 0; records != null && i < records.size(); i++) {
                DataInputStream in = (DataInputStream) records.elementAt(i);
                try {
                    byte type = in.readByte();
                    Item item = isCardType(type) ? (Item) new Card(type) : new ConsumableItem(type);
                    item.load(in);
                    items.put(new Integer(item.itemId), item);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return (Item) items.get(new Integer(id));
    }

    private static boolean isCardType(byte type) {
        return type == 4 || type == 6 || type == 7 || type == 9 || type == 10 || type == 18;
    }

    private static int slotOf(int id) {
        for (int i = 0; i < itemCount; i++) {
            if (itemTable[i].itemId == id) {
                return i;
            }
        }
        return -1;
    }

    public static int getItemCount(int id) {
        int slot = slotOf(id);
        return slot < 0 ? 0 : itemCounts[slot];
    }

    /**
     * The ids of the items owned in a category, or null when there are none.
     */
    public static int[] getItemIds(byte category, boolean owned) {
        Vector ids = new Vector();
        for (int i = 0; i < itemCount; i++) {
            if (itemTable[i].getCategory() == category && (!owned || itemCounts[i] > 0)) {
                ids.addElement(new Integer(itemTable[i].itemId));
            }
        }
        if (ids.size() == 0) {
            return null;
        }
        int[] result = new int[ids.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = ((Integer) ids.elementAt(i)).intValue();
        }
        return result;
    }

    /**
     * Adds count of the item; id -1 is money.
     */
    public static void addItem(int id, int count) {
        if (id == -1) {
            gold += count;
            return;
        }
        int slot = slotOf(id);
        if (slot < 0) {
            Item item = findItem(id);
            if (item == null || itemCount >= itemTable.length) {
                return;
            }
            slot = itemCount++;
            itemTable[slot] = item;
            itemCounts[slot] = 0;
        }
        itemCounts[slot] += count;
    }

    /**
     * Takes count of the item away, the whole stack when it has no more; id -1 is money.
     */
    public static void removeItem(int id, int count) {
        if (id == -1) {
            gold = Math.max(0, gold - count);
            return;
        }
        int slot = slotOf(id);
        if (slot < 0) {
            return;
        }
        itemCounts[slot] -= count;
        if (itemCounts[slot] <= 0) {
            itemCount--;
            System.arraycopy(itemTable, slot + 1, itemTable, slot, itemCount - slot);
            System.arraycopy(itemCounts, slot + 1, itemCounts, slot, itemCount - slot);
            itemTable[itemCount] = null;
        }
    }

    public static boolean hasItem(short id, int count) {
        return (id == -1 ? gold : getItemCount(id)) >= count;
    }

    /**
     * Script opcode 36: mode 0 gives amount of the item (id -1 money), otherwise takes it.
     */
    public static void changeItem(short id, byte mode, short amount) {
        if (mode == 0) {
            addItem(id, amount);
        } else {
            removeItem(id, amount);
        }
    }

    public static void addLoot(Item item, int count) {
        if (item != null) {
            addItem(item.itemId, count);
        }
    }

    /**
     * The stake screen's figure of an item: the count owned, which buying raises.
     */
    public static int getOwnedCount(Item item) {
        return getItemCount(item.itemId);
    }

    public static void addOwnedCount(Item item, int count) {
        addItem(item.itemId, count);
    }

    /**
     * The free rows of the items, for items not owned yet.
     */
    public static int getFreeItemRows() {
        return itemTable.length - itemCount;
    }

    // ---- party ----

    /**
     * The party's hero of the given id, else a new one from /heroes.txt (null when none has it).
     */
    public static Actor findActor(short id) {
        for (int i = 0; i < party.length; i++) {
            if (party[i].id == id) {
                return party[i];
            }
        }
        Actor hero = createHero(id);
        if (hero != null) {
            hero.loadAnimation();
        }
        return hero;
    }

    public static Actor findActor(String name) {
        for (int i = 0; i < party.length; i++) {
            if (party[i].name.equals(name)) {
                return party[i];
            }
        }
        return null;
    }

    public static void addMember(Actor actor) {
        if (findActor(actor.id) == actor) {
            return;
        }
        Actor[] grown = new Actor[party.length + 1];
        System.arraycopy(party, 0, grown, 0, party.length);
        grown[party.length] = actor;
        party = grown;
    }

    public static void removeMember(Actor actor) {
        Vector kept = new Vector();
        for (int i = 0; i < party.length; i++) {
            if (party[i] != actor) {
                kept.addElement(party[i]);
            }
        }
        party = new Actor[kept.size()];
        kept.copyInto(party);
    }

    /**
     * The members who fight.
     */
    public static Actor[] getSelectedHeroes() {
        Vector fighters = new Vector();
        for (int i = 0; i < party.length; i++) {
            if (party[i].inParty) {
                fighters.addElement(party[i]);
            }
        }
        Actor[] result = new Actor[fighters.size()];
        fighters.copyInto(result);
        return result;
    }

    public static int partyLevel(Actor[] actors) {
        int total = 0;
        int count = 0;
        for (int i = 0; i < actors.length; i++) {
            if (actors[i] != null) {
                total += actors[i].getLevel();
                count++;
            }
        }
        return count == 0 ? 0 : total / count;
    }

    /**
     * A new enemy of the given id, read from /enemies.txt, or null.
     */
    public static Enemy createEnemy(int id) {
        Enemy enemy = new Enemy();
        enemy.kind = 8;
        return readActor("/enemies.txt", id, enemy) ? enemy : null;
    }

    /**
     * A new hero of the given id, read from /heroes.txt, or null.
     */
    public static Actor createHero(int id) {
        Actor hero = new Actor();
        hero.kind = 6;
        return readActor("/heroes.txt", id, hero) ? hero : null;
    }

    /**
     * Reads into actor the record of the given id in a file of actor records; false when none has it.
     */
    private static boolean readActor(String path, int id, Actor actor) {
        Vector records = RandomUtil.loadRecords(path);
        for (int i = 0; records != null && i < records.size(); i++) {
            try {
                actor.load((DataInputStream) records.elementAt(i));
                if (actor.id == id) {
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public static void reset() {
        // The battle keeps its own state; nothing of the game's needs resetting around it.
    }

    public static void advance() {
        // Nor advancing.
    }

    // ---- map and scripts ----

    public static void setSwitch(byte index, byte value) {
        switches[index & 0xFF] = value;
    }

    public static byte getSwitch(byte index) {
        return switches[index & 0xFF];
    }

    /**
     * A new game: the hero York (id 1 of /heroes.txt), no items, no money, no switches.
     */
    public static void clearAll() {
        Actor hero = createHero(1);
        hero.loadAnimation();
        party = new Actor[] { hero };
        heroId = hero.id;
        itemCount = 0;
        gold = 0;
        stage = 0;
        switches = new byte[256];
        savedStates.clear();
        mapId = 1;
    }

    /**
     * The map that the next LevelLoadScreen loads, entered at the tile entry, entry (-1 the map's
     * start).
     */
    public static void loadScene(int id, int entry) {
        mapId = id;
        spawnX = entry;
        spawnY = entry;
    }

    /**
     * Loads the party's animations before a map is built.
     */
    public static void prepare() {
        for (int i = 0; i < party.length; i++) {
            if (party[i].animationSet == null) {
                party[i].loadAnimation();
            }
        }
    }

    /**
     * Keeps the state of the map being left in savedStates and frees its art; after a save was
     * loaded, no map keeps its state.
     */
    public static void releaseAll() {
        if (map != null) {
            savedStates.put(new Integer(map.sceneId), map.save());
            map.release();
        }
        if (loaded) {
            savedStates.clear();
        }
    }

    /**
     * Drops the scripts of the map being left; the view follows the leader again.
     */
    public static void unloadAll() {
        activeScript = null;
        waitingScript = null;
        inputMode = 1;
        selectedId = heroId;
    }

    public static void incrementStage() {
        stage++;
    }

    public static void clearDialogs() {
        Screen.getStack().removeAllElements();
    }

    // ---- music ----

    public static void playMusic(int id, int loops) {
        currentMusic = id;
        playingMusic = settings[0] ? id : -1;
    }

    public static void stopMusic() {
        playingMusic = -1;
    }

    // ---- purchases ----

    public static boolean isFullVersion() {
        return fullVersion;
    }

    public static void setFullVersion(boolean full) {
        fullVersion = full;
    }

    public static boolean hasDoubleMoney() {
        return moneyMultiplier > 1;
    }

    public static boolean hasDoubleExp() {
        return expMultiplier > 1;
    }

    public static void setMoneyMultiplier(int multiplier) {
        moneyMultiplier = multiplier;
    }

    public static void setExpMultiplier(int multiplier) {
        expMultiplier = multiplier;
    }

    /**
     * The EXP scale of a battle's reward, in halves.
     */
    public static int getRewardScale() {
        return 2 * expMultiplier;
    }

    public static int getGoldScale() {
        return 2 * moneyMultiplier;
    }

    public static boolean hasUnlockedBox() {
        return unlockedBox;
    }

    public static void setUnlockedBox(boolean unlocked) {
        unlockedBox = unlocked;
    }


    // ---- saves ----

    /**
     * The one save slot, null when nothing is saved.
     */
    public static SaveSlot[] getSaveSlots() {
        byte[] record = SaveSlot.readRecord("save0");
        return new SaveSlot[] { record == null ? null : new SaveSlot(record) };
    }

    public static void save(SaveSlot[] slots, int index) {
        SaveSlot.writeRecord("save" + index, SaveSlot.write());
        saveRecords();
    }

    /**
     * Keeps the purchases in the record store, for every game.
     */
    public static void saveRecords() {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
        try {
            out.writeBoolean(fullVersion);
            out.writeByte(moneyMultiplier);
            out.writeByte(expMultiplier);
            out.writeBoolean(unlockedBox);
            out.writeByte(Actor.magicStones);
        } catch (java.io.IOException e) {
            e.printStackTrace();
        }
        SaveSlot.writeRecord("records", bytes.toByteArray());
    }

    public static boolean isReady() {
        return true;
    }

    public static void prepareSave() {
        // SaveSnapshot.prepare writes the game as it stands; nothing to gather first.
    }

    public static int saveVersion() {
        return 1;
    }

    public static int saveSlot() {
        return 0;
    }
}
