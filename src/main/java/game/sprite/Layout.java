package game.sprite;

/**
 * Screen layout values computed at loading.
 */
public final class Layout {
    public static int panelTop = 0;
}
