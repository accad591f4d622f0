/**
 * A unit driven once per tick by updateState. Positions are fixed point with 8 fraction bits, so
 * 5120 is 20 pixels, and a speed moves speed * Game.frameTime >> 10 per tick.
 */
final class Sprite implements ScreenLayout, GameConstants, Updatable {

	int facing;
    int health;
    int state;
    Sprite next;
    private Sprite parent;
    private Sprite parent2;
    boolean dead;
    boolean hidden;
    int airTime;
    private int verticalSpeed;
    int type;
    int posX;
    int posY;
    private int width;
    int drawX;
    int drawY;
    private static Sprite lastSpawned;
    int[] stats;
    int[] bounds;

    private int[] hitBox;
    public LookupTables sprite;
    int comboCount;
    static int bonus;
    private static boolean visited[];
    private static boolean flags3[];
    private static int costs[];
    int flags2;
    private static Sprite allUnits[] = new Sprite[300];
    private static int enemyCount = 0;
    private static Sprite cachedUnit = null;
    static boolean dead2;
    private static int attackIds[];
    static Sprite bossHero;
    private static boolean engaged;
    static int screenHeight;
    static int frameStep;
    private static int comboCount3;
    static boolean dirty;
    private static boolean hasKey;
    private static Sprite alertTarget;
    Sprite partner;
    private static int cameraMaxX;
    private int clipLeft;
    private int clipTop;
    private int clipRight;
    private int clipBottom;
    private boolean dead3;
    private int attackWindup;
    private int attackCooldown;
    private int evadeTimer;
    private int escapeTimer;
    private int animSpeed;
    private int cooldown3;

	// Picks the next behaviour mode from the unit's template chances.
	private void chooseAction() {
		if (airTime > 0) {
			setState2(35);
			return;
		}
		// Template stats[0] and stats[1] are stacked percentage bands. With 30 and 40, a roll
		// under 30 picks mode 0, 30 to 69 picks mode 1, and any higher roll keeps the current mode
		// with the strike cooldown.
		Sprite template = getTemplate(stats[15], 3);
		int strikeCooldown = getTemplate(stats[16], 3).stats[4];
		int roll = Game.randomInt(0, 100);
		int approachChance = template.stats[0];
		int chaseChance = template.stats[1] + approachChance;
		if (roll < approachChance) {
			stats[12] = 0;
			cooldown3 = 3000;
		} else if (roll < chaseChance) {
			stats[12] = 1;
			cooldown3 = 3000;
		} else {
			cooldown3 = strikeCooldown;
		}
		if (isInAttackRange()) {
			chooseStrike();
			return;
		}
		setState2(1);
	}

	// Picks an attack for the current behaviour mode, or falls back to choosing a new action.
	private void chooseStrike() {
		if (airTime > 0) {
			setState2(35);
			return;
		}
		if (health <= 0) {
			health = 1;
		}
		int roll = Game.randomInt(0, 100);
		Sprite template = getTemplate(stats[15], 3);
		cooldown3 = getTemplate(stats[16], 3).stats[4];
		switch (stats[12]) {
			case 0: {
				// Mode 0: under stats[2] starts combo step 0, at or above stats[2]+stats[7] idles,
				// and the band between re-picks.
				int threshold = 0 + template.stats[2];
				if (roll < threshold) {
					stats[17] = 0;
					setState2(5);
					return;
				}
				if (roll >= threshold + template.stats[7]) {
					setState2(0);
					return;
				}
				break;
			}
			case 1: {
				int threshold = 0 + template.stats[4];
				if (roll < threshold) {
					setState2(28);
					return;
				}
				int nextThreshold = threshold + template.stats[5];
				if (roll < nextThreshold) {
					setState2(98);
					return;
				}
				if (roll >= nextThreshold + template.stats[7]) {
					setState2(0);
					return;
				}
				break;
			}
			case 2: {
				int threshold = 0 + template.stats[6];
				if (roll < threshold) {
					setState2(28);
					return;
				}
				if (roll >= threshold + template.stats[7]) {
					setState2(0);
					return;
				}
				break;
			}
			default:
				break;
		}
		chooseAction();
	}

