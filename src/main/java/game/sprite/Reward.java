/*
 * Holds an item, its id and a count as plain public fields.
 */
package game.sprite;

import app.skill.Item;

public final class Reward {
    public Item item = null;
    public int count = 0;
    public int itemId = 0;
}
