package app.skill;

import java.io.DataInputStream;

import game.sprite.Actor;
import game.sprite.Sprite;

/**
 * An equipment or a magic stone. Its record, after Item's, holds the level it needs, the spell a
 * stone gives (-1 none), the stone's kind (1, 2, 4 or 8; 0 none) and the stat that the equipment
 * raises while worn, with the amount.
 */
public final class Card extends Item {
    public short consumableId = -1;
    public int requiredLevel = 0;
    public byte kind = 0;
    public byte stat = 0;
    public short amount = 0;

    public Card(byte type) {
        super(type);
    }

    public void load(DataInputStream in) {
        try {
            readBase(in);
            requiredLevel = in.readByte();
            consumableId = in.readShort();
            kind = in.readByte();
            stat = in.readByte();
            amount = in.readShort();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The equipment slot: 0 for a weapon (type 4), 1 for an armour (6, 7), 2 for an ornament (9, 10).
     */
    public int getSlot() {
        return type == 4 ? 0 : type < 9 ? 1 : 2;
    }

    public Sprite[] buildPopups(Actor source, Actor target) {
        return null;
    }

    public boolean isHarmful() {
        return false;
    }

    protected void applyEffect(Actor source, Actor target) {
    }

    protected void applyCost(Actor source) {
    }

    public String getTitle() {
        return getDescription();
    }
}
