package game.sprite;

import java.util.Vector;

import app.skill.Card;
import app.skill.ConsumableItem;

/**
 * A fighter: a hero of the party, an enemy or a map unit. Stats: 0 level, 1 EXP, 2 HP, 3 max HP,
 * 4 MP, 5 max MP, 6 SP, 7 max SP, 8 attack, 9 magic defence, 10 defence, 11 speed.
 */
public class Actor extends Sprite {
    public static final String[] SLOT_NAMES = { "武器", "防具", "饰品" };
    public static final javax.microedition.lcdui.Image[] SLOT_ICONS = new javax.microedition.lcdui.Image[3];
    // The magic stone slots of the party, at most 15.
    public static int magicStones = 5;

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

    /**
     * Reads a hero or an enemy: id, name, battle animation (typeId), map animation, icon name,
     * move type, then level, max HP, max MP, attack, magic defence, defence and speed.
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
    }

    public int getStat(int index) {
        return stats[index];
    }

    public void setStat(byte index, int value) {
        stats[index] = value;
    }

    public void changeStat(byte index, int delta) {
        stats[index] += delta;
    }

    public void applyCommand(byte cmd, byte stat, short amount) {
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
        return 0;
    }

    public int getMpPercent() {
        return 0;
    }

    public int getPercentFill() {
        return 0;
    }

    public int getAttack() {
        return stats[8];
    }

    public int getMagicDefense() {
        return stats[9];
    }

    public int getDefense() {
        return stats[10];
    }

    public int getSpeed() {
        return stats[11];
    }

    public int getMagic() {
        return 0;
    }

    public int getMinAttack() {
        return 0;
    }

    public int getMaxAttack() {
        return 0;
    }

    public int getBonus(byte kind) {
        return 0;
    }

    public static int colorOf(byte kind) {
        return 0;
    }

    public void addMaxHp(short delta) {
    }

    public void addMaxSp(short delta) {
    }

    public boolean isDead() {
        return stats[2] <= 0;
    }

    public boolean isBlind() {
        return false;
    }

    public boolean isStunned() {
        return false;
    }

    public boolean isSkillBlocked() {
        return false;
    }

    public boolean isMagicBlocked() {
        return false;
    }

    public short getStatus() {
        return 0;
    }

    public void setStatus(short status) {
    }

    public boolean hasStatus(short status) {
        return false;
    }

    public void applyStatus(short status) {
    }

    public int getStatusTurns() {
        return 0;
    }

    public void setStatusTurns(int turns) {
    }

    public void expireStatus(int index) {
    }

    public void clearModifier(int index) {
    }

    public void addModifier(int index, int delta, short turns) {
    }

    public int calcDamage(Actor target, boolean critical) {
        return 1;
    }

    public static int computeAttack(short element, short power, Actor source, Actor target) {
        return -1;
    }

    public static String getElementName(short element) {
        return "";
    }

    public Actor pickTarget(Actor[] actors) {
        return null;
    }

    public void prepareTurn() {
    }

    public boolean isReady() {
        return false;
    }

    public void initTurn() {
    }

    public void endTurn() {
    }

    public void resetBattleState() {
    }

    public void revive() {
    }

    public short getSkillAtLevel(int level) {
        return 0;
    }

    public Vector getConsumables() {
        return new Vector();
    }

    public Vector getSkills() {
        return new Vector();
    }

    public ConsumableItem getConsumable(int index) {
        return null;
    }

    public void removeConsumable(int index) {
    }

    public void removeItem(int id) {
    }

    public Card[] getCards() {
        return new Card[SLOT_NAMES.length];
    }

    public Card getCard(int slot) {
        return null;
    }

    public void equipItem(int id, int slot) {
    }

    public void unequip(int slot) {
    }
}
