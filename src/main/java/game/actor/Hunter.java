/*
 * Runs several enemy kinds from one class. think lets Actor.think run first, then switches on
 * GameData.templateTypes[classId] to a state machine for each kind, keyed by action and animation
 * id. Each kind starts with a one-time block, entered while a flag is set and clearing it, that
 * loads numbered template properties into stats, counters and the fields below. Later frames
 * handle hits, advance phase and change action, mostly when the current animation reports flag 4.
 * Ground kinds roll percent chances in pickNextAction or updateShooter and use transitionTable;
 * flying kind 53 uses pickNewTarget, setFlyAction and transitionTable2.
 */
package game.actor;

import game.GameCanvas;
import game.RandomUtil;
import game.data.GameData;
import game.view.Camera;
import game.view.ScreenEffects;
import engine.core.math.MathUtil;
import engine.core.audio.MusicPlayer;

import javax.microedition.lcdui.Graphics;

/**
 * One actor class whose behaviour is chosen each frame by GameData.templateTypes[typeIndex]; fields
 * are shared across kinds, so each kind reads only the ones its own first-frame block loads.
 */
public final class Hunter extends Actor {

    /**
     * Orbit state read by updateOrbit (kind 71). The angle uses 256 steps per turn and wraps
     * there, and the centre is in whole units. Kind 70 fills these four fields in each actor it
     * spawns for its ring attack.
     */
    private int orbitAngle;
    private int orbitRadius;
    private int originX;
    private int originY;
    /**
     * Kind 70 loads these four. sightRange is the number of frames it waits before choosing an
     * attack; chaseRange, attackRange and waitTime are percent chances for attack modes 5, 6 and
     * 7, rolled in that order.
     */
    private int sightRange;
    private int chaseRange;
    private int attackRange;
    private int waitTime;
    /**
     * Kind 70 attack mode (5, 6 or 7). The same number is also passed to setAnimation when the
     * attack starts.
     */
    private int targetMode;
    /**
     * Kind 70 destination in whole units; it is shifted by 8 before being passed to moveToward.
     */
    private int targetX;
	private int targetY;
	/**
	 * Kind 70 flinches since its last teleport; the third flinch teleports it and resets this to
	 * 0.
	 */
	private int hitCount;
	/**
	 * Kind 56 picks its animation ids from this table, so entry n is animation n.
	 */
	private static final int[] stateIndices = {0, 1, 2, 3, 4};
	/**
	 * Percent thresholds. pickNextAction and pickNewTarget test one roll against each threshold in
	 * turn, so the first threshold above the roll wins. They are not slices that add up to 100.
	 */
	private short idleChance;
	private short walkChance;
	private short runChance;
	private short pounceChance;
	private short biteChance;
	private short jumpChance;
	private short dodgeChance;
	private short guardChance;
	/**
	 * Percent chance to turn and walk in pickNextAction. The 40 applies only until the first-frame
	 * block of a kind overwrites it.
	 */
	private short aggroRange = 40;
	private short retreatDistance;
	private short retreatHealth;
	private short lungeRange;
	private short fleeChance;
	private short pounceRange;
	private short sleepRange;
	private short chaseTime;
	private short idleTime;
	/**
	 * Selects the action 3 animation column and the reach set by setAttackReach. Mode 2 also makes
	 * canReach skip its vertical-gap and line-of-sight tests; updateShooter sets it to 2 on every
	 * frame.
	 */
	private short moveMode;
	/**
	 * Set by setAttackReach. moveSpeedRange is the farthest and speedD the nearest horizontal
	 * distance at which pickNextAction starts an attack.
	 */
	private short moveSpeedRange;
	private short speedA;
	private short speedB;
	private short speedC;
	private short speedD;
	private short detectRange;
	private short attackDistance;
	private short waitLimit;
	// animation ids per ground action, indexed by action
	private static int[][] transitionTable;

	static {
		// Row index is the action; entries are animation ids. Action 3 has one entry per moveMode,
		// row 5 holds the flinch chain read by updateFlinch and handleHit, and row 15 holds the
		// entrance animations chosen in tryWake.
		transitionTable = new int[][]{{4, 5}, {6}, {7}, {9, 10, 11, 12}, {15, 16, 17}, {0, 1, 2, 22,
            14}, new int[0], {23}, {-1}, {8}, {-1}, {18}, new int[0], new int[0], new int[0], {19,
            20, 6, 26}, {4}, {25}};
	}
	/**
	 * 0 means active from the first frame. Values 1 to 5 select the wake rule in tryWake and the
	 * entrance handling in action 15.
	 */
	private int entranceMode;
	/**
	 * False while dormant. The kinds that use it then call only tryWake until it sets this to
	 * true.
	 */
	private boolean active = true;
	/**
	 * Cleared by rollOnce and set again when a flinch animation ends, which limits the counter
	 * chance to one roll per flinch.
	 */
	private boolean ready = true;
	/**
	 * Kind 53 hover and dive offsets from the hero, shifted by 8 when loaded so they add directly
	 * to posX and posY.
	 */
	private int offsetX;
	private int offsetY;
	private int farOffsetX;
	private int farOffsetY;
	/**
	 * Template id for spawned shots. The kind 52/55 and kind 53 shot code skips spawning when it
	 * is negative.
	 */
	private int projectileId;
	/**
	 * Kind 53 flight target, in the same 8-bit fixed point as posX and posY.
	 */
	private int targetPx;
	private int targetPy;
	/**
	 * Extra roll that decides which side of the hero a kind 53 hover target lies on.
	 */
	private int randomRoll;
	// animation ids per flying action, indexed by action
	private static int[][] transitionTable2;

    static {
		// Flying counterpart of transitionTable, read by setFlyAction and kind 53. Row 3 holds the
		// shot animations; row 15 holds the two entrance animations of entrance mode 3.
		transitionTable2 = new int[][]{{0}, {1}, {3}, {4, 5, 2}, {6}, {7}, new int[0], {11},
				{4}, {1}, {-1}, new int[0], {3}, {5}, new int[0], {8, 9}};
	}

    /**
     * Returns bodyFrames followed by an empty array as the two rows of this actor's save layout.
     */
    public final byte[][] getSaveSchema() {
        return new byte[][]{bodyFrames, new byte[0]};
    }

    /**
     * For templates whose class flag 8 is set, resets physics, clears collision flags and sets
     * extra moveFlags bits before the shared Actor reset runs.
     */
    public final void reset() {
        if (hasClassFlag(8)) {
            resetPhysics();
            clearCollisionFlags();
            moveFlags |= 16777217;
        }
        super.reset();
    }

