package game;

import game.sprite.SaveSlot;

/**
 * The game data uploaded by script opcode 50.
 */
public final class SaveSnapshot {

    /**
     * The game in the format of a save slot.
     */
    public byte[] prepare() {
        return SaveSlot.write();
    }
}