	private void chasePlayer() {
		// stats[9] is a wait counter. The tick that brings it to zero still runs the rest of the
		// method.
		if (stats[9] > 0) {
			stats[9]--;
			if (stats[9] > 0) {
				return;
			}
		}
		if (state != 28 && state != 98) {
			// Horizontal slack is stats[7] plus 20 pixels, with a 12 pixel margin kept from the
			// screen edges. The vertical slack is 5888, or 23 pixels.
			if (posX - Game.player.posX > stats[7] + 5120 && posX > Game.player.posX
					|| posX + Game.camera.posX + 3072 > Game.screenWidth << 8) {
				setStance(2);
				chaseTarget();
			} else if (Game.player.posX - posX > stats[7] + 5120 && posX < Game.player.posX
					|| posX + Game.camera.posX - 3072 < 0) {
				setStance(3);
				chaseTarget();
			} else if (posY - Game.player.posY > 5888) {
				setStance(0);
				chaseTarget();
			} else if (Game.player.posY - posY > 5888) {
				setStance(1);
				chaseTarget();
			} else {
				if (posX > Game.player.posX) {
					setStance(2);
				} else {
					setStance(3);
				}
				startIdle();
			}
			if (isStanding()) {
				setState2(8);
			}
		} else if (partner != null && posX < Game.player.posX && Game.player.posX - 20480 < Game.camera.posX) {
			setStance(3);
			moveToPosition();
		} else if (partner != null && posX > Game.player.posX
				&& Game.player.posX + 20480 > Game.camera.posX + (Game.screenWidth << 8)) {
			setStance(2);
			moveToPosition();
		} else if (partner == null && posX < Game.player.posX && Game.player.posX - 20480 < Game.camera.posX) {
			stats[12] = 0;
			cooldown3 = 3000;
			chooseStrike();
		} else if (partner == null && posX > Game.player.posX
				&& Game.player.posX + 20480 > Game.camera.posX + (Game.screenWidth << 8)) {
			stats[12] = 0;
			cooldown3 = 3000;
			chooseStrike();
		} else if (posX > Game.player.posX && posX - Game.player.posX < 20480
				|| posX <= Game.player.posX && Game.player.posX - posX > 30720 || posX < Game.camera.posX) {
			setStance(3);
			moveToPosition();
		} else if (posX < Game.player.posX && Game.player.posX - posX < 20480
				|| posX >= Game.player.posX && posX - Game.player.posX > 30720
				|| posX > Game.camera.posX + (Game.screenWidth << 8)) {
			setStance(2);
			moveToPosition();
		} else if (state == 98 && posY - Game.player.posY > 2560 || partner != null && posY - Game.player.posY > 2048) {
			setStance(0);
			moveToPosition();
		} else if (state == 98 && Game.player.posY - posY > 2560 || partner != null && Game.player.posY - posY > 2048) {
			setStance(1);
			moveToPosition();
		} else {
			if (posX > Game.player.posX) {
				setStance(2);
			} else {
				setStance(3);
			}
			switch (state) {
				case 28:
					setState2(8);
					break;
				case 98:
					setState2(99);
					break;
				default:
					break;
			}
		}
		// Only one live type-6 unit may be in state 6 at a time. The others idle and wait stats[5]
		// ticks.
		if (isStanding()) {
			for (int k = 0; k < enemyCount; k++) {
				Sprite other;
				if ((other = allUnits[k]).type == 6 && other != this && !other.dead && other.state == 6) {
					startIdle();
					stats[9] = stats[5];
					return;
				}
			}
			setState2(6);
			dead3 = true;
			// Combo step stats[17] values 0, 1 and 2 select animations 17, 19 and 187.
			switch (stats[17]) {
				case 0:
					playAnimation(17);
					return;
				case 1:
					playAnimation(19);
					return;
				case 2:
					playAnimation(187);
					break;
				default:
					break;
			}
		}
	}

