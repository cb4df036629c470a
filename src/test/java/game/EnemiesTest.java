/*
 * Runs one long play-through of the first level's enemies: the patrolling 51 strikes and
 * teleports, then dies; the arena's 52 and 55 are killed and drop items; the 58's shot hits; the
 * boss is watched for five attacks. Each step moves the hero with placeHero and drives frames or
 * key presses until a condition holds or a frame limit runs out, so a failure shows up as a failed
 * assert, not a hang.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import game.actor.Actor;
import game.actor.Particle;

import org.junit.Test;

public class EnemiesTest extends GameHarness {

    @Test
    public void enemiesStrikeTakeHitsDieDropAndTheBossFights() throws Exception {
        startAtMenu();
        startPlay();
        Actor h = GameCanvas.hero;
        placeHero(835, 271);
        int far = 0;
        for (int i = 0; i < 100; i++) {
            frames(1);
            Actor e = spawned(1, false);
            // A frame with no living patrol counts as 999, so the patrol has to stay present and
            // within 100 units for all 100 frames.
            far = Math.max(far, e == null ? 999 : Math.abs(e.posX - h.posX >> 8));
        }
        int hp = h.stats[1];
        assertTrue("the 51 strikes the hero close by", hp < 300);
        assertTrue("and jumps back to its patrol", far < 100);
        placeHero(775, 271);
        // Loops until the hero's HP changes, at most 160 frames.
        for (int i = 0; i < 160 && h.stats[1] == hp; i++) {
            frames(1);
        }
        assertTrue("it teleports next to the hero and strikes again", h.stats[1] < hp);
        // The HP and its cap are raised so the hero survives the long fights that follow.
        h.stats[1] = h.stats[2] = 3000;
        Actor patrol = spawned(1, false);
        for (int i = 0; i < 150 && patrol.stats[1] > 0; i++) {
            // The product is negative when the enemy is behind the hero; key 4 (52) or key 6 (54)
            // then turns the hero toward it before each strike with 5.
            if ((patrol.posX - h.posX) * h.facing() < 0) {
                press(h.facing() == 1 ? 52 : 54);
            }
            press(53);
        }
        assertTrue("struck again after each stun, it dies, HP " + patrol.stats[1], patrol.stats[1] <= 0);
        h.stats[5] = 200;
        placeHero(1120, 271);
        for (int i = 0; i < 60 && GameCanvas.killCounts[1] < 2; i++) {
            // Targets whichever arena enemy, class 3 or class 4, is nearest and still alive.
            Actor e = spawned(3, false) != null ? spawned(3, false) : spawned(4, false);
            if (e != null && (e.posX - h.posX) * h.facing() < 0) {
                press(h.facing() == 1 ? 52 : 54);
            }
            press(53);
        }
        // Index 1 of the kill counts goes from 0 to 2, one for each arena enemy.
        assertEquals("the arena's 52 and 55 hit to death", 2, GameCanvas.killCounts[1]);
        assertTrue("they drop souls, HP or MP", Particle.particles.size() > 0);
        placeHero(2325, 271);
        boolean shot = false;
        for (int i = 0; i < 300 && !shot; i++) {
            Actor near = null;
            for (int k = 0; k < GameCanvas.actorSlots.length; k++) {
                Actor a = GameCanvas.actorSlots[k];
                // the 58's shots fly in animation 4, and end where they hit
                if (a != null && a.slot >= 0 && a.classId == 9 && a.actorId < 0 && a.animId == 4 && Math.abs(a.posX - h.posX) < 24 << 8) {
                    near = a;
                }
            }
            hp = h.stats[1];
            frames(1);
            // A hit is counted only when a watched shot left animation 4 in the same frame in
            // which the hero lost HP.
            shot = near != null && near.animId != 4 && h.stats[1] < hp;
        }
        assertTrue("the 58's shot hits the hero standing before it", shot);
        placeHero(2700, 271);
        // Walks right while in state 4; in other states it presses the right soft key in state 31
        // or 5 otherwise, to get past them until x reaches 3000.
        for (int i = 0; i < 150 && h.posX >> 8 < 3000; i++) {
            if (GameCanvas.gameState == 4) {
                hold(54, 3);
            } else {
                press(GameCanvas.gameState == 31 ? -7 : 53);
            }
        }
        Actor boss = null;
        int attacks = 0;
        // was holds the boss's action of the frame before, so each entry into action 3 counts once
        // and not once per frame.
        for (int i = 0, was = 0; i < 300 && attacks < 5; i++, was = boss == null ? 0 : boss.action) {
            frames(1);
            boss = spawned(10, true);
            attacks += boss != null && boss.action == 3 && was != 3 ? 1 : 0;
        }
        assertEquals("the arena's boss flies to its spots and attacks, again and again", 5, attacks);
    }

    /** The living enemy of a class (row of GameData's class tables) nearest the hero; copies spawned in play have no row. */
    private static Actor spawned(int classId, boolean copy) {
        Actor near = null;
        for (int i = 0; i < GameCanvas.actorSlots.length; i++) {
            Actor a = GameCanvas.actorSlots[i];
            if (a != null && a.slot >= 0 && a.classId == classId && (a.actorId < 0) == copy && a.stats[1] > 0
                    && (near == null || Math.abs(a.posX - GameCanvas.hero.posX) < Math.abs(near.posX - GameCanvas.hero.posX))) {
                near = a;
            }
        }
        return near;
    }
}
