/**
 * Sprites are chained through next into the six lists headed by activeList. posX, posY and airTime
 * hold pixels scaled by 256, while drawX and drawY are screen pixels.
 */
final class Sprite implements ScreenLayout, GameConstants, Updatable {
    int facing = 0;
    int health;
    int maxHealth;
    int state;
    Sprite next;
    private Sprite parent;
    private Sprite parent2;
    int serial;
    boolean dead = false;
    boolean hidden = false;
    int airTime = 0;
    private int verticalSpeed = 0;
    private Sprite anchor = null;
    int type;
    int posX;
    int posY;
    int drawX;
    int drawY;
    /**
     * The first sprite of type 46 that the player entered. A trigger with stats[0] == 2 flags it
     * with 0x200, and leaving any type-46 area clears it.
     */
    private static Sprite lastSpawned;
    int flags;
    int[] stats;
    int[] bounds;
    private int[] hitBox;
    public LookupTables sprite;
    private int animId = -1;
    int comboCount = 0;
    /**
     * Score added per collected coin. It is capped by Game.progress in the pickup code.
     */
    static int bonus;
    private static boolean autoSkip;
    private static Font[] fontTable = null;
    static Font[] frames = null;
    static boolean[] objInitialized = null;
    private static int[][] actionTable = null;
    static int mode = 0;
    int flags2;
    /**
     * Heads of the six sprite lists. List 3 is not walked by updateAll2.
     */
    static Sprite[] activeList = new Sprite[6];
    private boolean alive = true;
    private static Sprite cachedUnit = null;
    static int cameraX;
    private static int[] attackIds;
    private static int cooldown = -1;
    private static boolean attacked;
    /**
     * Ground height under the player, in 8-bit fixed point. It is 0 when no raised area applies.
     */
    private static int bonusTime = 0;
    static Sprite currentTarget;
    static int counter;
    static int frameStep;
    private int velX;
    private int velY;
    Sprite partner;
    private static int[] directionOffsets = {0, 0, -1, 1};
    private static boolean locked = false;
    private int clipRight;
    private boolean toggled;
    private static boolean globalFlag;
    private static boolean sceneFlag;
    private int cooldown3;
    private Sprite holder;
    private static boolean frozen;
    int actionTimer;
    private static int[][] animSets;
    private static Entry sharedEntry;
    private int airTime2;
    private Entry entry;

