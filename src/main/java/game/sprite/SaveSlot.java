package game.sprite;

/**
 * A saved game in the record store.
 */
public final class SaveSlot {

    public void load() {
    }
}
