package content.menu.data;

/**
 * The entries of the in-game menu wheel, one per screen.
 */
public final class MenuData {
    public static final String[] names = { "物品", "装备", "魔石", "状态", "队伍", "设置" };
}
