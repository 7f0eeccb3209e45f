package game.sprite;

import app.skill.Item;

public final class Reward {
    public Item item = null;
    public int weight = 0;
    public int count = 0;
}
