/**
 * Game object stored in doubly linked lists headed by activeList entries. Positions use 8
 * fractional bits (256 units per pixel).
 */
final class Sprite implements ScreenLayout, GameConstants, Updatable {
    int facing = 0;
    int health;
    int auxValue;
    int state;
    Sprite next;
    private Sprite previous;
    int serial;
    boolean dead = false;
    boolean hidden = false;
    int airTime = 0;
    private int verticalSpeed = 0;
    int type;
    int posX;
    int posY;
    int drawX;
    int drawY;
    private static Sprite lastSpawned;
    int flags;
    int[] data;
    int[] bounds;
    private int[] hitBox;
    public LookupTables sprite;
    int comboCount = 0;
    static int globalCounter;
    private static Font[] fontTable = null;
    private static boolean[] enabledStates = null;
    private static boolean[] visited = null;
    private static boolean[] unitFlags = null;
    static Font[] sharedFonts = null;
    static boolean[] activeFlags = null;
    private static int[][] offsetTable = null;
    static int hitEffect = 0;
    private static boolean debugMode;
    private static int renderRot = 0;
    int flags2;
    static Sprite[] activeList = new Sprite[6];
    private static Sprite[] allUnits = new Sprite[300];
    static int lastFindKey = Integer.MIN_VALUE;
    static int unitCount;
    private static int[] attackIds;
    private static int scrollX;
    private static int scrollY;
    private static boolean comboEnabled;
    private static int blockTimer;
    private static int minAirTime = 0;
    static boolean died;
    static int globalTimer;
    static int bufferFlags;
    private static int touchY;
    private static int idleTimer;
    static int deathX;
    static int deathY;
    private static int deathHeight;
    static Sprite bossHero;
    static Sprite defaultTarget;
    private static boolean engaged;
    static int alertLevel;
    static int alertCount;
    private static int attackCooldown;
    static int extraLives;
    private static int ammo;
    private static int invincibleTimer;
    static int sharedTimer;
    private static int comboCount4;
    private static int moveSpeedX;
    private static int moveSpeedY;
    private static int speedBoost;
    private static boolean hasKey = false;
    private static int doorIndex;
    private static int cooldown2;
    private int velX;
    private int velY;
    private static int enemyCount2;
    private static int alarmTimer;
    private static Sprite alertTarget;
    private int attackPhase;
    private int attackPower;
    private static int gameState;
    Sprite partner;
    private static int travelX = 0;
    private static int travelY = 0;
    private static boolean comboQueued = false;
    private static int finishMove = -1;
    private static int[] collisionMasks = {1028, 2304, 4112, 8256};
    private int evadeTimer;
    private int cooldown3;
    private Sprite attachedTo;
    private static boolean aggroed;
    int actionTimer;
    private static int offsetX;
    private static int offsetY;
    public static Sprite activeSprite;