	/**
	 * Returns false only when Actor.think does, and no kind logic runs in that case; every other
	 * path returns true, whatever the kind did.
	 */
	public final boolean think() {
		if (!super.think()) {
			return false;
		}
		kinds:
		switch (GameData.templateTypes[classId]) {
			// Kind 51 patrols from its origin, teleports past the hero to strike, and then
			// teleports back. If counters[12] is 1 it instead fires counters[11] shots from a
			// standing pose.
			case 51: {
				Hunter sr = this;
				// first-frame initialization
				if (hasFlag(1074266112)) {
					// An actor of this kind with animation 16 skips the property load and on later
					// frames only interacts. Its ranged attack gives this animation to the shots
					// it spawns.
					if (sr.animId == 16) {
						sr.removeFlags(1074266112);
						break;
					}
					sr.removeFlags(1074266112);
					// counters hold the tuning: [1] wide and [2] close reach, [3] patrol
					// half-width with -1 for none, [6] the x to return to, [10] the hit total that
					// forces a flinch, [11] the shot template, [12] the ranged switch.
					sr.stats[1] = (sr.stats[2] = sr.getProperty(16399));
					sr.stats[18] = sr.getProperty(16400);
					sr.counters[0] = sr.getProperty(16403);
					sr.counters[1] = sr.getProperty(16401);
					sr.counters[2] = sr.getProperty(16402);
					sr.counters[3] = sr.getProperty(16404);
					sr.counters[6] = sr.posX >> 8; // a strike begun without a teleport returns here
					sr.counters[12] = sr.getProperty(16405);
					sr.counters[10] = 20;
					sr.counters[11] = sr.getProperty(16406);
					sr.counters[13] = sr.getProperty(16407);
					sr.applyGravityStep();
					sr.setAction(1);
					break;
				}
				// phase grows by getMoveScale each frame, and thresholds below are N times
				// getMoveScale. A threshold of 5 therefore passes after 5 frames at any fixed
				// scale.
				sr.phase += sr.getMoveScale();
				sr.updatePhysics();

				if (sr.animId == 16) {
					sr.tryInteract();
					// A shot disappears once it is more than 20 units outside the room.
					if (sr.isOutsideRoom(20, 20)) {
						sr.sleep(false);
					}
					break;
				}

				Actor doi = sr;
				// Entering death only when not already in action 4 keeps the death animation from
				// restarting on every frame at zero health.
				if (sr.action != 4 && doi.stats[1] <= 0) {
					doi.setAction(4);
					doi.setAnimation(15);
				}

				doi.updateStatus();
				// Each time this flag is raised, the hero's stats[17] is added to counters[9] and
				// a flinch starts; the flag is then cleared so the next frame does not count it
				// again.
				if (doi.hasFlag(1074790400)) {
					doi.counters[9] += GameCanvas.hero.stats[17];
					doi.stunTimer = 12;
					doi.setAction(5);
					doi.setAnimation(0);
					doi.removeFlags(1074790400);
				}

				// The total resets when it reaches counters[10], which is 20. With stats[17] at 7,
				// the third raise gives 21, forces a flinch and sets the total back to 0.
				if (doi.counters[9] >= doi.counters[10]) {
					doi.counters[9] = 0;
					doi.setAction(5);
					doi.setAnimation(0);
				}

				switch (sr.action) {
					case 0:
						// Ranged variant: after 10 frames of idling it fires when the hero is
						// within counters[1] and in front. The melee variant turns around after 5
						// frames.
						if (sr.counters[12] == 1) {
							if (sr.phase > 10 * sr.getMoveScale() && sr.canReach(sr.counters[1], true)) {
								sr.setAction(3);
								sr.setAnimation(11);
							}
							break;
						}
						if (sr.phase >= 5 * sr.getMoveScale()) {
							sr.setAction(10);
							sr.setAnimation(4);
						}
						break;
					case 1: {
						// flag is true while there is no patrol limit or the actor is still inside
						// it in the direction it moves. Example: prevX at 100 units, counters[3]
						// at 50, moving right: it stays true while posX is below 150 units.
						boolean flag = sr.counters[3] == -1 || sr.velX > 0 && sr.posX < sr.prevX + (sr.counters[3] << 8) || sr.velX < 0 && sr.posX > sr.prevX - (sr.counters[3] << 8);
						// Outside the limit, or on either of the two collision tests shown, the
						// actor stops and idles; the reach test below can still replace that with
						// an attack on the same frame.
						if (!flag || !sr.hitLeftEdge || sr.touchesWall) {
							sr.setAction(0);
							sr.setAnimation(2);
						}
						// The hero within counters[1] on either side starts an attack only if it
						// is also within counters[2] and in front. A hero in reach but in front
						// yet not close enough makes the actor turn instead.
						if (sr.canReach(sr.counters[1], false)) {
							if (sr.canReach(sr.counters[2], true)) {
								sr.setAction(3);
								// Within 40 units the strike starts with animation 8 and skips the
								// teleport; farther away it starts with windup animation 2.
								if (sr.canReach(40, true)) {
									sr.setAnimation(8);
								} else {
									sr.setAnimation(2);
								}
							} else if (!sr.isBehind(GameCanvas.hero)) {
								sr.setAction(10);
								sr.setAnimation(4);
							}
						}
						break;
					}
					case 3: {
						Actor doi2 = sr;
						if (sr.counters[12] == 1) {
							// Ranged attack: animation 11 returns to idle when it ends. On the
							// frame isAnimFinished is true, one shot is spawned from the centre of
							// box 2.
							if (doi2.animId == 11 && doi2.animation.hasFlag(4)) {
								doi2.setAction(0);
								doi2.setAnimation(2);
							}
							if (doi2.isAnimFinished()) {
								doi2.computeBox(2, boxA);
								if (boxA[0] != boxA[2] || boxA[1] != boxA[3]) {
									// Java adds before shifting, so this is the box midpoint in
									// fixed point. Example: boxA[0] 10 and boxA[2] 30 give 40 << 7
									// = 5120, which is 20 << 8.
									int spawnX = boxA[0] + boxA[2] << 7;
									int spawnY = boxA[1] + boxA[3] << 7;
									if (doi2.counters[11] >= 0) {
										Actor projectile = spawn(doi2.counters[11], spawnX, spawnY, doi2.facing() == -1);
										if (projectile != null) {
											projectile.setAnimation(16);
										}
									}
								}
							}
							break;
						}
						// Melee cycle: windup 2, vanish 6, appear 7, strike 8, 9 and 10, then
						// vanish 6 again. counters[8] marks whether the next appearance is the way
						// back home.
						if (doi2.animId == 2) {
							if (doi2.phase > 5 * doi2.getMoveScale()) {
								doi2.addFlags(1074003968);
								doi2.setAnimation(6);
								// The destination is 35 units past the hero in the direction the
								// actor faces; the current x is stored so the return trip has a
								// point to go back to.
								doi2.counters[4] = (GameCanvas.hero.posX >> 8) + doi2.facing() * 35;
								doi2.counters[6] = doi2.posX >> 8;
							}
						} else if (doi2.animId == 6) {
							doi2.turnToward(GameCanvas.hero);
							if (doi2.animation.hasFlag(4)) {
								// On the outward trip the actor appears at counters[4], limited to
								// the patrol range and put back at its origin when no ground is
								// found. On the return trip it appears at counters[6].
								if (doi2.counters[8] == 0) {
									doi2.setAnimation(7);
									doi2.setPosition(doi2.counters[4], doi2.posY >> 8);

									// Example: prevX 100 units and counters[3] 50 give limits of
									// 50 and 150 units, so a destination of 170 is moved to 150.
									int max = doi2.prevX + (doi2.counters[3] << 8);
									int min = doi2.prevX - (doi2.counters[3] << 8);

									if (doi2.counters[3] == -1) {
										// -1 means no patrol limit, as in walking.
									} else if (doi2.counters[4] << 8 >= max) {
										doi2.setPosition(max >> 8, doi2.posY >> 8);
									} else if (doi2.counters[4] << 8 <= min) {
										doi2.setPosition(min >> 8, doi2.posY >> 8);
									}

									doi2.computeBox(1, boxA);
									// Snaps to ground using the hero's facing; if no ground is
									// found (hitBelow stays false) the actor goes back to its
									// patrol origin.
									doi2.scanTerrain(boxA, GameCanvas.hero.facing());

									if (!doi2.hitBelow) {
										doi2.setPosition(doi2.prevX >> 8, doi2.posY >> 8);
									}
								} else {
									doi2.setAnimation(7);
									doi2.setPosition(doi2.counters[6], doi2.posY >> 8);
								}
							}
						} else if (doi2.animId == 7) {
							doi2.turnToward(GameCanvas.hero);
							if (doi2.animation.hasFlag(4)) {
								// After the return appearance the flag is cleared and the actor
								// walks again. After the outward appearance it goes on to the
								// strike.
								if (doi2.counters[8] == 1) {
									doi2.counters[8] = 0;
									doi2.setAction(1);
									doi2.setAnimation(3);
									doi2.removeFlags(1074003968);
								} else {
									doi2.setAnimation(8);
									doi2.removeFlags(1074003968);
								}
							}
						} else if (doi2.animId == 8) {
							doi2.turnToward(GameCanvas.hero);
							if (doi2.animation.hasFlag(4)) {
								doi2.setAnimation(9);
							}
						} else if (doi2.animId == 9) {
							if (doi2.animation.hasFlag(4)) {
								doi2.setAnimation(10);
							}
							doi2.tryInteract();
						} else if (doi2.animId == 10 && doi2.animation.hasFlag(4)) {
							// The end of strike animation 10 marks the return trip and sends the
							// actor back into vanish animation 6.
							doi2.counters[8] = 1;
							doi2.addFlags(1074003968);
							doi2.setAnimation(6);
						}
						break;
					}
					case 4:
						// At the end of the death animation the actor sleeps and calls tryTrigger
						// with -1 for every argument.
						if (sr.animation.hasFlag(4)) {
							sr.sleep(false);
							sr.tryTrigger(-1, -1, -1);
						}
						break;
					case 5:
						// After a flinch the ranged variant idles, and the melee variant goes
						// straight into the vanish animation, so it teleports away.
						if (sr.counters[12] == 1) {
							if (sr.animation.hasFlag(4)) {
								sr.setAction(0);
								sr.setAnimation(2);
							}
							break;
						}
						if (sr.animation.hasFlag(4)) {
							sr.setAction(3);
							sr.setAnimation(6);
						}
						break;
					case 10:
						// The turn animation ends with a flip and a return to walking.
						if (sr.animation.hasFlag(4)) {
							sr.setAction(1);
							sr.setAnimation(3);
							sr.flipHorizontal();
						}
						break;
					default:
						break;
				}
				break;
			}
			// Kinds 52 and 55 share the data-driven ground AI: pickNextAction picks the next action
			// with the percent chances loaded here.
			case 52:
            case 55: {
                Hunter dq = this;
                // Kinds 52 and 55 load their chances, ranges and timers here and then either wait
                // dormant or roll their first action.
                if (hasFlag(1074266112)) {
                    dq.removeFlags(1074266112);
                    dq.stats[1] = (dq.stats[2] = dq.getProperty(16399));
                    dq.stats[5] = dq.getProperty(16400);
                    dq.idleChance = dq.getProperty(16401);
                    dq.walkChance = dq.getProperty(16402);
                    dq.runChance = dq.getProperty(16403);
                    dq.pounceChance = dq.getProperty(16404);
                    dq.biteChance = dq.getProperty(16405);
                    dq.jumpChance = dq.getProperty(16406);
                    dq.dodgeChance = dq.getProperty(16407);
                    dq.guardChance = dq.getProperty(16408);
                    dq.retreatDistance = dq.getProperty(16412);
                    dq.aggroRange = dq.getProperty(16413);
                    dq.aggression = dq.getProperty(16409);
                    dq.fleeChance = dq.getProperty(16410);
                    dq.pounceRange = dq.getProperty(16415);
                    dq.sleepRange = dq.getProperty(16416);
                    dq.chaseTime = dq.getProperty(16417);
                    dq.idleTime = dq.getProperty(16418);
                    dq.retreatHealth = dq.getProperty(16414);
                    dq.detectRange = dq.getProperty(16419);
                    dq.speedA = dq.getProperty(16420);
                    dq.speedB = dq.getProperty(16421);
                    dq.speedC = dq.getProperty(16422);
                    dq.attackDistance = dq.getProperty(16423);
                    dq.entranceMode = dq.getProperty(16426);
                    dq.slots[0] = dq.getProperty(16425);
                    dq.lowHealthThreshold = dq.getProperty(16424);
                    dq.lungeRange = dq.getProperty(16429);
                    dq.waitLimit = dq.getProperty(16430);
                    dq.projectileId = dq.getProperty(16427);
                    dq.setSoundCues(16431, 16432);

                    // entranceMode > 0 means the actor starts dormant (active = false) and waits in
                    // tryWake for its trigger; action -1 keeps the switch below idle until
                    // then. Mode 1 holds the first frame of the current animation.
                    if (dq.entranceMode > 0) {
                        dq.active = false;
                        if (dq.entranceMode == 1) {
                            dq.applyGravityStep();
                            dq.animation.startAction(dq.animId, 0, dq.facing());
                        } else {
                            dq.animation.setAction(dq.animId);
                        }
                        dq.action = -1;
                        break;
                    }
                    dq.applyGravityStep();
                    dq.pickNextAction();
                    break;
                }
                // handleHit runs before the dormant check, so a hit wakes a dormant actor by
                // setting active.
                dq.handleHit();
                dq.updateStatus();
                if (!dq.active) {
                    dq.tryWake();
                    break;
                }
                // Clamping skips retreat (11) and entrance (15), so those two actions may carry
                // the actor past the locked bounds.
                dq.releaseSlot(0);
                dq.updatePhysics();

                if (Camera.hasHardBounds && dq.hasFlag(-2147483584) && dq.action != 11 && dq.action != 15) {
                    dq.clampToBox(Camera.hardBounds);
                }

                Hunter dq2 = dq;
                switch (dq.action) {
                    case 0:
                        dq.phase += dq2.getMoveScale();
                        dq2.watchHero();
                        // While watchHero leaves the actor in the alert action 16, no new action
                        // is rolled; action 16 ends through its own animation.
                        if (dq2.action != 16 && dq2.phase >= dq2.idleTime * dq2.getMoveScale()) {
                            dq2.pickNextAction();
                        }
                        break;
                    case 1:
                        dq.phase += dq2.getMoveScale();
                        dq2.watchHero();
                        if (dq2.action != 16) {
                            // The actor turns around whenever isPathClear returns true, and a new
                            // action is rolled after pounceRange frames.
                            if (dq2.isPathClear()) {
                                dq2.flipHorizontal();
                            }
                            if (dq2.phase >= dq2.pounceRange * dq2.getMoveScale()) {
                                dq2.pickNextAction();
                            }
                        }
                        break;
                    case 2:
                        dq.phase += dq2.getMoveScale();
                        if (dq2.isPathClear()) {
                            dq2.flipHorizontal();
                        }
                        if (dq2.phase >= dq2.chaseTime * dq2.getMoveScale()) {
                            dq2.pickNextAction();
                        }
                        dq2.tryInteract();
                        break;
                    case 3:
                        // The combined test is true only for moveMode 2, so only that mode spawns
                        // shots. It spawns one on each frame that box 2 is not empty; other modes
                        // just play the animation.
                        if (dq2.moveMode != 1 && dq2.moveMode == 2) {
                            dq2.computeBox(2, boxA);
                            if (boxA[0] != boxA[2] && boxA[1] != boxA[3]) {
                                // With a negative projectileId the case is left at once, so on
                                // such frames the end-of-animation roll and tryInteract are
                                // skipped.
                                if (dq2.projectileId < 0) {
                                    break;
                                }

                                Actor sbe = spawn(dq2.projectileId, boxA[0] << 8, boxA[1] << 8, dq2.facing() == -1);
                                if (sbe != null) {
                                    // The spawned shot gets kind 100 and stats[1] of 0, as the
                                    // aimed shots of kinds 53, 57 and 70 do.
                                    sbe.kind = 100;
                                    sbe.stats[1] = 0;
                                }
                            }
                        }
                        if (dq2.animation.hasFlag(4)) {
                            dq2.pickNextAction();
                        }
                        dq2.tryInteract();
                        break;
                    case 4:
                        dq2.updateDeath();
                        break;
                    case 5:
                        dq2.updateFlinch();
                        break;
                    case 7:
                        // Counter action: once the velocity is no longer opposite to the facing,
                        // movement is stopped, so only a backward slide is kept.
                        if (dq2.velX * dq2.facing() >= 0) {
                            dq2.accX = 0;
                            dq2.velX = 0;
                        }
                        if (dq2.animation.hasFlag(4)) {
                            dq2.pickNextAction();
                        }
                        break;
                    case 8:
                        // phase rises by one per frame here, not by the move scale, and a new
                        // action is picked once it is no longer negative.
                        dq.phase++;
                        if (dq2.phase >= 0) {
                            dq2.pickNextAction();
                        }
                        break;
                    case 9:
                        dq.phase += dq2.getMoveScale();
                        // The jump ends after sleepRange frames or when either of the two
                        // collision tests shown here ends it.
                        if (dq2.phase >= dq2.sleepRange * dq2.getMoveScale() || dq2.touchesFloor || !dq2.hitRightEdge) {
                            dq2.pickNextAction();
                        }
                        break;
                    case 11: {
                        dq.computeBox(1, boxA);
                        // Retreat ends by sleeping the actor once its box no longer overlaps the
                        // camera rectangle.
                        boolean isInside = RandomUtil.boxesOverlap(Camera.cameraRect, boxA);
                        if (!isInside) {
                            dq.sleep(false);
                        }
                        break;
                    }
                    case 15:
                        // Entrance behaviour follows entranceMode: 1 plays one animation to its end, 2
                        // waits for a ground snap (flipped) before switching to the second
                        // entrance animation, and 3 waits waitLimit scaled ticks.
                        if (dq2.entranceMode == 1) {
                            if (dq2.animation.hasFlag(4)) {
                                dq2.pickNextAction();
                            }
                        } else if (dq2.entranceMode == 2) {
                            if (dq2.animId == transitionTable[15][3]) {
                                if (dq2.animation.hasFlag(4)) {
                                    dq2.pickNextAction();
                                }
                            } else if (dq2.flipped) {
                                dq2.setAnimation(transitionTable[15][3]);
                            }
                        } else if (dq2.entranceMode == 3) {
                            dq2.phase += dq2.getMoveScale();
                            if (dq2.phase >= dq2.waitLimit * dq2.getMoveScale()) {
                                dq2.pickNextAction();
                            }
                        }
                        dq2.tryInteract();
                        break;
                    case 16:
                        if (dq2.animation.hasFlag(4)) {
                            dq2.pickNextAction();
                        }
                        break;
                    case 17:
                        if (dq2.animation.hasFlag(4)) {
                            dq2.pickNextAction();
                        }
                        dq2.tryInteract();
                        break;
                    case 124:
                        dq2.endAnimation();
                        break;
                    default:
                        break;
                }
                break;
            }
			// Kind 53 is a flyer. It hovers, moves to points around the hero, dives, fires aimed
			// shots, and is kept inside the locked screen area.
			case 53: {
                Hunter dq = this;
                if (hasFlag(1074266112)) {
                    dq.removeFlags(1074266112);
                    // The offsets are shifted by 8 as they are loaded, so pickNewTarget can add
                    // them directly to hero positions.
                    dq.offsetX = dq.getProperty(16401) << 8;
                    dq.offsetY = dq.getProperty(16402) << 8;
                    dq.farOffsetX = dq.getProperty(16403) << 8;
                    dq.farOffsetY = dq.getProperty(16404) << 8;
                    dq.idleChance = dq.getProperty(16405);
                    dq.dodgeChance = dq.getProperty(16406);
                    dq.pounceChance = dq.getProperty(16407);
                    dq.biteChance = dq.getProperty(16408);
                    dq.jumpChance = dq.getProperty(16409);
                    dq.idleTime = dq.getProperty(16411);
                    dq.sleepRange = dq.getProperty(16410);
                    dq.stats[1] = (dq.stats[2] = dq.getProperty(16399));//hp
                    dq.projectileId = dq.getProperty(16412);
                    dq.entranceMode = dq.getProperty(16415);
                    dq.lowHealthThreshold = dq.getProperty(16414);
                    dq.slots[0] = dq.getProperty(16413);
                    dq.aggression = dq.getProperty(16418);
                    dq.setSoundCues(16416, 16417);
                    if (dq.entranceMode > 0) {
                        dq.active = false;
                    } else {
                        dq.pickNewTarget();
                    }
                    // Kind 53 never takes the dormant path below, so its entrance is taken from
                    // entranceMode in tryWake.
                    dq.addFlags(-2147483136);
                    break;
                }

                // Nothing at all runs while the actor is more than 60 units outside the room,
                // including hit handling.
                if (!dq.isOutsideRoom(60, 60)) {
                    if (dq.hasFlag(1074790400)) {
                        dq.active = true;
                        if (dq.stats[1] <= 0) {
                            // A dying flyer gives up sharedActor only if it is the one stored
                            // there.
                            if (sharedActor != null && sharedActor.actorId == dq.actorId) {
                                sharedActor = null;
                            }
                            dq.setFlyAction(4, true);
                        } else if (dq.wantsAttack) {
                            dq.wantsAttack = false;
                            dq.setFlyAction(7, true);
                        } else {
                            dq.setFlyAction(5, true);
                        }
                        dq.removeFlags(1074790400);
                        // The end flag is cleared and flag 8 is set on the new animation, and the
                        // actor then turns to face the hero.
                        dq.animation.clearFlag(4);
                        dq.animation.setFlag(8);
                        if (!dq.isBehind(GameCanvas.hero)) {
                            dq.flipHorizontal();
                        }
                    }

                    if (!dq.active) {
                        dq.tryWake();
                        break;
                    }
                    dq.releaseSlot(0);
                    Hunter dq2 = dq;
                    switch (dq.action) {
                        case 0:
                            dq.phase += dq.getMoveScale();
                            if (!dq.isBehind(GameCanvas.hero)) {
                                dq.flipHorizontal();
                            }
                            if (dq.phase >= dq.idleTime * dq.getMoveScale()) {
                                dq.pickNewTarget();
                            }
                            break;
                        case 1:
                            if (!dq.isBehind(GameCanvas.hero)) {
                                dq.flipHorizontal();
                            }
                            // Repositioning uses a speed of 1536, six units per frame, and rolls a
                            // new target once moveToward returns true.
                            if (dq.moveToward(dq.targetPx, dq.targetPy, 1536)) {
                                dq.pickNewTarget();
                            }
                            break;
                        case 2:
                            if (!dq.isBehind(GameCanvas.hero)) {
                                dq.flipHorizontal();
                            }
                            // The dive passes its own velX to moveToward as the speed and then
                            // adds 512 to it, so each frame moves two units per frame faster than
                            // the last.
                            dq.accX = 512;
                            if (dq.moveToward(dq.targetPx, dq.targetPy, dq.velX)) {
                                dq.setFlyAction(3, true);
                            }
                            dq.velX += dq.accX;
                            break;
                        // When the dive recovery ends, the actor heads back to a point offset
                        // above the hero at speed 2048 (action 12) and hovers when it gets there.
                        case 3:
                            if (dq.animation.hasFlag(4)) {
                                dq.targetPx = GameCanvas.hero.posX - dq.offsetX;
                                dq.targetPy = GameCanvas.hero.posY - dq.offsetY;
                                dq.setFlyAction(12, true);
                            }
                            dq.tryInteract();
                            break;
                        case 4: {
                            if (dq.animation.hasFlag(4)) {
                                // Death ends in action 124 with animation 10 and tryTrigger(-1,
                                // -1, 0); action 124 below sleeps the actor at the end of that
                                // animation.
                                dq.setAction(124);
                                dq.setAnimation(10);
                                dq.tryTrigger(-1, -1, 0);
                            }
                            break;
                        }
                        case 5:
                            if (dq.animation.hasFlag(4)) {
                                dq.targetPx = GameCanvas.hero.posX - dq.offsetX;
                                dq.targetPy = GameCanvas.hero.posY - dq.offsetY;
                                dq.setFlyAction(12, true);
                            }
                            break;
                        case 7:
                            // Counter: the actor moves by its own velocity until the velocity
                            // stops opposing its facing, then it halts.
                            dq2.moveStep();
                            if (dq2.velX * dq2.facing() >= 0) {
                                dq2.accX = 0;
                                dq2.velX = 0;
                            }
                            if (dq2.animation.hasFlag(4)) {
                                dq2.pickNewTarget();
                            }
                            break;
                        case 8:
                            if (dq.animation.hasFlag(4)) {
                                dq2.pickNewTarget();
                            }
                            break;
                        case 9:
                            if (dq.moveToward(dq2.targetPx, dq2.targetPy, 2048)) {
                                dq2.pickNewTarget();
                            }
                            break;
                        case 12:
                            if (dq.moveToward(dq.targetPx, dq.targetPy, 2048)) {
                                dq.setFlyAction(0, true);
                            }
                            break;
                        case 13:
                            dq2.computeBox(2, boxA);
                            // On each frame that box 2 is not empty, one shot is spawned at its
                            // corner, aimed at the hero's box centre at speed 16.
                            if (boxA[0] != boxA[2] && boxA[1] != boxA[3]) {
                                GameCanvas.hero.computeBox(1, boxB);
                                int heroCenterX = (boxB[0] + boxB[2]) / 2 << 8;
                                int heroCenterY = (boxB[1] + boxB[3]) / 2 << 8;
                                // MathUtil.angleTo gives the angle used with cosScaled and
                                // sinScaled; in this class a full turn is 256 steps.
                                int angle = MathUtil.angleTo(heroCenterX - (boxA[0] << 8), heroCenterY - (boxA[1] << 8));
                                if (dq2.projectileId < 0) {
                                    break;
                                }

                                Actor sbe = spawn(dq2.projectileId, boxA[0] << 8, boxA[1] << 8, dq2.facing() == -1);
                                if (sbe != null) {
                                    sbe.velX = MathUtil.cosScaled(16, angle) << 8;
                                    sbe.velY = MathUtil.sinScaled(16, angle) << 8;
                                    sbe.kind = 100;
                                    sbe.stats[1] = 0;
                                }
                            }

                            // The shot animations run from transitionTable2[3][2] to [3][1].
                            // setFlyAction starts action 13 with the first of them.
                            if (dq2.animId == transitionTable2[3][2]) {
                                if (dq2.animation.hasFlag(4)) {
                                    dq2.setAnimation(transitionTable2[3][1]);
                                }
                            } else if (dq2.animId == transitionTable2[3][1]) {
                                if (dq2.animation.hasFlag(4)) {
                                    dq2.pickNewTarget();
                                }
                            }
                            break;
                        case 15:
                            // Entrance mode 3 falls with moveStep until velY is no longer
                            // negative, switches to the landing animation, and picks a target when
                            // that animation ends. Other modes wait for the entrance animation to
                            // end.
                            if (dq.entranceMode == 3) {
                                if (dq2.animId == transitionTable2[15][0]) {
                                    if (dq2.velY >= 0) {
                                        dq2.velY = 0;
                                        dq2.setAnimation(transitionTable2[15][1]);
                                    }
                                    dq2.moveStep();
                                } else if (dq2.animId == transitionTable2[15][1]) {
                                    dq2.moveStep();
                                    if (dq2.animation.hasFlag(4)) {
                                        dq2.pickNewTarget();
                                    }
                                }
                            } else {
                                if (dq2.animation.hasFlag(4)) {
                                    dq2.pickNewTarget();
                                }
                            }
                            break;
                        case 124: {
                            if (dq.animation.hasFlag(4)) {
                                dq.sleep(false);
                            }
                            break;
                        }
                        default:
                            break;
                    }

                    // keep the flyer inside the locked screen area
                    if (dq.animation != null && Camera.hasHardBounds && dq.action != 11 && dq.action != 15) {
                        short[] mapBounds = Camera.hardBounds;
                        Hunter dq3 = dq;
                        dq.computeBox(1, boxA);
                        // The sprite cells give how far the image reaches from posX. The edge used
                        // depends on facing, and for the top bound on whether the actor is moving
                        // down.
                        short xEdge = dq3.facing() == 1 ? dq3.animation.cells[0] : dq3.animation.cells[2];
                        short yEdge = dq3.velY > 0 ? dq3.animation.cells[3] : dq3.animation.cells[1];
                        // When a side bound is reached, the actor is pushed back inside and sent
                        // toward a new x half of a 60 to 120 roll inside that bound. Example: left
                        // bound 100 and a roll of 80 give a target of 140.
                        if (dq3.posX <= mapBounds[0] + Math.abs(xEdge) << 8) {
                            dq3.posX = mapBounds[0] + Math.abs(xEdge) << 8;
                            dq3.targetPx = mapBounds[0] + RandomUtil.randomBetween(60, 120) / 2 << 8;
                            dq3.setFlyAction(1, true);
                        } else if (dq3.posX >= mapBounds[2] - Math.abs(xEdge) << 8) {
                            dq3.posX = mapBounds[2] - Math.abs(xEdge) << 8;
                            dq3.targetPx = mapBounds[2] - RandomUtil.randomBetween(60, 120) / 2 << 8;
                            dq3.setFlyAction(1, true);
                        } else if (dq3.posY <= mapBounds[1] - Math.abs(yEdge) << 8) {
                            dq3.posY = mapBounds[1] - Math.abs(yEdge) << 8;
                            dq3.targetPy = mapBounds[1] + RandomUtil.randomBetween(72, 144) / 2 << 8;
                            dq3.setFlyAction(1, true);
                        } else if (dq3.posY >= mapBounds[3] << 8) {
                            dq3.posY = mapBounds[3] << 8;
                            dq3.targetPy = mapBounds[3] - RandomUtil.randomBetween(72, 144) / 2 << 8;
                            dq3.setFlyAction(1, true);
                        }
                    }
                }
                break;
            }
            // Kind 56 is a stationary shooter. It stays inert until it first sees the hero, then
            // fires volleys every counters[0] frames until its shot count runs out.
            case 56: {
                Actor doi = this;
                if (hasFlag(1074266112)) {
                    doi.counters[0] = doi.getProperty(16400);
                    doi.counters[1] = doi.getProperty(16401);
                    doi.stats[1] = (doi.stats[2] = doi.getProperty(16399));
                    doi.counters[3] = doi.getProperty(16402);
                    doi.setSoundCues(16403, 16404);
                    doi.removeFlags(1074266112);
                    doi.addFlags(-2147483136);
                    break;
                }
                // The first sighting moves counters[2] from 0 to 2 and starts the attack. After
                // that the state below runs on every frame, whether or not the hero is still
                // visible.
                if (doi.canSee(GameCanvas.hero) && doi.counters[2] == 0) {
                    doi.counters[2] = 1;
                    if (doi.counters[2] == 1) {
                        doi.counters[2] = 2;
                        doi.setAction(3);
                        doi.setAnimation(stateIndices[1]);
                    }
                }
                if (doi.counters[2] != 0) {
                    if (doi.hasFlag(1074790400)) {
                        if (doi.stats[1] <= 0) {
                            doi.setAction(4);
                            doi.setAnimation(stateIndices[2]);
                        } else {
                            doi.setAction(5);
                            doi.setAnimation(stateIndices[1]);
                        }
                        doi.removeFlags(1074790400);
                    }
                    switch (doi.action) {
                        case 0:
                            // phase is compared before it is incremented, so the volley starts on
                            // the frame after the old phase reaches counters[0]. Once counters[4]
                            // exceeds counters[3], no further volley starts.
                            if (doi.phase++ * doi.getMoveScale() >= doi.counters[0] * doi.getMoveScale() && doi.counters[4] <= doi.counters[3]) {
                                doi.phase = 0;
                                doi.setAction(3);
                                doi.setAnimation(stateIndices[4]);
                            }
                            break;
                        case 3:
                            if (doi.animation.hasFlag(4)) {
                                doi.setAction(0);
                                doi.setAnimation(stateIndices[0]);
                            }
                            doi.computeBox(2, boxA);
                            // One shot of template counters[1] per frame while box 2 is not empty
                            // and the count allows it. The check comes before the increment, so
                            // counters[3] at 2 allows three shots.
                            if (boxA[0] != boxA[2] && boxA[1] != boxA[3] && doi.counters[4] <= doi.counters[3]) {
                                doi.counters[4]++;
                                spawn(doi.counters[1], boxA[0] << 8, boxA[1] << 8, doi.facing() == -1);
                            }
                            break;
                        case 4:
                            if (doi.animation.hasFlag(4)) {
                                // Death calls tryTrigger with 5 as its last argument, then plays
                                // animation 3 in action 124 before sleeping.
                                doi.tryTrigger(-1, -1, 5);
                                doi.setAction(124);
                                doi.setAnimation(stateIndices[3]);
                            }
                            break;
                        case 5:
                            if (doi.animation.hasFlag(4)) {
                                doi.setAction(0);
                                doi.setAnimation(stateIndices[0]);
                            }
                            break;
                        case 124:
                            if (doi.animation.hasFlag(4)) {
                                doi.sleep(false);
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;
            }
            // Kind 57 hovers at a random offset beside and above the hero, pauses, fires one aimed
            // shot, and picks a new offset.
            case 57: {
                Hunter dq = this;
                if (hasFlag(1074266112)) {
                    dq.removeFlags(1074266112);
                    dq.setAction(0);
                    dq.randomizeOffsets();
                    dq.stats[1] = (dq.stats[2] = dq.getProperty(16399));
                    break;
                }
                if (dq.hasFlag(1074790400)) {
                    if (dq.stats[1] <= 0) {
                        dq.setAction(4);
                        dq.setAnimation(6);
                    }
                    dq.removeFlags(1074790400);
                }

                Actor hero = GameCanvas.hero;
                // The hero's box 1 gives the aim point (its centre) and a foot line (its bottom
                // edge), both shifted to fixed point.
                hero.computeBox(1, boxA);
                int centerX = (boxA[0] + boxA[2]) / 2 << 8;
                int centerY = (boxA[1] + boxA[3]) / 2 << 8;
                int underFeet = boxA[3] << 8;
                // The hover point is on the side of the hero that the actor is already on.
                // Example: centre x 200 and an offset of 70 give 130 if the actor is at 150, and
                // 270 if it is at 250.
                int orbitX = centerX + ((dq.posX <= centerX ? -dq.counters[2] : dq.counters[2]) << 8);
                int orbitY = underFeet - (dq.counters[3] << 8);
                dq.addFlags(-2147483136);
                if (dq.stats[1] > 0) {
                    dq.turnToward(hero);
                }

                dq.phase++;

                if (!dq.isOutsideRoom(80, 80)) {
                    switch (dq.action) {
                        case 0: {
                            int distance = MathUtil.distance(orbitX - dq.posX, orbitY - dq.posY);
                            // Arrival is accepted within one frame of travel plus one unit, so the
                            // 4-unit step cannot keep jumping back and forth across the point.
                            if (distance > MathUtil.distance(dq.velX, dq.velY) + 256) {
                                // While the hero is below the actor and moving up, the actor stops
                                // instead of closing in.
                                if (hero.posY > dq.posY && hero.velY < 0) {
                                    dq.accX = 0;
                                    dq.velX = 0;
                                    dq.accY = 0;
                                    dq.velY = 0;
                                    break;
                                }
                                int angle = MathUtil.angleTo(orbitX - dq.posX, orbitY - dq.posY);
                                // Velocity is set to 4 units per frame along the angle, replacing
                                // the previous velocity, with no acceleration.
                                dq.velX = MathUtil.cosScaled(4, angle) << 8;
                                dq.velY = MathUtil.sinScaled(4, angle) << 8;
                                break;
                            }
                            // Once in place, the actor pauses in action 9 after phase reaches 20,
                            // but only while the hero has health left.
                            if (hero.stats[1] > 0 && dq.phase >= 20) {
                                dq.setAction(9);
                                dq.velY = 0;
                                dq.velX = 0;
                                dq.accY = 0;
                                dq.accX = 0;
                            }
                            break;
                        }
                        case 3:
                            dq.computeBox(2, boxA);
                            if (boxA[0] != boxA[2] && boxA[1] != boxA[3]) {
                                int angle = MathUtil.angleTo(centerX - (boxA[0] << 8), centerY - (boxA[1] << 8));

                                Actor sbe = spawn(dq.getProperty(16400), boxA[0] << 8, boxA[1] << 8, dq.facing() == -1);
                                if (sbe != null) {
                                    sbe.velX = MathUtil.cosScaled(17, angle) << 8;
                                    // The horizontal speed uses 17 and the vertical 27, so the
                                    // shot is faster vertically than a uniform aim would make it.
                                    sbe.velY = MathUtil.sinScaled(27, angle) << 8;
                                    sbe.kind = 100;
                                    // The shot gets a copy of this actor's stats, with stats[1]
                                    // then set to 0.
                                    System.arraycopy(dq.stats, 0, sbe.stats, 0, dq.stats.length);
                                    sbe.stats[1] = 0;
                                }
                            }

                            if (dq.animation.hasFlag(4)) {
                                dq.setAction(0);
                                dq.setAnimation(0);
                                dq.randomizeOffsets();
                            }
                            break;
                        case 4:
                            if (dq.animation.hasFlag(4)) {
                                dq.sleep(false);
                            }
                            // Sleeping here with break kinds skips the position update at the end
                            // of this kind.
                            if (dq.isOutsideRoom(10, 10)) {
                                dq.sleep(false);
                                break kinds;
                            }
                            break;
                        case 9:
                            if (dq.phase >= 15) {
                                dq.setAction(3);
                                dq.setAnimation(5);
                            }
                            break;
                        default:
                            break;
                    }

                    // This kind moves itself with its own integration, and only while it is within
                    // 80 units of the room.
                    dq.velX += dq.accX;
                    dq.velY += dq.accY;
                    dq.posX += dq.velX;
                    dq.posY += dq.velY;
                }
                break;
            }
            case 58:
                updateShooter();
                break;
			// Kind 59 covers moving shots. Animation ids 0, 3 and 6 fly and react to the hero,
			// while 1, 5 and 7 are end animations after which the shot sleeps.
			case 59: {
				Hunter dq = this;
	            if (hasFlag(1074266112)) {
	                dq.removeFlags(1074266112);
	                dq.stats[5] = dq.getProperty(16399);
	                break;
	            }
	            // A hit only counts when takeDamage returns true. On a hit, animation 3 sleeps at
	            // once, and 0 and 6 switch to their end animations 1 and 7.
	            if (dq.animId != 0 && dq.animId != 3 && dq.animId != 6) {
	                if ((dq.animId == 1 || dq.animId == 7) && dq.animation.hasFlag(4)) {
	                    dq.sleep(false);
	                }
	            } else {
	                dq.moveStep();
	                if (dq.overlaps(GameCanvas.hero) && GameCanvas.hero.takeDamage(dq.stats[5])) {
	                    if (dq.animId == 3) {
	                        dq.sleep(false);
	                    } else if (dq.animId == 0) {
	                        dq.setAnimation(1);
	                    } else if (dq.animId == 6) {
	                        dq.setAnimation(7);
	                    }
	                }
	                if (dq.isOutsideRoom(10, 10)) {
	                    dq.sleep(false);
	                }
	            }
	            // Animation 2 flies and sleeps on its first counted hit.
	            if (dq.animId == 2) {
	                dq.moveStep();
	                if (dq.overlaps(GameCanvas.hero) && GameCanvas.hero.takeDamage(dq.stats[5])) {
	                    dq.sleep(false);
	                }
	                if (dq.isOutsideRoom(10, 10)) {
	                    dq.sleep(false);
	                }
	            }
	            // Animation 4 switches to 5 on a hit or when it touches a wall, and sleeps when 5
	            // ends. It also sleeps once more than 10 units outside the room.
	            if (dq.animId == 4) {
	                dq.moveStep();
	                if (dq.overlaps(GameCanvas.hero) && GameCanvas.hero.takeDamage(dq.stats[5])) {
	                    dq.sleep(false);
	                    dq.setAnimation(5);
	                }
	                if (dq.touchesWall) {
	                    dq.setAnimation(5);
	                }
	                if (dq.isOutsideRoom(10, 10)) {
	                    dq.sleep(false);
	                }
	                break;
	            }
	            if (dq.animId == 5 && dq.animation.hasFlag(4)) {
	                dq.sleep(false);
	            }
				break;
			}
			// Kind 70 is a boss with a health bar. It faces the hero, picks attack modes 5, 6 or
			// 7, moves to a position for that mode, and fires. Every third flinch teleports it
			// before a mode 7 attack.
			case 70: {
				Hunter dq = this;
		        if (hasFlag(1074266112)) {
		            dq.removeFlags(1074266112);
		            dq.stats[1] = (dq.stats[2] = dq.getProperty(16399));//hp
		            dq.sightRange = dq.getProperty(16413);
		            dq.chaseRange = dq.getProperty(16405);
		            dq.attackRange = dq.getProperty(16406);
		            dq.waitTime = dq.getProperty(16407);

		            dq.setAction(0);
		            dq.randomizeOffsets();
		            dq.setSoundCues(16419, 16420);

		            // The bar starts at the maximum health; setBarValue below updates it to the
		            // current health on every frame.
		            ScreenEffects.startBar(dq.stats[2]);
		            dq.addFlags(-2147483136);
		            dq.hitCount = 0;
		            break;
		        }
		        if (!dq.isBehind(GameCanvas.hero)) {
		            dq.flipHorizontal();
		        }

		        dq.updateStatus();

		        if (dq.hasFlag(1074790400)) {
		            if (dq.stats[1] > 0) {
		                dq.setAction(5);
		            } else {
		                dq.setAction(4);
		                dq.setAnimation(8);
		            }
		            dq.removeFlags(1074790400);
		        }

		        ScreenEffects.setBarValue(dq.stats[1]);

		        // actions 4 and 5 leave the switch and fall into the death sequence below
		        stateUpdate:
		        {
		            switch (dq.action) {
		                case 0:
		                    dq.phase++;
		                    // The three chances are rolled one after another, each with its own
		                    // roll. Example: 40, 50 and 100 give mode 5 at 40 percent, mode 6 at
		                    // 30 and mode 7 at 30. If every roll fails, it rolls again next frame.
		                    if (dq.animation.hasFlag(4) && dq.phase >= dq.sightRange) {
		                        boolean picked;
		                        if (rollChance(dq.chaseRange)) {
		                            dq.targetMode = 5;
		                            picked = true;
		                        } else if (rollChance(dq.attackRange)) {
		                            dq.targetMode = 6;
		                            picked = true;
		                        } else if (rollChance(dq.waitTime)) {
		                            dq.targetMode = 7;
		                            picked = true;
		                        } else {
		                            picked = false;
		                        }

		                        if (picked) {
		                            dq.setAction(2);
		                            dq.setAnimation(4);
		                            dq.phase = 0;
		                        }
		                    }
		                    break stateUpdate;
		                case 2:
		                    switch (dq.targetMode) {
		                        case 5: {
		                            // Mode 5 goes to the side of the view away from the hero, 10
		                            // units in from the camera edge at the view's vertical centre.
		                            // Example: hero right of centre, camera left edge 0, target x
		                            // 10.
		                            if ((GameCanvas.hero.posX >> 8) > Camera.viewCenterX) {
		                                dq.targetX = Camera.cameraRect[0] + 10;
		                                dq.targetY = Camera.viewCenterY;
		                                break;
		                            }
		                            dq.targetX = Camera.cameraRect[2] - 10;
		                            dq.targetY = Camera.viewCenterY;
		                            break;
		                        }
		                        case 6:
		                        case 7:
		                            // Modes 6 and 7 go to the view centre, 80 units below cameraY.
		                            dq.targetX = Camera.viewCenterX;
		                            dq.targetY = Camera.cameraY + 80;
		                            break;
		                        default:
		                            break;
		                    }

		                    // 3584 is 14 units per frame. The targets are in whole units, so they
		                    // are shifted by 8 here.
		                    if (dq.moveToward(dq.targetX << 8, dq.targetY << 8, 3584)) {
		                        dq.setAction(3);
		                        // The attack animation id is the mode number itself.
		                        dq.setAnimation(dq.targetMode);
		                    }
		                    break stateUpdate;
		                case 3:
		                    switch (dq.targetMode) {
		                        case 5:
		                            if (dq.isAnimFinished()) {
		                                GameCanvas.hero.computeBox(1, boxA);
		                                int heroCenterX = (boxA[0] + boxA[2]) / 2 << 8;
		                                int heroCenterY = (boxA[1] + boxA[3]) / 2 << 8;
		                                dq.computeBox(2, boxA);

		                                if (boxA[0] != boxA[2] && boxA[1] != boxA[3]) {
		                                    int angle = MathUtil.angleTo(heroCenterX - (boxA[0] << 8), heroCenterY - (boxA[1] << 8));
		                                    // The shot is flipped when the hero is left of the
		                                    // spawn point, fires at speed 20 toward the hero's box
		                                    // centre, and gets a copy of this actor's stats.
		                                    Actor sbe = spawn(dq.getProperty(16414), boxA[0] << 8, boxA[1] << 8, GameCanvas.hero.posX < boxA[0] << 8);
		                                    if (sbe != null) {
		                                        sbe.velX = MathUtil.cosScaled(20, angle) << 8;
		                                        sbe.velY = MathUtil.sinScaled(20, angle) << 8;
		                                        sbe.kind = 100;
		                                        System.arraycopy(dq.stats, 0, sbe.stats, 0, dq.stats.length);
		                                        sbe.stats[1] = 0;
		                                    }
		                                }
		                            }
		                            break;
		                        case 6:
		                            if (dq.isAnimFinished()) {
		                                dq.computeBox(1, boxA);
		                                int centerX = (boxA[0] + boxA[2]) >> 1;
		                                int centerY = (boxA[1] + boxA[3]) >> 1;
		                                int count;
		                                // Above half of maximum health the ring has 4 shots,
		                                // otherwise 8. Example: 60 of 100 gives 120 > 100, so 4.
		                                if (dq.stats[1] << 1 > dq.stats[2]) {
		                                    count = 4;
		                                } else {
		                                    count = 8;
		                                }

		                                // The ring spreads its shots evenly over a 256-step turn:
		                                // 4 shots sit 64 steps apart (0, 64, 128, 192), and 8
		                                // shots sit 32 apart.
		                                int step = 256 / count;

		                                for (int n = 0; n < count; ++n) {
		                                    int dx = MathUtil.cosScaled(15, step * n);
		                                    int dy = MathUtil.sinScaled(15, step * n);
		                                    Actor sbe = spawn(dq.getProperty(16415), centerX + dx << 8, centerY + dy << 8, dq.facing() == -1);
		                                    // Only spawned Hunter instances take the orbit data.
		                                    // Their centre stays in whole units because
		                                    // updateOrbit adds the offset before shifting.
		                                    if (sbe instanceof Hunter) {
		                                        final Hunter orbiter = (Hunter) sbe;
		                                        orbiter.originX = centerX;
		                                        orbiter.originY = centerY;
		                                        orbiter.orbitAngle = step * n;
		                                        orbiter.orbitRadius = 15;
		                                    }
		                                }
		                            }
		                            break;
		                        case 7:
		                            // Mode 7 keeps stunTimer at 3 for as long as it lasts and
		                            // spawns template 16416 at the corner of box 2 on the frame
		                            // the animation finishes.
		                            dq.stunTimer = 3;
		                            if (dq.isAnimFinished()) {
		                                dq.computeBox(2, boxA);
		                                spawn(dq.getProperty(16416), boxA[0] << 8, boxA[1] << 8, dq.facing() == -1);
		                            }
		                            break;
		                        default:
		                            break;
		                    }

		                    if (dq.animation.hasFlag(4)) {
		                        dq.setAction(0);
		                        dq.setAnimation(3);
		                    }
		                    break stateUpdate;
		                case 4:
		                    break;
		                case 5:
		                    dq.stunTimer = 5;
		                    // While flinching, the boss is pushed 10 units per frame in the hero's
		                    // facing direction, except when the hero is in action 13 with
		                    // collisionFlags 2.
		                    if (GameCanvas.hero.action != 13 || GameCanvas.hero.collisionFlags != 2) {
		                        dq.posX += GameCanvas.hero.facing() * 2560;
		                    }
		                    if (dq.animation.hasFlag(4)) {
		                        // The third flinch goes to action 9, animation 10. The others
		                        // return to idle, with a 20 percent chance of an immediate mode 7
		                        // attack.
		                        ++dq.hitCount;
		                        if (dq.hitCount >= 3) {
		                            dq.setAction(9);
		                            dq.setAnimation(10);
		                            dq.hitCount = 0;
		                            break;
		                        }
		                        dq.setAction(0);
		                        dq.setAnimation(3);
		                        if (RandomUtil.randomBetween(0, 100) < 20) {
		                            dq.setAction(3);
		                            dq.targetMode = 7;
		                            dq.setAnimation(dq.targetMode);
		                        }
		                    }
		                    break;
		                case 9:
		                    dq.stunTimer = 2;
		                    if (dq.animation.hasFlag(4)) {
		                        dq.setAction(14);
		                        dq.setAnimation(11);
		                        // The teleport puts the boss at the view centre, 106 units below
		                        // cameraY, after which action 14 leads into a mode 7 attack.
		                        dq.posX = Camera.viewCenterX << 8;
		                        dq.posY = Camera.cameraY + 106 << 8;
		                    }
		                    break stateUpdate;
		                case 14:
		                    dq.stunTimer = 2;
		                    if (dq.animation.hasFlag(4)) {
		                        dq.setAction(3);
		                        dq.targetMode = 7;
		                        dq.setAnimation(dq.targetMode);
		                    }
		                    break stateUpdate;
		                case 124:
		                    if (dq.animation.hasFlag(4)) {
		                        dq.sleep(false);
		                    }
		                    break stateUpdate;
		                default:
		                    break stateUpdate;
		            }

		            // Reached only from actions 4 and 5; it starts the defeat sequence once the
		            // current animation ends. Action 5 reaches it only after its hit has been
		            // dealt with: a flinch that ends with health left has set a new animation,
		            // which clears the end event, so it does not start the defeat.
		            if (dq.animation.hasFlag(4)) {
		                dq.addFlags(1075838976);
		                dq.setAction(124);
		                dq.setAnimation(9);
		                ScreenEffects.setTimer(0, 14);
		            }
		        }

		        // This clamp runs on every frame without checking Camera.hasHardBounds, unlike the
		        // ground kinds.
		        dq.clampToBox(Camera.hardBounds);
				break;
			}
            case 71:
                updateOrbit();
                break;
			default:
				break;
		}
        return true;
	}

	/**
	 * Kind 58 is a ground shooter. It loads the same tuning as kinds 52 and 55, keeps moveMode at
	 * 2, and on a timer either jumps or fires shots of projectileId.
	 */
	private void updateShooter() {
		if (this.hasFlag(1074266112)) {
			this.removeFlags(1074266112);
			this.stats[1] = (this.stats[2] = this.getProperty(16399));//hp
			this.stats[5] = this.getProperty(16400);

			this.idleChance = this.getProperty(16401);
			this.walkChance = this.getProperty(16402);
			this.runChance = this.getProperty(16403);
			this.pounceChance = this.getProperty(16404);
			this.biteChance = this.getProperty(16405);
			this.jumpChance = this.getProperty(16406);
			this.dodgeChance = this.getProperty(16407);
			this.guardChance = this.getProperty(16408);

			this.retreatDistance = this.getProperty(16412);
			this.aggroRange = this.getProperty(16413);
			this.aggression = this.getProperty(16409);
			this.fleeChance = this.getProperty(16410);
			this.pounceRange = this.getProperty(16415);
			this.sleepRange = this.getProperty(16416);
			this.chaseTime = this.getProperty(16417);
			this.idleTime = this.getProperty(16418);
			this.retreatHealth = this.getProperty(16414);
			this.detectRange = this.getProperty(16419);

			this.speedA = this.getProperty(16420);
			this.speedB = this.getProperty(16421);
			this.speedC = this.getProperty(16422);

			this.attackDistance = this.getProperty(16423);
			this.entranceMode = this.getProperty(16426);

			this.slots[0] = this.getProperty(16425);
			this.lowHealthThreshold = this.getProperty(16424);
			this.lungeRange = this.getProperty(16429);
			this.waitLimit = this.getProperty(16430);

			this.projectileId = this.getProperty(16427);
			this.setSoundCues(16431, 16432);
			this.setAction(0);
			this.setAnimation(4);
			return;
		}
		// Hits, status, slot release, physics and clamping run in the same order as for kinds 52
		// and 55.
		this.handleHit();
		this.updateStatus();
		this.releaseSlot(0);
		this.updatePhysics();

		if (Camera.hasHardBounds && this.action != 11 && this.action != 15)
			clampToBox(Camera.hardBounds);
		// Forcing moveMode 2 makes canReach skip the vertical-gap and line-of-sight tests, so only
		// horizontal distance and facing count.
		moveMode = 2;

		switch (this.action) {
			case 0:
				phase += this.getMoveScale();
				// The hero within detectRange on either side makes the actor face it. Only then
				// does the idle timer lead to a roll.
				if (this.canReach(this.detectRange, false)) {
					if (!this.isBehind(GameCanvas.hero))
						this.flipHorizontal();

					if (phase >= this.idleTime * this.getMoveScale()) {
						// One roll serves both tests. A jump needs the hero in front within
						// lungeRange and the roll under jumpChance; otherwise the same roll is
						// tested against idleChance to fire.
						final int roll = RandomUtil.randomBetween(0, 100);
						if (this.canReach(this.lungeRange, true) && passes(roll, this.jumpChance)) {
							this.setAction(9);
							this.setAnimation(8);
							phase = 0;
							return;
						}

						if (passes(roll, this.idleChance)) {
							this.setAction(3);
							this.setAnimation(9);
							phase = 0;
						}
						// When neither test passes, phase is not reset, so it rolls again next
						// frame while the hero stays in range.
						return;
					}
				}
				break;
			case 3:
				if (isAnimFinished()) {
					computeBox(2, boxA);
					// The shot spawns at the corner of box 2 on the frame isAnimFinished is true
					// and starts with animation 4.
					Actor sbe = spawn(projectileId, boxA[0] << 8, boxA[1] << 8, facing() == -1);
					if (sbe != null) {
						sbe.setAnimation(4);
					}
				}

				if (animation.hasFlag(4)) {
					this.setAction(0);
					this.setAnimation(4);
					return;
				}
				break;
			case 4:
				updateDeath();
				return;
			case 5:
				updateFlinch();
				return;
			case 9:
				if (animation.hasFlag(4)) {
					setAction(0);
					setAnimation(4);
					return;
				}
				break;
			case 124:
				this.endAnimation();
				break;
			default:
				break;
		}
	}

	/**
	 * Kind 71 is a ring shot. Each frame it widens its circle around the stored centre, and it
	 * damages the hero once before ending.
	 */
	private void updateOrbit() {
		if (this.hasFlag(1074266112)) {
			this.removeFlags(1074266112);
			this.stats[5] = this.getProperty(16399);
			return;
		}
		if (this.animId == 0) {
			// The radius grows 12 units and the angle 3 steps per frame. Example: a ring shot
			// starting at radius 15 reaches 135 after 10 frames, with its angle 30 steps further
			// on.
			orbitRadius += 12;
			orbitAngle += 3;
			if (orbitAngle >= 256) {
				orbitAngle -= 256;
			}
            int dx = MathUtil.cosScaled(orbitRadius, orbitAngle);
            int dy = MathUtil.sinScaled(orbitRadius, orbitAngle);

			// The offset is added to the whole-unit centre before the shift, which sets posX and
			// posY directly rather than by velocity.
			this.posX = this.originX + dx << 8;
			this.posY = this.originY + dy << 8;

			if (this.overlaps(GameCanvas.hero) && GameCanvas.hero.takeDamage(this.stats[5])) {
				this.setAnimation(1);
			}
			if (this.isOutsideRoom(30, 30)) {
				this.sleep(false);
			}
			return;
		}
		if (this.animId == 1 && this.animation.hasFlag(4)) {
			this.sleep(false);
		}
	}

	/**
	 * Draws exactly what Actor.paint draws.
	 */
	public final void paint(Graphics g) {
		super.paint(g);
	}

	/**
	 * counters[1] is 0 before the hero is noticed and 1 after. Unnoticed, the hero is noticed
	 * within detectRange in front, or within a quarter of it on either side with a turn; both
	 * start alert action 16 and return false. Noticed, it returns true and faces the hero while
	 * within twice detectRange. Example: 80 gives 80, 20 and 160.
	 */
	private boolean watchHero() {
		final Hunter aiAttributes = this;
		if (aiAttributes.counters[1] == 0 && aiAttributes.canReach(aiAttributes.detectRange, true)) {
			aiAttributes.counters[1] = 1;
			aiAttributes.setAction(16, true);
			return false;
		} else if (aiAttributes.counters[1] == 0 && aiAttributes.canReach(
				aiAttributes.detectRange / 4, false)) {
			aiAttributes.flipHorizontal();
			aiAttributes.counters[1] = 1;
			aiAttributes.setAction(16, true);
			return false;
		} else if (aiAttributes.counters[1] == 1 && aiAttributes.canReach(
				aiAttributes.detectRange << 1, false)) {
			if (!aiAttributes.isBehind(GameCanvas.hero)) {
				aiAttributes.flipHorizontal();
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Chooses the next ground action from one roll. Example: roll 30, idleChance 20, walkChance 50
	 * picks the attack with moveMode 1. If every chance fails, no action is set and the caller
	 * rolls again later.
	 */
	private void pickNextAction() {
		int roll = RandomUtil.randomBetween(0, 100);
		int choice;
		if (passes(roll, idleChance)) {
			moveMode = 0;
			setAttackReach(moveMode);
			choice = 3;
		} else if (passes(roll, walkChance)) {
			moveMode = 1;
			setAttackReach(moveMode);
			choice = 3;
		} else if (passes(roll, runChance)) {
			moveMode = 2;
			setAttackReach(moveMode);
			choice = 3;
		} else if (passes(roll, pounceChance)) {
			choice = 1;
		} else if (passes(roll, biteChance)) {
			choice = 2;
		} else if (passes(roll, jumpChance)) {
			choice = 9;
		} else if (passes(roll, dodgeChance)) {
			choice = 0;
		} else if (passes(roll, guardChance)) {
			choice = 6;
		} else {
			choice = -1;
		}

		switch (choice) {
			case 0:
				// watchHero is called again in each test, so its side effects (alert, turn) may
				// run up to twice per choice.
				if (watchHero() && canReach(attackDistance, false) && action != 16) {
					setAction(9, true);
					return;
				}
				if (watchHero() && action != 16) {
					setAction(0, true);
					return;
				}
				if (action != 16) {
					setAction(0, true);
					return;
				}
				break;
			case 1:
				if (watchHero() && canReach(attackDistance, false) && action != 16) {
					setAction(9, true);
					return;
				}
				if (watchHero() && action != 16) {
					setAction(1, true);
					return;
				}
				if (action != 16) {
					setAction(1, true);
					return;
				}
				break;
			case 2:
				if (watchHero() && canReach(attackDistance, false) && action != 16) {
					setAction(9, true);
					return;
				}
				if (watchHero() && action != 16) {
					setAction(2, true);
					return;
				}
				// Before standing still, a third fallback turns around and walks with aggroRange
				// percent chance.
				if (rollChance(aggroRange) && action != 16) {
					flipHorizontal();
					setAction(1, true);
					return;
				}
				if (action != 16) {
					setAction(0, true);
					return;
				}
				break;
			case 3:
				// Within attackDistance the attack becomes a jump (action 9). Otherwise it needs
				// the hero in front within moveSpeedRange, at least speedD away, and for modes
				// other than 2 less than 47 units apart vertically.
				if (canReach(attackDistance, false)) {
					setAction(9, true);
					return;
				}
				if (canReach(moveSpeedRange, true)) {
					int minDistance = this.speedD;
					Actor hero = GameCanvas.hero;
					int selfX = posX >> 8;
					int selfY = posY >> 8;
					int heroX = hero.posX >> 8;
					int heroY = hero.posY >> 8;
					if (selfX > heroX == hasFlag(-2147483647) && (moveMode == 2 || Math.abs(heroY - selfY) < 47)
							&& Math.abs(selfX - heroX) >= minDistance) {
						setAction(3, true);
						return;
					}
				}
				// When the attack is not possible nothing is picked now, as for a roll that picks
				// nothing; the caller rolls again on a later frame.
				return;
			// Action 6 has no case in setAction, so the current animation keeps playing.
			case 6:
				setAction(6, true);
				break;
			// With aggroRange percent chance the actor turns and walks; otherwise it idles.
			case 9:
				if (rollChance(aggroRange)) {
					flipHorizontal();
					setAction(1, true);
					return;
				}
				setAction(0, true);
				return;
			default:
				break;
		}
	}

	/**
	 * Runs the flinch chain. Kind 20 can counter only from the third flinch animation, other kinds
	 * from the first two, each with one fleeChance roll per flinch. The counter keeps stunTimer
	 * for that animation's length.
	 */
	private void updateFlinch() {
		if (this.kind == 20) {
			if (this.animId == transitionTable[5][2] && stats[1] > 0 && this.animation.hasFlag(4) && rollOnce()) {
				this.setAction(17, true);
				this.stunTimer = this.animation.getDuration(this.animId);
				return;
			}
		} else if ((this.animId == transitionTable[5][0] || this.animId == transitionTable[5][1])
				&& this.stats[1] > 0 && rollOnce()) {
			this.setAction(17, true);
			this.stunTimer = this.animation.getDuration(this.animId);
			return;
		}
		// When a flinch animation ends: the first two return to idle; the third chains into the
		// fourth and the fourth into the fifth, which then returns to idle.
		if (this.animation.hasFlag(4)) {
			this.ready = true;
			if (this.animId == transitionTable[5][0] || this.animId == transitionTable[5][1]) {
				this.setAction(0, true);
				this.animation.clearFlag(8);
			} else if (this.animId == transitionTable[5][2]) {
				this.setAnimation(transitionTable[5][3]);
			} else if (this.animId == transitionTable[5][3]) {
				this.animation.clearFlag(8);
				if (this.animation.hasFlag(4)) {
					this.setAnimation(transitionTable[5][4]);
				}
			} else if (this.animId == transitionTable[5][4]) {
				this.setAction(0, true);
			}
			// Death is checked after the chain step, so an animation set just above is replaced by
			// the death animation.
			if (this.stats[1] <= 0) {
				this.setAction(4, false);
				this.setAnimation(transitionTable[4][0]);
				return;
			}
			// With retreatDistance percent chance, and health at or below retreatHealth, the actor
			// retreats (action 11) until it leaves the camera.
			if (rollChance(this.retreatDistance) && this.stats[1] <= this.retreatHealth) {
				this.setAction(11, true);
			}
		}
	}

	/**
	 * After the death animation the actor counts in killCounts[1], fires tryTrigger(-1, -1, 0) and
	 * enters action 124 with animation 27. Action 124 then calls endAnimation.
	 */
	private void updateDeath() {
		if (this.animation.hasFlag(4)) {
			this.setAction(124, true);
			GameCanvas.killCounts[1]++;
			this.tryTrigger(-1, -1, 0);
		}
	}

	/**
	 * Sleeps the actor once the current animation reports flag 4.
	 */
	private void endAnimation() {
		if (this.animation.hasFlag(4)) {
			this.sleep(false);
		}
	}

	/**
	 * Each call makes a fresh roll, unlike passes. A chance of 0 or less never passes.
	 */
	private static boolean rollChance(final int chance) {
		if (RandomUtil.randomBetween(0, 100) < chance) {
			return true;
		}
		return false;
	}

	/**
	 * Wakes a dormant actor by entranceMode: 1 on sight, 2 when the hero touches the spawn box (template
	 * box if id is -1), 3 on sight with the flyer animation, 4 at once, 5 on sight. Returns true
	 * only when mode 1 wakes it.
	 */
	private boolean tryWake() {
		final Hunter aiAttributes4 = this;
		switch (aiAttributes4.entranceMode) {
			case 1:
				if (aiAttributes4.canSee(GameCanvas.hero)) {
					aiAttributes4.addFlags(-2147483640);
					aiAttributes4.active = true;
					aiAttributes4.setAction(15, false);
					aiAttributes4.animation.clearFlag(15);
					aiAttributes4.setAnimation(transitionTable[15][0]);
					if (!aiAttributes4.isBehind(GameCanvas.hero)) {
						aiAttributes4.turnToward(GameCanvas.hero);
					}
					aiAttributes4.counters[1] = 1;
					return true;
				}
				break;
			case 2: {
				GameCanvas.hero.computeBox(1, boxB);
				boolean overlaps;
				// An actor with id -1 tests against its parent's stored box.
				if (aiAttributes4.actorId == -1) {
					overlaps = RandomUtil.boxesOverlap(boxB, Actor.loadBoundingBox(
							aiAttributes4.parentId, boxA));
				} else {
					overlaps = RandomUtil.boxesOverlap(boxB, Actor.loadBoundingBox(
							aiAttributes4.actorId, boxA));
				}

				if (overlaps) {
					aiAttributes4.counters[1] = 1;
					aiAttributes4.addFlags(-2147483640);
					aiAttributes4.active = true;
					aiAttributes4.setAction(15, false);
					aiAttributes4.setAnimation(transitionTable[15][1]);
				}
				break;
			}
			case 3:
				if (aiAttributes4.canSee(GameCanvas.hero)) {
					if (!aiAttributes4.isBehind(GameCanvas.hero)) {
						aiAttributes4.turnToward(GameCanvas.hero);
					}
					aiAttributes4.counters[1] = 1;
					aiAttributes4.active = true;
					aiAttributes4.addFlags(-2147483640);
					aiAttributes4.setAction(15, false);
					aiAttributes4.setAnimation(transitionTable2[15][0]);
				}
				break;
			case 4:
				if (!aiAttributes4.isBehind(GameCanvas.hero)) {
					aiAttributes4.turnToward(GameCanvas.hero);
				}
				aiAttributes4.setAction(15, false);
				aiAttributes4.addFlags(-2147483640);
				aiAttributes4.active = true;
				break;
			case 5:
				if (aiAttributes4.canSee(GameCanvas.hero)) {
					if (!aiAttributes4.isBehind(GameCanvas.hero)) {
						aiAttributes4.turnToward(GameCanvas.hero);
					}
					aiAttributes4.setAction(15, false);
					aiAttributes4.addFlags(-2147483640);
					aiAttributes4.active = true;
				}
				break;
			default:
				break;
		}

		return false;
	}

	/**
	 * Compares a roll already made. Testing one roll against several limits makes the lowest limit
	 * above the roll win.
	 */
	private static boolean passes(final int value, final int limit) {
		if (value < limit) {
			return true;
		}
		return false;
	}

	/**
	 * Returns false when the tile under the actor's position, in 16-unit tiles, is solid, or when
	 * the two collision tests shown here fail. Callers turn around when it returns true.
	 */
	private boolean isPathClear() {
		int tile = GameCanvas.spriteRenderer.map.tileAt((posX >> 8) / 16, (posY >> 8) / 16);
		if (!touchesCeiling && hitLeftEdge || Actor.isSolidTile(tile)) {
			return false;
		}
		return true;
	}

	/**
	 * Mode 0 uses speedA and mode 1 speedB as the reach, with no minimum distance. Mode 2 uses
	 * speedC, and mode 3 lungeRange, as the reach with speedA as the minimum.
	 */
	private void setAttackReach(final int mode) {
		if (mode == 0) {
			moveSpeedRange = speedA;
			speedD = 0;
			return;
		} else if (mode == 1) {
			moveSpeedRange = speedB;
			speedD = 0;
			return;
		} else if (mode == 2) {
			moveSpeedRange = speedC;
			speedD = speedA;
			return;
		} else if (mode == 3) {
			moveSpeedRange = lungeRange;
			speedD = speedA;
		}
	}

	// succeeds at most once per recovery, with fleeChance percent
	private boolean rollOnce() {
		if (ready) {
			ready = false;
			if (RandomUtil.randomBetween(0, 100) < fleeChance) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Consumes the flag that marks a hit. With wantsAttack set it counters (action 7) with a
	 * sound. Otherwise it flinches, stops the looping sound, wakes the actor and spawns template
	 * 34 effects. In both cases it clears the end flag and turns to face the hero.
	 */
	private void handleHit() {
		if (this.hasFlag(1074790400)) {
			// While the hero is in action 13, a hit cancels the stun and the counter.
			if (GameCanvas.hero.action == 13) {
				this.stunTimer = 0;
				this.wantsAttack = false;
			}

			if (this.wantsAttack) {
				this.wantsAttack = false;
				this.setAction(7, true);
				if (MusicPlayer.soundOn) {
					MusicPlayer.play(3, 1);
				}
			} else {
				ActorAudio.stopLoop();
				this.setAction(5);
				this.active = true;
				int effectX = posX >> 8;
				// The effect appears at the actor's x and halfway between the top and bottom cells
				// of its sprite; its variant (1 or 0) follows the first or second flinch
				// animation.
				int effectY = (this.posY >> 8) + (this.animation.cells[1] + this.animation.cells[3]) / 2;
				if (this.animId == transitionTable[5][0]) {
					app.actor.Actor.allocActor(34);
					app.actor.Actor.spawnActor(app.actor.Actor.lastAllocIndex, 1, effectX, effectY, this.facing());
				} else if (this.animId == transitionTable[5][1]) {
					app.actor.Actor.allocActor(34);
					app.actor.Actor.spawnActor(app.actor.Actor.lastAllocIndex, 0, effectX, effectY, this.facing());
				}
			}
			this.removeFlags(1074790400);
			this.animation.clearFlag(4);
			this.animation.setFlag(8);
			if (!this.isBehind(GameCanvas.hero)) {
				this.flipHorizontal();
			}
		}
	}

	/**
	 * Checks, in this order, facing when mustFace is set, a vertical gap under 47 units, line of
	 * sight from the sprite top to two hero heights, and horizontal distance within range. Modes
	 * other than 2 need all four; mode 2 skips the second and third.
	 */
	private boolean canReach(final int range, final boolean mustFace) {
		Actor hero = GameCanvas.hero;
		int selfX = posX >> 8;
		int selfY = posY >> 8;
		int heroX = hero.posX >> 8;
		int heroY = hero.posY >> 8;
		// The hero's side must match the flag tested here; a mismatch fails before any distance is
		// measured.
		if (mustFace && selfX > heroX != hasFlag(-2147483647)) {
			return false;
		}
		if (moveMode != 2 && Math.abs(heroY - selfY) >= 47) {
			return false;
		}
		// The line is clear if either hero point, at the heights from its properties 3 or 1, can
		// be seen.
		int eyeY = selfY + animation.cells[1];
		if (moveMode != 2 && !RandomUtil.lineClear(selfX, eyeY, heroX, heroY + hero.getProperty(3))
				&& !RandomUtil.lineClear(selfX, eyeY, heroX, heroY + hero.getProperty(1))) {
			return false;
		}
		if (Math.abs(selfX - heroX) <= range) {
			return true;
		}
		return false;
	}

	/**
	 * Sets the action through Actor.setAction and, when asked, starts that action's first
	 * animation from transitionTable. Action 3 takes its animation from moveMode and action 124
	 * uses animation 27.
	 */
	private boolean setAction(final int newAction, final boolean withAnimation) {
		super.setAction(newAction);
		if (withAnimation) {
			// Actions without a case here, such as 5, 6 and 15, keep whatever animation is
			// playing.
			switch (action) {
				case 0:
					setAnimation(transitionTable[0][0]);
					break;
				case 1:
					setAnimation(transitionTable[1][0]);
					break;
				case 2:
					setAnimation(transitionTable[2][0]);
					break;
				case 3:
					if (moveMode == 0) {
						setAnimation(transitionTable[3][0]);
					} else if (moveMode == 1) {
						setAnimation(transitionTable[3][1]);
					} else if (moveMode == 2) {
						setAnimation(transitionTable[3][2]);
					} else if (moveMode == 3) {
						setAnimation(transitionTable[3][3]);
					}
					break;
				case 4:
					setAnimation(transitionTable[4][0]);
					break;
				case 7:
					setAnimation(transitionTable[7][0]);
					break;
				case 8:
					setAnimation(transitionTable[8][0]);
					break;
				case 9:
					setAnimation(transitionTable[9][0]);
					break;
				case 10:
					setAnimation(transitionTable[10][0]);
					break;
				case 11:
					setAnimation(transitionTable[11][0]);
					break;
				case 16:
					setAnimation(transitionTable[16][0]);
					break;
				case 17:
					setAnimation(transitionTable[17][0]);
					break;
				case 124:
					setAnimation(27);
					break;
				default:
					break;
			}
		}

		return true;
	}

	/**
	 * Flyer counterpart of pickNextAction: one roll picks shooting, hovering, moving beside the
	 * hero, diving or a random drift, in that order. If every chance fails, nothing changes.
	 */
	private void pickNewTarget() {
		int roll = RandomUtil.randomBetween(0, 100);
		// One roll is tested against each chance in turn, as in pickNextAction.
		int choice = passes(roll, idleChance) ? 13
				: passes(roll, dodgeChance) ? 0 : passes(roll, pounceChance) ? 1 : passes(roll, biteChance) ? 2 : passes(roll, jumpChance) ? 9 : -1;
		switch (choice) {
			case 0:
				if (!isBehind(GameCanvas.hero)) {
					flipHorizontal();
				}
				setFlyAction(0, true);
				return;
			case 1: {
				if (!isBehind(GameCanvas.hero)) {
					flipHorizontal();
				}
				int previousX = this.targetPx;
				int previousY = this.targetPy;
				randomRoll = RandomUtil.randomBetween(0, 100);
				if (passes(randomRoll, 50)) {
					this.targetPx = GameCanvas.hero.posX - offsetX;
				} else {
					this.targetPx = GameCanvas.hero.posX + offsetX;
				}
				this.targetPy = GameCanvas.hero.posY - offsetY;
				// If the new point equals the old one, it rolls again, so a repeated move is never
				// chosen.
				if (previousX == this.targetPx && this.targetPy == previousY) {
					pickNewTarget();
					return;
				}
				setFlyAction(1, true);
				return;
			}
			case 2:
				if (posX >= GameCanvas.hero.posX) {
					this.targetPx = GameCanvas.hero.posX + farOffsetX;
				} else {
					this.targetPx = GameCanvas.hero.posX - farOffsetX;
				}
				this.targetPy = GameCanvas.hero.posY - farOffsetY;
				setFlyAction(2, true);
				return;
			case 9: {
				int dirX = RandomUtil.randomBetween(0, 100) < 50 ? -1 : 1;
				int dirY = RandomUtil.randomBetween(0, 100) < 50 ? -1 : 1;
				// The drift target is 20 units away on each axis, in a random diagonal direction.
				this.targetPx = posX + dirX * 5120;
				this.targetPy = posY + dirY * 5120;
				setFlyAction(9, true);
				break;
			}
			case 13:
				setFlyAction(13, true);
				return;
			default:
				break;
		}
	}

	/**
	 * Sets the action and always starts its animation from transitionTable2; withAnimation is not
	 * read.
	 */
	private boolean setFlyAction(final int newAction, final boolean withAnimation) {
		super.setAction(newAction);
		switch (action) {
			case 0:
				setAnimation(transitionTable2[0][0]);
				break;
			case 1:
				setAnimation(transitionTable2[1][0]);
				break;
			case 2:
				setAnimation(transitionTable2[2][0]);
				break;
			case 3:
				setAnimation(transitionTable2[3][0]);
				break;
			case 4:
				setAnimation(transitionTable2[4][0]);
				break;
			case 5:
				setAnimation(transitionTable2[5][0]);
				break;
			case 7:
				setAnimation(transitionTable2[7][0]);
				break;
			case 8:
				setAnimation(transitionTable2[8][0]);
				break;
			case 9:
				setAnimation(transitionTable2[9][0]);
				break;
			case 10:
				setAnimation(transitionTable2[10][0]);
				break;
			case 11:
				setAnimation(transitionTable2[11][0]);
				break;
			case 12:
				setAnimation(transitionTable2[12][0]);
				break;
			case 13:
				// Shooting starts with transitionTable2[3][2], which the action 13 code in kind 53
				// checks first.
				setAnimation(transitionTable2[3][2]);
				break;
			default:
				break;
		}
		return true;
	}

	/**
	 * Offsets for kind 57: about 70 units to the side and 110 above the hero's feet, each moved by
	 * a roll between -20 and 20.
	 */
	private void randomizeOffsets() {
		this.counters[2] = 70 + RandomUtil.randomBetween(-20, 20);
		this.counters[3] = 110 + RandomUtil.randomBetween(-20, 20);
	}

	/**
	 * Velocity is updated before position, so an acceleration change takes effect on the same
	 * frame.
	 */
	private void moveStep() {
		this.velX += this.accX;
		this.velY += this.accY;
		this.posX += this.velX;
		this.posY += this.velY;
	}
}
