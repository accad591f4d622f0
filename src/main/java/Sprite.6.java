/**
 * A single game object.
 */
final class Sprite implements ScreenLayout, GameConstants, Updatable {

	int facing = 0;

	int health;
	int state;
	Sprite next;
	private Sprite parent;
	int serial;
	boolean dead = false;
	boolean hidden = false;
	int airTime = 0;
	int type;
	int posX, posY;

	private static Sprite lastSpawned;

	int flags;

	int[] stats;

	int[] bounds;

	private int[] hitBox;

	public LookupTables sprite;

	int comboCount = 0;
	static int bonus;

	private static int[] dirDx = {0, 0, -1, 1};
	private static int[] dirDy = {-1, 1, 0, 0};

	static SpriteFrame[] frames = null;
	static Sprite[] activeList = new Sprite[6];
	private static Sprite[] allUnits = new Sprite[300];
	private static int enemyCount = 0;					// number of entries in allUnits

	private static int cooldown = -1;

	// Why the last move was refused: 0 in the air, 1 at the level bound, 2 blocked by the sprite whose serial is in scrollY
	private static int scrollX, scrollY;
	private static int bonusTime = 0;

	private static int bonusScore;
	private static int newDir;
	private static int musicVolume;
	private static int throwDir;
	private static int comboCount4;
	private static int chargeTimer;
	private int lastX = 0;
	private int lastY2 = 0;

	private static int gameState;

	Sprite partner;

	private static boolean canBackAttack;
	private static boolean aggroed;


	/**
	 * setMode must run first: it stores dir in bonusScore, which picks the axis below. Speeds are
	 * in 1/256 pixel units, so 2048 is 8 pixels.
	 */
	private void setMoveDirection(int dir, int speedArg) {
		setMode(dir);
		setState(speedArg);
		musicVolume = dir;
		updateAnimation(speedArg);

		int speed=0, diag=0;
		speed = 2 * 1024;
		// With a second direction in newDir each axis gets 1454, about 2048 divided by the square
		// root of 2, so a diagonal step is roughly as long as a straight one. For dir 3 and newDir
		// 0 the result is comboCount4 1454 and chargeTimer -1454.
		if(newDir != -1) {
			speed = 1454;
			diag = 1454;
		}
		comboCount4 = dirDx[bonusScore]*speed;
		chargeTimer = dirDy[bonusScore]*speed;
		if(newDir != -1) {
			comboCount4 += dirDx[newDir] * diag;
			chargeTimer += dirDy[newDir] * diag;
		}
	}

	private void seekPickup() {
		if(cooldown>0) return;
		Game.refresh();

		// Find the nearest liftable sprite whose hit box touches ours
		Sprite nearest = null;
		int dist2, minDist = 0;
		int r, s;
		for(Sprite curItem = activeList[0]; curItem != null ; curItem = curItem.next) {
			r = 0;
			if(curItem != null && curItem.type == 13 && !curItem.dead && !curItem.hidden) {
				if(curItem.state == 0) {
					// Positions are shifted from 1/256 pixel units to whole pixels. The item must
					// be in state 0, and we must not be in the air.
					r = rectsOverlap(computeHitBox(posX >> 8, posY >> 8, 1), curItem.computeHitBox(curItem.posX >> 8, curItem.posY >> 8, 0)) && airTime <= 0 ? 1 : 0;
				}
				if(r != 0) {
					s = posX - curItem.posX;
					dist2 = s * s + (posY - curItem.posY) * (posY - curItem.posY);

					// Squared distances are compared, so no square root is needed.
					if(nearest == null || dist2 < minDist) {
						nearest = curItem;
						minDist = dist2;
					}
				}
			}
		}

		if(nearest != null) {
			// Pick up the item
			switch(nearest.type) {
			case 13:
				if(partner == null) {
					new StringBuffer().append("Picked up object ").append(nearest.serial);
					partner = nearest;
					setState(13);

					partner.setActionState(1);

					int point = partner.stats[0];
					partner.sprite.setAnimation(point + 1, 1);
					// The held item rides 8 pixels above bonusTime and 24 pixels to one side, left
					// of us when facing is 0 and right of us otherwise.
					partner.airTime = 1024 * 8 + bonusTime;
					partner.posX = posX - (facing == 0 ? 256 * 24 : -256 * 24);
					partner.posY = posY;
					return;
				}
				break;
			default:
				break;
			}
		}


		// If nothing was picked up, the order of choices is throw what is held, then state 12 near
		// a type-6 sprite, else state 63.
		if(partner != null) {
			throwDir = -1;
			setState(15);
			return;
		}

		if(hasNearbyItem()) {
			setState(12);
			return;
		}

		setState(63);
	}

