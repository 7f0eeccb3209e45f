package app.skill;

import java.io.DataInputStream;

import game.sprite.Actor;
import game.sprite.Sprite;

/**
 * An equipment or a magic stone.
 */
public final class Card extends Item {
    public short consumableId = -1;
    public int requiredLevel = 0;

    public Card(byte type) {
        super(type);
    }

    public void load(DataInputStream in) {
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
