/*
 * Holds one node of a tree of scripted game events and steps it forward a tick at a time.
 * readAction decodes a node and, recursively, its children from a byte stream, while the static
 * create* methods build nodes in code. A caller invokes execute repeatedly until isDone is true.
 * Each opcode reads its own meaning from the shared fields and keeps its progress in step, and
 * container opcodes drive their children either in order through advanceChildren or all at once
 * through runChildren. Most opcodes read or change the global GameState and the current scene.
 * serialize writes back only dialog leaves and opcode-66 groups, in the same layout readAction
 * expects.
 */
package main;

import app.battle.ShopScreen;
import app.battle.StakeScreen;
import game.sprite.Actor;
import game.FileSprite;
import game.sprite.GameState;
import game.SaveSnapshot;
import game.sprite.Sprite;
import game.sprite.Unit;
import http.HttpRequest;
import http.HttpResponse;
import portal.AccountStore;
import portal.PortalCanvas;
import app.screen.BattleScreen;
import app.screen.LevelLoadScreen;
import app.screen.MainMenuScreen;
import app.skill.Item;
import ui.util.RandomUtil;
import ui.widget.MessageBox;
import ui.widget.SingleItemContainer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class ScriptAction {

	/**
	 * Selects both the branch taken in execute and the field layout read in readAction; the
	 * default -1 matches no case.
	 */
	public int opcode = -1;
	/**
	 * The sprite the action works on, either handed in by a factory or looked up by id on the
	 * first tick and kept for later ticks.
	 */
	public Sprite target = null;
	/**
	 * General-purpose slot whose meaning depends on the opcode: a camera target in 7, flip flag in
	 * 10, range in 14, comparison value in 16, cached item check in 43, saved action in 60, theme
	 * in 61, pause flag in 63.
	 */
	private int posX = -1;
	private int posY = -1;
	/**
	 * Like the other short fields, its meaning is per opcode, and some opcodes (54, 60) reuse it
	 * as a running counter, so its loaded value is lost once they start.
	 */
	public short targetId = -1;
	public short amountA = -1;
	public short amountB = -1;
	public short extraValue = -1;
	private byte mode = -1;
	public byte subMode = -1;
	/**
	 * Defaults to -2, which matches none of the comparisons in opcode 16, so that test fails
	 * unless kind is set.
	 */
	public byte kind = -2;
	/**
	 * Number of ticks or turns an opcode-5 move or opcode-54 spin lasts, computed on its first
	 * tick.
	 */
	private int frameCount = 0;
	/**
	 * Progress counter inside one opcode; 0 means the first tick has not happened yet, and reset
	 * sets it back to 0.
	 */
	private int step = 0;
	public ScriptAction[] children = null;
	/**
	 * Index of the child that advanceChildren is currently running; children before it are
	 * finished.
	 */
	private int childIndex = 0;
	private String text = null;
	private String label = null;
	/**
	 * 2 means still running and 1 means finished; only reset moves a node back to 2.
	 */
	private int state = 2;
	/**
	 * Set by readAction, createWrapper and createGroup; opcodes 1 and 28 dereference it, so they
	 * need a parent (28 also needs a grandparent).
	 */
	private ScriptAction parent = null;
	/**
	 * Static and shared by every instance: the most recently read opcode-40 node replaces it, and
	 * execute for any opcode-40 node lists these ids.
	 */
	private static int[] itemIds = null;
	/**
	 * Deferred item use for opcode 41, applied once and then cleared.
	 */
	private Item pendingTask = null;
	private Actor pendingArg = null;
	private Actor[] pendingArgs = null;
	public static byte MODE_ONE = 1;
	public static byte MODE_TWO = 2;
	private static String[] rewardOptions = new String[] { "", "" };
	private static String[] choiceOptions = new String[] { "", "", "" };
	private static String[] confirmOptions = new String[] { "", "" };

	/**
	 * Private so nodes come only from readAction or the factories; all other fields keep their
	 * defaults until set there.
	 */
	private ScriptAction(int opcode) {
		this.opcode = opcode;
	}

	/**
	 * Builds an opcode-5 step move: amountB is the distance in tiles, amountA the pixels per tick,
	 * mode the move direction and subMode the facing. For example, distance 3 at speed 4 gives (3
	 * << 4) / 4 = 12 ticks.
	 */
	public static ScriptAction createAnimation(short targetId, byte mode, short amountB,
            byte subMode, short amountA) {
		ScriptAction self = new ScriptAction(5);
		self.targetId = targetId;
		self.amountA = amountA;
		self.amountB = amountB;
		self.mode = mode;
		self.subMode = subMode;
		return self;
	}

	/**
	 * Builds an opcode-29 slide of an already known sprite to pixel coordinates at speed pixels
	 * per tick; arrivalMode 1 hides and removes the overlay on arrival. Values are narrowed to
	 * short and byte.
	 */
	public static ScriptAction createMoveTo(int destX, int destY, Sprite target, int speed,
            int arrivalMode) {
		ScriptAction self = new ScriptAction(29);
		self.targetId = (short) speed;
		self.amountA = (short) destX;
		self.amountB = (short) destY;
		self.target = target;
		self.mode = (byte) arrivalMode;
		return self;
	}

	/**
	 * Advances the node by one tick. Cases that finish set state to 1, and cases that return
	 * without doing so run again on the next call.
	 */
	public final void execute() {
		if (isDone()) {
			return;
		}
		switch (opcode) {
			case 1: {
				// Inside an opcode-66 group the dialog uses an image named from mode and is not
				// placed on the map; otherwise it is drawn beside the speaker.
				if (parent.opcode == 66) {
					Image image = RandomUtil.loadImage(new StringBuffer().append("").append(mode).append(".png").toString());
					// targetId 0 means amountA holds a speaker sprite id; readAction reads a
					// literal label only when targetId is 1.
					if (targetId == 0) {
						Sprite speaker = GameState.map.findSprite(amountA);
						if (speaker != null) {
							label = speaker.name;
						} else {
							label = "";
						}
					}
					MessageBox.dialog(text, label, image, subMode).show();
				} else {
					int dialogX = 0;
					int dialogY = 0;
					MessageBox dialog;
					if (targetId == 0) {
						Sprite speaker = GameState.map.findSprite(amountA);
						if (speaker != null) {
							// Converts the speaker's map pixels to screen pixels by subtracting
							// the camera, lifting the box by the sprite height less 8.
							dialogX = speaker.px - GameState.map.cameraX;
							dialogY = speaker.py - speaker.height + 8 - GameState.map.cameraY;
							label = speaker.name;
						}
						dialog = MessageBox.dialogAt(text, label, dialogX, dialogY);
					} else {
						dialog = MessageBox.dialog(text, label, null, subMode);
					}
					dialog.show();
				}
				// The node completes on the same tick the dialog is shown.
				state = 1;
				break;
			}
			case 2:
				showChoiceMenu();
				break;
			case 4:
			case 18:
			case 19:
			case 20:
				// Plain sequence containers: children run one after another, and the node ends
				// when the last one finishes.
				if (advanceChildren()) {
					state = 1;
				}
				break;
			case 5:
				// The first tick resolves the sprite and fixes the tick count; controlState 0
				// holds it under script control until the move ends.
				if (step == 0) {
					target = GameState.map.findSprite(targetId);
					if (target == null) {
						state = 1;
						break;
					}
					frameCount = (amountB << 4) / amountA;
					target.setDirection(subMode, true);
					target.face(subMode);
					target.controlState = 0;
				}
				// Each tick moves amountA pixels in direction mode; after frameCount ticks the
				// sprite is released with controlState 1.
				target.moveBy(mode, amountA);
				++step;
				if (step >= frameCount) {
					target.controlState = 1;
					state = 1;
					target.setDirection(subMode, false);
				}
				break;
			case 6:
				// Opcode 6 turns sprite id mode to face subMode in a single tick; a missing sprite
				// is ignored.
				target = GameState.map.findSprite(mode);
				if (target != null) {
					target.setDirection(subMode, false);
					target.face(subMode);
				}
				state = 1;
				break;
			case 7:
				// Low nibble of mode picks the target: 2 centres on sprite amountA, anything else
				// treats posX and posY as tiles. Tile 10 becomes 10*16 + 8 = 168 pixels, less the
				// screen centre.
				if (step == 0) {
					if ((mode & 0xF) == 2) {
						Sprite sprite = GameState.map.findSprite(amountA);
						if (sprite != null) {
							// With no such sprite the target is the current camera, so the camera
							// stays put.
							posX = sprite.px + 8 - GameCanvas.centerX;
							posY = sprite.py - 8 - GameCanvas.centerY;
						} else {
							posX = GameState.map.cameraX;
							posY = GameState.map.cameraY;
						}
					} else {
						// Converted in place, which is why step is raised below so later ticks do
						// not convert again.
						posX = (posX << 4) + 8 - GameCanvas.centerX;
						posY = (posY << 4) + 8 - GameCanvas.centerY;
					}
					// Input is switched to mode 2 while the camera moves.
					GameState.inputMode = 2;
					// Clamps so the view never shows past the map edges.
					if (posX < 0) {
						posX = 0;
					} else if (posX + GameCanvas.screenWidth > GameState.map.getWidth()) {
						posX = GameState.map.getWidth() - GameCanvas.screenWidth;
					}
					if (posY < 0) {
						posY = 0;
					} else if (posY + GameCanvas.screenHeight > GameState.map.getHeight()) {
						posY = GameState.map.getHeight() - GameCanvas.screenHeight;
					}
					++step;
				}
				// High nibble of mode picks the motion: 1 snapTo, 2 slideTo at speed targetId, 3
				// sets the camera fields directly.
				switch (mode >> 4 & 0xF) {
					case 1:
						GameState.map.snapTo(posX, posY);
						break;
					case 2:
						GameState.map.slideTo(posX, posY, targetId);
						break;
					case 3:
						GameState.map.cameraX = posX;
						GameState.map.cameraY = posY;
						break;
				}
				// Finishes only when the camera has reached the clamped target; with subMode 1 it
				// then hands control to sprite amountA.
				if (GameState.map.cameraY == posY && GameState.map.cameraX == posX) {
					if ((mode & 0xF) == 2 && subMode == 1) {
						Sprite sprite = GameState.map.findSprite(amountA);
						if (sprite != null) {
							GameState.inputMode = 1;
							GameState.selectedId = amountA;
						}
					}
					state = 1;
				}
				break;
			case 8:
				// Opcode 8 gives control to sprite id mode by restoring input mode 1 and setting
				// selectedId; a missing sprite only ends the node.
				Sprite sprite = GameState.map.findSprite(mode);
				if (sprite == null) {
					state = 1;
					break;
				}
				GameState.inputMode = 1;
				GameState.selectedId = mode;
				state = 1;
				break;
			case 9:
				// Opcode 9 teleports. mode is an unsigned map id, so byte -1 cannot select map
				// 255. Another map queues a LevelLoadScreen with the spawn tile, while the same
				// map moves the party leader directly, e.g. tile (5,7) to pixels (80,112).
				if (mode != -1
						&& RandomUtil.toUnsigned(mode) != GameState.map.currentMapId) {
					GameState.mapId = RandomUtil.toUnsigned(mode);
					GameState.spawnX = targetId;
					GameState.spawnY = amountA;
					GameCanvas.instance.currentScene.nextScreen = new LevelLoadScreen();
				} else {
					GameState.party[0].px = targetId << 4;
					GameState.party[0].py = amountA << 4;
				}
				state = 1;
				break;
			case 10:
				// Opcode 10 plays action amountA with loop count mode on the sprite given or found
				// by targetId. posX 1 flips it, and mode -1 finishes at once instead of waiting.
				if (step == 0) {
					if (target == null) {
						target = GameState.map.findSprite(targetId);
					}
					if (target == null || target.animationSet == null) {
						state = 1;
						break;
					}
					target.setAction(amountA, mode);
					if (posX == 1 && target.animation != null) {
						target.animation.setFacing(true);
					}
					++step;
					if (mode == -1) {
						state = 1;
						break;
					}
				}
				// When the animation ends the sprite switches to amountB, unless posY is 1 or the
				// animation loops forever (loop count -1).
				if (target.isAnimationDone()) {
					state = 1;
					++step;
					if (posY != 1 && (target.animation == null || target.animation.getLoopCount() != -1)) {
						target.setAction(amountB, -1);
					}
				}
				break;
			case 12:
				// Opcode 12 stores value subMode in switch mode.
				GameState.setSwitch(mode, subMode);
				state = 1;
				break;
			case 14:
				// Opcode 14 always finishes in one tick, even when the unit is missing.
				state = 1;
				Unit unit = GameState.map.findUnit(targetId);
				if (unit == null) {
					break;
				}
				// Bits of mode: bit 0 visible, bit 1 dirty, bit 2 alive, so mode 5 gives visible,
				// not dirty, alive.
				unit.visible = (mode & 1) != 0;
				unit.dirty = (mode >> 1 & 1) != 0;
				unit.alive = (mode >> 2 & 1) != 0;
				// A non-empty text swaps the unit's resource only when it differs from the current
				// path's ending; the old animation is dropped first so the new one is loaded
				// below.
				if (text != null
						&& unit.resourcePath != null
						&& !unit.resourcePath.endsWith(text)
						&& !text.equals("")) {
					unit.clearAnimation();
					unit.resourcePath = text;
				}
				// Visible units get their animation loaded and their current action restarted,
				// while hidden units release it.
				if (unit.visible && unit.animationSet == null) {
					unit.loadAnimation();
					unit.setAction(unit.currentAction, -1);
				} else if (!unit.visible) {
					unit.clearAnimation();
				}
				// -1 in amountA, amountB, 4 in subMode and 2 in kind each mean leave that property
				// unchanged; coordinates are tiles scaled by 16.
				if (amountA != -1) {
					unit.px = amountA << 4;
				}
				if (amountB != -1) {
					unit.py = amountB << 4;
				}
				if (subMode != 4) {
					unit.faceStanding(subMode);
				}
				if (kind != 2) {
					unit.setMode(kind);
					// Kind 1 also applies the movement range read with it from posX and posY.
					if (kind == 1) {
						unit.setRangeX((short) posX);
						unit.setRangeY((short) posY);
					}
				}
				break;
			case 15:
				state = 1;
				// Uses a target handed in by createSpriteState, otherwise searches units and then
				// actors; the cast needs the resolved sprite to be an Actor.
				if (target == null) {
					target = GameState.map.findUnit(targetId);
					if (target == null) {
						target = GameState.findActor(targetId);
					}
					if (target == null) {
						break;
					}
				}
				((Actor) target).applyCommand(subMode, mode, amountA);
				break;
			case 16:
				// Opcode 16: step 0 evaluates the condition once and step 1 runs the body as a
				// sequence.
				switch (step) {
					case 0: {
						int value = -1;
						// mode 0 reads switch subMode as unsigned and mode 1 reads stat subMode of
						// target. For example, kind 0 with posX 3 and a switch value of 5 matches
						// because 5 > 3.
						switch (mode) {
							case 0:
								value = RandomUtil.toUnsigned(GameState.getSwitch(subMode));
								break;
							case 1:
								if (target == null) {
									state = 1;
									return;
								}
								value = ((Actor) target).getStat(subMode);
								break;
						}
						// kind selects the comparison: 0 greater, 1 equal, 2 less
						boolean matched;
						switch (kind) {
							case 0:
								matched = value > posX;
								break;
							case 1:
								matched = value == posX;
								break;
							case 2:
								matched = value < posX;
								break;
							default:
								matched = false;
								break;
						}
						// A failed test ends the node without touching the body.
						if (!matched) {
							state = 1;
							return;
						}
						// The body starts on the next tick, not this one.
						step = 1;
						return;
					}
					case 1:
						if (advanceChildren()) {
							state = 1;
						}
						break;
				}
				break;
			case 17:
				// Opcode 17 runs every child on each tick in parallel.
				runChildren();
				break;
			case 24:
				// Opcode 24 clears the active script without changing this node's own state.
				GameState.activeScript = null;
				break;
			case 26:
				MessageBox popup = null;
				// mode 0 passes a 4000 duration and mode 1 passes -1; any other mode shows nothing
				// and just finishes.
				switch (mode) {
					case 0:
						popup = MessageBox.create(text, 4000L);
						break;
					case 1:
						popup = MessageBox.create(text, -1L);
						break;
					default:
						state = 1;
						break;
				}
				if (popup != null) {
					popup.show();
				}
				state = 1;
				break;
			case 27:
				if (advanceChildren()) {
					state = 1;
				}
				break;
			case 28:
				// Opcode 28 ends itself, its parent and its grandparent at once, which stops the
				// enclosing containers from running further children.
				state = 1;
				parent.state = 1;
				parent.parent.state = 1;
				break;
			case 29:
				// Opcode 29 first makes the sprite visible, then moves each axis up to targetId
				// pixels per tick until both coordinates match.
				if (step == 0) {
					target.visible = true;
					++step;
				}
				target.px = RandomUtil.moveToward(
								target.px, amountA, targetId);
				target.py = RandomUtil.moveToward(
								target.py, amountB, targetId);
				if (target.px == amountA && target.py == amountB) {
					if (mode == 1) {
						target.visible = false;
						GameCanvas.instance.currentScene.removeOverlay(target);
					}
					state = 1;
				}
				break;
			case 31:
				// Opcode 31 hands itself to a new BattleScreen once; this case never marks the
				// node done, so it completes only through finish().
				if (step == 0) {
					GameCanvas.instance.currentScene.nextScreen = BattleScreen.forScript(this);
					++step;
				}
				break;
			case 32:
				switch (step) {
					case 0:
						// Opcode 32 walks sprite targetId to tile (amountA, amountB). With no path
						// it teleports there and faces mode; otherwise the path becomes opcode-5
						// children moving at speed subMode.
						target = GameState.map.findSprite(targetId);
						if (target == null) {
							state = 1;
						} else {
							byte[] path = GameState.map.findPath(target.getX(),
									target.getY(), amountA, amountB);
							if (path == null) {
								target.px = amountA << 4;
								target.py = amountB << 4;
								target.setDirection(mode, false);
								state = 1;
							} else {
								children = createPathSteps(path, target, subMode);
							}
						}
						// Returns when the teleport already finished the node; otherwise the first
						// path step runs in this same tick.
						if (isDone()) {
							return;
						}
						step = 1;
						break;
					case 1:
						break;
					default:
						state = 1;
						return;
				}
				// A null path-step array counts as already done, so the sprite just turns to face
				// mode.
				if (!advanceChildren()) {
					break;
				}
				target.setDirection(mode, false);
				state = 1;
				break;
			case 34:
				// Opcode 34 behaves the same as opcode 12.
				GameState.setSwitch(mode, subMode);
				state = 1;
				break;
			case 35:
				applyToGroup();
				break;
			case 36:
				// Opcode 36 changes item targetId by amountA, with mode passed through to
				// changeItem.
				GameState.changeItem(targetId, mode, amountA);
				state = 1;
				break;
			case 37:
				// Opcode 37 runs map script id mode as its only child; when that script is missing
				// the node ends.
				if (step == 0) {
					++step;
					ScriptAction childScript;
					if ((childScript = GameState.map.findScript(mode)) == null) {
						state = 1;
						break;
					}
					children = new ScriptAction[] { childScript };
				}
				if (advanceChildren()) {
					state = 1;
				}
				break;
			case 38:
				// Opcode 38 opens a chest. Mode 1 needs the unlock flag: a message and a confirm
				// box run first, and a completed purchase sets the flag. Any other outcome ends
				// the node without giving the item.
				if (!GameState.hasUnlockedBox() && mode == 1) {
					MessageBox.create(
							"\u82b1\u8d392\u5143, \u4e60\u5f97\u4e07\u80fd\u94a5\u5319\u6280\u80fd,\u53ef\u4ee5\u65e0\u9650\u6b21\u5f00\u542f\u73cd\u8d35\u5b9d\u7bb1",
							3000L).show();
					MessageBox confirmBox = MessageBox.create(confirmOptions, (byte) 0,
							(byte) 1, false);
					int status = confirmBox.show();
					if (status != 1) {
						state = 1;
						break;
					}
					String runId = confirmBox.getSelectedText();
					if (!runId.equals("")) {
						state = 1;
						break;
					}
					AccountStore.pendingOrder = null;
					if (AccountStore.purchase(MainMIDlet.instance, GameCanvas.instance,
							"\u4e60\u5f97\u4e07\u80fd\u94a5\u5319\u6280\u80fd", "GAME_CODE",
							String.valueOf(8), "0", 200, false)) {
						GameState.setUnlockedBox(true);
						AccountStore
								.recordPurchase(String.valueOf(6), 0);
						MessageBox.create(
								"\u8c22\u8c22\u60a8\u7684\u652f\u6301,\u5df2\u6210\u529f\u4e60\u5f97\u4e07\u80fd\u94a5\u5319\u6280\u80fd",
								3000L).show();
					} else {
						state = 1;
						break;
					}
				}
				// Builds four children on the first tick, run in order: hero plays action 2 then
				// returns to action 1, the item changes, a popup reports the gain, and the hero's
				// visibility and mode are reset.
				if (step == 0) {
					Item item = GameState.findItem(targetId);
					children = new ScriptAction[4];
					children[0] = new ScriptAction(10);
					children[0].targetId = GameState.heroId;
					children[0].amountA = 2;
					children[0].mode = 0;
					children[0].amountB = 1;
					children[1] = new ScriptAction(36);
					children[1].targetId = targetId;
					children[1].mode = 0;
					children[1].amountA = amountA;
					children[2] = new ScriptAction(26);
					StringBuffer gain = new StringBuffer();
					// targetId -1 reports only the amount, and an unknown item id reports no item
					// details.
					if (targetId == -1) {
						gain.append("");
						gain.append(amountA);
					} else if (item == null) {
						gain.append("");
					} else {
						gain.append("");
						gain.append(item.name);
						gain.append("  ");
						gain.append(amountA);
						gain.append("");
					}
					children[2].text = gain.toString();
					children[2].mode = 0;
					// Mode 1 in the bit layout of opcode 14 means visible, not dirty and not
					// alive; -1 coordinates keep the hero's position.
					children[3] = new ScriptAction(14);
					children[3].targetId = GameState.heroId;
					children[3].mode = 1;
					children[3].subMode = 0;
					children[3].kind = 0;
					children[3].amountA = -1;
					children[3].amountB = -1;
					++step;
				}
				if (advanceChildren()) {
					state = 1;
				}
				break;
			case 39:
				if (step == 0) {
					// Opcode 39 loads a one-shot effect named by text and plays action mode with
					// loop count subMode as a screen overlay.
					target = new FileSprite(text);
					target.loadAnimation();
					target.setAction(mode, subMode);
					if (target == null || target.animation == null) {
						state = 1;
						break;
					}
					GameCanvas.instance.currentScene.addOverlay(target);
					target.visible = true;
					// Kind 0 gives map pixels that are converted to the screen by subtracting the
					// camera, and kind 1 gives screen pixels directly.
					if (kind == 0) {
						if (GameState.map == null) {
							state = 1;
							break;
						}
						target.px = amountA - GameState.map.cameraX;
                        
						target.py = amountB - GameState.map.cameraY;
					} else if (kind == 1) {
						target.px = amountA;
						target.py = amountB;
					}
					++step;
				}
				// Once the effect ends it is removed from the scene and the reference dropped, so
				// nothing else uses it.
				if (target.isAnimationDone()) {
					state = 1;
					GameCanvas.instance.currentScene.removeOverlay(target);
					target.animationSet = null;
					target = null;
				}
				break;
			case 40:
				state = 1;
				// Opcode 40 finishes at once; when the menu returns 1 it opens a centred
				// container. With screen width 240 and game width 176 the left offset is (240 -
				// 176) / 2 = 32.
				MessageBox box = MessageBox.create(choiceOptions, (byte) 0,
						(byte) 1, true);
				int selected = box.show();
				if (selected == 1) {
					String param = box.getSelectedText();
					int offsetX = (GameCanvas.screenWidth - GameCanvas.gameWidth) / 2;
					int offsetY = (GameCanvas.screenHeight - GameCanvas.gameHeight) / 2;
					SingleItemContainer container = new SingleItemContainer(
							offsetX, offsetY, GameCanvas.gameWidth,
							GameCanvas.gameHeight);
					if (param.equals("")) {
						if (itemIds == null || itemIds.length == 0) {
							break;
						}
						// The stake screen lists the static itemIds of the most recently loaded
						// opcode-40 node.
						container.addItem(new StakeScreen(itemIds));
					} else {
						if (!param.equals("")) {
							break;
						}
						container.addItem(new ShopScreen());
					}
					container.show();
				}
				break;
			case 41:
				// Opcode 41 applies the deferred item once and clears the references, so a
				// repeated call does nothing more.
				state = 1;
				if (pendingTask != null) {
					pendingTask.apply((Actor) target, pendingArg,
							pendingArgs);
					pendingTask = null;
					pendingArg = null;
					pendingArgs = null;
				}
				break;
			case 42:
				syncLinked();
				break;
			case 43:
				// Opcode 43 samples the item check once into posX, so the chosen branch stays
				// fixed while it runs over several ticks.
				if (step == 0) {
					boolean hasItem = GameState.hasItem(targetId,
							amountA);
					posX = hasItem ? 1 : 0;
					++step;
				}
				if (runBranch(posX == 1)) {
					state = 1;
				}
				break;
			case 44:
				// Opcodes 44 and 45 finish without any effect.
				state = 1;
				break;
			case 45:
				state = 1;
				break;
			case 46:
				GameCanvas.instance.currentScene.setNextScreen(new MainMenuScreen());
				state = 1;
				break;
			case 47:
				state = 1;
				// Opcode 47 stops the game canvas.
				GameCanvas.instance.stop();
				break;
			case 48:
				state = 1;
                // Opcode 48 shows the achievement total, then offers a reward menu whose accepted
                // choice reports the points along with label and text.
                MessageBox.create(new StringBuffer()
                        .append("\u4f60\u7684\u6210\u5c31\u503c\u8fbe\u5230\u4e86:")
                        .append(GameState.achievementPoints).toString(), 3000L)
                        .show();
				MessageBox rewardBox = MessageBox.create(rewardOptions, (byte) 0, (byte) 1, true);
                if (rewardBox.show() == 1) {
					String rewardId = rewardBox.getSelectedText();
					if (rewardId.equals("")) {
						AccountStore.reportAchievement(MainMIDlet.instance,
								GameCanvas.instance, label, "GAME_CODE",
								String.valueOf(GameState.achievementPoints), text);
					}
				}
				break;
			case 50:
				state = 1;
				// Opcode 50 uploads the save only when the account has the purchase, then shows a
				// popup whatever the result.
				boolean paid = AccountStore.hasPurchased(MainMIDlet.instance,
						GameCanvas.instance, "GAME_CODE");
				String resultText = paid ? (postSaveData() ? ""
						: "") : "";
				MessageBox resultPopup = MessageBox
						.create(resultText, 3000L);
				resultPopup.show();
				break;
			case 51:
				state = 1;
				// Opcodes 51 and 52 set and clear the global input lock.
				GameState.inputLocked = true;
				break;
			case 52:
				state = 1;
				GameState.inputLocked = false;
				break;
			case 53:
				// Opcode 53 waits: with targetId 3, calls one to three raise step to 3 and the
				// fourth call finishes, so it takes targetId + 1 calls.
				if (step >= targetId) {
					state = 1;
					break;
				}
				++step;
				break;
			case 54:
				if (step == 0) {
					// Opcode 54 spins sprite mode by quarter turns in direction subMode. kind
					// counts full rotations, so kind 2 gives 8 turns, and amountA is reused as a
					// countdown of targetId ticks between turns.
					if (kind <= 0) {
						state = 1;
						break;
					}
					target = GameState.map.findSprite(mode);
					if (target == null) {
						state = 1;
						break;
					}
					frameCount = kind << 2;
					amountA = 0;
				}
				// The first tick turns at once because amountA was zeroed. With targetId 2 the
				// turns fall on ticks 1, 4, 7 and so on, so 8 turns end on tick 22.
				if (amountA <= 0) {
					byte turned = Sprite.quarterTurn(target.direction,
							subMode);
					target.face(turned);
					target.setDirection(turned, false);
					amountA = targetId;
					++step;
				} else {
					--amountA;
				}
				if (step >= frameCount) {
					state = 1;
				}
				break;
			case 55:
				state = 1;
				// Opcode 55 starts an ambient effect with volume subMode and fade posX; opcode 56
				// sets its volume to zero.
				GameState.ambientId = mode;
				GameState.ambientVolume = subMode;
				GameState.ambientFade = posX;
				break;
			case 56:
				state = 1;
				GameState.ambientVolume = 0;
				break;
			case 57:
				state = 1;
				// Opcode 57 sets weather id, intensity and mode; opcode 58 sets the intensity to
				// zero.
				GameState.weatherId = mode;
				GameState.weatherIntensity = subMode;
				GameState.weatherMode = kind;
				break;
			case 58:
				state = 1;
				GameState.weatherIntensity = 0;
				break;
			case 60:
				// Opcode 60 blinks sprite mode: every kind ticks it swaps between its saved action
				// and action -1, subMode times, and then it restores the saved action. targetId
				// and amountA become the tick and swap counters.
				if (step == 0) {
					target = GameState.map.findSprite(mode);
					if (target == null) {
						state = 1;
						break;
					}
					posX = target.currentAction;
					++step;
					targetId = 0;
					amountA = 0;
				}
				if (amountA < subMode) {
					++targetId;
					if (targetId >= kind) {
						targetId = 0;
						if (target.animation == null) {
							target.setAction(posX, -1);
						} else {
							target.setAction(-1, -1);
						}
						++amountA;
					}
				} else {
					target.setAction(posX, -1);
					state = 1;
				}
				break;
			case 61:
				// Opcode 61 swaps in map text with music label and theme posX; with no current map
				// it only finishes.
				if (GameState.map != null) {
					GameState.map.loadMap(text);
					GameState.map.setMusic(label);
					GameState.map.setTheme(posX);
				}
				state = 1;
				break;
			case 62:
				MessageBox.create(text, -1L).show();
				state = 1;
				break;
			case 63:
				state = 1;
				// Opcode 63 sets the global pause flag from the boolean read into posX.
				GameState.pauseFlag = posX == 1;
				break;
			case 64:
				// Opcode 64 walks sprite mode to a tile beside sprite subMode: amountA 0, 1, 2 and
				// 3 add to x, subtract from x, add to y and subtract from y, by amountB tiles. An
				// anchor at (4,6) with side 1 and distance 2 gives (2,6).
				if (step == 0) {
					target = GameState.map.findSprite(mode);
					Sprite anchor = GameState.map.findSprite(subMode);
					if (target == null || anchor == null) {
						state = 1;
						break;
					}
					int destX = anchor.getX();
					int destY = anchor.getY();
					switch (amountA) {
						case 0:
							destX += amountB;
							break;
						case 1:
							destX -= amountB;
							break;
						case 2:
							destY += amountB;
							break;
						case 3:
							destY -= amountB;
							break;
					}
					byte[] pathBytes = GameState.map.findPath(
							target.getX(), target.getY(), destX, destY);
					// With no path it teleports and finishes in the same tick; extraValue 1 also
					// hides the sprite and marks it dirty and not alive.
					if (pathBytes == null) {
						target.px = destX << 4;
						target.py = destY << 4;
						target.setDirection(kind, false);
						if (extraValue == 1) {
							target.visible = false;
							target.dirty = true;
							target.alive = false;
						}
						state = 1;
						break;
					}
					// Walking starts on the next tick; the children move at speed targetId.
					children = createPathSteps(pathBytes, target, targetId);
					++step;
					break;
				}
				// Once the walk ends the sprite faces kind and gets the same optional removal as
				// the teleport case.
				if (advanceChildren()) {
					target.setDirection(kind, false);
					if (extraValue == 1) {
						target.visible = false;
						target.dirty = true;
						target.alive = false;
					}
					state = 1;
				}
				break;
			case 65:
				// Opcode 65 shows an emote overlay action subMode above sprite mode, 8 pixels
				// right and 16 up in screen terms, and ticks it itself until it ends.
				if (step == 0) {
					Sprite speaker = GameState.map.findSprite(RandomUtil.toUnsigned(mode));
					if (speaker == null) {
						state = 1;
						break;
					}
					target = new FileSprite("m_face");
					target.loadAnimation();
					if (target == null || target.animationSet == null) {
						state = 1;
						break;
					}
					GameCanvas.instance.currentScene.addOverlay(target);
					target.visible = true;
					target.setAction(subMode, 0);
					target.px = speaker.px
						 - GameState.map.cameraX + 8;
					target.py = speaker.py
						 - 16 - GameState.map.cameraY;
					step = 1;
				}
				target.tick();
				if (target.isAnimationDone()) {
					state = 1;
					GameCanvas.instance.currentScene.removeOverlay(target);
					target.animationSet = null;
					target = null;
				}
				break;
			case 66:
				// Opcode 66 runs its children only while it is GameState.activeScript; otherwise
				// it records itself in waitingScript and finishes.
				if (GameState.activeScript != this) {
					GameState.waitingScript = this;
					state = 1;
					break;
				}
				if (advanceChildren()) {
					state = 1;
				}
				break;
			case 67:
				// Opcode 67 adds targetId to the achievement points, passing 1000 and 0 as bounds
				// to clampAdd, then stores the result as a short.
				GameState.achievementPoints = (short) RandomUtil
						.clampAdd(GameState.achievementPoints,
								targetId, 1000, 0);
				state = 1;
				break;
			case 68:
				state = 1;
                MessageBox.create(new StringBuffer()
                        .append("\u4f60\u7684\u6210\u5c31\u503c\u8fbe\u5230\u4e86:")
                        .append(GameState.achievementPoints).toString(), 3000L)
                        .show();
				break;
			case 69:
			    // Opcode 69 exchanges items. Both hasItem checks must pass before amountA of
			    // targetId is removed and extraValue of amountB is added, and each outcome shows a
			    // timed popup.
			    System.out.println("Control.EVENT_EXCHANGE:");
			    state = 1;
			    boolean hasCost = GameState.hasItem(targetId,
			    amountA);
			    if (!hasCost) {
			        MessageBox.create("", 3000L)
			            .show();
			        break;
			    }
			    boolean hasGain = GameState.hasItem(amountB,
			    extraValue);
			    if (!hasGain) {
			        MessageBox.create("", 3000L)
			            .show();
			        break;
			    }
			    GameState.removeItem(targetId, amountA);
			    GameState.addItem(amountB, extraValue);
			    MessageBox
			    .create("", 3000L)
			    .show();
			    break;
		}
	}

	private void runChildren() {
		// Runs every unfinished child once per call and finishes only on a tick when all of them
		// are done; children that are already done return at once from execute.
		switch (step) {
			case 0:
				// An empty container finishes immediately.
				if (children == null || children.length == 0) {
					state = 1;
					break;
				}
				for (int i = 0; i < children.length; ++i) {
					children[i].execute();
				}
				for (int i = 0; i < children.length; ++i) {
					if (!children[i].isDone()) {
						return;
					}
				}
				state = 1;
				++step;
				break;
		}
	}

	/**
	 * Reads one opcode byte and then that opcode's fields in a fixed order, reading nested nodes
	 * depth-first in the same stream. Any exception returns null, and parent is set only on a
	 * successful read.
	 */
	public static ScriptAction readAction(DataInputStream input, ScriptAction parent) {
		ScriptAction action = null;
		if (input == null) {
			return null;
		}
		try {
			byte opcode = input.readByte();
			// Child counts use different widths: byte for 2, short for 3, 10, 17, 18 and
			// readChildren, int for 4 and an unsigned byte for 25. A writer must match each width
			// exactly.
			switch (opcode) {
				case 1:
					action = new ScriptAction(1);
					action.text = input.readUTF();
					action.targetId = input.readByte();
					// targetId 1 is followed by a label string; any other value is followed by a
					// speaker id byte, matching serializeLeaf.
					if (action.targetId == 1) {
						action.label = input.readUTF();
					} else {
						action.amountA = input.readByte();
					}
					action.mode = input.readByte();
					action.subMode = input.readByte();
					action.kind = input.readByte();
					break;
				case 2:
					action = new ScriptAction(2);
					byte nestedCount = input.readByte();
					if (nestedCount > 0) {
						action.children = new ScriptAction[nestedCount];
						for (int i = 0; i < nestedCount; ++i) {
							action.children[i] = readAction(input, action);
						}
					}
					break;
				case 3:
					action = new ScriptAction(3);
					action.text = input.readUTF();
					short choiceCount = input.readShort();
					if (choiceCount > 0) {
						action.children = new ScriptAction[choiceCount];
						for (int i = 0; i < choiceCount; ++i) {
							action.children[i] = readAction(input, action);
						}
					}
					break;
				case 4:
					action = new ScriptAction(4);
					int bodyCount = input.readInt();
					if (bodyCount > 0) {
						action.children = new ScriptAction[bodyCount];
						for (int i = 0; i < bodyCount; ++i) {
							action.children[i] = readAction(input, action);
						}
					}
					break;
				case 5:
					action = createAnimation(input.readShort(),
							input.readByte(), input.readShort(),
							input.readByte(), input.readShort());
					break;
				case 6:
					action = new ScriptAction(6);
					action.mode = input.readByte();
					action.subMode = input.readByte();
					break;
				case 7:
					action = new ScriptAction(7);
					byte cameraMode = input.readByte();
					byte slideSpeed = input.readByte();
					int x = input.readInt();
					int y = input.readInt();
					short spriteId = input.readShort();
					byte selectSprite = input.readByte();
					action.mode = cameraMode;
					// The speed byte is read as unsigned, so a stored -56 gives a slide speed of
					// 200.
					action.targetId = (short) RandomUtil.toUnsigned(slideSpeed);
					action.posX = x;
					action.posY = y;
					action.amountA = spriteId;
					action.subMode = selectSprite;
					break;
				case 8:
					action = new ScriptAction(8);
					action.mode = input.readByte();
					break;
				case 9:
					action = new ScriptAction(9);
					byte mapId = input.readByte();
					short spawnX = input.readShort();
					short spawnY = input.readShort();
					action.mode = mapId;
					action.targetId = spawnX;
					action.amountA = spawnY;
					break;
				case 10:
					action = new ScriptAction(10);
					action.targetId = input.readShort();
					action.amountA = input.readShort();
					action.mode = input.readByte();
					action.amountB = input.readShort();
					// The flip and keep-action booleans are stored as 1 or 0 in posX and posY.
					action.posX = input.readBoolean() ? 1 : 0;
					action.posY = input.readBoolean() ? 1 : 0;
					short soundCount = input.readShort();
					if (soundCount > 0) {
						action.children = new ScriptAction[soundCount];
						for (int i = 0; i < soundCount; ++i) {
							action.children[i] = readAction(input, action);
						}
					}
					break;
				case 12:
					action = new ScriptAction(12);
					byte key = input.readByte();
					byte value = input.readByte();
					action.mode = key;
					action.subMode = value;
					break;
				case 14:
					action = new ScriptAction(14);
					action.targetId = input.readShort();
					action.mode = input.readByte();
					action.amountA = input.readShort();
					action.amountB = input.readShort();
					action.subMode = input.readByte();
					action.kind = input.readByte();
					// Range values are present only when kind is 1, which is the same test execute
					// uses.
					if (action.kind == 1) {
						action.posX = input.readShort();
						action.posY = input.readShort();
					}
					action.text = input.readUTF();
					break;
				case 15:
					action = new ScriptAction(15);
					action.targetId = input.readShort();
					action.mode = input.readByte();
					action.amountA = input.readShort();
					action.subMode = input.readByte();
					break;
				case 16:
					action = new ScriptAction(16);
					byte conditionMode = input.readByte();
					action.mode = conditionMode;
					switch (conditionMode) {
						case 0:
							action.subMode = input.readByte();
							break;
						case 1:
							action.targetId = input.readShort();
							// The actor is resolved while loading, so GameState must already hold
							// the actor when the script is read.
							action.target = GameState.findActor(action.targetId);
							action.subMode = input.readByte();
							break;
					}
					action.kind = input.readByte();
					action.posX = input.readShort();
					action.children = readChildren(input, action);
					break;
				case 17:
					action = new ScriptAction(17);
					short container17Count = input.readShort();
					// A count of 0 gives an empty array rather than null; both finish the
					// container immediately.
					if (container17Count >= 0) {
						action.children = new ScriptAction[container17Count];
						for (int i = 0; i < container17Count; ++i) {
							action.children[i] = readAction(input, action);
						}
					}
					break;
				case 18:
					action = new ScriptAction(18);
					short container18Count = input.readShort();
					if (container18Count >= 0) {
						action.children = new ScriptAction[container18Count];
						for (int i = 0; i < container18Count; ++i) {
							action.children[i] = readAction(input, action);
						}
					}
					break;
				case 19:
					action = new ScriptAction(19);
					action.children = readChildren(input, action);
					break;
				case 20:
					action = new ScriptAction(20);
					action.children = readChildren(input, action);
					break;
				case 24:
					action = new ScriptAction(24);
					break;
				case 25:
					action = new ScriptAction(25);
					byte modeChoice = input.readByte();
					action.mode = modeChoice;
					int resolvedCount = RandomUtil.toUnsigned(input.readByte());
					if (resolvedCount > 0) {
						action.children = new ScriptAction[resolvedCount];
						for (int i = 0; i < resolvedCount; ++i) {
							action.children[i] = readAction(input, action);
						}
					}
					break;
				case 26:
					action = new ScriptAction(26);
					action.text = input.readUTF();
					action.mode = input.readByte();
					break;
				case 27:
					action = new ScriptAction(27);
					action.children = readChildren(input, action);
					break;
				case 28:
					action = new ScriptAction(28);
					break;
				case 31:
					action = new ScriptAction(31);
					action.targetId = input.readShort();
					action.amountA = input.readShort();
					action.amountB = input.readShort();
					action.mode = input.readByte();
					action.subMode = input.readByte();
					action.kind = input.readByte();
					action.extraValue = input.readByte();
					action.children = readChildren(input, action);
					break;
				case 32:
					action = new ScriptAction(32);
					action.targetId = input.readShort();
					action.amountA = input.readShort();
					action.amountB = input.readShort();
					action.mode = input.readByte();
					action.subMode = input.readByte();
					break;
				case 34:
					action = new ScriptAction(34);
					action.mode = input.readByte();
					action.subMode = input.readByte();
					break;
				case 35:
					action = new ScriptAction(35);
					action.mode = input.readByte();
					action.subMode = input.readByte();
					break;
				case 36:
					action = new ScriptAction(36);
					action.targetId = input.readShort();
					action.mode = input.readByte();
					action.amountA = input.readShort();
					break;
				case 37:
					action = new ScriptAction(37);
					action.mode = input.readByte();
					break;
				case 38:
					action = new ScriptAction(38);
					action.targetId = input.readShort();
					action.amountA = input.readShort();
					action.mode = input.readByte();
					break;
				case 39:
					action = new ScriptAction(39);
					action.text = input.readUTF();
					action.mode = input.readByte();
					action.subMode = input.readByte();
					action.amountA = input.readShort();
					action.amountB = input.readShort();
					action.kind = input.readByte();
					break;
				case 40:
					action = new ScriptAction(40);
					short optionCount = input.readShort();
					if (optionCount > 0) {
						// Written to the shared static array; a non-positive count leaves the
						// previous ids in place.
						itemIds = new int[optionCount];
						for (int i = 0; i < optionCount; ++i) {
							itemIds[i] = input.readShort();
						}
					}
					break;
				case 42:
					action = new ScriptAction(42);
					action.mode = (byte) (input.readBoolean() ? 1 : 0);
					break;
				case 43:
					action = new ScriptAction(43);
					action.targetId = input.readShort();
					action.amountA = input.readShort();
					action.children = readChildren(input, action);
					break;
				case 44:
					action = new ScriptAction(44);
					break;
				case 45:
					action = new ScriptAction(45);
					break;
				case 46:
					action = new ScriptAction(46);
					break;
				case 47:
					action = new ScriptAction(47);
					break;
				case 48:
					action = new ScriptAction(48);
					action.targetId = input.readShort();
					action.text = input.readUTF();
					action.label = input.readUTF();
					break;
				case 50:
					action = new ScriptAction(50);
					break;
				case 51:
					action = new ScriptAction(51);
					break;
				case 52:
					action = new ScriptAction(52);
					break;
				case 53:
					action = new ScriptAction(53);
					action.targetId = input.readShort();
					break;
				case 54:
					action = new ScriptAction(54);
					action.mode = input.readByte();
					action.subMode = input.readByte();
					action.kind = input.readByte();
					// Read as a signed byte, so stored values above 127 become negative delays or
					// speeds.
					action.targetId = input.readByte();
					break;
				case 55:
					action = new ScriptAction(55);
					action.mode = input.readByte();
					action.subMode = input.readByte();
					action.posX = input.readInt();
					break;
				case 56:
					action = new ScriptAction(56);
					break;
				case 57:
					action = new ScriptAction(57);
					action.mode = input.readByte();
					action.subMode = input.readByte();
					action.kind = input.readByte();
					break;
				case 58:
					action = new ScriptAction(58);
					break;
				case 60:
					action = new ScriptAction(60);
					action.mode = input.readByte();
					action.subMode = input.readByte();
					action.kind = input.readByte();
					break;
				case 61:
					action = new ScriptAction(61);
					action.text = input.readUTF();
					action.label = input.readUTF();
					action.posX = input.readInt();
					break;
				case 62:
					action = new ScriptAction(62);
					action.text = input.readUTF();
					break;
				case 63:
					action = new ScriptAction(63);
					action.mode = input.readByte();
					action.posX = input.readBoolean() ? 1 : 0;
					break;
				case 64:
					action = new ScriptAction(64);
					action.mode = input.readByte();
					action.subMode = input.readByte();
					action.kind = input.readByte();
					action.targetId = input.readByte();
					action.amountA = input.readByte();
					action.amountB = input.readByte();
					action.extraValue = input.readByte();
					break;
				case 65:
					action = new ScriptAction(65);
					action.mode = input.readByte();
					action.subMode = input.readByte();
					break;
				case 66:
					action = new ScriptAction(66);
					action.children = readChildren(input, action);
					break;
				case 67:
					action = new ScriptAction(67);
					action.targetId = input.readShort();
					break;
				case 68:
					action = new ScriptAction(68);
					break;
				case 69:
					action = new ScriptAction(69);
					action.targetId = input.readShort();
					action.amountA = input.readShort();
					action.amountB = input.readShort();
					action.extraValue = input.readShort();
					break;
				default:
					return null;
			}
			action.parent = parent;
			return action;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private static boolean postSaveData() {
		// Needs at least four credential entries, with entries 0, 1 and 3 non-null; entry 3 equal
		// to "true" is passed as the flag to HttpRequest.execute.
		String[] credentials = AccountStore.loadCredentials();
		if (credentials.length < 4 || credentials[0] == null
				|| credentials[1] == null || credentials[3] == null) {
			return false;
		}
		GameState.prepareSave();
		byte[] body = buildSaveData();
		if (body == null) {
			return false;
		}
		// The upload-url application property, when present, replaces the built-in endpoint;
		// credentials are appended as query parameters.
		String base = MainMIDlet.instance.getAppProperty("upload-url");
		String url = new StringBuffer()
				.append(base != null ? base : "https://203.0.113.10/gs/upstore.do")
				.append("?gamecode=GAME_CODE&saveid=magicStone&u=")
				.append(credentials[0]).append("")
				.append(credentials[1]).toString();
		Hashtable headers = new Hashtable();
		headers.put("Content-Type", "application/x-www-form-urlencoded");
		HttpRequest request = new HttpRequest(url, "POST", body, headers);
		HttpResponse response = null;
		try {
			response = HttpRequest.execute(request, credentials[3].equals("true"),
					null);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		// Success means exactly HTTP status 200; an exception during the request returns false.
		return response.getResponseCode() == 200;
	}

	private static byte[] buildSaveData() {
		// Writes a header of version byte, slot byte and two boolean flags, followed by the
		// snapshot bytes from SaveSnapshot.prepare.
		SaveSnapshot snapshot = new SaveSnapshot();
		byte[] snapshotData = snapshot.prepare();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dataOutput = new DataOutputStream(baos);
		try {
			dataOutput.writeByte(GameState.saveVersion());
			dataOutput.writeByte(GameState.saveSlot());
			dataOutput.writeBoolean(GameState.settings[0]);
			dataOutput.writeBoolean(GameState.settings[0]);
			dataOutput.write(snapshotData);
			// The byte array is taken before the finally block closes both streams.
			return baos.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			RandomUtil.closeQuietly(baos);
			RandomUtil.closeQuietly(dataOutput);
		}
	}

	// Runs the child with opcode 19 when the condition holds, else the one with opcode 20.
	private boolean runBranch(boolean selectFirst) {
		// Needs exactly two children; any other shape, or no child with the needed opcode, reports
		// the branch as done.
		if (children == null || children.length != 2) {
			return true;
		}
		for (int i = 0; i < children.length; ++i) {
			if (children[i].opcode == 19 && selectFirst) {
				children[i].execute();
				return children[i].isDone();
			}
			if (children[i].opcode == 20 && !selectFirst) {
				children[i].execute();
				return children[i].isDone();
			}
		}
		return true;
	}

	private void syncLinked() {
		// Opcode 42 finishes at once; mode 1 turns battleActive on and stacks every follower on
		// the leader's exact pixel position and facing.
		state = 1;
		GameState.battleActive = mode == 1;
		if (GameState.battleActive) {
			for (int i = 1; i < GameState.party.length; ++i) {
				GameState.party[i].px = GameState.party[0].px;
				GameState.party[i].py = GameState.party[0].py;
				GameState.party[i].setDirection(GameState.party[0].direction, false);
			}
		}
	}

	public static ScriptAction createTask(Item item, Actor target, Actor arg,
            Actor[] extra) {
		// Builds an opcode-41 node that applies item to target with the given extra actors when it
		// runs.
		ScriptAction action = new ScriptAction(41);
		action.pendingTask = item;
		action.target = target;
		action.pendingArg = arg;
		action.pendingArgs = extra;
		return action;
	}

	public static ScriptAction createNamedSprite(String name, short x, short y,
            int arg) {
		// Builds an opcode-39 effect that plays action 0 at screen pixels (x, y) because kind is
		// 1.
		ScriptAction action = new ScriptAction(39);
		action.text = name;
		action.mode = 0;
		action.subMode = 0;
		action.amountA = x;
		action.amountB = y;
		action.kind = 1;
		return action;
	}

	private void applyToGroup() {
		// Opcode 35: subMode 0 adds actor mode to the party and 1 removes it; other values change
		// nothing.
		state = 1;
		Actor actor = GameState.findActor(mode);
		if (actor == null) {
			return;
		}
		switch (subMode) {
			case 0:
				GameState.addMember(actor);
				break;
			case 1:
				GameState.removeMember(actor);
				break;
			default:
				return;
		}
		// Followers are placed at the leader's getX and getY shifted by 4, the same tile-to-pixel
		// scale used elsewhere in this class, and take the leader's facing.
		for (int i = 1; i < GameState.party.length; ++i) {
			GameState.party[i].px = GameState.party[0].getX() << 4;
			GameState.party[i].py = GameState.party[0].getY() << 4;
			GameState.party[i].setDirection(GameState.party[0].direction,
					false);
		}
	}

	public static ScriptAction createWrapper(ScriptAction parent) {
		// The parent must itself have a parent, because opcode 28 also ends the grandparent.
		ScriptAction action = new ScriptAction(28);
		action.parent = parent;
		return action;
	}

	public static ScriptAction createSequence(ScriptAction[][] branches) {
		// Each branch is wrapped in an opcode-18 sequence under an opcode-17 parallel node, so
		// branches run together and each runs its own actions in order; a null argument leaves a
		// container that finishes at once.
		ScriptAction action = new ScriptAction(17);
		if (branches != null) {
			action.children = new ScriptAction[branches.length];
			for (int i = 0; i < branches.length; ++i) {
				ScriptAction branch = new ScriptAction(18);
				branch.children = branches[i];
				action.children[i] = branch;
			}
		}
		return action;
	}

   public static ScriptAction createConditional(Actor target, byte stat,
            byte cmp, int value, ScriptAction[] body) {
		// Builds an opcode-16 stat test of target's stat against value using cmp (0 greater, 1
		// equal, 2 less), then runs body in order when it passes.
		ScriptAction action = new ScriptAction(16);
		action.target = target;
		action.mode = 1;
		action.subMode = stat;
		action.kind = cmp;
		action.posX = value;
		action.children = body;
		return action;
	}

	public static ScriptAction createGroup(ScriptAction[] children) {
		// Builds an opcode-27 sequence and links each non-null child back to it; children must not
		// be null.
		ScriptAction action = new ScriptAction(27);
		action.children = children;
		for (int i = 0; i < children.length; ++i) {
			if (children[i] != null) {
				children[i].parent = action;
			}
		}
		return action;
	}

	public static ScriptAction createSpriteState(Sprite target, byte op, short amount,
            byte subMode) {
		// Builds an opcode-15 command whose target is given directly, so no id lookup happens.
		ScriptAction action = new ScriptAction(15);
		action.target = target;
		action.mode = op;
		action.amountA = amount;
		action.subMode = subMode;
		return action;
	}

	private void showChoiceMenu() {
		// While PortalCanvas.isChecksumBad() is true the node never advances.
		if (PortalCanvas.isChecksumBad()) {
			return;
		}
		if (step == 0) {
			if (children == null || children.length <= 0) {
				state = 1;
				return;
			}
			// Each child's text becomes a menu label, and the chosen child's own children replace
			// this node's children, so only that branch runs afterwards.
			String[] labels = new String[children.length];
			for (int i = 0; i < children.length; ++i) {
				labels[i] = children[i].text;
			}
			MessageBox box = MessageBox.create(labels, (byte) 0, (byte) 4,
					false);
			box.show();
			int selectedIndex = box.getSelectedIndex();
			if (children != null && children.length > 0) {
				// A selection outside the range leaves no children, and the node finishes on the
				// same call.
				if (selectedIndex >= 0 && selectedIndex < children.length) {
					children = children[selectedIndex].children;
				} else {
					children = null;
				}
			}
			++step;
		}
		if (advanceChildren()) {
			state = 1;
			++step;
		}
	}

	public static ScriptAction createSpriteOp(Sprite target, int actionId, int loops,
            int nextAction, ScriptAction[] children, boolean flipped) {
		// Delegates with keepAction false.
		return createSpriteOpExtended(target, actionId, loops, nextAction, null,
				flipped, false);
	}

	public static ScriptAction createSpriteOpExtended(Sprite target, int actionId,
            int loops, int nextAction, ScriptAction[] children, boolean flipped,
            boolean keepAction) {
		// Builds an opcode-10 action on a known sprite; the two booleans become the 1 or 0 flags
		// in posX and posY.
		ScriptAction action = new ScriptAction(10);
		action.target = target;
		action.amountA = (short) actionId;
		action.mode = (byte) loops;
		action.amountB = (short) nextAction;
		action.children = children;
		action.posX = flipped ? 1 : 0;
		action.posY = keepAction ? 1 : 0;
		return action;
	}

	public final boolean isDone() {
		return state == 1;
	}

	public final void finish() {
		state = 1;
	}

	public final void reset() {
		// Recursively returns the subtree to running with step and childIndex at zero; target and
		// the other loaded fields are left as they are.
		state = 2;
		step = 0;
		childIndex = 0;
		if (children != null) {
			for (int i = 0; i < children.length; ++i) {
				children[i].reset();
			}
		}
	}

	private boolean advanceChildren() {
		// Missing or empty children count as done, which lets containers built with a null array
		// finish at once.
		if (children == null || children.length == 0) {
			return true;
		}
		if (childIndex >= children.length) {
			return true;
		}
		ScriptAction current = children[childIndex];
		// A null child is skipped at the cost of one call.
		if (current == null) {
			++childIndex;
			return false;
		}
		// Runs the current child one tick; the next child starts only on the following call, so
		// three children that each finish instantly need three calls.
		current.execute();
		if (current.isDone() && ++childIndex >= children.length) {
			return true;
		}
		return false;
	}

	private static ScriptAction[] readChildren(DataInputStream input, ScriptAction parent) {
		try {
			// A non-positive count returns null, which advanceChildren treats as already finished.
			short count = input.readShort();
			if (count <= 0) {
				return null;
			}
			ScriptAction[] result = new ScriptAction[count];
			for (int i = 0; i < count; ++i) {
				result[i] = readAction(input, parent);
			}
			return result;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	// Turns a path of directions into one move step per run of equal directions.
	private static ScriptAction[] createPathSteps(byte[] path, Sprite sprite,
            short speed) {
		// Adjacent equal directions merge into one opcode-5 move: the path 2,2,2,0 gives a 3-tile
		// move in direction 2 and a 1-tile move in direction 0. Each move lasts (tiles * 16) /
		// speed ticks.
		if (path == null || path.length == 0 || sprite == null) {
			return null;
		}
		Vector steps = new Vector();
		for (int i = 0; i < path.length; ++i) {
			byte dir = path[i];
			short duration = 1;
			while (i + 1 < path.length && dir == path[i + 1]) {
				duration++;
				++i;
			}
			steps.addElement(createAnimation(sprite.id, dir, duration, dir, speed));
		}
		if (steps.isEmpty()) {
			return null;
		}
		ScriptAction[] result = new ScriptAction[steps.size()];
		steps.copyInto(result);
		return result;
	}

	public final byte[] serialize() {
		try {
			// Only opcode-66 groups and opcode-1 dialogs can be written; other opcodes, and any
			// exception, give null.
			switch (opcode) {
				case 66:
					return serializeGroup();
				case 1:
					return serializeLeaf();
				default:
					return null;
			}
		} catch (Exception e) {
			return null;
		}
	}

	private byte[] serializeLeaf() throws IOException {
		ByteArrayOutputStream baos = null;
		DataOutputStream dos = null;
		try {
			baos = new ByteArrayOutputStream();
			dos = new DataOutputStream(baos);
			// Mirrors readAction case 1 byte for byte; targetId and amountA are narrowed to single
			// bytes.
			dos.writeByte(opcode);
			dos.writeUTF(text != null ? text : "");
			dos.writeByte(targetId);
			if (targetId == 1) {
				dos.writeUTF(label != null ? label : "");
			} else {
				dos.writeByte(amountA);
			}
			dos.writeByte(mode);
			dos.writeByte(subMode);
			dos.writeByte(kind);
			return baos.toByteArray();
		} catch (Exception e) {
			throw e;
		} finally {
			RandomUtil.closeQuietly(baos);
			RandomUtil.closeQuietly(dos);
		}
	}

	private byte[] serializeGroup() throws IOException {
		// Returns null while PortalCanvas.isChecksumBad() is true.
		if (PortalCanvas.isChecksumBad()) {
			return null;
		}
		ByteArrayOutputStream baos = null;
		DataOutputStream dos = null;
		try {
			baos = new ByteArrayOutputStream();
			dos = new DataOutputStream(baos);
			dos.writeByte(opcode);
			if (children != null) {
				// Writes a short count that readChildren reads back for opcode 66. A child whose
				// serialize returns null makes the write throw, so the whole group serializes to
				// null.
				dos.writeShort(children.length);
				for (int i = 0; i < children.length; ++i) {
					dos.write(children[i].serialize());
				}
			} else {
				dos.writeShort(0);
			}
			return baos.toByteArray();
		} catch (Exception e) {
			throw e;
		} finally {
			RandomUtil.closeQuietly(baos);
			RandomUtil.closeQuietly(dos);
		}
	}
}
