package game;

/**
 * The game data uploaded by script opcode 50.
 */
public final class SaveSnapshot {

    public byte[] prepare() {
        return null;
    }
}