	// True if a living type-6 sprite is close by; false as soon as one lies on the side given by facing
	private boolean hasNearbyItem() {
		boolean hasItem = false;
		for(Sprite curItem = activeList[0]; curItem != null ; curItem = curItem.next) {
			if(curItem.type == 6 && !curItem.dead && curItem.health > 0) {
				int xs, ys;
				ys = posY - curItem.posY;
				ys = ys < 0 ? -ys : ys;

				// 7 * 256 is 7 pixels in position units.
				if(ys > 7 * 256) continue;

				xs = posX - curItem.posX;
				xs = xs < 0 ? -xs : xs;

				if(ys <= 7*256 && xs <= 20*256 &&
							curItem.state != 2
						&&	curItem.state != 9
						&&	curItem.state != 3
						&&	curItem.state != 4
				){
					if((facing == 1 && (posX < curItem.posX))
							||
								(facing == 0 && (posX > curItem.posX))
					){
						return false;
					}
					hasItem = true;
				}
			}
		}

		if(hasItem) 		return true;
		return false;
	}



	// Can move to posX2 and posY2?
	private boolean canMoveTo(int posX2, int posY2, boolean sp) {
		if(lastX == posX2 && lastY2 == posY2) return true;
		lastX = posX2;
		lastY2 = posY2;

		if( (type == 6) && (state >= 131) && (state <= 133) ) return true;

		// Apart from the player in some states, a sprite may only move when airTime equals
		// bonusTime.
		if((!aggroed && state != 101 && state != 131) || this != Game.player) {
			if(airTime < bonusTime) {
				// scrollX and scrollY are only written for the player.
				if(this == Game.player) scrollX = 0;
				return false;
			}
			if(airTime > bonusTime) {
				if(this == Game.player) scrollX = 0;
				return false;
			}
		}

		if((posX2 < Game.boundLeftX && Game.scrollingLeft) || posX2 > Game.boundRightX && !Game.scrollingLeft) {
			if(type == 5) {
				if(this == Game.player) scrollX = 1;
				return false;
			}
		}

		Sprite s;

		for(int i = 0; i < enemyCount; i++) {
			s = allUnits[i];
			if(s.type == 4) {
				if(s.stats[0] == 0 || (s.stats[0] == 12 && sp && type == 6) || (s.stats[0] == 13 && (type == 6 || type == 5) && ((s.stats[7] << 8) > (airTime + 25)) )) {
					if((s.flags & 0x1000) != 0) {
						if(s.stats[11] > 0) {
							if(pointInPolygon(posX2, posY2, findSprite(s.stats[11]).hitBox)) {
								if(s.stats[12] == 1 && airTime > bonusTime) {
									return true;
								}
								if(this == Game.player) {
									scrollX = 2;
									scrollY = s.serial;
								}
								return false;
							}
						} else {
							if(pointInRect(posX2, posY2, s.bounds)) {
								if(s.stats[12] == 1 && airTime > bonusTime) {
									return true;
								}
								if(this == Game.player) {
									scrollX = 2;
									scrollY = s.serial;
								}
								return false;
							}
						}
					}
				}
			} else if(s.type == 12 && !s.dead) {
				if(pointInRect(posX2 >> 8, posY2 >> 8, s.computeHitBox(s.posX >> 8, s.posY >> 8, 1))) {
					if(this == Game.player) {
						scrollX = 2;
						scrollY = s.serial;
					}
					return false;
				}
			} else if(s.type == 39 && !s.dead) {
				if(pointInRect(posX2 >> 8, posY2 >> 8, s.computeHitBox(s.posX >> 8, s.posY >> 8, 1))) {
					if(this == Game.player) {
						scrollX = 2;
						scrollY = s.serial;
					}
					return false;
				}
			} else if(s.type == -12 && !s.dead && s.stats[1] > 0) {
				if(pointInRect(posX2 >> 8, posY2 >> 8, s.computeHitBox(s.posX >> 8, s.posY >> 8, 1))) {
					if(this == Game.player) {
						scrollX = 2;
						scrollY = s.serial;
					}
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Only modes 2 and 3 change facing: 3 gives facing 1 and 2 gives facing 0, matching dirDx of
	 * +1 and -1.
	 */
	private void setMode(int mode) {
		bonusScore = mode;

		if(mode == 3) {
			facing = 1;
			gameState = 600;
		}
		if(bonusScore == 2) {
			facing = 0;
			gameState = 600;
		}
	}
}