	private void patrol() {
		if (stats[9] > 0) {
			stats[9]--;
			if (stats[9] > 0) {
				return;
			}
		}
		int hasTarget = -1;
		int targetDirection = -1;
		// hasTarget and targetDirection hold stance codes: 2 or 3 on X, 0 or 1 on Y, and -1 for no
		// move.
		if (posX + stats[6] >= Game.player.posX && drawX <= Game.screenWidth - 20) {
			if (posX - stats[6] > Game.player.posX || drawX < 20) {
				hasTarget = 2;
			}
		} else {
			hasTarget = 3;
		}
		// The aim point is 8 pixels (2048) above the player, inside a 7 pixel (1792) band.
		if (posY - (Game.player.posY - 2048) >= 1792) {
			targetDirection = 0;
		} else if (Game.player.posY - 2048 - posY >= 1792) {
			targetDirection = 1;
		}
		if (posX < Game.player.posX) {
			setStance(3);
		} else {
			setStance(2);
		}
		// Each axis is probed one tick ahead, and a blocked axis is dropped.
		if (hasTarget == 3) {
			if (!canMoveTo(posX + (stats[18] * Game.frameTime >> 10), posY, false)) {
				hasTarget = -1;
			}
		} else if (hasTarget == 2 && !canMoveTo(posX - (stats[18] * Game.frameTime >> 10), posY, false)) {
			hasTarget = -1;
		}
		if (targetDirection == 0) {
			if (!canMoveTo(posX, posY - (stats[18] * Game.frameTime >> 10), false)) {
				targetDirection = -1;
			}
		} else if (targetDirection == 1 && !canMoveTo(posX, posY + (stats[18] * Game.frameTime >> 10), false)) {
			targetDirection = -1;
		}
		if (hasTarget == -1 && targetDirection == -1) {
			// Bit 0 of flags2 marks that no axis can advance. Only then may patrol start the state
			// 6 attack.
			flags2 |= 1;
			startIdle();
		} else {
			flags2 &= -2;
			// Steps 1 and 2 of the combo are not resumed while repositioning.
			if (stats[17] == 1 || stats[17] == 2) {
				stats[17] = -1;
				chooseAction();
				return;
			}
			int targetZ;
			// When both axes are free, one roll in three picks X.
			if ((targetZ = Game.randomInt(0, 2)) == 1) {
				if (hasTarget == -1) {
					setStance(targetDirection);
				} else {
					setStance(hasTarget);
				}
			} else if (targetDirection != -1) {
				setStance(targetDirection);
			} else {
				setStance(hasTarget);
			}
			chaseTarget();
		}
		if (isStanding() && (flags2 & 1) != 0) {
			Sprite sprite;
			for (int k = 0; k < enemyCount; k++) {
				if ((sprite = allUnits[k]).type == 6 && sprite != this && !sprite.dead && sprite.state == 6) {
					startIdle();
					stats[9] = stats[5];
					return;
				}
			}
			setState2(6);
			dead3 = true;
			switch (stats[17]) {
				case 0:
					playAnimation(17);
					return;
				case 1:
					playAnimation(19);
					return;
				case 2:
					playAnimation(187);
					return;
			}
		}
	}

	private static int directionOf(int code) {
		switch (code) {
			case 2:
			case 1:
			case 0:
			case 19:
			case 20:
				return 1;
			default:
				return -1;
		}
	}