    /**
     * Per-frame update for the player-controlled sprite: ground tracking, respawn point, timers,
     * movement with collision undo, the state machine, the canSave flag and gravity, in that
     * order. Outside gameMode 7, each timer is reduced by GameCanvas.deltaTime.
     */
    private void updateFrame() {
        boolean animFinished = this.sprite.isAnimDone();
        if (GameCanvas.gameMode != 7) {
            flags &= ~1;
            if (blockTimer > 0 && (blockTimer -= GameCanvas.deltaTime) < 0) {
                blockTimer = 0;
            }
            if (actionTimer > 0) {
                actionTimer -= GameCanvas.deltaTime;
                if (actionTimer < 0) {
                    actionTimer = 0;
                }
            }
            bufferFlags += GameCanvas.deltaTime;
            if (GameCanvas.levelId == -1) {
                if (!GameCanvas.lockedScroll) {
                    // Find the ground piece this sprite is standing on
                    boolean noGroundYet = false;
                    int checkX;
                    // Moves the travel point toward the target within a per-frame budget of
                    // sprintSpeed*deltaTime>>10, split between the axes in proportion to |dx| and
                    // |dy|. For example, with dx=300, dy=100 and a budget of 200, stepX is
                    // 300*200/400=150 and stepY is 100*200/400=50. An axis gets no step once its
                    // distance is within the budget.
                    if (defaultTarget == null) {
                        noGroundYet = true;
                        checkX = this.posX;
                    } else {
                        // The x tested against a ground's horizontal span is posX shifted by the
                        // vertical gap between that ground and this sprite.
                        checkX = this.posX + (defaultTarget.posY - this.posY);
                    }
                    // A new ground is searched for only when there is none yet or the shifted x
                    // has left the current ground's inclusive span [bounds[0], bounds[2]].
                    if (defaultTarget == null || checkX < defaultTarget.bounds[0] || checkX > defaultTarget.bounds[2]) {
                        if (defaultTarget != null) {
                            new StringBuffer().append("getting new ground. Old ground ID: ").append(defaultTarget.serial);
                        }
                        for (Sprite ground = activeList[0]; ground != null; ground = ground.next) {
                            if (ground.type == 19) {
                                // Only type-19 sprites with flags2 bit 0x10 clear count as ground.
                                if ((ground.flags2 & 0x10) == 0) {
                                    // Reads as (noGroundYet && dead) || defaultTarget == null.
                                    // With no current ground, the first candidate is taken at
                                    // once, so defaultTarget is non-null for the rise calculation
                                    // below.
                                    if (noGroundYet && ground.dead || defaultTarget == null) {
                                        this.comboCount = ground.serial;
                                        defaultTarget = ground;
                                        checkX = this.posX + (ground.posY - this.posY);
                                    }
                                    if (checkX >= ground.bounds[0] && checkX <= ground.bounds[2]) {
                                        if (this.type == 5) {
                                            int rise;
                                            // rise is how much higher bounds[1] of the ground
                                            // being entered is than the current one. A positive
                                            // rise in a walk-type state starts leap state 107.
                                            // Otherwise a carried partner is released.
                                            if ((rise = ground.bounds[1] - defaultTarget.bounds[1]) > 0 && GameCanvas.levelId == -1
                                                    && (this.state == 11 || this.state == 19 || this.state == 14)) {
                                                this.resetMovement();
                                                // Precedence makes this hero.posX > ((bounds[0] +
                                                // bounds[2]) >> 1). The leap faces right (1) when
                                                // the hero is past the middle of the current ground.
                                                this.facing = GameCanvas.hero.posX > defaultTarget.bounds[0] + defaultTarget.bounds[2] >> 1 ? 1 : 0;
                                                this.setState(107);
                                            } else {
                                                if (rise > 0 && GameCanvas.hero.partner != null) {
                                                    GameCanvas.hero.releaseCarried(true);
                                                }
                                                new StringBuffer().append("No leap: ").append(GameCanvas.hero.state);
                                            }
                                        }
                                        debugMode = true;
                                        // Event 125 is queued with this sprite's serial and the
                                        // new ground's serial, and only the first matching ground
                                        // is taken.
                                        GameCanvas.queueEvent(125, this.serial, ground.serial, -1, -1);
                                        defaultTarget = ground;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Remember the last safe spot for respawning
            if ((state == 11 || state == 0 || state == 14 || state == 19) && this.airTime == 0
                    && (defaultTarget == null || !defaultTarget.hidden)
                    && canMoveTo(this.posX, this.posY, false)
                    && (this.sprite.animId == 1 || this.sprite.animId == 2
                    || this.sprite.animId == 5 || this.sprite.animId == 6 || this.sprite.animId == 146
                    || this.sprite.animId == 147 || this.sprite.animId == 148 || this.sprite.animId == 149
                    || this.sprite.animId >= 236 && this.sprite.animId <= 243)
                    && (System.currentTimeMillis() & 0x200L) != 0L) {
                aggroed = false;
                deathX = this.posX;
                deathY = this.posY;
                bossHero = defaultTarget;
            }
            // Dead or hidden sprites still update their ground and respawn point above, but skip
            // the timers, movement and clamping below. The state switch still runs for them in
            // gameMode 7.
            if (this.dead) {
                return;
            }
            if (this.hidden) {
                return;
            }
            if (alarmTimer <= 0) {
                alertTarget = null;
            } else {
                alarmTimer -= GameCanvas.deltaTime;
            }
            alertCount -= GameCanvas.deltaTime;
            if (invincibleTimer > 0) {
                invincibleTimer -= GameCanvas.deltaTime;
            }
            if (attackCooldown > 0) {
                attackCooldown -= GameCanvas.deltaTime;
            }
            if (this.cooldown3 >= 0) {
                this.cooldown3 -= GameCanvas.deltaTime;
            }
            // In effect alertLevel is cleared whenever alertCount has run out, whatever the level.
            if ((alertCount <= 0 || alertLevel <= 2) && alertCount <= 0) {
                alertLevel = 0;
            }
            if (hasKey && (doorIndex -= GameCanvas.deltaTime) <= 0) {
                hasKey = false;
            }
            if (GameCanvas.levelId == -1) {
                activateZone();
            }
            // speedBoost and comboCount4 count frames, not milliseconds. comboCount4 only counts
            // down once speedBoost has reached zero.
            if (speedBoost > 0) {
                speedBoost--;
            } else if (comboCount4 > 0) {
                comboCount4--;
            }
            if (gameState > 0) {
                gameState -= GameCanvas.deltaTime;
            }
            if (cooldown2 > 0) {
                cooldown2 -= GameCanvas.deltaTime;
            }
            animFinished = this.sprite.isAnimDone();
            // attackPhase/attackPower keep the position from the start of the frame. The undo
            // checks below and in states 101, 131 and the final aggroed check all restore from
            // them. This saving only happens outside gameMode 7.
            this.attackPhase = this.posX;
            this.attackPower = this.posY;
            boolean wasFree = true;
            int oldCollisionType = -1;
            int oldCollisionIndex = -1;
            // scrollX/scrollY hold the collision found by the last blocked canMoveTo. A sprite
            // that already starts the frame blocked keeps those values here, so the undo below
            // only fires when the move lands it in a different collision. This keeps an embedded
            // sprite from being pinned in place.
            if (131 != state && !canMoveTo(this.attackPhase, this.attackPower, false)) {
                oldCollisionType = scrollX;
                oldCollisionIndex = scrollY;
                wasFree = false;
            } else {
                scrollX = -1;
                scrollY = -1;
            }
            if (GameCanvas.getInput() == 0) {
                GameCanvas.resetInput();
            }
            if (debugMode && GameCanvas.getInput() == -1) {
                debugMode = false;
            }
            if (aggroed && state == 4) {
                this.evadeTimer = 0;
                this.velX = 0;
            }
            // Positions carry 8 fractional bits, and deltaTime>>10 scales a per-second speed. For
            // example, moveSpeedX=1536 at deltaTime=16 gives (1536<<4)*16>>10 = 384 units, which
            // is 1.5 px.
            this.posX += (moveSpeedX << 4) * GameCanvas.deltaTime >> 10;
            this.posY += (moveSpeedY << 4) * GameCanvas.deltaTime >> 10;
            // velX is scaled by <<8, not <<4. One velX unit moves 256 units (1 px) per 1024 ms of
            // deltaTime.
            this.posX += (this.velX << 8) * GameCanvas.deltaTime >> 10;
            // touchY is an extra horizontal push. It decays by 10 toward zero each frame, and it
            // is clamped so it never crosses zero.
            if (touchY != 0) {
                this.posX += (touchY << 8) * GameCanvas.deltaTime >> 10;
                if (touchY > 0) {
                    if ((touchY -= 10) < 0) {
                        touchY = 0;
                    }
                } else if ((touchY += 10) > 0) {
                    touchY = 0;
                }
            }
            // Undo the move if it ran into a wall
            if ((wasFree || oldCollisionType != scrollX || oldCollisionIndex != scrollY) && state != 2 && state != 107
                    && state != 131 && !canMoveTo(this.posX, this.posY, false)) {
                new StringBuffer().append("Collision: Resetting! ").append(state);
                new StringBuffer().append("OldColType = ").append(oldCollisionType).append(" newCollType = ").append(scrollX)
                        .append("  OldCollNB: ").append(oldCollisionIndex).append(" newCollNB : ").append(scrollY);
                this.posX = this.attackPhase;
                this.posY = this.attackPower;
            }
            // Keep inside the level bounds
            if (GameCanvas.levelId != -1) {
                if (this.posX >= GameCanvas.boundRight && GameCanvas.clampX) {
                    this.posX = GameCanvas.boundRight - 256;
                } else if (this.posX <= GameCanvas.boundLeft && !GameCanvas.clampX) {
                    this.posX = GameCanvas.boundLeft + 256;
                }
            }
            if (this.posX <= GameCanvas.boundLeft && GameCanvas.clampX) {
                this.posX = GameCanvas.boundLeft + 256;
            } else if (this.posX >= GameCanvas.boundRight && !GameCanvas.clampX) {
                this.posX = GameCanvas.boundRight - 256;
            }
        }
        switch (state) {
            case 2:
                {
                    // Death state. Once the animation finishes, ammo is used as a millisecond
                    // delay before the respawn-or-game-over decision.
                    health = 0;
                    GameCanvas.flagMask |= 6;
                    if (animFinished) {
                        resetMovement();
                        Sprite zone;
                        // The respawn point is moved to the death spot only if that spot is free,
                        // on visible ground, and the saved point lies outside the current zone's
                        // rectangle of bodyWidth by bodyHeight pixels.
                        if (GameCanvas.levelId != -1 && canMoveTo(this.posX, this.posY, false)
                                && (defaultTarget == null || !defaultTarget.hidden)
                                && (zone = findSprite(GameCanvas.levelId)) != null
                                && (deathX < zone.bounds[0] || deathX > zone.bounds[0] + (GameCanvas.bodyWidth << 8)
                                || deathY < zone.bounds[1] || deathY > zone.bounds[1] + (GameCanvas.bodyHeight << 8))) {
                            deathX = this.posX;
                            deathY = this.posY;
                            bossHero = defaultTarget;
                        }
                        if (ammo <= 0) {
                            if (extraLives > 0) {
                                if ((GameCanvas.score -= 100) < 0) {
                                    GameCanvas.score = 0;
                                }
                                died = false;
                                extraLives--;
                                this.health = 8;
                                this.resetMovement();
                                alertTarget = null;
                                this.facing = 1;
                                new StringBuffer().append(GameCanvas.zoneId).append(" Last Battle Zone ").append(GameCanvas.zoneIndex);
                                new StringBuffer().append("Setting X to :").append(deathX >> 8);
                                this.posX = deathX;
                                this.posY = deathY;
                                // aggroed is set when death came from state 101 or 131. The
                                // respawn then returns to state 101 at the saved height instead of
                                // dropping in.
                                if (aggroed) {
                                    this.airTime = deathHeight;
                                    this.setState(101);
                                    aggroed = false;
                                } else {
                                    // Dropping in starts 240 px up (61440 units), and gravity
                                    // brings the sprite down.
                                    this.airTime = 240 << 8;
                                    this.setState(132);
                                    GameCanvas.setPlayerState(0);
                                    GameCanvas.focus = GameCanvas.hero;
                                }
                                if (bossHero != null) {
                                    defaultTarget = bossHero;
                                    this.comboCount = bossHero.serial;
                                }
                                // Gives 3000 ms of invincibility. This also stops the screen-edge
                                // repositioning in states 60, 132 and 134.
                                invincibleTimer = 3000;
                                extraLives++;
                                break;
                            }
                            // Out of lives: lives reset to 3 and scene 20 is entered.
                            GameCanvas.triggerEvent(0, 12, false);
                            GameCanvas.respawnState = 14;
                            GameCanvas.lives = 3;
                            GameCanvas.changeScene(20);
                            break;
                        }
                        ammo -= GameCanvas.deltaTime;
                        break;
                    }
                    this.attackPhase = this.posX;
                    this.posX += (this.evadeTimer << 8) * GameCanvas.deltaTime >> 10;
                    updateScreenPos();
                    if (!canMoveTo(this.posX, this.posY, false)) {
                        this.posX = this.attackPhase;
                    }
                    break;
                }
            case 4:
                {
                    cooldown2 = 0;
                    // The hurt state ends when its animation finishes or cooldown3 has run out,
                    // whichever comes first.
                    if (animFinished || this.cooldown3 <= 0) {
                        this.cooldown3 = 0;
                        this.evadeTimer = 0;
                        this.velX = 0;
                        if (aggroed) {
                            setState(101);
                            aggroed = false;
                        } else if (this.airTime > minAirTime) {
                            setActionState(5);
                        } else {
                            setState(0);
                        }
                    }
                    this.attackPhase = this.posX;
                    new StringBuffer().append("Testing hurt Pos: ").append(canMoveTo(this.posX, this.posY, false));
                    updateScreenPos();
                    if (!canMoveTo(this.posX, this.posY, false)) {
                        this.posX = this.attackPhase;
                    }
                    engaged = false;
                    // Each hurt frame renews alertCount to 2000 ms.
                    alertCount = 2000;
                    break;
                }
            case 5:
                {
                    if (this.airTime <= minAirTime) {
                        // Animation ids come in pairs, with facing (0 or 1) added to the base id.
                        if (this.sprite.animId != 96 && this.sprite.animId != 96 + facing) {
                            setState(0);
                        } else {
                            setState(61);
                        }
                    }
                    if (this.sprite.animId != 137 && this.sprite.animId != 137 + facing && stepSideways()) {
                        break;
                    }
                    if (animFinished && (this.sprite.animId == 137 || this.sprite.animId == 137 + facing)) {
                        this.sprite.setAnim(139 + facing, -1);
                    }
                    if (verticalSpeed >= GameConstants.smallStep && verticalSpeed < GameConstants.slowSpeed) {
                        this.sprite.setAnim(141 + facing, -1);
                    } else if (this.sprite.animId != 141 && this.sprite.animId != 141 + facing
                            || verticalSpeed < GameConstants.negStep || verticalSpeed >= GameConstants.tinyStep) {
                        if (verticalSpeed < GameConstants.negStepAlt) {
                            if (this.airTime > GameConstants.MEDIUM_AIRTIME) {
                                setState(134);
                            } else {
                                setState(60);
                            }
                        }
                    } else {
                        this.sprite.setAnim(143 + facing, -1);
                    }
                    if (this.airTime == minAirTime && (this.sprite.animId == 128 || this.sprite.animId == 129)) {
                        setState(0);
                    }
                    break;
                }
            case 12:
                {
                    if (0 != this.sprite.phase) {
                        engageTargets(true);
                    }
                    if (animFinished) {
                        setState(0);
                    }
                    break;
                }
            case 13:
                if (animFinished) {
                    setState(14);
                    // The grabbed partner is held in actionState 2 for up to 10000 ms of cooldown3
                    // and linked back through attachedTo.
                    this.partner.cooldown3 = 10000;
                    this.partner.setActionState(2);
                    this.partner.attachedTo = this;
                }
                break;
            case 14:
            case 19:
                steer(14, 19);
                if (GameCanvas.isPressed(5)) {
                    setState(15);
                }
                break;
            case 15:
                {
                    if (animFinished) {
                        setState(0);
                        this.partner = null;
                        break;
                    }
                    // The partner is released once the throw animation reaches phase 2, placed 256
                    // units (1 px) below this sprite and put into actionState 12.
                    if (this.partner != null && (this.partner.state == 2 || this.partner.state == 1) && this.sprite.phase >= 2) {
                        this.partner.posX = this.posX;
                        this.partner.posY = this.posY + 256;
                        this.partner.drawX = drawX;
                        this.partner.drawY = drawY;
                        this.partner.airTime = 0;
                        this.partner.setActionState(12);
                        this.partner.setFrame(10, -1);
                        this.partner.attachedTo = null;
                        this.partner = null;
                    }
                    break;
                }
            case 17:
                {
                    cooldown2 = 0;
                    this.attackPhase = this.posX;
                    this.posX += (this.evadeTimer << 8) * GameCanvas.deltaTime >> 10;
                    updateScreenPos();
                    if (!canMoveTo(this.posX, this.posY, false)) {
                        this.posX = this.attackPhase;
                    }
                    if (animFinished) {
                        // Reduces to: partner present, partner type not -2 and partner state not
                        // 6. Only then does the sprite return to carrying state 14.
                        if (this.partner != null && (this.partner == null || this.partner.type != -2 && this.partner.state != 6)) {
                            setState(14);
                            break;
                        }
                        setState(0);
                    }
                    break;
                }
            case 60:
            case 132:
            case 134:
                updateScreenPos();
                if (invincibleTimer <= 0) {
                    // Without invincibility, a sprite within 15 px of either screen edge is
                    // repositioned 3840 units (15 px) in from that edge, relative to cameraTarget.
                    if (drawX <= 15) {
                        this.posX = GameCanvas.cameraTarget.posX + 3840;
                    } else if (drawX > GameCanvas.mapWidth - 15) {
                        this.posX = GameCanvas.cameraTarget.posX + ((GameCanvas.mapWidth << 8) - 3840);
                    }
                }
                if (state == 134) {
                    engageTargets(true);
                }
                if (!stepSideways() && this.airTime <= minAirTime) {
                    if (this.sprite.animId != 96 && this.sprite.animId != 96 + facing && this.sprite.animId != 275
                            && this.sprite.animId != 275 + facing) {
                        setState(0);
                        break;
                    }
                    setState(61);
                }
                break;
            case 61:
                this.velX = 0;
                if (animFinished) {
                    setState(0);
                }
                break;
            case 63:
            case 64:
            case 65:
            case 103:
            case 121:
            case 122:
            case 123:
            case 124:
                {
                    if (0 != this.sprite.phase) {
                        engageTargets(true);
                    }
                    // Phase 4 starts hit effect 5 only if no effect is already running.
                    if (this.sprite.phase == 4 && hitEffect == 0) {
                        hitEffect = 5;
                    }
                    if (GameCanvas.isHeld(5) || GameCanvas.isHeld(11)) {
                        comboQueued = true;
                    }
                    // Pick the finishing move from the pressed direction
                    if (64 == state || 63 == state || 65 == state) {
                        if (GameCanvas.isPressed(1) || GameCanvas.isPressed(8)) {
                            finishMove = 1;
                            comboQueued = true;
                        }
                        // Directions 2 and 4 are swapped by facing, so the finisher depends on
                        // forward or back rather than screen left or right.
                        if (GameCanvas.isPressed(3) || GameCanvas.isPressed(10)) {
                            if (facing == 1) {
                                finishMove = 2;
                            } else {
                                finishMove = 4;
                            }
                            comboQueued = true;
                        }
                        if (GameCanvas.isPressed(4) || GameCanvas.isPressed(12)) {
                            if (facing == 1) {
                                finishMove = 4;
                            } else {
                                finishMove = 2;
                            }
                            comboQueued = true;
                        }
                        if (GameCanvas.isPressed(2) || GameCanvas.isPressed(14)) {
                            finishMove = 3;
                            comboQueued = true;
                        }
                    }
                    if (animFinished) {
                        if (!comboEnabled) {
                            // With combos disabled, every attack ends in a 500 ms block window.
                            blockTimer = 500;
                            setState(0);
                        } else if (comboQueued) {
                            comboQueued = false;
                            clearAttack();
                            switch (state) {
                                case 63:
                                case 64:
                                case 65:
                                    {
                                        new StringBuffer().append("_sFinishMove = ").append(finishMove);
                                        if (finishMove == 1) {
                                            setState(122);
                                            break;
                                        }
                                        if (finishMove == 2) {
                                            setState(123);
                                            break;
                                        }
                                        if (finishMove == 3) {
                                            setState(124);
                                            break;
                                        }
                                        if (finishMove == 4) {
                                            setState(121);
                                            break;
                                        }
                                        // With no finisher chosen, 63 leads to 64, then 65, and
                                        // then back to idle.
                                        if (63 == state) {
                                            setState(64);
                                            break;
                                        }
                                        if (64 == state) {
                                            setState(65);
                                            break;
                                        }
                                        if (65 == state) {
                                            setState(0);
                                        }
                                        break;
                                    }
                                case 121:
                                    setState(0);
                                    break;
                                case 122:
                                    setState(0);
                                    break;
                                case 123:
                                    setState(0);
                                    break;
                                case 124:
                                    setState(0);
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            clearAttack();
                            setState(0);
                        }
                        // finishMove is cleared whenever an attack animation ends, so a direction
                        // never carries over to the next attack.
                        finishMove = -1;
                    }
                    break;
                }
            case 101:
                {
                    if (this.airTime < 0) {
                        this.airTime = 0;
                    }
                    if (died) {
                        setState(2);
                        deathY = this.posY;
                        deathX = this.posX;
                        deathHeight = this.airTime;
                        aggroed = true;
                        died = false;
                        break;
                    }
                    int oldAirTime = this.airTime;
                    this.velX = 0;
                    enemyCount2 = 0;
                    // enemyCount2 acts as the vertical input here: +lightLimit for the first mask,
                    // -lightLimit for the second. The second wins when both are held.
                    if (GameCanvas.isDown(collisionMasks[0])) {
                        enemyCount2 = GameConstants.lightLimit;
                    }
                    if (GameCanvas.isDown(collisionMasks[1])) {
                        enemyCount2 = -GameConstants.lightLimit;
                    }
                    switch (GameCanvas.getInput()) {
                        case 1:
                        case 8:
                            {
                                // Moves up 1536 units (6 px) per frame while input 1 or 8 is
                                // active.
                                this.posY -= 1536;
                                this.sprite.setAnim(244, -1);
                                break;
                            }
                        default:
                            break;
                    }
                    if (GameCanvas.getPressedKey() != -1) {
                        this.sprite.setAnim(145, -1);
                    }
                    // Moving down while at the bottom leaves the state and jumps to
                    // offsetX/offsetY.
                    if (enemyCount2 < 0 && this.airTime <= 0) {
                        enemyCount2 = 0;
                        setState(0);
                        this.posY = offsetY;
                        this.posX = offsetX;
                        this.airTime = 0;
                        GameCanvas.lockedScroll = false;
                        break;
                    }
                    // The height limit is (tables[1][3]*12+15) px. For example, a table value of
                    // 10 gives 135 px, or 34560 units.
                    if (this.posY - this.airTime > (LookupTables.tables[1][3] * 12 + 15) << 8) {
                        this.posY = (LookupTables.tables[1][3] * 12 + 15) << 8;
                        this.airTime = 0;
                    }
                    // Movement is kept only if the raised position is free and the sprite is not
                    // moving further out within 35 px of a screen edge. Otherwise x and airTime
                    // roll back.
                    if (canMoveTo(this.posX, this.posY - this.airTime, false) && (drawX >= 35 || this.velX >= 0)
                            && (drawX <= GameCanvas.mapWidth - 35 || this.velX <= 0)) {
                        break;
                    }
                    this.posX = this.attackPhase;
                    this.airTime = oldAirTime;
                    this.velX = 0;
                    break;
                }
            case 105:
                {
                    if (this.partner != null && this.sprite.phase >= 1) {
                        // The throw lands only when this sprite's hitbox 2 overlaps the partner's
                        // hitbox 0, both in pixel coordinates.
                        if (rectsOverlap(computeHitBox(this.posX >> 8, this.posY >> 8, 2),
                                this.partner.computeHitBox(this.partner.posX >> 8, this.partner.posY >> 8, 0))) {
                            this.partner.posY = this.posY;
                            this.partner.verticalSpeed = 0;
                            // A thrown partner starts 8192 units (32 px) above this sprite's
                            // height, moving at maxJumpSpeed in the facing direction.
                            this.partner.airTime = this.airTime + 8192;
                            this.partner.velX = GameConstants.maxJumpSpeed * (facing == 1 ? 1 : -1);
                            this.partner.velY = 0;
                            this.partner.setActionState(3);
                            this.partner.attachedTo = null;
                            this.partner = null;
                        }
                    }
                    if (animFinished) {
                        setState(0);
                    }
                    break;
                }
            case 106:
                if (this.cooldown3 <= 0) {
                    // After cooldown3 elapses, event 100 is queued for the first type-7 zone in
                    // activeList[2] whose data[0] is neither -1 nor 65535. The same is done for
                    // GameCanvas.battleZone.
                    if (GameCanvas.levelId == -1) {
                        Sprite zone = activeList[2];
                        while (zone != null) {
                            if (zone.type != 7) {
                                zone = zone.next;
                                continue;
                            }
                            new StringBuffer().append("Found BZ ").append(zone.serial);
                            if (zone.data[0] != -1 && zone.data[0] != 65535) {
                                GameCanvas.queueEvent(100, zone.data[1], zone.data[0], -1, -1);
                                break;
                            }
                            zone = zone.next;
                        }
                    }
                    Sprite battleZone;
                    if ((battleZone = GameCanvas.battleZone) != null && battleZone.data[0] != -1 && battleZone.data[0] != 65535) {
                        GameCanvas.queueEvent(100, battleZone.data[1], battleZone.data[0], -1, -1);
                    }
                    break;
                }
                this.cooldown3 -= GameCanvas.deltaTime;
                break;
            case 107:
                {
                    new StringBuffer().append("LEAP at ").append(this.sprite.animId).append(", heightoffset: ")
                            .append(this.airTime).append(", heightspeed: ").append(verticalSpeed);
                    // Until animation 271/272 is playing, the leap moves at 2000 horizontally.
                    // Once it plays and ends, vertical motion stops and animation 273+facing runs.
                    if (this.sprite.animId != 271 && this.sprite.animId != 272) {
                        moveSpeedX = 2000 * (facing == 1 ? 1 : -1);
                        if (animFinished) {
                            setActionState(5);
                            moveSpeedX = 0;
                        }
                        break;
                    }
                    if (animFinished) {
                        this.sprite.setAnim(273 + facing, 1);
                        verticalSpeed = 0;
                        moveSpeedY = 0;
                        moveSpeedX = 2000 * (facing == 1 ? 1 : -1);
                    }
                    break;
                }
            case 115:
                {
                    int stepX = 0;
                    int stepY = 0;
                    int dx = GameCanvas.target.posX - travelX;
                    int dy = GameCanvas.target.posY - travelY;
                    if (Math.abs(dx) > GameConstants.sprintSpeed * GameCanvas.deltaTime >> 10) {
                        int scaled = dx * (GameConstants.sprintSpeed * GameCanvas.deltaTime >> 10);
                        // The division only runs when |dx| exceeds the budget, so with a
                        // non-negative budget |dx|+|dy| is at least 1 here.
                        stepX = scaled / ((dx < 0 ? -dx : dx) + (dy < 0 ? -dy : dy));
                    }
                    if (Math.abs(dy) > GameConstants.sprintSpeed * GameCanvas.deltaTime >> 10) {
                        int scaled = dy * (GameConstants.sprintSpeed * GameCanvas.deltaTime >> 10);
                        stepY = scaled / ((dx < 0 ? -dx : dx) + (dy < 0 ? -dy : dy));
                    }
                    travelX += stepX;
                    travelY += stepY;
                    // Both steps are zero only when each axis is within one budget of the target.
                    // The point then snaps exactly onto the target before moving on to state 116.
                    if (stepX == 0 && stepY == 0) {
                        travelX = GameCanvas.target.posX;
                        travelY = GameCanvas.target.posY;
                        setState(116);
                        GameCanvas.triggerEvent(0, 25, true);
                    }
                    break;
                }
            case 116:
                {
                    int stepX = 0;
                    int stepY = 0;
                    // renderRot is the approach speed for this state. It grows by riseSpeed every
                    // frame, up to dashSpeed, so the sprite accelerates toward the target.
                    if ((renderRot += GameConstants.riseSpeed) > GameConstants.dashSpeed) {
                        renderRot = GameConstants.dashSpeed;
                    }
                    int dx = GameCanvas.target.posX - (this.posX + (getCenterOffset() << 8));
                    // The point compared with the target sits getCenterOffset() pixels across and
                    // 13056 units (51 px) above posX/posY.
                    int dy = GameCanvas.target.posY - (this.posY - 13056);
                    if (Math.abs(dx) > renderRot * GameCanvas.deltaTime >> 10) {
                        int scaled = dx * (renderRot * GameCanvas.deltaTime >> 10);
                        stepX = scaled / ((dx < 0 ? -dx : dx) + (dy < 0 ? -dy : dy));
                    }
                    if (Math.abs(dy) > renderRot * GameCanvas.deltaTime >> 10) {
                        int scaled = dy * (renderRot * GameCanvas.deltaTime >> 10);
                        stepY = scaled / ((dx < 0 ? -dx : dx) + (dy < 0 ? -dy : dy));
                    }
                    this.posX += stepX;
                    this.posY += stepY;
                    if (stepX == 0 && stepY == 0) {
                        this.posX = GameCanvas.target.posX;
                        this.posY = GameCanvas.target.posY;
                        setState(117);
                    }
                    break;
                }
            case 117:
                if (this.sprite.isAnimDone()) {
                    setState(0);
                    GameCanvas.setPlayerState(GameCanvas.previousState);
                    new StringBuffer().append("!!!!!!!!!!!! Set state back to ").append(GameCanvas.previousState);
                }
                break;
            case 125:
            case 126:
            case 129:
                break;
            case 127:
                if (this.sprite.isAnimDone()) {
                    activeSprite.activate(2);
                    setState(0);
                }
                break;
            case 130:
                // 4112 and 8256 are the same masks as collisionMasks[2] and [3], which move left
                // and right in state 131.
                if (GameCanvas.isDown(4112)) {
                    facing = 0;
                    this.sprite.setAnim(226 + facing, -1);
                    moveSpeedX = -1536;
                    break;
                }
                if (GameCanvas.isDown(8256)) {
                    facing = 1;
                    this.sprite.setAnim(226 + facing, -1);
                    moveSpeedX = 1536;
                    break;
                }
                moveSpeedX = 0;
                moveSpeedY = 0;
                break;
            case 131:
                {
                    if (this.airTime < 0) {
                        this.airTime = 0;
                    }
                    if (died) {
                        setState(2);
                        deathY = this.posY;
                        deathX = this.posX;
                        deathHeight = this.airTime;
                        aggroed = true;
                        died = false;
                        break;
                    }
                    int oldAirTime = this.airTime;
                    this.velX = 0;
                    enemyCount2 = 0;
                    if (GameCanvas.isDown(collisionMasks[0])) {
                        enemyCount2 = GameConstants.lightLimit;
                    }
                    if (GameCanvas.isDown(collisionMasks[1])) {
                        enemyCount2 = -GameConstants.lightLimit;
                    }
                    if (GameCanvas.isDown(collisionMasks[2])) {
                        this.velX = -(GameConstants.lightLimit >> 8);
                    }
                    if (GameCanvas.isDown(collisionMasks[3])) {
                        this.velX = GameConstants.lightLimit >> 8;
                    }
                    // Moving down at the bottom leaves this state 2560 units (10 px) lower. In
                    // zone idleStates[0], the sprite just stays at height 0 instead.
                    if (enemyCount2 < 0 && this.airTime <= 0 && GameCanvas.zoneId != GameCanvas.idleStates[0]) {
                        enemyCount2 = 0;
                        setState(0);
                        this.posY += 2560;
                        this.airTime = 0;
                        GameCanvas.lockedScroll = false;
                        break;
                    }
                    if (GameCanvas.zoneId == GameCanvas.idleStates[0] && this.airTime <= 0 && enemyCount2 < 0) {
                        this.airTime = 0;
                        enemyCount2 = 0;
                    }
                    if (this.posY - this.airTime > (LookupTables.tables[1][3] * 12 + 15) << 8) {
                        this.posY = (LookupTables.tables[1][3] * 12 + 15) << 8;
                        this.airTime = 0;
                    }
                    if (canMoveTo(this.posX, this.posY - this.airTime, false) && (drawX >= 35 || this.velX >= 0)
                            && (drawX <= GameCanvas.mapWidth - 35 || this.velX <= 0)) {
                        break;
                    }
                    this.posX = this.attackPhase;
                    this.airTime = oldAirTime;
                    this.velX = 0;
                    break;
                }
            case 135:
                if (this.sprite.isAnimDone()) {
                    setState(0);
                }
                break;
            case 136:
                if (animFinished) {
                    setState(134);
                }
                break;
            default:
                if (died) {
                    setState(2);
                    died = false;
                    break;
                }
                this.velX = 0;
                this.evadeTimer = 0;
                if (state == 0) {
                    // idleTimer counts milliseconds spent idle in state 0 and wraps to zero after
                    // 5000.
                    if (idleTimer > 5000) {
                        idleTimer = 0;
                        break;
                    }
                    if (0L <= 0L) {
                        idleTimer += GameCanvas.deltaTime;
                    }
                }
                steer(0, 11);
                break;
        }
        // canSave is cleared each frame and set again only for the listed states.
        GameCanvas.canSave = false;
        switch (state) {
            case 0:
            case 5:
            case 11:
            case 14:
            case 19:
            case 60:
            case 61:
            case 63:
            case 64:
            case 65:
            case 101:
            case 103:
            case 107:
            case 121:
            case 122:
            case 123:
            case 124:
            case 125:
            case 131:
            case 134:
            case 136:
                GameCanvas.canSave = true;
                break;
            default:
                break;
        }
        updateScreenPos();
        // Upward speed is cancelled once the sprite's top, 60 px above its raised draw position,
        // reaches the top of the screen.
        if (verticalSpeed > 0 && drawY - (this.airTime >> 8) - 60 <= 0) {
            verticalSpeed = 0;
        }
        int previousAirTime = this.airTime;
        boolean floating;
        // These states set their own height and skip gravity.
        switch (state) {
            case 101:
            case 106:
            case 107:
            case 130:
                floating = true;
                break;
            default:
                floating = false;
                break;
        }
        // Apply gravity
        if (!floating) {
            // Gravity changes with input: holding run 6 uses stepMedium, states 134 and 136 use a
            // fixed 2048, and all others use stepLarge. Reaching minAirTime lands the sprite.
            this.airTime += (verticalSpeed << 4) * GameCanvas.deltaTime >> 10;
            if (this.airTime > minAirTime) {
                if (GameCanvas.isRunHeld(6)) {
                    verticalSpeed -= (GameConstants.stepMedium << 4) * GameCanvas.deltaTime >> 10;
                } else if (state != 134 && state != 136) {
                    verticalSpeed -= (GameConstants.stepLarge << 4) * GameCanvas.deltaTime >> 10;
                } else {
                    verticalSpeed -= 2048 * GameCanvas.deltaTime >> 10;
                }
            } else {
                verticalSpeed = 0;
                this.airTime = minAirTime;
            }
        }
        // defaultTarget must be non-null here. Landing on hidden ground kills the sprite, unless
        // it is already leaving in states 106 or 2.
        if (this.airTime <= minAirTime && defaultTarget.hidden && state != 106 && state != 2) {
            new StringBuffer().append("Fell on ").append(defaultTarget.serial).append(" and died");
            resetMovement();
            if (extraLives > 0) {
                GameCanvas.hero.setState(2);
                aggroed = false;
                return;
            }
            GameCanvas.triggerEvent(0, 12, false);
            this.dead = true;
            GameCanvas.respawnState = 14;
            GameCanvas.lives = 3;
            GameCanvas.changeScene(20);
            return;
        }
        // After a respawn into state 101, any blocked raised position undoes this frame's x and
        // height change.
        if (aggroed && !canMoveTo(this.posX, this.posY - this.airTime, false)) {
            this.posX = this.attackPhase;
            this.airTime = previousAirTime;
        }
    }
}
