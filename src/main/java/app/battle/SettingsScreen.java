/*
 * Shows a six-row settings menu: save, load, three on/off toggles kept in GameState.settings
 * indices 0 to 2, and return to title. Key 5 acts on the selected row by fixed index, so the row
 * order in layout must match the cases in handleKey. Save and load both use save slot 0 only. Each
 * toggle row rewrites its own label after flipping its flag.
 */
package app.battle;

import app.screen.LevelLoadScreen;
import app.screen.MainMenuScreen;
import game.sprite.GameState;
import game.sprite.SaveSlot;
import main.GameCanvas;
import ui.widget.MenuItem;
import ui.widget.MessageBox;
import ui.widget.TwoColumnList;
import javax.microedition.lcdui.Canvas;

public final class SettingsScreen extends MenuItem {
    private TwoColumnList menu = null;
    private static String[] saveOptions = new String[] {"返回", "保存"};
    private static String[] backTitleOptions = new String[] {"返回", "返回标题"};
    private static String[] loadOptions = new String[] {"返回", "读取"};

    public SettingsScreen() {
        super("设置");
    }

    protected final void layout() {
        menu = new TwoColumnList();
        menu.x = 0;
        menu.y = 0;
        menu.width = width;
        menu.height = height;
        menu.addRow("存档", "");
        menu.addRow("读取", "");
        // The right column shows 开 when the flag is true and 关 otherwise; handleKey rewrites it
        // with the same rule after each toggle.
        menu.addRow("音乐状态", GameState.settings[0]?"开":"关");
        menu.addRow("简单战斗", GameState.settings[1]?"开":"关");
        menu.addRow("动态地图", GameState.settings[2]?"开":"关");
        menu.addRow("返回标题", "");
        
        addChild(menu);
    }

	public final void activate() {
    }

	public final void handleKey(int keyCode, int heldKey) {
		switch (keyCode) {
		case Canvas.KEY_NUM8:
			menu.selectNext();
			break;

		case Canvas.KEY_NUM2:
			menu.selectPrevious();
			break;

		case Canvas.KEY_NUM5:
			MessageBox msgbox;
			int index = menu.getSelectedIndex();

			switch (index) {
				case 0: // 存档
					msgbox = MessageBox.create(saveOptions, (byte)0, (byte)4, true);
					if (msgbox.show() == 1) {
						String choice = msgbox.getSelectedText();
						if (choice.equals("保存")) {
							SaveSlot[] saves = GameState.getSaveSlots();
							// Always writes to slot 0 of the array returned by getSaveSlots.
							GameState.save(saves, 0);
							MessageBox.create("保存成功!", 3000).show();
						}
					}
					
					break;

				case 1: // 读取
					msgbox = MessageBox.create(loadOptions, (byte)0, (byte)4, true);
					if (msgbox.show() == 1) {
						String choice = msgbox.getSelectedText();
						if (choice.equals("读取")) {
							SaveSlot[] saves = GameState.getSaveSlots();
							// A null array, an empty array or a null first slot all count as
							// having no save.
							if (saves == null || saves.length < 1 || saves[0] == null) {
								MessageBox.create("无存档!", 3000).show();
							} else {
								// Resume data is cleared before loading. The full-version check
								// only decides whether the promotional message appears first,
								// because both branches then set the next scene, load slot 0 and
								// switch to child 1 in the same order.
								GameState.resumeData = null;		
								if(GameState.isFullVersion()){
									GameCanvas.instance.currentScene.setNextScreen(new LevelLoadScreen());
									saves[0].load();
		        					this.container.switchTo(1);
								}else{
									MessageBox.create("使用一次性付费,\n游戏中不再需要扣费,超强装备,金钱完全免费用,\n还有更多惊喜等着你!\n按右键秘籍菜单可查看", -1).show();
									
									GameCanvas.instance.currentScene.setNextScreen(new LevelLoadScreen());
									saves[0].load();
			    	    	        this.container.switchTo(1);
								}
							}
						}
					}
					break;

				case 2: // 音乐状态
					GameState.settings[0] = !GameState.settings[0];
					// Music restarts only when it has just been turned on and playingMusic is -1;
					// every other case, including turning it on while a track plays, calls
					// stopMusic.
					if (GameState.settings[0] && GameState.playingMusic == -1) {
						GameState.playMusic(GameState.currentMusic, -1);
					}else{
						GameState.stopMusic();
					}
					
					// 更新标签
					menu.setRow(2, "音乐状态", GameState.settings[0]?"开":"关");
					break;
					
				case 3: // 简单战斗
					GameState.settings[1] = !GameState.settings[1];
					
					// 更新标签
					menu.setRow(3, "简单战斗", GameState.settings[1]?"开":"关");
					break;
					
				case 4: // 动态地图
					GameState.settings[2] = !GameState.settings[2];
					
					// 更新标签
					menu.setRow(4, "动态地图", GameState.settings[2]?"开":"关");
					break;
					
				case 5: // 返回标题
					msgbox = MessageBox.create(backTitleOptions, (byte)0, (byte)2, true);
					int flag = msgbox.show();
					if (flag == 1) {
						String choice = msgbox.getSelectedText();
						if (choice.equals("返回标题")) {
							// Here the container switches before the main menu is queued, the
							// reverse of the order used by the load path.
							this.container.switchTo(1);
							GameCanvas.instance.currentScene.setNextScreen(new MainMenuScreen());
						}
					}
					break;
			}
			break;
		}
	}
}
