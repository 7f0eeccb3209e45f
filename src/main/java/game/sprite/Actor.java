package game.sprite;

import java.util.Vector;

import app.skill.Card;
import app.skill.ConsumableItem;
import ui.util.RandomUtil;

/**
 * A fighter: a hero of the party, an enemy or a map unit. Stats: 0 level, 1 EXP, 2 HP, 3 max HP,
 * 4 MP, 5 max MP, 6 SP, 7 max SP, 8 attack, 9 magic defence, 10 defence, 11 speed.
 */
public class Actor extends Sprite {
    public static final String[] SLOT_NAMES = { "武器", "防具", "饰品" };
    public static final javax.microedition.lcdui.Image[] SLOT_ICONS = { RandomUtil.loadImage("/slot0.png"),
            RandomUtil.loadImage("/slot1.png"), RandomUtil.loadImage("/slot2.png") };
    // The magic stone slots of the party, at most 15.
    public static int magicStones = 5;
    // The cards worn, one per slot, and the magic stones socketed, one per spell of consumables.
    public Card[] cards = new Card[SLOT_NAMES.length];
    public Vector stones = new Vector();

    public int[] stats = new int[12];
    public int typeId = 0;
    public String iconName = "";
    public byte moveType = 0;
    public boolean defending = false;
    public boolean inParty = true;
    public int hpRegen = 0;
    public int mpRegen = 0;
    public int spRegen = 0;
    public int[] statusTimers = new int[3];
    // The spells a hero holds (magic stones), ConsumableItems.
    public Vector consumables = new Vector();
    // Status bits: 1 poison, 2 magic sealed, 4 blind, 8 confused, 16 skills sealed, 32 stunned.
    private short status = 0;
    private int statusTurns = 0;
    // Turn modifiers of attack, magic defence and defence; statusTimers hold their turns.
    private int[] modifiers = new int[3];
    // The turn gauge, ready at TURN.
    private int gauge = 0;
    private static final int TURN = 500;
    // Added to max HP, max MP, attack, magic defence, defence and speed at each level.
    private int[] growth = new int[6];
    private static final int[] GROWN = { 3, 5, 8, 9, 10, 11 };
    // Pairs of level and the id of the skill learned at it.
    private short[] skillTable = new short[0];

    /**
     * Reads a hero or an enemy: id, name, battle animation (typeId), map animation, icon name,
     * move type, then level, max HP, max MP, attack, magic defence, defence and speed, EXP (a
     * hero's so far, an enemy's reward), the growth per level of max HP, max MP, attack, magic
     * defence, defence and speed, and a count of skills, each a level and a skill id.
     */
    public void load(java.io.DataInputStream in) throws java.io.IOException {
        id = in.readShort();
        name = in.readUTF();
        label = name;
        typeId = in.readShort();
        resourcePath = in.readUTF();
        iconName = in.readUTF();
        moveType = in.readByte();
        stats[0] = in.readShort();
        stats[2] = stats[3] = in.readShort();
        stats[4] = stats[5] = in.readShort();
        stats[7] = 100;
        stats[8] = in.readShort();
        stats[9] = in.readShort();
        stats[10] = in.readShort();
        stats[11] = in.readShort();
        stats[1] = in.readShort();
        for (int i = 0; i < growth.length; i++) {
            growth[i] = in.readShort();
        }
        skillTable = new short[in.readByte() * 2];
        for (int i = 0; i < skillTable.length; i++) {
            skillTable[i] = in.readShort();
        }
    }

    public int getStat(int index) {
        return stats[index];
    }

    public void setStat(byte index, int value) {
        stats[index] = value;
    }

