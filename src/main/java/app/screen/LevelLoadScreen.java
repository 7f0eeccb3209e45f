package app.screen;

import app.battle.MenuPanel;
import game.sprite.GameState;
import game.sprite.Sprite;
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
        GameState.mapId = -1;
        GameState.spawnX = 0;
        GameState.spawnY = 0;
    }

    private static void finishLoading() {
        ScriptAction initAction = GameState.scene.findAction((short) -2);
        if (initAction != null)
            while (!initAction.isDone())
                initAction.execute();

        GameState.pendingAction = GameState.scene.findAction((short) -1);
    }

    public final void paint(Graphics g) {
        super.paintBase(g);
        Screen.fillScreen(g, this.progress);
    }

    public final void onLeave() {
        GameState.releaseAll();
        GameState.scene = null;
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
        GameState.scene = new MenuPanel(GameState.mapId);

        for(int i = 0; i < GameState.sprites.length; ++i) {
            GameState.sprites[i].setFacing(GameState.sprites[i].direction, false, true);
        }

        super.addProgress(10);
        GameCanvas.instance.flushFrame();

        for(int i = 0; i < GameState.sprites.length; ++i) {
            ((Sprite)GameState.sprites[i]).px = GameState.spawnX << 4;
            ((Sprite)GameState.sprites[i]).py = GameState.spawnY << 4;
        }

        GameState.stage = 1;
        GameState.focusType = GameState.sprites[0].typeId;
        GameState.scene.add(GameState.sprites[0]);
        super.addProgress(10);
        GameCanvas.instance.flushFrame();
        Camera camera = new Camera();
        this.setParentScreen(camera);
        GameState.scene.add(camera);
        super.addProgress(10);
        GameCanvas.instance.flushFrame();
        byte[] saved;
        if ((saved = (byte[])GameState.savedStates.get(new Integer(GameState.scene.sceneId))) != null) {
            GameState.scene.restore(saved);
        }

        GameState.scene.buildMenu();
        GameState.scene.layoutPanel();
        super.setProgress(100);
        GameCanvas.instance.flushFrame();
        finishLoading();
        GameState.scene.refreshFlags();
    }

    public final void handleEvent(Event event) {
    }

    public final void handleAction(Event event) {
    }
}
