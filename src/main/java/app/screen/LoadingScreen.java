/*
 * Performs the whole startup load inside a single update call. It resets game state, reads and
 * wraps tip text, and loads textures, sounds, packed images and animations, raising the progress
 * value between stages. While that runs, active makes paint draw the loading bar instead of the
 * widget stack. It then offers two music options, stores the answer in settings[0] and queues the
 * main menu.
 */
package app.screen;

import app.battle.view.Assets;
import content.menu.data.MenuData;
import game.sprite.GameState;
import game.sprite.Layout;
import main.GameCanvas;
import main.SceneListener;
import ui.anim.Animation;
import ui.util.RandomUtil;
import ui.util.ResourcePack;
import ui.widget.Event;
import ui.widget.MessageBox;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LoadingScreen extends Screen implements SceneListener {

    public LoadingScreen() {
        super((byte) 5);
    }

    public final void paint(Graphics g) {
        paintBase(g);
        if (active)
            drawLoadingBar(g, progress);
        else
            super.paintStack(g);
    }

    public final void onEnter() {
    }

    public final void update(int keyCode, int gameKey) {
        String[] tips;

        // active stays true until every resource is loaded; once it is cleared, paint draws the
        // widget stack again.
        active = true;
        GameState.resetState();
        setProgress(30);
        GameCanvas.instance.flushFrame();
        tips = RandomUtil.loadLines("/tips.dat");
        if (tips != null) {
            GameState.tipLines = new String[tips.length][];
            for (int i = 0; i < tips.length; i++)
                GameState.tipLines[i] = RandomUtil.wrapText(tips[i], RandomUtil.font, GameCanvas.screenWidth);
        }

        // Lines from the second tip file are appended after the first file's wrapped lines. With 3
        // and 2 lines the combined array has 5 rows, and the new ones land at 3 and 4. If tipLines
        // is null, offset is 0 and only the new lines are kept.
        tips = RandomUtil.loadLines("/lk_tips.dat");
        if (tips != null) {
            int totalCount = tips.length;
            totalCount += GameState.tipLines == null ? 0 : GameState.tipLines.length;
            String[][] combined = new String[totalCount][];
            if (GameState.tipLines != null)
                System.arraycopy(GameState.tipLines, 0, combined, 0, GameState.tipLines.length);
            int offset = GameState.tipLines == null ? 0 : GameState.tipLines.length;
            for (int i = 0; i < tips.length; i++)
                combined[offset + i] = RandomUtil.wrapText(tips[i], RandomUtil.font, GameCanvas.screenWidth);
            GameState.tipLines = combined;
        }
        setProgress(40);
        GameCanvas.instance.flushFrame();
        GameState.loadTextures();
        setProgress(60);
        GameCanvas.instance.flushFrame();
        GameState.loadSounds();
        setProgress(80);
        GameCanvas.instance.flushFrame();

        ResourcePack pack = ResourcePack.open("/cache.pak");
        Assets.frameSkin = pack.loadImage("border.png");
        GameState.numImage = pack.loadImage("num1.png");
        // The digit strip is split into ten equal cells, so a 70-pixel-wide image gives digitWidth
        // 7.
        GameState.digitWidth = GameState.numImage.getWidth() / 10;
        GameState.numImage2 = pack.loadImage("num2.png");
        GameState.numImage2.getWidth();
        GameState.nmImage = pack.loadImage("nm.png");
        GameState.nlImage = pack.loadImage("nl.png");
        GameState.nlWidth = GameState.nlImage.getWidth();
        GameState.stImage = pack.loadImage("st.png");
        GameState.slashImage = pack.loadImage("slash.png");
        GameState.moneyImage = pack.loadImage("money.png");
        GameState.numgImage = pack.loadImage("numg.png");
        GameState.numrImage = pack.loadImage("numr.png");
        GameState.oImage = pack.loadImage("o.png");
        GameState.rImage = pack.loadImage("r.png");
        GameState.meImage = pack.loadImage("me.png");
        GameState.inImage = RandomUtil.loadImage("/in.png");
        pack.loadImage("ta.png");
        GameState.hpImage = pack.loadImage("hp.png");
        GameState.mpImage = pack.loadImage("mp.png");
        GameState.apImage = pack.loadImage("ap.png");
        GameState.bgImage = RandomUtil.loadImage("/bg.png");
        // One icon image and one option image are loaded per MenuData name, as icon0.png,
        // option0.png, icon1.png and so on.
        GameState.iconImages = new Image[MenuData.names.length];
        GameState.optionImages = new Image[MenuData.names.length];
        for (int i = 0; i < GameState.iconImages.length; i++) {
            GameState.iconImages[i] = pack.loadImage("icon" + i + ".png");
            GameState.optionImages[i] = pack.loadImage("option" + i + ".png");
        }
        GameState.pointerImage = pack.loadImage("pointer.png");
        setProgress(90);
        GameCanvas.instance.flushFrame();
        Animation r131Anim = Animation.load("r131");
        GameState.r131Frame = r131Anim.getFrame(0);
        GameState.mAnims = new Animation[4];
        GameState.mAnims[0] = Animation.load("m_01");
        GameState.mAnims[1] = Animation.load("m_04");
        GameState.mAnims[2] = Animation.load("m_06");
        GameState.mAnims[3] = Animation.load("m_07");
        setProgress(95);
        GameCanvas.instance.flushFrame();
        // panelTop stacks 40 pixels, one text line and both number strips; with fontHeight 12 and
        // two strips 8 pixels tall it is 68.
        Layout.panelTop = 40 + RandomUtil.fontHeight + GameState.numImage.getHeight() + GameState.numImage2.getHeight();
        setProgress(100);
        GameCanvas.instance.flushFrame();
        active = false;
        MessageBox mb = MessageBox.create(new String[] { "音乐开", "音乐关" }, (byte) 0, (byte) 4, false);
        mb.show();
        String confirmed = mb.getSelectedText();
        // Picking the first option sets settings[0] to true and the other sets it to false; a null
        // selection leaves it unchanged.
        if (confirmed != null)
            if (confirmed.equals("音乐开"))
                GameState.settings[0] = true;
            else
                GameState.settings[0] = false;
        setNextScreen(new MainMenuScreen());
        GameState.enterMainMenu();
    }

    public final void handleEvent(Event event) {
    }

    public final void handleAction(Event event) {
        removeTask(event);
    }
}
