/*
 * Tests battles started by script opcode 31. One test runs a fight through the live game loop. The
 * other builds a BattleScreen directly and calls its private attack and phase methods through
 * reflection to check damage ranges, miss rates and victory rewards.
 */
package app.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

import game.sprite.Actor;
import game.sprite.GameState;
import main.GameCanvas;
import main.GameHarness;
import main.ScriptAction;
import ui.util.RandomUtil;

public class BattleTest {

    @BeforeClass
    public static void newGame() throws Exception {
        GameHarness.newGame();
    }

    /** Opcode 31's record: three enemy ids, mode, background, music, flags (1 escape, 2 defeat). */
    private static ScriptAction battle(String enemies) {
        return ScriptAction.readAction(new DataInputStream(new ByteArrayInputStream(
                RandomUtil.encode("b31 " + enemies + " b0 b0 b-1 b0 s0"))), null);
    }

    @Test
    public void opcode31FightsWithFireUntilVictoryAndReturnsToTheMapWithTheGold() throws Exception {
        Actor hero = GameState.party[0];
        int gold = GameState.gold;
        int x = hero.px;
        battle("s1 s0 s0").execute();
        GameHarness.waitFor(BattleScreen.class, 5000);
        // Enemy 1 fights alone, and key 53 is pressed until the battle scene ends or 90 s pass.
        long end = System.currentTimeMillis() + 90000;
        while (GameCanvas.instance.currentScene instanceof BattleScreen && System.currentTimeMillis() < end) {
            GameHarness.press(53);
        }
        GameHarness.waitFor(Camera.class, 5000);
        // Victory must add 10 gold, leave the hero alive with stat 1 above 0, and return it to the
        // same x.
        assertEquals(gold + 10, GameState.gold);
        assertTrue(hero.getStat(1) > 0 && !hero.isDead());
        assertEquals(x, hero.px);
    }

    @Test
    public void damageMissAndRewardRules() throws Exception {
        BattleScreen screen = BattleScreen.forScript(battle("s1 s2 s0"));
        screen.onEnter();
        Actor hero = screen.heroes[0];
        Actor wolf = screen.getEnemies()[0];
        // attack 20 at 90..110% less half of defence 4; critical x1.5; a defending target takes half
        int damage = hero.calcDamage(wolf, false);
        // The bounds follow from 20 * 0.9 - 4 / 2 = 16 and 20 * 1.1 - 2 = 20; the critical range
        // is 16 * 1.5 = 24 to 30, and the defending range 8 to 10.
        assertTrue(damage >= 16 && damage <= 20);
        damage = hero.calcDamage(wolf, true);
        assertTrue(damage >= 24 && damage <= 30);
        wolf.defending = true;
        damage = hero.calcDamage(wolf, false);
        assertTrue(damage >= 8 && damage <= 10);

        // misses: 4 in 100, 79 in 100 when blind
        Method attack = BattleScreen.class.getDeclaredMethod("queueHeroAttack", Actor.class, Actor.class);
        Field missed = BattleScreen.class.getDeclaredField("missed");
        attack.setAccessible(true);
        missed.setAccessible(true);
        int[] misses = new int[2];
        // Status 0, then 4 for blind, each over 400 attacks; the expected 16 and 316 misses sit
        // inside the bounds below with room for chance.
        for (int blind = 0; blind < 2; blind++) {
            hero.setStatus((short) (blind * 4));
            for (int i = 0; i < 400; i++) {
                // Each call is one attack, and missed then holds whether it missed.
                attack.invoke(screen, hero, wolf);
                misses[blind] += missed.getBoolean(screen) ? 1 : 0;
            }
        }
        assertTrue(misses[0] < 40 && misses[1] > 280 && misses[1] < 350);

        // victory over a wolf and a snake of the party's level: EXP 6+5 and gold 10+8; 11 EXP takes
        // a level 1 hero (10 for level 2) to level 2 with its growth
        hero.setStatus((short) 0);
        hero.setStat((byte) 0, 1);
        hero.setStat((byte) 1, 0);
        int maxHp = hero.getMaxHp();
        int gold = GameState.gold;
        // Both enemies get 0 in stat 2, so stepping phase 2 settles the victory.
        screen.getEnemies()[0].setStat((byte) 2, 0);
        screen.getEnemies()[1].setStat((byte) 2, 0);
        Method phase = BattleScreen.class.getDeclaredMethod("stepPhase", byte.class, byte.class, int.class, int.class);
        phase.setAccessible(true);
        phase.invoke(screen, (byte) 2, (byte) 0, 0, 0);
        // Checks the level-up traced above: the 11 EXP reach the 10 needed, so the level becomes 2
        // and max HP grows by 15.
        assertEquals(11, hero.getStat(1));
        assertEquals(2, hero.getStat(0));
        assertEquals(maxHp + 15, hero.getMaxHp());
        assertEquals(gold + 18, GameState.gold);
    }
}
