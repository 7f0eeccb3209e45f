package game;

import app.skill.ConsumableItem;
import game.sprite.Actor;

/**
 * A foe in battle.
 */
public final class Enemy extends Actor {
    public int gold = 0;
    public int dropChance = 0;
    public short dropItem = -1;

    public ConsumableItem getHealSkill() {
        return null;
    }

    public ConsumableItem pickSkill() {
        return null;
    }

    public void selectSkill(ConsumableItem skill, int target) {
    }

    public void release() {
    }
}
