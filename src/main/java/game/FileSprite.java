package game;

import game.sprite.Sprite;

/**
 * A sprite that plays the animation file of the given name.
 */
public final class FileSprite extends Sprite {

    public FileSprite(String name) {
        resourcePath = name;
    }
}
