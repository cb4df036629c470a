/*
 * Plays through the hero's attribute screen: with 60 souls and MP at level 4, holding 5 spends
 * souls into MP until level 5. It then checks that the screen stays open once the top level is
 * reached, and that the right soft key leaves it.
 */
package game;

import static org.junit.Assert.assertEquals;

import game.actor.Hero;

import org.junit.Test;

public class AttributesTest extends GameHarness {

    @Test
    public void rightSoftKeyOpensAttributesWhereHolding5SpendsSoulsUpToTheTopLevel() throws Exception {
        startAtMenu();
        startPlay();
        Hero h = GameCanvas.hero;
        // The second skill row is the one holding 5 feeds; 60 souls are enough for it to reach
        // level 5.
        h.skillPoints = 60;
        h.skillLevels[1][0] = 4;
        press(-7);
        assertEquals(11, GameCanvas.gameState);
        // 56 is the MIDP code of key 8, which InputState maps to down.
        press(56);
        hold(53, 8);
        assertEquals("a soul a frame into MP", 4, h.skillLevels[1][0]);
        // Partway through, the souls spent so far equal skillLevels[1][1]: 60 minus that count is
        // what is left.
        assertEquals(60 - h.skillLevels[1][1], h.skillPoints);
        hold(53, 50);
        assertEquals("level 5 reached", 5, h.skillLevels[1][0]);
        // 50 souls went into reaching level 5, so 60 - 50 = 10 are left.
        assertEquals(10, h.skillPoints);
        assertEquals("its MP bonus", 100 + Hero.costTable[1][1][5], h.stats[4]);
        frames(2);
        assertEquals(11, GameCanvas.gameState);
        press(-7);
        assertEquals("back to play", 4, GameCanvas.gameState);
    }
}