    /**
     * Advances every sprite in lists 0, 1, 2, 4 and 5 by one frame. Per-type behaviour runs first,
     * then the screen position update, then a second per-type step, and finally mode is
     * decremented.
     */
    static void updateAll2() {
        for (int l = 0; l < 6; l++) {
            if (l != 3) {
                Sprite following;
                for (Sprite sprite = activeList[l]; sprite != null; sprite = following) {
                    // taken first, as the update may unlink the sprite
                    following = sprite.next;
                    // The linked update for flag 0x100 runs before the type's own logic, so that
                    // logic sees its results in the same frame.
                    if ((sprite.flags2 & 0x100) != 0 && !sprite.isDone()) {
                        sprite.updateLinked(1);
                    }
                    // break skipScreenUpdate leaves without calling updateScreenPos. break
                    // screenUpdate jumps straight to updateScreenPos and passes over the pickup
                    // check. break typeSwitch or a plain break runs that check and then
                    // updateScreenPos. Only the credits sprite and pickups in state 3 skip the
                    // screen update.
                    skipScreenUpdate: {
                        screenUpdate: {
                            typeSwitch: switch (sprite.type) {
                                case -11:
                                    if (!sprite.hidden) {
                                        if (Game.creditsDirty) {
                                            // Wrapping is redone only when the text has changed,
                                            // at 30 pixels narrower than the screen.
                                            Game.creditsLines = Game.fonts[2].wrapText(Game.creditsText, Game.screenWidth - 30, false);
                                            Game.creditsDirty = false;
                                        }
                                        // The credits scroll upward at a rate scaled by cameraX.
                                        // The shift by 10 divides the product by 1024.
                                        sprite.posY -= GameConstants.maxFallSpeed * cameraX >> 10;
                                        // The multiplication happens before the shift, so the
                                        // limit is (lineHeight * creditsLines[0]) << 8. With 12
                                        // and 40 that is 480 pixels, or 122880. Past it, the
                                        // credits remove themselves and the previous game state
                                        // comes back.
                                        if (sprite.posY < -(Game.lineHeight * Game.creditsLines[0] << 8)) {
                                            sprite.unlink();
                                            Game.setGameState(Game.previousState);
                                        }
                                    }
                                    break skipScreenUpdate;
                                case -4: {
                                    // This timer counts updates, not frameDelta, unlike the other
                                    // actionTimer uses.
                                    sprite.actionTimer++;
                                    if ((sprite.flags2 & 0x2) == 0) {
                                        sprite.sprite.update(Game.frameDelta);
                                    }
                                    if (sprite.sprite.isFinished()) {
                                        sprite.type = -1;
                                    }
                                    break;
                                }
                                case -3: {
                                    if ((sprite.flags2 & 0x2) == 0) {
                                        sprite.sprite.update(Game.frameDelta);
                                    }
                                    boolean finished = sprite.sprite.isFinished();
                                    switch (sprite.state) {
                                        case 0: {
                                            if (sprite.hasHitTarget()) {
                                                // The impact animation plays once. Type -1 means the
                                                // sprite is unlinked on the next pass.
                                                sprite.sprite.play(animSets[sprite.stats[0]][1] + sprite.facing, 1);
                                                sprite.state = 3;
                                                sprite.type = -1;
                                                break;
                                            }
                                            // Before launch completes, the projectile waits for
                                            // its animation to finish. A projectile anchored to a
                                            // sprite of type 6, 57 or 12 leaves at once.
                                            if (!finished && sprite.anchor.type != 6 && sprite.anchor.type != 57 && sprite.anchor.type != 12) {
                                                break;
                                            }
                                            sprite.setActionState(1);
                                            sprite.sprite.play(animSets[sprite.stats[0]][0] + sprite.facing, -1);
                                            // The step is speed * frameDelta / 1024, truncated to
                                            // whole pixels before the shift into 8-bit fixed
                                            // point. With stats[2] = 100 and frameDelta = 50, 5000
                                            // >> 10 = 4 pixels, stored as 1024. Very small speeds
                                            // or deltas therefore give no movement at all.
                                            sprite.airTime += (sprite.verticalSpeed * Game.frameDelta >> 10) << 8;
                                            sprite.posX += (sprite.stats[2] * Game.frameDelta >> 10) << 8;
                                            sprite.posY += (sprite.stats[4] * Game.frameDelta >> 10) << 8;
                                            break;
                                        }
                                        case 1: {
                                            sprite.airTime += (sprite.verticalSpeed * Game.frameDelta >> 10) << 8;
                                            sprite.posX += (sprite.stats[2] * Game.frameDelta >> 10) << 8;
                                            sprite.posY += (sprite.stats[4] * Game.frameDelta >> 10) << 8;
                                            if (sprite.hasHitTarget()) {
                                                sprite.sprite.play(animSets[sprite.stats[0]][1] + sprite.facing, 1);
                                                sprite.state = 3;
                                                sprite.type = -1;
                                                break;
                                            }
                                            // When the animSets entry [2] is 0, the projectile is
                                            // dropped once it has left the screen on the side it
                                            // travels toward: past x < 0 for facing 0, past
                                            // screenWidth for facing 1.
                                            if (animSets[sprite.stats[0]][2] == 0 && (sprite.drawX < 0 && sprite.facing == 0
                                                    || sprite.drawX > Game.screenWidth && sprite.facing == 1)) {
                                                sprite.type = -1;
                                            }
                                            break;
                                        }
                                        case 2:
                                            if (finished) {
                                                sprite.type = -1;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                }
                                // Other cases mark a sprite for removal by setting type -1, and it
                                // is unlinked here on the next pass. Setting -1 also makes the
                                // second switch below skip the sprite for the rest of the current
                                // pass.
                                case -1:
                                    sprite.unlink();
                                    break;
                                case 1:
                                    if (!sprite.isVisible()) {
                                        break screenUpdate;
                                    }
                                    break;
                                case 2:
                                    if (!sprite.dead) {
                                        if ((sprite.flags2 & 0x2) == 0) {
                                            sprite.sprite.update(Game.frameDelta);
                                        }
                                        if (sprite.isVisible()) {
                                            if (!sprite.hidden && sprite.sprite.isFinished()) {
                                                sprite.type = -1;
                                            }
                                            break;
                                        }
                                        break screenUpdate;
                                    }
                                    break;
                                case 4:
                                    if (!sprite.hidden) {
                                        if (sprite.stats[0] != 6 && sprite.stats[0] != 7 && sprite.stats[0] != 8
                                                && (sprite.flags & 0x1000) != 0) {
                                            boolean handled;
                                            if (sprite.stats[0] != 17) {
                                                handled = false;
                                            } else {
                                                boolean triggered = false;
                                                checkTargets: {
                                                    // With no target serial, the trigger fires once no
                                                    // live type-12 sprite in list 0 stands inside
                                                    // bounds. With a serial, it fires when that sprite
                                                    // is type 12 or an enemy and has no health left.
                                                    if (sprite.stats[4] <= 0) {
                                                        for (Sprite other = activeList[0]; other != null; other = other.next) {
                                                            if (other.type == 12 && pointInRect(other.posX, other.posY, sprite.bounds) && other.health > 0) {
                                                                break checkTargets;
                                                            }
                                                        }
                                                        triggered = true;
                                                    } else {
                                                        Sprite target = findSprite(sprite.stats[4]);
                                                        if (target != null
                                                                && (target.type == 12 || isEnemyType(target.type)) && target.health <= 0) {
                                                            triggered = true;
                                                        }
                                                    }
                                                    // Activation is held back while gameState is 2 and
                                                    // after the player has died.
                                                    if (triggered && Game.gameState != 2 && Game.player.health > 0) {
                                                        sprite.activate();
                                                    }
                                                }
                                                handled = true;
                                            }
                                            if (!handled) {
                                                if (sprite.stats[0] == 18) {
                                                    if (sprite.hasNearbyEnemy(1)) {
                                                        sprite.activate();
                                                    }
                                                    break;
                                                }
                                                // Action 167 runs every update without any position
                                                // test.
                                                if (sprite.stats[6] == 167) {
                                                    sprite.executeAction(sprite.stats[6], sprite.stats[7], sprite.stats[8]);
                                                    break;
                                                }
                                                int targetX = 0;
                                                int targetY = 0;
                                                final Sprite owner = findSprite(sprite.stats[13]);
                                                if (owner != null) {
                                                    // The zone is centred on its owner. stats[1] and
                                                    // stats[2] are halved and moved into fixed point. A
                                                    // width of 40 gives 20 << 8 = 5120 on each side.
                                                    sprite.posX = owner.posX - (sprite.stats[1] >> 1 << 8);
                                                    sprite.posY = owner.posY - (sprite.stats[2] >> 1 << 8);
                                                    if (sprite.stats[11] > 0) {
                                                        final Sprite shape = findSprite(sprite.stats[11]);
                                                        // stats[11] must name an existing sprite, because
                                                        // the result is dereferenced directly. hitBox holds
                                                        // x, y pairs. Every vertex moves by the same delta
                                                        // so that the first vertex lands on the zone
                                                        // position and the shape is kept.
                                                        final int dx = sprite.posX - shape.hitBox[0];
                                                        final int dy = sprite.posY - shape.hitBox[1];
                                                        for (int length = shape.hitBox.length, index = 0; index < length; index += 2) {
                                                            shape.hitBox[index] += dx;
                                                            shape.hitBox[index + 1] += dy;
                                                        }
                                                    } else {
                                                        sprite.bounds[0] = owner.posX - (sprite.stats[1] >> 1 << 8);
                                                        sprite.bounds[1] = owner.posY - (sprite.stats[2] >> 1 << 8);
                                                        sprite.bounds[2] = owner.posX + (sprite.stats[1] >> 1 << 8);
                                                        sprite.bounds[3] = owner.posY + (sprite.stats[2] >> 1 << 8);
                                                    }
                                                }
                                                // If the serial in stats[4] finds no sprite, targetX
                                                // and targetY stay 0, and the test below uses the
                                                // origin.
                                                if (sprite.stats[4] > 0) {
                                                    Sprite target = findSprite(sprite.stats[4]);
                                                    if (target != null) {
                                                        if (target.dead) {
                                                            break;
                                                        }
                                                        targetX = target.posX;
                                                        targetY = target.posY;
                                                        // With stats[12] == 1, an airborne target neither
                                                        // activates nor deactivates the trigger.
                                                        if (sprite.stats[12] == 1 && target.airTime > 0) {
                                                            break;
                                                        }
                                                    }
                                                } else {
                                                    targetX = Game.player.posX;
                                                    // In player states 101 and 131 the lifted height is
                                                    // used, so a jump can carry the player out of the
                                                    // zone.
                                                    if (Game.player.state != 101 && Game.player.state != 131) {
                                                        targetY = Game.player.posY;
                                                    } else {
                                                        targetY = Game.player.posY - Game.player.airTime;
                                                    }
                                                    if (sprite.stats[12] == 1 && Game.player.airTime > 0) {
                                                        break;
                                                    }
                                                }
                                                if (sprite.stats[11] > 0) {
                                                    if (!pointInPolygon(targetX, targetY, findSprite(sprite.stats[11]).hitBox)) {
                                                        sprite.deactivate();
                                                        // Resetting cooldown3 makes the stats[0] == 19 delay
                                                        // start over each time the target re-enters.
                                                        sprite.cooldown3 = 0;
                                                        break;
                                                    }
                                                    if (sprite.stats[12] == 1 && Game.player.airTime > 0) {
                                                        sprite.deactivate();
                                                        sprite.cooldown3 = 0;
                                                        break;
                                                    }
                                                } else if (targetX < sprite.bounds[0] || targetX > sprite.bounds[2] || targetY < sprite.bounds[1]
                                                        || targetY > sprite.bounds[3]) {
                                                    sprite.deactivate();
                                                    sprite.cooldown3 = 0;
                                                    break;
                                                }
                                                if (sprite.stats[0] == 2) {
                                                    if (!Game.isKeyPressed(5) && !Game.isKeyPressed(11)) {
                                                        break;
                                                    }
                                                    // A key press inside this trigger makes the
                                                    // remembered type-46 sprite release its event until
                                                    // the player leaves that sprite's area.
                                                    if (lastSpawned != null) {
                                                        lastSpawned.flags2 |= 0x200;
                                                    }
                                                }
                                                if (sprite.stats[0] == 19) {
                                                    sprite.cooldown3 += Game.frameDelta;
                                                    // The trigger fires once per more than 4000 of
                                                    // accumulated frameDelta while the target stays
                                                    // inside.
                                                    if (sprite.cooldown3 <= 4000) {
                                                        break;
                                                    }
                                                    sprite.cooldown3 = 0;
                                                }
                                                // A trigger aimed at another sprite still fires
                                                // after the player has died.
                                                if (Game.gameState != 2 && (sprite.stats[4] > 0 || Game.player.health > 0)) {
                                                    sprite.activate();
                                                }
                                            }
                                        }
                                    }
                                    break;
                                case 5: {
                                    if ((sprite.flags2 & 0x2) == 0) {
                                        sprite.sprite.update(Game.frameDelta);
                                    }
                                    // The HUD animation advances here, once per update of the
                                    // player sprite.
                                    Game.hudAnimation.update(Game.frameDelta);
                                    if (!sprite.hidden && Game.gameState != 5 && Game.gameState != 2 && Game.gameState != 3 && Game.gameState != 7) {
                                        // Among visible type-4 zones with stats[0] == 13 that
                                        // contain the player, the one with the largest stats[7]
                                        // wins. bestHeight starts at 0, so a zone with stats[7] <=
                                        // 0 is never chosen.
                                        Sprite best = null;
                                        int bestHeight = 0;
                                        Sprite zone = activeList[0];
                                        while (zone != null) {
                                            if (zone.type != 4 || zone.hidden) {
                                                zone = zone.next;
                                            } else {
                                                if (zone.stats[0] == 13) {
                                                    final Sprite owner = findSprite(zone.stats[13]);
                                                    if (owner != null) {
                                                        zone.posX = owner.posX - (zone.stats[1] >> 1 << 8);
                                                        zone.posY = owner.posY - (zone.stats[2] >> 1 << 8);
                                                        if (zone.stats[11] > 0) {
                                                            final Sprite shape = findSprite(zone.stats[11]);
                                                            final int dx = zone.posX - shape.hitBox[0];
                                                            final int dy = zone.posY - shape.hitBox[1];
                                                            for (int length = shape.hitBox.length, index = 0; index < length; index += 2) {
                                                                shape.hitBox[index] += dx;
                                                                shape.hitBox[index + 1] += dy;
                                                            }
                                                        } else {
                                                            zone.bounds[0] = owner.posX - (zone.stats[1] >> 1 << 8);
                                                            zone.bounds[1] = owner.posY - (zone.stats[2] >> 1 << 8);
                                                            zone.bounds[2] = owner.posX + (zone.stats[1] >> 1 << 8);
                                                            zone.bounds[3] = owner.posY + (zone.stats[2] >> 1 << 8);
                                                        }
                                                    }
                                                    final int playerX = Game.player.posX;
                                                    final int playerY = Game.player.posY;
                                                    if (zone.stats[11] > 0) {
                                                        if (!pointInPolygon(playerX, playerY, findSprite(zone.stats[11]).hitBox)) {
                                                            zone = zone.next;
                                                            continue;
                                                        }
                                                    } else if (playerX < zone.bounds[0] || playerX > zone.bounds[2] || playerY < zone.bounds[1] || playerY > zone.bounds[3]) {
                                                        zone = zone.next;
                                                        continue;
                                                    }
                                                    // Heights are compared in fixed point so that
                                                    // bonusTime can take the winning value directly.
                                                    if (zone.stats[7] << 8 > bestHeight) {
                                                        best = zone;
                                                        bestHeight = zone.stats[7] << 8;
                                                    }
                                                }
                                                zone = zone.next;
                                            }
                                        }
                                        if (best != null) {
                                            // The player only lands on the chosen area's height
                                            // when already within 25 pixels of it. With stats[7] =
                                            // 40 and airTime 10 << 8, 10 + 25 < 40 gives 0. With
                                            // airTime 20 << 8, 45 >= 40 gives bonusTime = 40 << 8
                                            // = 10240.
                                            if ((Game.player.airTime >> 8) + 25 < best.stats[7]) {
                                                bonusTime = 0;
                                            } else {
                                                bonusTime = best.stats[7] << 8;
                                            }
                                        } else {
                                            bonusTime = 0;
                                        }
                                        sprite.updatePlayer();
                                        if (Game.showHint && sprite.posX > Game.hintLimitX) {
                                            Game.showHint = false;
                                        }
                                        // frameStep only counts down while positive, so it can end
                                        // a little below zero.
                                        if (frameStep > 0) {
                                            frameStep -= Game.frameDelta;
                                        }
                                        break;
                                    }
                                    // In state 5 the player first falls to bonusTime with input
                                    // blocked, then walks back to the spawn point. When it
                                    // arrives, the previous game state is restored.
                                    if (Game.gameState == 5) {
                                        Game.inputBlocked = true;
                                        if (sprite.airTime > bonusTime) {
                                            sprite.airTime += (sprite.verticalSpeed << 4) * Game.frameDelta >> 10;
                                            sprite.sprite.play(96 + sprite.facing, -1);
                                            if (sprite.airTime > bonusTime) {
                                                sprite.verticalSpeed -= (GameConstants.gravity << 4) * Game.frameDelta >> 10;
                                                break;
                                            }
                                            sprite.verticalSpeed = 0;
                                            sprite.airTime = bonusTime;
                                            sprite.sprite.play(1 + sprite.facing, -1);
                                            sprite.setState(0);
                                            break;
                                        }
                                        int stepX = 0;
                                        int stepY = 0;
                                        final int dx = Game.spawnPoint.posX - sprite.posX;
                                        final int dy = Game.spawnPoint.posY - sprite.posY;
                                        // Each axis moves independently by walkSpeed * frameDelta
                                        // >> 10 and stops once within one step. The position snaps
                                        // to the spawn point only when both axes have stopped.
                                        if (Math.abs(dx) > GameConstants.walkSpeed * Game.frameDelta >> 10) {
                                            stepX = (dx < 0 ? -1 : 1) * (GameConstants.walkSpeed * Game.frameDelta >> 10);
                                        }
                                        if (Math.abs(dy) > GameConstants.walkSpeed * Game.frameDelta >> 10) {
                                            stepY = (dy < 0 ? -1 : 1) * (GameConstants.walkSpeed * Game.frameDelta >> 10);
                                        }
                                        // Facing becomes 1 when the spawn point lies toward higher
                                        // x.
                                        sprite.facing = sprite.posX < Game.spawnPoint.posX ? 1 : 0;
                                        sprite.sprite.play(5 + sprite.facing, -1);
                                        sprite.posX += stepX;
                                        sprite.posY += stepY;
                                        if (stepX == 0 && stepY == 0) {
                                            sprite.posX = Game.spawnPoint.posX;
                                            sprite.posY = Game.spawnPoint.posY;
                                            sprite.sprite.play(1 + sprite.facing, -1);
                                            sprite.setState(0);
                                            new StringBuffer().append("!!!!!!!!!!!! Set state back to ").append(Game.previousState);
                                            Game.setGameState(Game.previousState);
                                        }
                                        break;
                                    }
                                    // In state 7 the player keeps updating but ignores input.
                                    if (Game.gameState == 7) {
                                        sprite.updatePlayer();
                                        Game.inputBlocked = true;
                                    }
                                    break;
                                }
                                case 6: {
                                    if ((sprite.flags2 & 0x2) == 0) {
                                        sprite.sprite.update(Game.frameDelta);
                                    }
                                    if (sprite.state != 3 && sprite.state != 4) {
                                        sprite.updateFacing();
                                    }
                                    if (!sprite.hidden && !sprite.dead) {
                                        if (sprite.state != 2 && sprite.state != 9 && sprite.state != 3 && sprite.state != 21 && sprite.state != 4
                                                && sprite.hasNearbyEnemy(1)) {
                                            sprite.applyDamage(2011, 50, 3);
                                        }
                                        sprite.updateState();
                                    }
                                    break;
                                }
                                case 8:
                                    if (!sprite.hidden) {
                                        sprite.updateSpawner();
                                    }
                                    break;
                                case 12:
                                    // While gameState is 2 or 3 this sprite is frozen, and even
                                    // its animation does not advance.
                                    if (Game.gameState != 2 && Game.gameState != 3) {
                                        if ((sprite.flags2 & 0x2) == 0) {
                                            sprite.sprite.update(Game.frameDelta);
                                        }
                                        if (!sprite.hidden && !sprite.dead) {
                                            final boolean finished = sprite.sprite.isFinished();
                                            switch (sprite.state) {
                                                case 0: {
                                                    if (sprite.hasNearbyEnemy(1)) {
                                                        sprite.takeDamage2(2011);
                                                        break;
                                                    }
                                                    sprite.updateFacing();
                                                    sprite.sprite.play(sprite.stats[0], 1);
                                                    break;
                                                }
                                                case 1:
                                                    if (finished) {
                                                        sprite.setActionState(0);
                                                        sprite.sprite.play(sprite.stats[0], 1);
                                                    }
                                                    break;
                                                case 2:
                                                    if (finished) {
                                                        sprite.fireRepeated(5, true, sprite.stats[3]);
                                                        int[] targets;
                                                        // stats[4] and stats[5] are stored one higher than
                                                        // the values passed on. A stats[5] of 0 or less
                                                        // means there is only one target.
                                                        if (sprite.stats[5] > 0) {
                                                            targets = new int[] { sprite.stats[4] - 1, sprite.stats[5] - 1 };
                                                        } else {
                                                            targets = new int[] { sprite.stats[4] - 1 };
                                                        }
                                                        sprite.spawnSwarm(Game.random(3, 6), sprite.stats[3], targets);
                                                        // The second parent only adds units when its flag
                                                        // 0x100 is set.
                                                        if (sprite.parent2 != null && (sprite.parent2.flags2 & 0x100) != 0) {
                                                            sprite.parent2.spawnUnits(sprite.stats[2], sprite.posX, sprite.posY, sprite.stats[3]);
                                                        }
                                                        sprite.setActionState(3);
                                                        sprite.sprite.play(sprite.stats[0] + 3, 1);
                                                        // After firing, the sprite stays for 6000 of
                                                        // frameDelta and is then removed.
                                                        sprite.actionTimer = 6000;
                                                    }
                                                    break;
                                                case 3:
                                                    if (sprite.actionTimer <= 0) {
                                                        sprite.type = -1;
                                                        break;
                                                    }
                                                    sprite.actionTimer -= Game.frameDelta;
                                                    break;
                                                default:
                                                    break;
                                            }
                                            // The remainder of the clock time gives a rough
                                            // one-in-six chance per update. It is only tried on
                                            // frame 0 and when the player is within 120 pixels.
                                            if (sprite.animId == 15 && System.currentTimeMillis() % 6L == 1L
                                                    && sprite.sprite.current == 0
                                                    && approxDistance(sprite.posX, sprite.posY, Game.player.posX, Game.player.posY) >> 8 <= 120) {
                                                sprite.spawnMinion(120, 0);
                                            }
                                        }
                                    }
                                    break;
                                case 13: {
                                    if ((sprite.flags2 & 0x2) == 0) {
                                        sprite.sprite.update(Game.frameDelta);
                                    }
                                    if (!sprite.hidden && !sprite.dead) {
                                        // Negative heights are clamped to 0 before any state runs.
                                        if (sprite.posY < 0) {
                                            sprite.posY = 0;
                                        }
                                        // states that leave through typeSwitch skip the timer below
                                        switch (sprite.state) {
                                            case 0:
                                                break;
                                            case 2:
                                                // The held object drops when cooldown3 runs out, but
                                                // not while the player is in state 15. Dropping
                                                // clears the player's partner.
                                                if (sprite.cooldown3 <= 0 && Game.player.state != 15) {
                                                    if (sprite.holder == Game.player) {
                                                        if (sprite.holder.facing == 0) {
                                                            // This uses the same 24-pixel offset (6144) on the
                                                            // holder's facing side as when the object is handed
                                                            // over in case 39.
                                                            sprite.posX = sprite.holder.posX - 6144;
                                                        } else {
                                                            sprite.posX = sprite.holder.posX + 6144;
                                                        }
                                                    } else {
                                                        sprite.posX = sprite.holder.posX;
                                                    }
                                                    sprite.chasePlayer2();
                                                    sprite.setActionState(14);
                                                    Game.player.partner = null;
                                                }
                                                sprite.cooldown3 -= Game.frameDelta;
                                                break typeSwitch;
                                            case 3: {
                                                sprite.posX += sprite.velX * Game.frameDelta >> 10;
                                                sprite.posY += sprite.velY * Game.frameDelta >> 10;
                                                sprite.airTime += (sprite.verticalSpeed << 4) * Game.frameDelta >> 10;
                                                if (sprite.airTime > 0) {
                                                    sprite.verticalSpeed -= (GameConstants.gravity << 4) * Game.frameDelta >> 10;
                                                    break typeSwitch;
                                                }
                                                // On landing after a throw, the sprite stops, moves
                                                // to state 12 and gets a 2000 lifetime.
                                                sprite.velX = 0;
                                                sprite.verticalSpeed = 0;
                                                sprite.airTime = 0;
                                                sprite.setActionState(12);
                                                if (sprite.sprite.current != 134 && sprite.sprite.current != 135) {
                                                    Game.playSound(0, 36, false);
                                                    sprite.sprite.play(sprite.stats[0] + 2, 1);
                                                } else {
                                                    sprite.startRetreat();
                                                }
                                                sprite.actionTimer = 2000;
                                                break typeSwitch;
                                            }
                                            case 5:
                                                // clipRight is spent as a delay before the sprite
                                                // starts to fall.
                                                if (sprite.clipRight > 0) {
                                                    sprite.clipRight -= Game.frameDelta;
                                                    break typeSwitch;
                                                }
                                                sprite.airTime += (sprite.verticalSpeed << 4) * Game.frameDelta >> 10;
                                                if (sprite.airTime > 0) {
                                                    sprite.verticalSpeed -= (GameConstants.gravity << 4) * Game.frameDelta >> 10;
                                                } else {
                                                    sprite.velX /= 4;
                                                    // Only a hard enough landing bounces, and never
                                                    // while the player is in state 101 or 131. The
                                                    // bounce goes in a random direction on both axes.
                                                    if (-sprite.verticalSpeed > GameConstants.bounceThreshold && Game.player.state != 101 && Game.player.state != 131) {
                                                        // airTime is set to 1 rather than 0 so the landing
                                                        // check below does not also put the sprite into
                                                        // state 0 on this update.
                                                        sprite.airTime = 1;
                                                        // The rebound keeps a quarter of the impact speed,
                                                        // turned upward. A verticalSpeed of -800 gives -200
                                                        // and then 200. The shift rounds toward negative
                                                        // infinity, so -801 gives 201.
                                                        final int bounce = sprite.verticalSpeed >> 2;
                                                        sprite.verticalSpeed = bounce < 0 ? -bounce : bounce;
                                                        sprite.state = 10;
                                                        sprite.velX = (GameConstants.bounceSpeed + Game.random(0, GameConstants.bounceRangeX))
                                                                * (Game.random(0, 2) == 0 ? 1 : -1);
                                                        sprite.velY = (GameConstants.bounceSpeed + Game.random(0, GameConstants.bounceRangeY))
                                                                * (Game.random(0, 2) == 0 ? 1 : -1);
                                                        Game.playSound(0, 7, false);
                                                    } else {
                                                        sprite.verticalSpeed = 0;
                                                        sprite.airTime = 0;
                                                    }
                                                }
                                                if (sprite.airTime == 0) {
                                                    sprite.actionTimer = 9000;
                                                    sprite.setActionState(0);
                                                }
                                                if (sprite.tryAttackPlayer()) {
                                                    sprite.setActionState(9);
                                                    if (sprite.sprite.current != 134 && sprite.sprite.current != 135) {
                                                        sprite.sprite.play(sprite.stats[0] + 2, 1);
                                                    } else {
                                                        sprite.startRetreat();
                                                    }
                                                    sprite.actionTimer = 2000;
                                                }
                                                break typeSwitch;
                                            case 6:
                                                if (sprite.sprite.isFinished()) {
                                                    sprite.type = -1;
                                                }
                                                break typeSwitch;
                                            case 9:
                                                sprite.airTime += (sprite.verticalSpeed << 4) * Game.frameDelta >> 10;
                                                if (sprite.airTime > 0) {
                                                    sprite.verticalSpeed -= (GameConstants.gravity << 4) * Game.frameDelta >> 10;
                                                    break;
                                                }
                                                if (sprite.airTime < 0) {
                                                    sprite.airTime = 0;
                                                }
                                                break;
                                            case 10:
                                                sprite.posX += sprite.velX * Game.frameDelta >> 10;
                                                sprite.posY += sprite.velY * Game.frameDelta >> 10;
                                                sprite.airTime += (sprite.verticalSpeed << 4) * Game.frameDelta >> 10;
                                                if (sprite.airTime > 0) {
                                                    sprite.verticalSpeed -= (GameConstants.gravity << 4) * Game.frameDelta >> 10;
                                                } else {
                                                    sprite.velX /= 4;
                                                    sprite.verticalSpeed = 0;
                                                    sprite.airTime = 0;
                                                }
                                                if (sprite.airTime == 0) {
                                                    // 9999 serves as a marker that shortens the
                                                    // remaining lifetime to 500 instead of 9000.
                                                    if (sprite.actionTimer == 9999) {
                                                        sprite.actionTimer = 500;
                                                    } else {
                                                        sprite.actionTimer = 9000;
                                                    }
                                                    sprite.setActionState(0);
                                                }
                                                break typeSwitch;
                                            case 12:
                                                if (sprite.cooldown3 <= 0) {
                                                    sprite.chasePlayer2();
                                                    sprite.setActionState(14);
                                                }
                                                sprite.cooldown3 -= Game.frameDelta;
                                                break typeSwitch;
                                            case 13:
                                                sprite.posX += sprite.velX * Game.frameDelta >> 10;
                                                sprite.posY += sprite.velY * Game.frameDelta >> 10;
                                                if (sprite.tryAttackPlayer()) {
                                                    sprite.actionTimer = 0;
                                                }
                                                break typeSwitch;
                                            case 14:
                                                sprite.dead = true;
                                                break typeSwitch;
                                            default:
                                                break typeSwitch;
                                        }
                                        // Only states 0 and 9 reach this timer. It is tested
                                        // before it is decremented, so removal comes on the update
                                        // after it first goes below zero. Starting from 500 with a
                                        // frameDelta of 50, that is the twelfth update.
                                        if (sprite.actionTimer < 0) {
                                            sprite.type = -1;
                                            break;
                                        }
                                        sprite.actionTimer -= Game.frameDelta;
                                    }
                                    break;
                                }
                                case 19:
                                    if (sprite.serial == 31) {
                                    }
                                    break;
                                case 24: {
                                    if ((sprite.flags2 & 0x2) == 0) {
                                        sprite.sprite.update(Game.frameDelta);
                                    }
                                    switch (sprite.state) {
                                        case 0:
                                            // For pickups with stats[2] == 0, the 2000 timeout
                                            // keeps being reset while the pickup is still airborne
                                            // but grounded.
                                            if (sprite.stats[2] == 0 && sprite.airTime > 0 && sprite.isGrounded()) {
                                                sprite.actionTimer = 2000;
                                            }
                                            // A pickup can be collected if stats[2] is nonzero, if
                                            // it is on the ground, or if airTime2 is still
                                            // positive.
                                            if (sprite.stats[2] != 0 || sprite.airTime == 0 || sprite.airTime2 > 0) {
                                                boolean touching;
                                                if (Game.player.health <= 0) {
                                                    touching = false;
                                                } else if (sprite.dead) {
                                                    touching = false;
                                                } else {
                                                    boolean overlap;
                                                    if (sprite.stats[2] == 0 && sprite.stats[2] == 0) {
                                                        // In player state 131 the player's hitbox is built
                                                        // with mode 0 instead of 1.
                                                        if (Game.player.state == 131) {
                                                            overlap = rectsOverlap(sprite.computeHitBox(sprite.posX >> 8, sprite.posY >> 8, 0),
                                                                    Game.player.computeHitBox(Game.player.posX >> 8, Game.player.posY >> 8, 0));
                                                        } else {
                                                            overlap = rectsOverlap(sprite.computeHitBox(sprite.posX >> 8, sprite.posY >> 8, 0),
                                                                    Game.player.computeHitBox(Game.player.posX >> 8, Game.player.posY >> 8, 1));
                                                        }
                                                    } else {
                                                        overlap = rectsOverlap(sprite.computeHitBox(sprite.posX >> 8, sprite.posY >> 8, 0),
                                                                Game.player.computeHitBox(Game.player.posX >> 8, Game.player.posY >> 8, 0));
                                                    }
                                                    touching = overlap;
                                                }
                                                if (touching) {
                                                    sprite.setActionState(1);
                                                    switch (sprite.stats[1]) {
                                                        case 0:
                                                            Game.player.health += 2;
                                                            Game.hudDirtyFlags |= 0x2;
                                                            // Health is raised by 2 and capped at maxHealth. HUD
                                                            // bit 0x2 asks for a health redraw.
                                                            if (Game.player.health > Game.player.maxHealth) {
                                                                Game.player.health = Game.player.maxHealth;
                                                            }
                                                            Game.playSound(0, 23, false);
                                                            break;
                                                        case 3:
                                                        case 6:
                                                        case 7:
                                                            Game.playSound(0, 23, false);
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                    // Both -1 and 65535 mean no effect.
                                                    if (sprite.stats[3] != -1 && sprite.stats[3] != 65535) {
                                                        Game.addEffect(100, sprite.stats[4], sprite.stats[3], -1, -1);
                                                    }
                                                }
                                            }
                                            // The pickup timeout only runs while gameState is 0.
                                            if (sprite.actionTimer > 0 && Game.gameState == 0) {
                                                sprite.actionTimer -= Game.frameDelta;
                                                if (sprite.actionTimer <= 0) {
                                                    new StringBuffer().append(sprite.serial).append(" timed out");
                                                    sprite.type = -1;
                                                }
                                            }
                                            break;
                                        case 1:
                                            // States 1 and 2 each last exactly one update before
                                            // the pickup either flies to the HUD or is removed.
                                            sprite.state = 2;
                                            break;
                                        case 2:
                                            // Only kinds 0, 3, 6 and 7 fly to the HUD. All other
                                            // kinds disappear after being touched.
                                            if (sprite.stats[1] != 3 && sprite.stats[1] != 0 && sprite.stats[1] != 6
                                                    && sprite.stats[1] != 7) {
                                                sprite.type = -1;
                                                break;
                                            }
                                            sprite.state = 3;
                                            break;
                                        case 3: {
                                            // The height above ground is folded into the screen
                                            // position once, because the flight works in screen
                                            // pixels.
                                            if (sprite.airTime > 0) {
                                                sprite.drawY -= sprite.airTime >> 8;
                                                sprite.airTime = 0;
                                            }
                                            int hudX = 0;
                                            int hudY = 0;
                                            // Health pickups head to (100, 15) and coins head to
                                            // (60, 11). Other kinds head to (0, 0).
                                            switch (sprite.stats[1]) {
                                                case 0:
                                                    hudX = 100;
                                                    hudY = 15;
                                                    break;
                                                case 3:
                                                case 6:
                                                case 7:
                                                    hudX = 60;
                                                    hudY = 11;
                                                    break;
                                                default:
                                                    break;
                                            }
                                            final int dx = hudX - sprite.drawX;
                                            final int dy = hudY - sprite.drawY;
                                            final int distance = ((dx < 0) ? (-dx) : dx) + ((dy < 0) ? (-dy) : dy);
                                            // Arrival is tested per axis with the same 30-pixel
                                            // reach as the step below, so the last move never
                                            // overshoots the HUD point by more than one step.
                                            if (((dx < 0) ? (-dx) : dx) < 31 && ((dy < 0) ? (-dy) : dy) < 31) {
                                                switch (sprite.stats[1]) {
                                                    case 3:
                                                    case 6:
                                                    case 7: {
                                                        bonus += 75;
                                                        final int oldCoins = Game.coins;
                                                        // The bonus cap follows progress. It is 0 below 100,
                                                        // 1000 below 200, 2000 below 300, and 3000 from then
                                                        // on.
                                                        if (Game.progress < 100) {
                                                            bonus = 0;
                                                        } else if (bonus > 1000 && Game.progress < 200) {
                                                            bonus = 1000;
                                                        } else if (bonus > 2000 && Game.progress < 300) {
                                                            bonus = 2000;
                                                        } else if (bonus > 3000) {
                                                            bonus = 3000;
                                                        }
                                                        // Kind 7 is worth 1 coin, kind 3 is worth 10 and
                                                        // kind 6 is worth 100. The total stops at 999.
                                                        if (7 == sprite.stats[1]) {
                                                            Game.coins++;
                                                        } else if (3 == sprite.stats[1]) {
                                                            Game.coins += 10;
                                                        } else if (6 == sprite.stats[1]) {
                                                            Game.coins += 100;
                                                        }
                                                        if (Game.coins > 999) {
                                                            Game.coins = 999;
                                                        }
                                                        // At the 999 cap the count no longer changes, so the
                                                        // HUD is not marked for redraw.
                                                        if (oldCoins != Game.coins) {
                                                            Game.hudDirtyFlags |= 0x4;
                                                        }
                                                        break;
                                                    }
                                                    default:
                                                        break;
                                                }
                                                sprite.type = -1;
                                                break;
                                            }
                                            // The sprite moves about 30 screen pixels per update,
                                            // split between the axes by their share of the
                                            // Manhattan distance. With dx = 60 and dy = -20,
                                            // distance is 80 and the steps are 22 and -7. An axis
                                            // under 31 pixels while the other is not still leaves
                                            // distance >= 31, so the division never sees zero.
                                            sprite.drawX += dx * 30 / distance;
                                            sprite.drawY += dy * 30 / distance;
                                            break;
                                        }
                                        default:
                                            break;
                                    }
                                    break;
                                }
                                case 39: {
                                    if ((sprite.flags2 & 0x2) == 0) {
                                        sprite.sprite.update(Game.frameDelta);
                                    }
                                    if (!sprite.hidden && !sprite.dead) {
                                        // stats[0] is the serial of the type-13 object this sprite
                                        // hands out.
                                        final Sprite player = findSprite(sprite.stats[0]);
                                        switch (sprite.state) {
                                            // While waiting, the object is kept hidden and dead on
                                            // animation 10.
                                            case 1000:
                                                if (player != null && player.type == 13) {
                                                    player.hidden = true;
                                                    player.dead = true;
                                                    player.stats[0] = 10;
                                                    player.sprite.play(10, -1);
                                                    if (rectsOverlap(sprite.computeHitBox(sprite.posX >> 8, sprite.posY >> 8, 0),
                                                            Game.player.computeHitBox(Game.player.posX >> 8, Game.player.posY >> 8, 0))
                                                            && 0 == Game.player.state) {
                                                        // Without key 11 or 5 held, or while cooldown is
                                                        // positive, the sprite only claims event 5 for the
                                                        // player.
                                                        if (!Game.isKeyHeld(11) && !Game.isKeyHeld(5) || cooldown > 0) {
                                                            sprite.claimEvent(5, -1, Game.player);
                                                            break;
                                                        }
                                                        sprite.setState3(1001);
                                                        sprite.resetMovement();
                                                        Game.player.setState(129);
                                                        sprite.releaseEvent();
                                                        break;
                                                    }
                                                    sprite.releaseEvent();
                                                }
                                                break;
                                            // When the pickup animation ends, the object is
                                            // revealed and given to the player as partner, already
                                            // in flight.
                                            case 1001:
                                                if (sprite.sprite.isFinished()) {
                                                    sprite.setState3(1002);
                                                    Game.player.setState(13);
                                                    Game.player.partner = player;
                                                    Game.player.partner.setActionState(1);
                                                    Game.player.partner.sprite.play(Game.player.partner.stats[0] + 1, 1);
                                                    // 8192 is 32 pixels in 8-bit fixed point. The object
                                                    // starts 32 pixels above the current ground height
                                                    // held in bonusTime.
                                                    Game.player.partner.airTime = 8192 + bonusTime;
                                                    // 6144 is 24 pixels in fixed point. The object goes
                                                    // 24 pixels toward lower x when the player's facing
                                                    // is 0, and toward higher x otherwise.
                                                    Game.player.partner.posX = Game.player.posX - ((Game.player.facing == 0) ? 6144 : -6144);
                                                    Game.player.partner.posY = Game.player.posY;
                                                    Game.player.partner.dead = false;
                                                    Game.player.partner.hidden = false;
                                                }
                                                break;
                                            case 1002:
                                                // Once the object has landed (state 10) or been
                                                // spent (state 14), it is reset directly to state 0
                                                // and this sprite waits again.
                                                if (player != null && player.type == 13 && (player.state == 14 || player.state == 10)) {
                                                    player.state = 0;
                                                    sprite.setState3(1000);
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    break;
                                }
                                case 46:
                                    if (!sprite.dead) {
                                        if ((sprite.flags2 & 0x2) == 0) {
                                            sprite.sprite.update(Game.frameDelta);
                                        }
                                        if (sprite.isVisible()) {
                                            if (!sprite.hidden && sprite.sprite.isFinished()) {
                                                sprite.type = -1;
                                            }
                                            if ((sprite.flags & 0x1000) != 0) {
                                                final int playerX = Game.player.posX;
                                                final int playerY = Game.player.posY;
                                                // A stats[6] of -1 makes the sprite claim event 5 on
                                                // every update the player spends inside.
                                                final boolean autoClaim = sprite.stats[6] == -1;
                                                // The stats array itself serves as the rectangle
                                                // tested here.
                                                if (pointInRect(playerX, playerY, sprite.stats)) {
                                                    // Flag 0x8000 records that the player is inside, so
                                                    // the entry and exit animations play only once.
                                                    if ((sprite.flags & 0x8000) == 0) {
                                                        sprite.flags |= 0x8000;
                                                        sprite.sprite.play(1, -1);
                                                    }
                                                    if ((sprite.flags2 & 0x200) == 0) {
                                                        if (lastSpawned == null) {
                                                            lastSpawned = sprite;
                                                        }
                                                        if (autoClaim) {
                                                            sprite.claimEvent(5, -1, Game.player);
                                                        }
                                                        break;
                                                    }
                                                    sprite.releaseEvent();
                                                    break;
                                                }
                                                if ((sprite.flags & 0x8000) != 0) {
                                                    sprite.flags &= ~0x8000;
                                                    sprite.sprite.play(0, -1);
                                                }
                                                sprite.releaseEvent();
                                                // Leaving clears lastSpawned even if another sprite
                                                // had set it, and removes the 0x200 release flag.
                                                lastSpawned = null;
                                                sprite.flags2 &= ~0x200;
                                            }
                                            break;
                                        }
                                        break screenUpdate;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            // pickups flying to the HUD move in screen coordinates
                            if (sprite.type == 24 && sprite.state == 3) {
                                break skipScreenUpdate;
                            }
                        }
                        sprite.updateScreenPos();
                    }
                    // These per-type updates run after the screen position has been refreshed.
                    // They switch on the type as it stands now, so a sprite marked -1 above gets
                    // none of them.
                    switch (sprite.type) {
                        case -14:
                            sprite.handleEvent2(1);
                            break;
                        case -13:
                            sprite.updateFlash(1);
                            break;
                        case -12:
                            sprite.updateMarker(1);
                            break;
                        case 38:
                            sprite.updateShockwave(1);
                            break;
                        case 57:
                            sprite.updateProjectile(1);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        // mode counts down once per full pass over the lists and stops at 0.
        if (mode > 0) {
            mode--;
        }
    }
}
