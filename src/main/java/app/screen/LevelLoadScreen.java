/*
 * Rebuilds the game map for GameState.mapId and places the party at the spawn point, showing a
 * progress bar while it works. onEnter drops the previous map and its resources. update then does
 * the whole load in one pass: it creates the map, positions the party, attaches a Camera as the
 * next screen, restores any saved scene state and runs the map's start-up script. Progress goes to
 * 30, 40, 50, 60 and 100, with a frame flush after each step so the bar is redrawn between stages.
 * mapId, spawnX and spawnY must be set before entry, and party must hold at least one member.
 */
package app.screen;

import app.battle.MenuPanel;
import game.sprite.GameState;
import javax.microedition.lcdui.Graphics;
import main.GameCanvas;
import main.ScriptAction;
import portal.PortalCanvas;
import ui.util.RandomUtil;
import ui.widget.Event;

public final class LevelLoadScreen extends Screen {
    public LevelLoadScreen() {
        super((byte)2);
    }

    public final void clearStack() {
        super.clearStack();
        // Resets the requested map to -1 and the spawn point to 0,0, so a later load needs fresh
        // values.
        GameState.mapId = -1;
        GameState.spawnX = 0;
        GameState.spawnY = 0;
    }

    private static void finishLoading() {
        ScriptAction initAction = GameState.map.findScript((short) -2);
        // Script -2 is run to completion synchronously before play starts; script -1 is only
        // stored in pendingAction.
        if (initAction != null)
            while (!initAction.isDone())
                initAction.execute();

        GameState.pendingAction = GameState.map.findScript((short) -1);
    }

    public final void paint(Graphics g) {
        super.paintBase(g);
        drawLoadingBar(g, this.progress);
    }

    public final void onEnter() {
        GameState.releaseAll();
        GameState.map = null;
        GameState.pendingAction = null;
        GameState.unloadAll();
        GameState.loaded = false;
        System.gc();
        RandomUtil.sleepMillis(100L);
    }

    public final void update(int keyCode, int flag) {
        GameState.prepare();
        super.setProgress(30);
        GameCanvas.instance.flushFrame();
        PortalCanvas.refresh();
        GameState.map = new MenuPanel(GameState.mapId);

        for(int i = 0; i < GameState.party.length; ++i) {
            GameState.party[i].setDirection(GameState.party[i].direction, false);
        }

        super.addProgress(10);
        GameCanvas.instance.flushFrame();

        for(int i = 0; i < GameState.party.length; ++i) {
            // Spawn coordinates are scaled by 16 (a shift by 4), so spawn (3,5) puts every member
            // at (48,80).
            GameState.party[i].px = GameState.spawnX << 4;
            GameState.party[i].py = GameState.spawnY << 4;
        }

        GameState.stage = 1;
        GameState.focusType = GameState.party[0].typeId;
        GameState.map.setLeader(GameState.party[0]);
        super.addProgress(10);
        GameCanvas.instance.flushFrame();
        Camera camera = new Camera();
        this.setNextScreen(camera);
        GameState.map.add(camera);
        super.addProgress(10);
        GameCanvas.instance.flushFrame();
        byte[] saved;
        // Saved bytes keyed by the map's sceneId are restored before resources are reloaded and
        // the panel is laid out.
        if ((saved = (byte[])GameState.savedStates.get(new Integer(GameState.map.sceneId))) != null) {
            GameState.map.restore(saved);
        }

        GameState.map.reloadResources();
        GameState.map.layoutPanel();
        super.setProgress(100);
        GameCanvas.instance.flushFrame();
        // Start-up scripts run only after the map is fully built and laid out; flags are refreshed
        // last.
        finishLoading();
        GameState.map.refreshFlags();
    }

    public final void handleEvent(Event event) {
    }

    public final void handleAction(Event event) {
    }
}
