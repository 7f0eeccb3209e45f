package game.sprite;

import java.io.DataInputStream;
import java.io.IOException;

import app.battle.MenuPanel;
import ui.util.RandomUtil;

/**
 * A unit placed on a map: a person, a thing or an encounter.
 */
public final class Unit extends Actor {
    public short enemyId1 = 0;
    public short enemyId2 = 0;
    public short enemyId3 = 0;
    public boolean isHidden = false;
    // The map script run when the player acts on the unit.
    public short scriptId = -1;
    // 0 stands, 1 wanders within rangeX, rangeY tiles of home.
    public byte mode = 0;
    private short rangeX = 0;
    private short rangeY = 0;
    private int homeX = 0;
    private int homeY = 0;
    private byte backgroundId = 0;
    private byte musicId = -1;
    // 1 escape allowed, 2 defeat allowed.
    private byte flags = 0;

    /**
     * Reads a unit record of a map: id, name, animation, tile x, y, facing, script id, mode, range
     * x, y, enemy ids 1-3, battle background, music and flags.
     */
    public void load(DataInputStream in) throws IOException {
        id = in.readShort();
        name = in.readUTF();
        resourcePath = in.readUTF();
        px = in.readShort() << 4;
        py = in.readShort() << 4;
        faceStanding(in.readByte());
        scriptId = in.readShort();
        mode = in.readByte();
        setRangeX(in.readShort());
        setRangeY(in.readShort());
        enemyId1 = in.readShort();
        enemyId2 = in.readShort();
        enemyId3 = in.readShort();
        backgroundId = in.readByte();
        musicId = in.readByte();
        flags = in.readByte();
    }

    /**
     * Faces a direction.
     */
    public void faceStanding(byte dir) {
        setDirection(dir, false);
    }

    public void setMode(byte mode) {
        this.mode = mode;
    }

    public void setRangeX(short range) {
        rangeX = range;
        homeX = getX();
    }

    public void setRangeY(short range) {
        rangeY = range;
        homeY = getY();
    }

    /**
     * One frame of walking: the rest of a step, or now and then a step of a wandering unit.
     */
    public void wander(MenuPanel map) {
        if (controlState == 0) {
            return;
        }
        if (px % 16 != 0 || py % 16 != 0) {
            moveBy(direction, (short) 1);
            if (px % 16 == 0 && py % 16 == 0) {
                setDirection(direction, false);
            }
            return;
        }
        if (mode != 1 || !visible || RandomUtil.random(60) != 0) {
            return;
        }
        byte dir = (byte) RandomUtil.random(4);
        int x = getX() + MenuPanel.DX[dir];
        int y = getY() + MenuPanel.DY[dir];
        setDirection(dir, false);
        if (Math.abs(x - homeX) <= rangeX && Math.abs(y - homeY) <= rangeY && !map.isBlocked(x, y, this)) {
            setDirection(dir, true);
            moveBy(dir, (short) 1);
        }
    }

    public int getBackgroundId() {
        return backgroundId;
    }

    public int getMusicId() {
        return musicId;
    }

    public boolean allowsEscape() {
        return (flags & 1) != 0;
    }

    public boolean allowsDefeat() {
        return (flags & 2) != 0;
    }
}
