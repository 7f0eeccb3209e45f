package app.battle.view;

import javax.microedition.lcdui.Image;

/**
 * Shared art of the panels.
 */
public final class Assets {
    public static Image frameSkin = null;
}
