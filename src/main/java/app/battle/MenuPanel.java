package app.battle;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import app.screen.Camera;
import game.sprite.GameState;
import game.sprite.Sprite;
import game.sprite.Unit;
import main.GameCanvas;
import main.ScriptAction;
import ui.util.RandomUtil;

/**
 * The map being played: its tiles, units, scripts and camera. A map is the text file /map<id>.txt
 * of records (RandomUtil.loadRecords): "columns rows startX startY groundColour", one string per
 * row of tiles ('#' blocks), then units "b1 ..." (Unit.load) and scripts "b2 id ..." in
 * ScriptAction.readAction's format: id -2 runs while the map loads, -1 when it is entered.
 */
public final class MenuPanel {
    // The tile steps of the directions 0 down, 1 left, 2 right, 3 up.
    public static final int[] DX = { 0, -1, 1, 0 };
    public static final int[] DY = { 1, 0, 0, -1 };

    public int sceneId = 0;
    public int currentMapId = 0;
    public int cameraX = 0;
    public int cameraY = 0;
    public int cols = 0;
    public int rows = 0;
    public String[] tiles = null;
    public int ground = 0;
    public Sprite leader = null;
    private Unit[] units = new Unit[0];
    private Hashtable scripts = new Hashtable();

    public MenuPanel(int mapId) {
        sceneId = mapId;
        currentMapId = mapId;
        loadMap("map" + mapId);
    }

    /**
     * A new run of the script of the given id, or null.
     */
    public ScriptAction findScript(short id) {
        byte[] body = (byte[]) scripts.get(new Integer(id));
        return body == null ? null : ScriptAction.readAction(new DataInputStream(new ByteArrayInputStream(body)), null);
    }

    public Sprite findSprite(int id) {
        Sprite sprite = findUnit((short) id);
        return sprite != null ? sprite : GameState.findActor((short) id);
    }

    public Unit findUnit(short id) {
        for (int i = 0; i < units.length; i++) {
            if (units[i].id == id) {
                return units[i];
            }
        }
        return null;
    }

    public Unit[] getUnits() {
        return units;
    }

    /**
     * The shown unit that stands on the tile, or null.
     */
    public Unit unitAt(int x, int y) {
        for (int i = 0; i < units.length; i++) {
            if (units[i].visible && Math.abs(units[i].px - (x << 4)) < 16 && Math.abs(units[i].py - (y << 4)) < 16) {
                return units[i];
            }
        }
        return null;
    }

    /**
     * Whether mover cannot step on the tile: outside, a '#' tile, a unit or the leader there.
     */
    public boolean isBlocked(int x, int y, Sprite mover) {
        if (x < 0 || y < 0 || x >= cols || y >= rows || tiles[y].charAt(x) == '#') {
            return true;
        }
        Unit unit = unitAt(x, y);
        return unit != null && unit != mover
                || mover != leader && Math.abs(leader.px - (x << 4)) < 16 && Math.abs(leader.py - (y << 4)) < 16;
    }

    /**
     * The shortest walk between two tiles as directions, or null when there is none.
     */
    public byte[] findPath(int fromX, int fromY, int toX, int toY) {
        int[] came = new int[cols * rows];
        Vector queue = new Vector();
        queue.addElement(new Integer(fromY * cols + fromX));
        for (int q = 0; q < queue.size(); q++) {
            int at = ((Integer) queue.elementAt(q)).intValue();
            if (at == toY * cols + toX) {
                byte[] path = new byte[0];
                while (at != fromY * cols + fromX) {
                    int dir = came[at] - 1;
                    byte[] longer = new byte[path.length + 1];
                    longer[0] = (byte) dir;
                    System.arraycopy(path, 0, longer, 1, path.length);
                    path = longer;
                    at -= DY[dir] * cols + DX[dir];
                }
                return path;
            }
            for (int dir = 0; dir < 4; dir++) {
                int x = at % cols + DX[dir];
                int y = at / cols + DY[dir];
                if (!isBlocked(x, y, null) && came[y * cols + x] == 0) {
                    came[y * cols + x] = dir + 1;
                    queue.addElement(new Integer(y * cols + x));
                }
            }
        }
        return null;
    }

