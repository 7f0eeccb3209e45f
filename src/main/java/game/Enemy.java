package game;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import app.skill.ConsumableItem;
import game.sprite.Actor;
import ui.util.RandomUtil;

/**
 * A foe in battle, read from /enemies.txt: an Actor record, then its gold, drop chance in percent
 * and dropped item id. Its skills are those of its record up to its level.
 */
public final class Enemy extends Actor {
    public int gold = 0;
    public int dropChance = 0;
    public short dropItem = -1;

    public void load(DataInputStream in) throws IOException {
        super.load(in);
        gold = in.readShort();
        dropChance = in.readByte();
        dropItem = in.readShort();
    }

    /**
     * A skill that restores HP and that the enemy can pay for, or null.
     */
    public ConsumableItem getHealSkill() {
        Vector skills = getSkills();
        for (int i = 0; i < skills.size(); i++) {
            ConsumableItem skill = (ConsumableItem) skills.elementAt(i);
            if ((skill.stats[2] > 0 || skill.stats[5] > 0) && canPay(skill)) {
                return skill;
            }
        }
        return null;
    }

    /**
     * One of the other skills that the enemy can pay for, at random, or null.
     */
    public ConsumableItem pickSkill() {
        Vector skills = getSkills();
        Vector usable = new Vector();
        for (int i = 0; i < skills.size(); i++) {
            ConsumableItem skill = (ConsumableItem) skills.elementAt(i);
            if (skill.stats[2] <= 0 && skill.stats[5] <= 0 && canPay(skill)) {
                usable.addElement(skill);
            }
        }
        return usable.isEmpty() ? null : (ConsumableItem) usable.elementAt(RandomUtil.random(usable.size()));
    }

    private boolean canPay(ConsumableItem skill) {
        return getStat(4) >= skill.stats[0] && getStat(6) >= skill.stats[1];
    }

    public void selectSkill(ConsumableItem skill, int target) {
    }

    public void release() {
    }
}