    /**
     * Adds delta; HP, MP and SP stay within 0 and their maximum, and EXP raises the level while it
     * reaches level * level * 10.
     */
    public void changeStat(byte index, int delta) {
        stats[index] += delta;
        while (index == 1 && stats[1] >= stats[0] * stats[0] * 10) {
            stats[0]++;
            for (int i = 0; i < growth.length; i++) {
                stats[GROWN[i]] += growth[i];
            }
        }
        for (int i = 2; i < 8; i += 2) {
            stats[i] = Math.max(0, Math.min(stats[i], stats[i + 1]));
        }
    }

    /**
     * Script opcode 15: command 0 adds amount to the stat, any other sets it.
     */
    public void applyCommand(byte cmd, byte stat, short amount) {
        if (cmd == 0) {
            changeStat(stat, amount);
        } else {
            setStat(stat, amount);
        }
    }

    public int getLevel() {
        return stats[0];
    }

    public int getHp() {
        return stats[2];
    }

    public int getMp() {
        return stats[4];
    }

    public int getMaxHp() {
        return stats[3];
    }

    public int getMaxMp() {
        return stats[5];
    }

    public int getHpPercent() {
        return stats[3] == 0 ? 0 : stats[2] * 100 / stats[3];
    }

    public int getMpPercent() {
        return stats[5] == 0 ? 0 : stats[4] * 100 / stats[5];
    }

    public int getPercentFill() {
        return Math.min(100, gauge * 100 / TURN);
    }

    public int getAttack() {
        return stats[8] + modifiers[0];
    }

    public int getMagicDefense() {
        return stats[9] + modifiers[1];
    }

    public int getDefense() {
        return stats[10] + modifiers[2];
    }

    public int getSpeed() {
        return stats[11];
    }

    /**
     * The count of the hero's magic stones of a kind.
     */
    public int getBonus(byte kind) {
        int count = 0;
        for (int i = 0; i < stones.size(); i++) {
            if (((Card) stones.elementAt(i)).kind == kind) {
                count++;
            }
        }
        return count;
    }

    /**
     * The colour of a magic stone kind: 1 green, 2 red, 4 blue, 8 yellow.
     */
    public static int colorOf(byte kind) {
        return kind == 1 ? 0x40C040 : kind == 2 ? 0xE04040 : kind == 4 ? 0x4080FF : 0xE0E040;
    }

    public void addMaxHp(short delta) {
        stats[3] += delta;
    }

    public void addMaxMp(short delta) {
        stats[5] += delta;
    }

    public boolean isDead() {
        return stats[2] <= 0;
    }

    public boolean isBlind() {
        return (status & 4) != 0;
    }

    public boolean isStunned() {
        return (status & 32) != 0;
    }

    public boolean isSkillBlocked() {
        return (status & 16) != 0;
    }

    public boolean isMagicBlocked() {
        return (status & 2) != 0;
    }

    public short getStatus() {
        return status;
    }

    public void setStatus(short status) {
        this.status = status;
    }

    public boolean hasStatus(short status) {
        return (this.status & status) == status;
    }

    /**
     * Adds the status bits, or clears them when status is negative.
     */
    public void applyStatus(short status) {
        this.status = (short) (status < 0 ? this.status & ~-status : this.status | status);
    }

    public int getStatusTurns() {
        return statusTurns;
    }

    public void setStatusTurns(int turns) {
        statusTurns = turns;
    }

    public void expireStatus(int index) {
        clearModifier(index);
    }

    public void clearModifier(int index) {
        modifiers[index] = 0;
        statusTimers[index] = 0;
    }

    public void addModifier(int index, int delta, short turns) {
        modifiers[index] += delta;
        statusTimers[index] = turns;
    }

    /**
     * The damage of a plain attack: attack (90 to 110 percent) less half the target's defence,
     * half again more when critical, halved when the target defends, at least 1.
     */
    public int calcDamage(Actor target, boolean critical) {
        int damage = getAttack() * (90 + RandomUtil.random(21)) / 100 - target.getDefense() / 2;
        if (critical) {
            damage = damage * 3 / 2;
        }
        if (target.defending) {
            damage /= 2;
        }
        return Math.max(1, damage);
    }