    public void add(Camera camera) {
        // The map keeps no link to its screen.
    }

    /**
     * The units' places, facings, looks and modes, as restore reads them.
     */
    public byte[] save() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            for (int i = 0; i < units.length; i++) {
                out.writeInt(units[i].px);
                out.writeInt(units[i].py);
                out.writeByte(units[i].direction);
                out.writeBoolean(units[i].visible);
                out.writeBoolean(units[i].alive);
                out.writeUTF(units[i].resourcePath);
                out.writeByte(units[i].mode);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bytes.toByteArray();
    }

    public void restore(byte[] saved) {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(saved));
        try {
            for (int i = 0; i < units.length; i++) {
                units[i].px = in.readInt();
                units[i].py = in.readInt();
                units[i].faceStanding(in.readByte());
                units[i].visible = in.readBoolean();
                units[i].alive = in.readBoolean();
                units[i].resourcePath = in.readUTF();
                units[i].mode = in.readByte();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Nothing is left to do once the map's init script has run.
     */
    public void refreshFlags() {
    }

    /**
     * Drops the map's units and scripts.
     */
    public void dispose() {
        units = new Unit[0];
        scripts.clear();
    }

    public void release() {
        releaseResources();
    }

    public void releaseResources() {
        for (int i = 0; i < units.length; i++) {
            units[i].clearAnimation();
        }
    }

    /**
     * Loads the animations of the shown units, facing their way.
     */
    public void reloadResources() {
        for (int i = 0; i < units.length; i++) {
            if (units[i].visible) {
                units[i].loadAnimation();
                units[i].setAction(units[i].direction, -1);
            }
        }
    }

    public void setLeader(Sprite leader) {
        this.leader = leader;
    }

    /**
     * Puts the view on the followed sprite (GameState.selectedId, else the leader), inside the map.
     */
    public void layoutPanel() {
        Sprite followed = findSprite(GameState.selectedId);
        if (followed == null) {
            followed = leader;
        }
        cameraX = Math.max(0, Math.min(followed.px + 8 - GameCanvas.centerX, getWidth() - GameCanvas.screenWidth));
        cameraY = Math.max(0, Math.min(followed.py + 8 - GameCanvas.centerY, getHeight() - GameCanvas.screenHeight));
    }

    public int getWidth() {
        return cols << 4;
    }

    public int getHeight() {
        return rows << 4;
    }

    public void snapTo(int x, int y) {
        cameraX = x;
        cameraY = y;
    }

    public void slideTo(int x, int y, short speed) {
        cameraX = RandomUtil.moveToward(cameraX, x, speed);
        cameraY = RandomUtil.moveToward(cameraY, y, speed);
    }

    /**
     * Reads the tiles, units and scripts of /name.txt; a start tile is taken when GameState.spawnX
     * is negative.
     */
    public void loadMap(String name) {
        Vector records = RandomUtil.loadRecords("/" + name + ".txt");
        Vector found = new Vector();
        try {
            DataInputStream in = (DataInputStream) records.elementAt(0);
            cols = in.readShort();
            rows = in.readShort();
            short startX = in.readShort();
            short startY = in.readShort();
            if (GameState.spawnX < 0) {
                GameState.spawnX = startX;
                GameState.spawnY = startY;
            }
            setTheme(in.readInt());
            tiles = new String[rows];
            for (int i = 0; i < rows; i++) {
                tiles[i] = ((DataInputStream) records.elementAt(i + 1)).readUTF();
            }
            scripts.clear();
            for (int i = rows + 1; i < records.size(); i++) {
                in = (DataInputStream) records.elementAt(i);
                if (in.readByte() == 1) {
                    Unit unit = new Unit();
                    unit.load(in);
                    found.addElement(unit);
                } else {
                    Integer id = new Integer(in.readShort());
                    byte[] body = new byte[in.available()];
                    in.readFully(body);
                    scripts.put(id, body);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        units = new Unit[found.size()];
        found.copyInto(units);
    }

    public void setMusic(String name) {
        GameState.playMusic(Integer.parseInt(name), -1);
    }

    /**
     * The colour of the ground tiles.
     */
    public void setTheme(int theme) {
        ground = theme;
    }
}
