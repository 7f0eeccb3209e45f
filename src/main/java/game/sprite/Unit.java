package game.sprite;

/**
 * A unit placed on a map: a person, a thing or an encounter.
 */
public final class Unit extends Actor {
    public short enemyId1 = 0;
    public short enemyId2 = 0;
    public short enemyId3 = 0;
    public boolean isHidden = false;

    public void setState(byte state) {
    }

    public void setMode(byte mode) {
    }

    public void setRangeX(short range) {
    }

    public void setRangeY(short range) {
    }

    public int getBackgroundId() {
        return 0;
    }

    public int getMusicId() {
        return -1;
    }

    public boolean allowsEscape() {
        return true;
    }

    public boolean allowsDefeat() {
        return false;
    }
}
