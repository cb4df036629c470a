/*
 * Plays the first level from a new game and checks, key by key, how the hero answers the keypad:
 * digits walk, turn, jump, dodge, crouch and strike, # switches weapon, and a held * pulls in
 * souls. During an alert, 0 opens a code screen whose characters, typed back, end in the finisher.
 * Positions are fixed point with 8 fraction bits, so posX >> 8 is the pixel column. soulBeside
 * reads particle fields inside the display's serial queue, so a frame cannot move them mid-read.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.actor.PlacedActor;

import game.actor.Hero;
import game.actor.Particle;

import java.lang.reflect.Field;

import org.junit.Test;

public class HeroTest extends GameHarness {

    @Test
    public void movesFightsCollectsAndCastsAsThePlayerAsks() throws Exception {
        startAtMenu();
        startPlay();
        Hero h = GameCanvas.hero;
        hold(52, 3);
        assertTrue("4 walks left", h.posX >> 8 < 110 && h.facing() == -1);
        hold(54, 2);
        assertEquals("6 turns", 1, h.facing());
        press(50);
        // Taken after the first jump press, so the air jump must lift the hero further, to a
        // smaller posY.
        int y = h.posY;
        assertEquals("2 jumps", 6, h.action);
        press(50);
        assertEquals("and jumps again in the air", 12, h.animId);
        assertTrue(h.posY < y);
        // standing waits at most 40 frames for action 0 and does not fail if it never comes, so a
        // later assertion is what catches a hero still in the air.
        standing(h);
        int x = h.posX;
        press(49);
        assertTrue("1 jumps up and left", h.facing() == -1 && h.action == 6 && h.posX < x);
        standing(h);
        x = h.posX;
        press(51);
        assertTrue("3 jumps up and right", h.facing() == 1 && h.action == 6 && h.posX > x);
        standing(h);
        hold(56, 2);
        assertEquals("8 crouches", 9, h.action);
        press(52);
        assertEquals("a tap turns and slides", 28, h.animId);
        frames(6);
        press(50);
        // placeHero shifts pixel coordinates left by 8 into fixed point; at 490, 223 the hero
        // stands by the pot above the plank that the crouch and 8 later drop through, below y 224.
        placeHero(490, 223);
        press(54);
        press(53);
        frames(3);
        press(53);
        assertEquals("the next step after a hit on the pot", 25, h.animId);
        frames(6);
        press(55);
        assertEquals("7 dodges", 12, h.action);
        frames(6);
        press(35);
        assertEquals("# switches weapon", 1, h.stats[20]);
        hold(56, 2);
        press(56);
        assertTrue("8 in a crouch drops through the plank", h.action == 6 && h.posY > 224 << 8);
        // 5 breaks the crate beside 375, 271, then * is held with keyPressed alone for 25 frames
        // while soulBeside samples every frame.
        placeHero(375, 271);
        standing(h);
        frames(3);
        press(53);
        frames(5);
        canvas.keyPressed(42);
        boolean beside = false;
        for (int i = 0; i < 25; i++) {
            frames(1);
            // OR-ed over all 25 frames, so one frame with an arrived soul at its offset is enough.
            beside |= soulBeside();
        }
        canvas.keyReleased(42);
        frames(1);
        assertEquals("the crate's souls pulled in", 2, h.skillPoints);
        assertTrue("a soul that reaches the hero is drawn at its own place beside him", beside);
        // alertActive is static, so setBoolean is given a null object; it puts the hero in the
        // alert that 0 answers.
        Field alert = Hero.class.getDeclaredField("alertActive");
        alert.setAccessible(true);
        alert.setBoolean(null, true);
        press(48);
        assertEquals("0 in the alert opens the code", 29, GameCanvas.gameState);
        assertEquals(50, h.stats[3]);
        frames(7);
        // Each char of the code is passed to press, which widens it to its key code: a '5' becomes
        // 53.
        String code = (String) field(GameCanvas.class, "targetCode");
        for (int i = 0; i < code.length(); i++) {
            press(code.charAt(i));
        }
        waitState(4, 3000);
        assertEquals("the finisher", 13, h.action);
    }

    /** Whether a soul that has reached the hero waits at its offset from him, read between two frames. */
    private static boolean soulBeside() throws Exception {
        // A one-slot array lets the serial runnable hand its answer back to this thread; null
        // means it has not run yet.
        final Object[] seen = new Object[1];
        CMIDlet.display.callSerially(new Runnable() {
            public void run() {
                boolean beside = false;
                try {
                    Hero h = GameCanvas.hero;
                    for (int i = 0; i < Particle.particles.size(); i++) {
                        Object p = Particle.particles.elementAt(i);
                        Object sprite = field(Particle.class, p, "sprite");
                        if (sprite != null && ((Boolean) field(Particle.class, p, "arrived")).booleanValue()) {
                            int x = (h.posX >> 8) + ((Number) field(Particle.class, p, "offsetX")).intValue();
                            // The expected y is the hero's feet row in pixels plus half of
                            // animation cell 1, plus the particle's own offset.
                            int y = (h.posY >> 8) + (h.animation.cells[1] >> 1) + ((Number) field(Particle.class, p, "offsetY")).intValue();
                            beside |= ((Number) field(PlacedActor.class, sprite, "x")).intValue() == x
                                    && ((Number) field(PlacedActor.class, sprite, "y")).intValue() == y;
                        }
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                } finally {
                    // Set in finally, so the waiting loop below ends even when a reflection
                    // failure is rethrown on the display thread.
                    seen[0] = Boolean.valueOf(beside);
                }
            }
        });
        while (seen[0] == null) {
            Thread.sleep(2);
        }
        return ((Boolean) seen[0]).booleanValue();
    }

    /**
     * Waits frame by frame until the hero's action is 0, giving up silently after 40 frames.
     */
    private static void standing(Hero h) throws Exception {
        for (int i = 0; i < 40 && h.action != 0; i++) {
            frames(1);
        }
    }
}
