/*
 * Moves the hero with placeHero to fixed spots of the first level and waits for each object there
 * to act. A rock and a laser lower the hero's HP, a trap's animation reaches 2, a sign gets flag 8
 * and a lift rises. A pot struck with 5 leaves its slot and leaves particles, and a floor gives
 * way under the hero.
 */
package game;

import static org.junit.Assert.assertTrue;

import game.actor.Actor;
import game.actor.Particle;

import org.junit.Test;

public class ObjectsTest extends GameHarness {

    @Test
    public void rockTrapSignLiftLaserPotAndCrumblingFloorDoTheirWork() throws Exception {
        startAtMenu();
        startPlay();
        Actor h = GameCanvas.hero;
        // Raised so that the hits taken on the way cannot end play before the last check.
        h.stats[1] = h.stats[2] = 3000;
        placeHero(1350, 271);
        Actor rock = findActor(35), trap = findActor(38), sign = findActor(104), lift = findActor(21);
        int hp = h.stats[1], liftY = lift.posY;
        // Each wait ends early on success and otherwise runs out its frames, leaving the assertion
        // to fail.
        for (int i = 0; i < 20 && h.stats[1] == hp; i++) {
            frames(1);
        }
        assertTrue("the rock falls on the hero", rock.posY > 96 << 8 && h.stats[1] < hp);
        placeHero(1440, 271);
        for (int i = 0; i < 30 && trap.animId != 2; i++) {
            frames(1);
        }
        assertTrue("the trap fires", trap.animId == 2);
        assertTrue("the sign shows in sight", sign.hasFlag(8));
        for (int i = 0; i < 60 && lift.posY == liftY; i++) {
            frames(1);
        }
        assertTrue("the lift moves", lift.posY < liftY);
        placeHero(1640, 143);
        Actor pot = findActor(32);
        hp = h.stats[1];
        h.stats[5] = 100;
        // struck until it breaks: the laser's burns break off some strikes
        for (int i = 0; i < 20 && pot.slot >= 0; i++) {
            press(53);
            frames(3);
        }
        assertTrue("the pot breaks and drops", pot.slot < 0 && Particle.particles.size() > 0);
        for (int i = 0; i < 100 && h.stats[1] == hp; i++) {
            frames(1);
        }
        assertTrue("the laser burns", h.stats[1] < hp);
        placeHero(1744, 143);
        Actor floor = findActor(22);
        for (int i = 0; i < 60 && h.posY >> 8 < 200; i++) {
            frames(1);
        }
        assertTrue("the crumbling floor gives way", floor.action == 3 && h.posY >> 8 > 200);
    }
}