	/**
	 * The start position is tested before moving. A unit that begins in a blocked spot skips the
	 * slide-back below instead of being pinned there.
	 */
	private void updateState() {
		dead3 = false;
		if (clipRight > 0) {
			clipRight -= Game.frameTime;
		}
		int currX = posX;
		int currY = posY;
		boolean inRange = true;
		if (!canMoveTo(currX, currY, false)) {
			inRange = false;
		}
		boolean animDone = sprite.advance();
		posX += attackWindup * Game.frameTime >> 10;
		posY += attackCooldown * Game.frameTime >> 10;

		evadeTimer = 0;
		// cooldown3 stops counting down when stats[16] is 89. Once it expires, the movement states
		// 0, 1, 5 and 28 re-choose an action.
		if (cooldown3 <= 0) {
			switch (state) {
				case 0:
				case 1:
				case 5:
				case 28:
					chooseAction();
					break;
				default:
					// Flag value 4 is a one-shot: it is cleared here and hides animDone for this
					// tick.
					if ((flags2 & 4) != 0) {
						flags2 &= -5;
						switch (state) {
							case 32:
								dead3 = true;
								setState2(0);
								chooseAction();
								break;
						}
						animDone = false;
					}
					break;
			}
		} else if (stats[16] != 89) {
			cooldown3 -= Game.frameTime;
		}
		// Slides along walls. X reverts if blocked, with a 2 pixel (512) step down when not moving
		// vertically, and then Y reverts on its own.
		if (inRange && state != 3 && state != 61 && state != 62 && Game.boundaryMode != -1 && posX > Game.minX
				&& posX < Game.maxX && !canMoveTo(posX, posY, false)) {
			if (!canMoveTo(posX, currY, false)) {
				if (attackCooldown == 0 && canMoveTo(currX, posY + 512, false)) {
					posY += 512;
				}
				posX = currX;
			}
			if (!canMoveTo(currX, posY, false)) {
				posY = currY;
			}
			if (posX == currX && drawY == currY && stats[12] != stats[12]) {
				stats[12] = 0;
				chooseStrike();
				cooldown3 = 3000;
			}
		}
		switch (state) {
			case 0:
				if (health < 0) {
					dead3 = true;
					claimBattlezone();
					setState2(4);
				}
				if (airTime > 0) {
					setState2(35);
				}
				break;
			case 21:
				// State 21 falls through into state 3. A unit still in state 21 moves to state 4
				// on this tick.
				animDone = clampToBounds(animDone);
			case 3:
				int stateFlag;
				switch (sprite.animId) {
					case 52:
					case 53:
					case 54:
					case 55:
					case 56:
					case 57:
					case 58:
					case 59:
					case 83:
					case 84:
					case 85:
					case 86:
					case 102:
					case 103:
					case 132:
					case 133:
					case 140:
					case 141:
						stateFlag = 0;
						break;
					default:
						stateFlag = 1;
						break;
				}
				// Any animation outside the dying list is swapped for 56, so the death sequence
				// always finishes.
				if (stateFlag != 0) {
					new StringBuffer().append("DYING ENEMY NOT IN VALID DYING ANIMATION!!! ").append(sprite.animId);
					evadeTimer = 0;
					dead3 = true;
					playAnimation(56);
				}
				if (sprite.animId == 132 || sprite.animId == 133) {
					evadeTimer = 0;
				} else if ((flags2 & 0x20) != 0) {
					evadeTimer = 0 * (facing != 1 ? 1 : -1);
				} else if (sprite.frame < 7) {
					evadeTimer = clipBottom;
				}
				if (animDone || state == 21) {
					claimBattlezone();
					setState2(4);
				}
				break;
			case 4:
				if (animDone && clipTop <= 0) {
					if (0L <= 0L) {
						comboCount3 += 10;
					}
					if ((long) comboCount3 >= 0L) {
						comboCount3 = 0;
					}
					if (this == alertTarget) {
						alertTarget = null;
					}
					// A type of -1 takes the unit out of every type-6 scan.
					type = -1;
				}
				clipTop -= Game.frameTime;
				break;
			case 35:
				if (airTime <= 0) {
					dead3 = true;
					if (health > 0) {
						setState2(38);
						cooldown3 = 100;
					} else {
						playAnimation(102);
						setState2(3);
					}
				}
				break;
			case 1:
				clampToBounds(false);
				if (!isInAttackRange()) {
					int stance1 = facing;
					// A 5 pixel (1280) dead zone keeps the facing from flipping every tick.
					// stance2 sets the travel direction apart from the facing.
					if (posX < Game.player.posX - 1280) {
						stance1 = 3;
					} else if (posX > Game.player.posX + 1280) {
						stance1 = 2;
					}
					int stance2;
					switch (stats[12]) {
						case 0:
							stance2 = stance1;
							break;
						case 1:
							stance2 = posX > Game.player.posX && posX - Game.player.posX < 20480
									|| posX <= Game.player.posX && Game.player.posX - posX > 30720
									|| posX < Game.camera.posX ? 3 : 2;
							break;
						case 2:
							if (posX < Game.player.posX) {
								stance2 = Game.player.posX - 23040 + Game.camera.posX >= 0 && Game.player.posX - posX <= 150 << 8 ? 2 : 3;
							} else {
								stance2 = Game.player.posX + 23040 + Game.camera.posX <= Game.screenWidth && posX - Game.player.posX <= 150 << 8 ? 3 : 2;
							}
							break;
						default:
							stance1 = 0;
							stance2 = 0;
							break;
					}
					setStance(stance1);
					setFrame(5, -1);
					if (stance2 == 2) {
						attackWindup = -stats[18];
					} else {
						attackWindup = stats[18];
					}
					if (posY - Game.player.posY >= 1792) {
						attackCooldown = -stats[18];
					} else if (Game.player.posY - posY >= 1792) {
						attackCooldown = stats[18];
					} else {
						attackCooldown = 0;
					}
				} else {
					chooseStrike();
				}
				break;
			case 6:
				// Gives up the attack beyond 60 pixels (15360) or when the cooldown runs out.
				if (approxDistance(posX, posY, Game.player.posX, Game.player.posY) > 15360 || cooldown3 <= 0 || sprite.animId == 1 || sprite.animId == 2) {
					cooldown3 = 0;
					setState2(0);
				}
				boolean doNext = clampToBounds(animDone);
				if (0 != sprite.frame) {
					int[] attackBox = computeHitBox(posX >> 8, posY >> 8, 2);
					int[] playerBox = Game.player.computeHitBox(Game.player.posX >> 8, Game.player.posY >> 8, 0);
					if (rectsOverlap(attackBox, playerBox) && isNearPlayerX()) {
						// The third combo step deals double damage and passes true.
						applyHit(stats[4] * (stats[17] == 2 ? 2 : 1), 20 * (facing == 1 ? 1 : -1), stats[17] == 2);
					}
				}
				// Advances the combo 0, then 1, then 2, then ends it. Each step then waits
				// stats[5] ticks.
				if (doNext) {
					switch (stats[17]) {
						case 0:
							stats[17] = 1;
							setState2(5);
							break;
						case 1:
							stats[17] = 2;
							setState2(5);
							break;
						case 2:
							stats[17] = -1;
							setState2(0);
							chooseAction();
							break;
					}
					startIdle();
					stats[9] = stats[5];
				}
				break;
			case 9:
				int[] hitBox = computeHitBox(posX >> 8, posY >> 8, 0);
				for (int distanceToHero = 0; distanceToHero < enemyCount; ++distanceToHero) {
					Sprite enemy;
					// Only other live, visible type-6 units outside states 2, 3, 4, 9 and 10, and
					// within 23 pixels vertically, take the 10 damage.
					if ((enemy = allUnits[distanceToHero]).type == 6 && enemy != this && !enemy.dead && !enemy.hidden && (enemy.state != 9 && enemy.state != 3 && enemy.state != 4 && enemy.state != 2 && enemy.state != 10)) {
						int delta;
						if ((delta = posY - enemy.posY) < 0) {
							delta = -delta;
						}
						if (delta < 5888) {
							int[] enemyHitBox = enemy.computeHitBox(enemy.posX >> 8, enemy.posY >> 8, 0);
							if (rectsOverlap(hitBox, enemyHitBox)) {
								int minionPower = 10;
								enemy.applyDamage(minionPower, 54, 0);
							}
						}
					}
				}
				animSpeed += Game.frameTime;
				// 6000 units of frameTime caps the state even if the animation never ends.
				if (animDone || animSpeed > 6000) {
					animSpeed = 0;
					setState2(10);
				} else if (sprite.frame < 7) {
					evadeTimer = 0 * (facing == 1 ? -1 : 1);
				}

				break;
			case 10:
				if (animDone) {
					chooseAction();
					startIdle();
				} else if (sprite.frame >= 5 && sprite.frame <= 7) {
					evadeTimer = 175 * (facing == 1 ? 1 : -1);
				}
				break;
			case 2:
				doNext = clampToBounds(animDone);
				animSpeed += Game.frameTime;
				if (doNext || animSpeed > 6000) {
					animSpeed = 0;
					if (airTime > 0) {
						setState2(35);
					} else {
						setState2(0);
						cooldown3 = 100;
					}
				} else {
					if (isStanding()) {
						chooseAction();
					}
					evadeTimer = cameraMaxX;
				}
				break;
			case 8:
				if (0 != sprite.frame && sprite.frame >= 2 &&
						escapeTimer < sprite.frame && sprite.frame % 2 == 0) {
					escapeTimer = sprite.frame;
					spawnMinion(120, 0);
				}
				if (animDone) {
					startIdle();
					chooseAction();
					stats[9] = stats[5];
				}

				break;
			case 5:
				clampToBounds(false);
				patrol();
				break;
			case 28:
				clampToBounds(false);
				chasePlayer();
				break;
			case 98:
				clampToBounds(false);
				chasePlayer();
				break;
			case 32:
				clampToBounds(animDone);
				break;
			case 71:
				evadeTimer = cameraMaxX;
				if (animDone) {
					chooseAction();
				}
				if (sprite.animId != 66 && sprite.animId != 67) {
					chooseAction();
				}
				break;
			default:
				break;

			case 99:
				if (posX < Game.player.posX) {
					// Within 40 pixels (10240) the unit jumps. Beyond that it runs at twice
					// stats[18].
					if (Game.player.posX - posX < 10240) {
						new StringBuffer().append("Jump Kicking! ").append(Game.player.posX - posX >> 8);
						resetTimers();
						setState2(100);
					} else {
						new StringBuffer().append("run to Kicking!").append(Game.player.posX - posX >> 8);
						attackWindup = stats[18] * 200 / 100;
					}
				} else if (posX - Game.player.posX < 10240) {
					resetTimers();
					setState2(100);
				} else {
					attackWindup = -(stats[18] * 200 / 100);
				}
				break;
			case 100:
				if (0 != sprite.frame && rectsOverlap(computeHitBox(posX >> 8, posY >> 8, 2)
						, Game.player.computeHitBox(Game.player.posX >> 8, Game.player.posY >> 8, 0)) && isNearPlayerX()) {
					applyHit(stats[4] << 1, 20 * (facing == 1 ? 1 : -1), true);
				}
				if (animDone) {
					chooseAction();
				}
				break;
			case 73:
				switch (clipLeft) {
					case 2:
						if (facing == 1) {
							attackWindup = stats[18] * 200 / 100;
							if (posX > Game.camera.posX + hurtLimit) {
								setState2(74);
							}
						} else {
							attackWindup = -(stats[18] * 200 / 100);
							if (posX < Game.camera.posX + (Game.screenWidth << 8) - hurtLimit) {
								setState2(74);
							}
						}
						break;
				}
				break;
			case 74:
				if (facing == 1) {
					attackWindup = stats[18];
				} else {
					attackWindup = -stats[18];
				}
				if (animDone) {
					switch (clipLeft) {
						case 2:
							setState2(0);
							cooldown3 = 0;
							break;
					}
				}
				break;
			case 38:
				if (animDone) {
					dead3 = true;
					setState2(0);
				}
				break;

			case 36:
				animSpeed += Game.frameTime;
				if (animDone || animSpeed > 6000) {
					animSpeed = 0;
					setState2(10);
				} else
					evadeTimer = cameraMaxX;
				break;

			case 61:
				attackWindup = 0 * (facing == 1 ? 1 : -1);
				if (animDone) {
					setState2(0);
				}
				break;
			case 62:
				attackCooldown = 0;
				if (animDone) {
					setState2(0);
				}
				break;

			case 131:
				posY = parent2.bounds[1];
				if (animDone) {
					setState2(133);
				}
				break;
			case 132:
				// Carried height drains by the parent's airTime split over the animation frames.
				// It is held at 1 until the animation ends, then the unit lands 10 pixels (2560)
				// below the grandparent.
				airTime -= parent2.airTime / sprite.frameCount();
				if (airTime <= 0) {
					airTime = 1;
				}
				if (animDone) {
					airTime = 0;
					posY = 2560 + parent2.parent2.posY;
					parent2 = null;
					setState2(0);
					width = 10;
				}
				break;
			case 133:
				// Drops 2 pixels a tick, not scaled by frameTime.
				posY += 512;
				width = 11;
				if (posY >= parent2.bounds[3]) {
					setState2(132);
				}
				break;
		}
		int prevX = posX;
		int prevY = posY;
		// evadeTimer is in pixels per 1024 of frameTime. The step reverts on both axes when the
		// target spot is blocked.
		posX += (evadeTimer << 8) * Game.frameTime >> 10;
		posY += 0 * Game.frameTime >> 10;
		if (!canMoveTo(posX, posY, true)) {
			posX = prevX;
			posY = prevY;
		}
		// Gravity: integrate height while not carried by another unit.
		if (parent2 == null) {
			airTime += (verticalSpeed << 4) * Game.frameTime >> 10;
			if (airTime > 0) {
				verticalSpeed -= (stepLarge << 4) * Game.frameTime >> 10;
			} else {
				verticalSpeed = 0;
				airTime = 0;
			}
		}
	}

}
