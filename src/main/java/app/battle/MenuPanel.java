package app.battle;

import app.screen.Camera;
import game.sprite.Sprite;
import game.sprite.Unit;
import main.ScriptAction;

/**
 * The map being played: its tiles, units, scripts and camera.
 */
public final class MenuPanel {
    public int sceneId = 0;
    public int currentMapId = 0;
    public int cameraX = 0;
    public int cameraY = 0;

    public MenuPanel(int mapId) {
        sceneId = mapId;
        currentMapId = mapId;
    }

    public ScriptAction findAction(short id) {
        return null;
    }

    public ScriptAction findScript(short id) {
        return null;
    }

    public Sprite findSprite(int id) {
        return null;
    }

    public Unit findUnit(short id) {
        return null;
    }

    public Unit[] getUnits() {
        return new Unit[0];
    }

    public byte[] findPath(int fromX, int fromY, int toX, int toY) {
        return null;
    }

    public void add(Sprite sprite) {
    }

    public void add(Camera camera) {
    }

    public void restore(byte[] saved) {
    }

    public void buildMenu() {
    }

    public void layoutPanel() {
    }

    public void refreshFlags() {
    }

    public void dispose() {
    }

    public void release() {
    }

    public void releaseResources() {
    }

    public void reloadResources() {
    }

    public void setLeader(Sprite leader) {
    }

    public int getWidth() {
        return 0;
    }

    public int getHeight() {
        return 0;
    }

    public void snapTo(int x, int y) {
    }

    public void slideTo(int x, int y, short speed) {
    }

    public void loadMap(String name) {
    }

    public void setMusic(String name) {
    }

    public void setTheme(int theme) {
    }
}