    /**
     * The HP change of a spell of the given power: power less half the target's magic defence, at
     * least 1, as a negative number; 0 when the spell has no power.
     */
    public static int computeAttack(short element, short power, Actor source, Actor target) {
        return power <= 0 ? 0 : -Math.max(1, power - target.getMagicDefense() / 2);
    }

    public static String getElementName(short element) {
        return "";
    }

    /**
     * One living actor of the list at random, null when none lives.
     */
    public Actor pickTarget(Actor[] actors) {
        Vector alive = new Vector();
        for (int i = 0; i < actors.length; i++) {
            if (actors[i] != null && !actors[i].isDead()) {
                alive.addElement(actors[i]);
            }
        }
        return alive.isEmpty() ? null : (Actor) alive.elementAt(RandomUtil.random(alive.size()));
    }

    /**
     * Fills the turn gauge by the speed, once a frame of the battle.
     */
    public void prepareTurn() {
        gauge += getSpeed();
    }

    public boolean isReady() {
        return gauge >= TURN;
    }

    public void initTurn() {
        gauge = RandomUtil.random(TURN);
    }

    public void endTurn() {
        gauge = 0;
    }

    /**
     * A battle's one-shot action is over; an action that loops for ever counts as done.
     */
    public boolean isAnimationDone() {
        return super.isAnimationDone() || getLoopCount() == -1;
    }

    public void resetBattleState() {
        defending = false;
        gauge = 0;
        statusTurns = 0;
        for (int i = 0; i < modifiers.length; i++) {
            clearModifier(i);
        }
    }

    public void revive() {
        stats[2] = stats[3];
        status = 0;
    }

    /**
     * The id of the skill learned at the level, 0 for none.
     */
    public short getSkillAtLevel(int level) {
        for (int i = 0; i < skillTable.length; i += 2) {
            if (skillTable[i] == level) {
                return skillTable[i + 1];
            }
        }
        return 0;
    }

    public Vector getConsumables() {
        return consumables;
    }

    /**
     * The skills learned up to the present level.
     */
    public Vector getSkills() {
        Vector skills = new Vector();
        for (int i = 0; i < skillTable.length; i += 2) {
            if (skillTable[i] <= stats[0] && GameState.findItem(skillTable[i + 1]) != null) {
                skills.addElement(GameState.findItem(skillTable[i + 1]));
            }
        }
        return skills;
    }

    public ConsumableItem getConsumable(int index) {
        return index >= 0 && index < consumables.size() ? (ConsumableItem) consumables.elementAt(index) : null;
    }

    /**
     * Takes out the stone of the spell at index and gives it back to the items.
     */
    public void removeConsumable(int index) {
        GameState.addItem(((Card) stones.elementAt(index)).itemId, 1);
        stones.removeElementAt(index);
        consumables.removeElementAt(index);
    }

    /**
     * Sockets a magic stone of the items: its spell joins the hero's.
     */
    public void socketStone(int id) {
        Card stone = (Card) GameState.findItem(id);
        GameState.removeItem(id, 1);
        stones.addElement(stone);
        consumables.addElement(GameState.findItem(stone.consumableId));
    }

    public Card[] getCards() {
        return cards;
    }

    public Card getCard(int slot) {
        return cards[slot];
    }

    /**
     * Wears the card of the items in the slot, the one worn before going back to the items.
     */
    public void equipItem(int id, int slot) {
        unequip(slot);
        cards[slot] = (Card) GameState.findItem(id);
        GameState.removeItem(id, 1);
        changeStat(cards[slot].stat, cards[slot].amount);
    }

    public void unequip(int slot) {
        if (cards[slot] != null) {
            changeStat(cards[slot].stat, -cards[slot].amount);
            GameState.addItem(cards[slot].itemId, 1);
            cards[slot] = null;
        }
    }
}
