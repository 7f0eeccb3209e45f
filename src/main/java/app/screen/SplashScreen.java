/*
 * Shows each logo listed in logoIds in turn, centered on a white screen, then queues the loading
 * screen.
 */
package app.screen;

import main.GameCanvas;
import portal.PortalCanvas;
import ui.util.RandomUtil;
import ui.widget.Event;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen extends Screen {

	private static byte[] logoIds = new byte[] { 2, 0 };
	private int logoIndex = -1;
	private Image logoImage = null;
	private long shownAt = 0L;

	public SplashScreen() {
		super((byte) 6);
	}

	public final void paint(Graphics g) {
		g.setColor(16777215);
		g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		if (logoImage != null)
			g.drawImage(logoImage, GameCanvas.centerX, GameCanvas.centerY, Graphics.VCENTER | Graphics.HCENTER);
	}

	public final void onEnter() {
	}

	public final void update(int keyCode, int gameKey) {
		// logoIndex -1 marks the first update, which loads the first logo and starts its timer.
		if (logoIndex < 0) {
			logoIndex = 0;
			logoImage = RandomUtil.loadImage("/logo" + logoIds[logoIndex] + ".png");
			RandomUtil.sleepMillis(100L);
			shownAt = PortalCanvas.now();
		}
		// Each logo stays for just over two seconds. With ids {2, 0} that is logo2.png and then
		// logo0.png, about four seconds in all, before LoadingScreen is set as next.
		if (PortalCanvas.now() - shownAt > 2000L) {
			logoIndex++;
			if (logoIndex >= logoIds.length) {
				setNextScreen(new LoadingScreen());
				return;
			}

			logoImage = RandomUtil.loadImage("/logo" + logoIds[logoIndex] + ".png");
			shownAt = PortalCanvas.now();
		}
	}

	public final void handleEvent(Event event) {
	}

	public final void handleAction(Event event) {
	}
}
