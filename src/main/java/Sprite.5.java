final class Sprite implements GameEntity, GameConstants, EventReceiver {
    int facing = 0;
    int health;
    int state;
    Sprite next;
    private Sprite parent;
    int serial;
    boolean dead = false;
    boolean hidden = false;
    int airTime = 0;
    private int verticalSpeed = 0;
    int type;
    int posX;
    int posY;
    private int size;
    int drawX;
    int drawY;
    private int lastAction = -1;
    private static Sprite lastSpawned;
    int flags;
    int[] stats;
    int[] bounds;
    public LookupTables sprite;
    private int animId = -1;
    private int animIndex = 0;
    int animIndex2 = 0;
    static int bonus;
    private static boolean autoSkip;
    private static Font[] fontTable = null;
    private static boolean[] fontFlags = null;
    static Font[] frames = null;
    static boolean[] objInitialized = null;
    private static int[][] actionTable = null;
    private static boolean debugMode;
    private static int frameCount = 0;
    int flags2;
    static Sprite[] activeList = new Sprite[6];
    private static Sprite[] allUnits = new Sprite[300];
    private static int enemyCount = 0;
    private static Sprite cachedUnit = null;
    static int lastFindKey = Integer.MIN_VALUE;
    static boolean dead2;
    private static int attackCount;
    private static int killCount;
    private static int[] attackIds;
    private static boolean attacked;
    private static int blockTimer;
    private static int bonusTime = 0;
    static boolean died;
    static int armorLevel;
    static int weaponLevel;
    static int cursorY;
    static int deathX;
    static int deathY;
    private static int deathHeight;
    static Sprite bossHero;
    static Sprite defaultTarget;
    private static boolean engaged;
    static int alertCount;
    static int screenHeight;
    private static int invincibleTimer;
    private static int deathTimer;
    private static int health2;
    static int frameStep;
    private static int comboCount2;
    static boolean isWon;
    private static int animType;
    private static int attackRoll;
    private static int comboCount4;
    private static int chargeTimer;
    private static boolean hasKey = false;
    private static int doorIndex;
    private int velX;
    private static int velY;
    private static int alarmTimer;
    private static Sprite alertTarget;
    Sprite partner;
    private static int attackIndex;
    private static int cameraMaxX;
    private static int attackDelay;
    private static int attackRange;
    private static int attackPower2;
    private static int attackCost;
    private static int attackCenterX = 0;
    private static int attackCenterY = 0;
    private static int[] dirDx = { 0, 0, -1, 1 };
    private static int lastKey = -1;
    private static boolean canShoot;
    private static boolean alarm;
    private static boolean canBackAttack;
    private int evadeTimer;
    private int cooldown3;
    private static boolean aggroed;
    int actionTimer;
    public static Sprite player;
    private static ObjectList cacheTableA;

    /**
     * Animation id 268435456 is always treated as on screen. Other sprites are culled against the
     * map area using their draw position lifted by airTime, which is fixed point with 8 fractional
     * bits.
     */
    private boolean isVisible() {
        if (this.animId == 268435456) {
            return true;
        }
        if (this.type == 13 && this.state == 2) {
            return true;
        }
        // For type 2 with a positive stats[0], that value is the half-width. The sprite reaches
        // twice that distance upward.
        if (this.type == 2 && this.stats[0] > 0) {
            if (this.drawY + this.stats[0] - (this.airTime >> 8) < 0 || this.drawY - this.stats[0] * 2 - (this.airTime >> 8) > GameManager.mapHeight || this.drawX + this.stats[0] < 0 || this.drawX - this.stats[0] > GameManager.mapWidth ) {
                return false;
            }
        } else if (this.type != 1 && this.type != 2 && this.type != 46) {
            if (this.drawY + 90 - (this.airTime >> 8) < 0 || this.drawY - 90 - (this.airTime >> 8) > GameManager.mapHeight || this.drawX + 90 < 0 || this.drawX - 90 > GameManager.mapWidth ) {
                return false;
            }
        } else if (this.drawY + 90 - (this.airTime >> 8) < 0 || this.drawY - 180 - (this.airTime >> 8) > GameManager.mapHeight || this.drawX + 90 < 0 || this.drawX - 90 > GameManager.mapWidth ) {
            return false;
        }
     return true;
    }

    /**
     * Returns the same array every call, so callers share and overwrite one buffer. When animId is
     * -1 the previous contents, or zeros on first use, are returned unchanged.
     */
    private int[] computeBounds() {
        if (this.bounds == null)  {
            this.bounds = new int[4];
        }
        if (this.animId != -1) {
            switch (this.type)  {
            default:
                break;
            case -12:
            case 12:
            case 13:
            case 39:
            case 57:
                updateScreenPos();
                this.sprite.font.frameBounds(this.sprite.frame, 0, 1, this.bounds, 0, false);
                // An empty frame, with width plus height at most 0, is replaced by a value derived
                // from serial before the conversion below.
                if (this.bounds[2] + this.bounds[3] <= 0) {
                    this.bounds[0] = -this.serial;
                    bounds[2] = -serial;
                }
                // Converts x, y, width, height into x1, y1, x2, y2 corners. For these types the
                // corners stay relative to the frame.
                this.bounds[2] += this.bounds[0];
                this.bounds[3] += this.bounds[1];
                break;
            case 1:
                fontTable[this.animId].frameBounds(this.animIndex, 0, this.bounds, this.flags);
                if (this.bounds[2] + this.bounds[3] <= 0) {
                    this.bounds[0] = -this.serial;
                    this.bounds[2] = -this.serial;
                }
                this.bounds[2] += this.bounds[0];
                this.bounds[3] += this.bounds[1];
                // posX and posY are fixed point, so they are shifted down 8 bits to whole units
                // before offsetting.
                this.bounds[0] += this.posX >> 8;
                this.bounds[1] += this.posY >> 8;
                this.bounds[2] += this.posX >> 8;
                this.bounds[3] += this.posY >> 8;
                break;
            case 2:
            case 24:
            case 46:
                updateScreenPos();
                this.sprite.font.frameBounds(this.sprite.frame, 0, 0, this.bounds, this.flags, false);
                if (this.bounds[2] + this.bounds[3] <= 0) {
                    this.bounds[0] = -this.serial;
                    this.bounds[2] = -this.serial;
                }
                this.bounds[2] += this.bounds[0];
                this.bounds[3] += this.bounds[1];
                // These types are offset by the draw position instead of the world position.
                this.bounds[0] += this.drawX;
                bounds[1] += drawY;
                this.bounds[2] += this.drawX;
                this.bounds[3] += this.drawY;
                break;
            }
        }
        return this.bounds;
    }

    /**
     * pg holds x, y pairs in fixed point and must have even length. The last vertex wraps back to
     * the first.
     */
    private static boolean pointInPolygon(int x, int y, int[] pg) {
        x >>= 8;
        y >>= 8;
        // This is a half-plane test. The point is outside as soon as it lies strictly on the
        // negative side of any edge, and a point on an edge counts as inside. It is only correct
        // for convex polygons wound so that the inside gives a non-negative cross product. An
        // empty pg returns true.
        for (int i = 0; i < pg.length; i += 2) {
            int x1 = pg[i]>>8;
            int y1 = pg[i + 1]>>8;
            int x2 = pg[(i + 2) % pg.length]>>8;
            int y2 = pg[(i + 3) % pg.length]>>8;
            boolean d = (y - y1) * (x2 - x1) - (y2 - y1) * (x - x1) < 0;
            if (d)
                return false;
        }  return true;
    }

    /**
     * Types 4 and 46 handle trigger commands 10, 11 and 12. Any other command falls through to the
     * shared handling below.
     */
    final void handleCommand(int cmd, int size, int event) {
        switch (this.type) {
        default:
            break;
        case 4:
            switch (cmd) {
            case 10:
                new StringBuffer().append("trigger #").append(this.serial).append(" activated");
                // Activation clears bit 0x8000 before firing. Enable also sets 0x1000, and disable
                // clears only 0x1000.
                this.flags &= 0xFFFF7FFF;
                fireTrigger();
                return;
            case 11:
                new StringBuffer().append("trigger #").append(this.serial).append(" enabled");
                this.flags |= 0x1000;
                this.flags &= 0xFFFF7FFF;
                return;
            case 12:
                new StringBuffer().append("trigger #").append(this.serial).append(" disabled");
                this.flags &= 0xFFFFEFFF;
                return;
            }
        case 46:
            switch (cmd) {
            case 10:
                new StringBuffer().append("trigger #").append(this.serial).append(" activated");
                this.flags &= 0xFFFF7FFF;
                fireTrigger();
                return;
            case 11:
                new StringBuffer().append("trigger #").append(this.serial).append(" enabled");
                this.flags |= 0x1000;
                this.flags &= 0xFFFF7FFF;
                return;
            case 12:
                new StringBuffer().append("trigger #").append(this.serial).append(" disabled");
                this.flags &= 0xFFFFEFFF;
                return;
            }
        }


        switch (cmd) {
        case 20:

            this.dead = false;
            return;
        case 21:

            this.dead = true;
            return;
        case 22:

            this.hidden = true;
            return;
        case 23:

            this.hidden = false;
            switch (this.type)
            {
                case 6:
                    this.stats[20] = 0;
            }
            return;
        case 24:
            // For type 12 this plays animation stats[0] + 2 in action state 2. Every other type
            // becomes type -1.
            if (this.type == 12) {
                setActionState(2);
                this.sprite.setAnimation(this.stats[0] + 2, 1);
                return;
            }
            this.type = -1;
            return;
        case 25:

            this.size = size;
            // Any new size forces the next action check to see a change.
            this.lastAction = -99999;
            return;
        case 26:
            return;
        case 170:
            GameManager.spawnBox(this.stats[6], this.stats[10], -1, -1, -1);
            return;
        case 171:
        case 172:
        case 173:
        case 174:
        case 175:
            GameManager.spawnBox(this.stats[6], this.stats[7], this.stats[8], this.stats[9], -1);
            return;
        case 166:
            return;

        case 167:
        {
            // Needs bounds to be filled in already. Values are shifted from fixed point to whole
            // units to match the hit boxes below.
            int[] tmp = new int[4];
            for (int i = 0; i < 4; ++i) {
                tmp[i] = this.bounds[i] >> 8;
            }
            // When size or event is 0, push speed defaults to 200 and damage to 2.
            if (size == 0) {
                size = 200;
            }
            if (event == 0) {
                event = 2;
            }
            boolean allCrushed = true;
            // Only types 5 and 6 are affected. Bit 0x400 makes a unit take damage once per
            // contact. It is cleared when the unit leaves, so re-entering hits again.
            for (Sprite zombie = activeList[0]; zombie != null; zombie = zombie.next) {
                if (zombie.type != 5) {
                    if (zombie.type != 6) {
                        continue;
                    }
                }
                boolean overlap = rectsOverlap(zombie.computeHitBox(zombie.posX >> 8, zombie.posY >> 8, 1), tmp);
                if (overlap) {
                    // flag 0x400 marks a unit already hit by this effect
                    boolean crushed = (zombie.flags2 & 0x400) != 0;
                    if (!crushed) {
                        if (zombie.type == 5) {
                            // For type 5, the damage goes to the hero through takeDamage, not to
                            // the unit.
                            this.takeDamage(event);
                            zombie.setState(4);
                        }
                        else if (zombie.type == 6) {
                            zombie.applyDamage(event, 54, 3);
                        }
                        zombie.flags2 |= 0x400;
                    }
                    // The unit is pushed every frame it overlaps, scaled by frame time. For
                    // example, size 200 and frameTime 50 give 51200 * 50 >> 10 = 2500 fixed-point
                    // units per frame.
                    zombie.posX -= (size << 8) * GameManager.frameTime >> 10;
                    zombie.posY += (size << 8) * GameManager.frameTime >> 10;
                }
                else {
                    boolean crushed = ((zombie.flags2 & 0x400) != 0);
                    if (crushed) {
                        zombie.flags2 &= 0xFFFFFBFF;
                    }
                }
                boolean crushed2 = (zombie.flags2 & 0x400) != 0;
                if (crushed2) {
                    allCrushed = false;
                }
            }
            // When no unit is still in contact, this sprite sends itself command 12 (disable).
            if (allCrushed) {
                this.handleCommand(12, -1, -1);
            }
            break;
        }
        }
    }

    /**
     * b is in corner form. It has area only when both width and height are positive.
     */
    private static boolean hasArea(int[] b) {
        if (b[2] - b[0] <= 0) {
            return false;
        }
        return b[3] - b[1] > 0;
    }

    public static boolean isSpecialType(int type) {
        switch (type) {
        default:
            return false;
        case 6:
            return true;
        }
    }

    /**
     * Requires GameManager.hero to exist and the current stage row to have columns 6 to 8, which
     * hold 1 for enabled.
     */
    public static void resetStatics() {
        aggroed = false;
        GameManager.levelStarted = true;
        GameManager.gameTimer = 0;
        screenHeight = 0;
        alertCount = 0;
        defaultTarget = null;
        alarmTimer = 0;
        alertTarget = null;
        GameManager.stageClear = false;
        GameManager.gameOver = false;
        GameManager.paused = false;
        GameManager.hero.dead = false;
        autoSkip = false;
        armorLevel = 0;
        weaponLevel = 0;
        cursorY = 0;
        died = false;
        frameStep = 0;
        GameManager.roundCount = 0;
        dead2 = false;
        health2 = 0;
        GameManager.hero.actionTimer = 0;
        invincibleTimer = 0;
        allUnits = new Sprite[300];
        enemyCount = 0;
        attackCount = 1;
        killCount = 1;
        // Only one attack slot. A 0 in attackIds marks a free slot.
        attackIds = new int[attackCount];
        canShoot = (GameManager.stageTable[GameManager.stage][7] == 1);
        canBackAttack = (GameManager.stageTable[GameManager.stage][6] == 1);
        alarm = (GameManager.stageTable[GameManager.stage][8] == 1);
        new StringBuffer().append("Minerva: attacks: ").append(attackCount).append("canShoot? ").append(canShoot)
                .append("can attack from back? ").append(canBackAttack).append("canBlock? ").append(alarm);
    }

    public static void releaseInactiveSlots() {
        for (int i = 0; i < attackCount; i++) {
            if (attackIds[i] != 0) {
                Sprite zombie = findSprite(attackIds[i]);
                // A slot is freed, and killCount increases, when its unit is gone, is no longer
                // type 6, or has no health left.
                if (zombie == null || zombie.type != 6 || zombie.health <= 0) {
                    killCount++;
                    attackIds[i] = 0;
                }
            }
        }
    }

    final void takeDamage(int power) {
        applyHit(power, 0, 0, false);
    }

    final void applyHit(int power, int evadeTimer, int vSpeed, boolean faceCaster) {
        applyHit(power, evadeTimer, 0, faceCaster, false);
    }



    private void applyHit(int power, int evdTime, boolean attacker) {
        applyHit(power, evdTime, 0, attacker);
    }

    private void applyHit(int power, int evdTime, int vSpeed, boolean attacker, boolean unBlockable) {
        // Armor scales damage up before any check. For example, armorLevel 2 and power 10 give 140
        // * 10 / 100 = 14, with integer truncation.
        power = (100 + armorLevel * 20) * power / 100;
        if (GameManager.blockHits) {
            return;
        }
        if (GameManager.hero.state == 2 || GameManager.hero.state == 127) {
            return;
        }
        if (GameManager.hero.state == 4 || GameManager.hero.state == 17) {
            return;
        }
        // No hit lands while health2 or invincibleTimer is still running.
        if (Sprite.health2 > 0 || Sprite.invincibleTimer > 0) {
            return;
        }
        switch (GameManager.hero.state) {
        case 15:
        case 64:
        case 65:
        case 103:
        case 105:
        case 121:
        case 122:
        case 123:
        // These states ignore every hit except unblockable ones.
        case 124: {
            if (unBlockable) {
                break;
            }
            return;
        }
        case 63: {
            // In state 63, a hit is ignored while blockTimer is at or below 0, unless it is
            // unblockable.
            if (Sprite.blockTimer <= 0 && !unBlockable) {
                return;
            }
            break;
        }
        }

        new StringBuffer().append("Hurt in state ").append(GameManager.hero.state);
        if (GameManager.hero.state == 101 || GameManager.hero.state == 131) {
            // Getting hurt in states 101 or 131 makes the death position get recorded below.
            Sprite.aggroed = true;
        }
        // The HUD flag is set even when the grace check below absorbs the hit.
        GameManager.hudFlags |= 0x20;
        // After a landed hit, hasKey stays true. While it holds, hits of power 100 or less are
        // ignored.
        if (Sprite.hasKey && power <= 100) {
            return;
        }

        GameManager.hero.createEffect(0);
        GameManager.hero.evadeTimer = evdTime;
        GameManager.hero.verticalSpeed += vSpeed;

        // Negative power deals nothing rather than healing.
        GameManager.hero.health -= ((power <= 0) ? 0 : power);

        GameManager.dirtyFlags |= 0x2;
        GameManager.playEffect(0, 11, false);

        Sprite.hasKey = true;
        Sprite.doorIndex = 500;



        if (GameManager.hero.health <= 0) {
            GameManager.spriteQueue = null;
            GameManager.hero.health = 0;
            GameManager.dirtyFlags |= 0x2;
            if (aggroed) {
                deathX = GameManager.hero.posX;
                deathY = GameManager.hero.posY;
                deathHeight = GameManager.hero.airTime;
            }
            // A carried partner is dropped on death unless it is in state 3 or 6.
            if (GameManager.hero.partner != null && GameManager.hero.partner.state != 3 && GameManager.hero.partner.state != 6) {
                GameManager.hero.releaseCarried(false);
            }
            Sprite.deathTimer = 1500;
            // The hero turns toward this sprite: facing 0 when this sprite is to the left.
            if (this.posX < GameManager.hero.posX) {
                GameManager.hero.facing = 0;
            }
            else {
                GameManager.hero.facing = 1;
            }
            GameManager.hero.setState(2);

            Sprite.died = true;

            return;
        }
        // When something is held, the hero goes to state 17 instead of being knocked back.
        if (GameManager.hero.partner != null && (GameManager.hero.state == 14 || GameManager.hero.state == 19 || GameManager.hero.state == 17 || (GameManager.hero.state == 15 && GameManager.hero.partner.state != 3 && GameManager.hero.partner.state != 6))) {
            GameManager.hero.setState(17);
            return;
        }
        if (GameManager.hero.state == 13) {
            GameManager.hero.releaseCarried(false);
        }
        // Only when an attacker is given does the hero turn toward it. The knock-back is 100 away
        // from it.
        if (attacker) {
            if (this.posX < GameManager.hero.posX) {
                GameManager.hero.facing = 0;
                GameManager.hero.evadeTimer = 100;
            }
            else {
                GameManager.hero.facing = 1;
                GameManager.hero.evadeTimer = -100;
            }
            GameManager.hero.setState(4);
        } else {
            GameManager.hero.setState(4);
        }
    }

    /**
     * Does nothing when the state is unchanged. The leave event 3 is sent only if the old state is
     * 0 or more, then the enter event 0 always follows.
     */
    final void changeState(int state1) {
        if (this.state == state1) {
            return;
        }
        if (this.state >= 0) {
            switch (this.type) {
            case -14:
                onMoveEvent(3);
                break;
            case -12:
                onSpriteEvent(3);
                break;
            case 57:
                onStateEvent(3);
                break;
            }
        }
        this.state = state1;
        switch (this.type) {
        case -14:
            onMoveEvent(0);
            break;
        case -12:
            onSpriteEvent(0);
            break;
        case 57:
            onStateEvent(0);
            break;
        }
    }

    /**
     * Always reassigns the state and restarts the animation, even when the state is the same.
     * attackIndex is reset each call, so only states that set it load attack data.
     */
    final void setState(int state1) {
        final int tempState = this.state;
        int animationID = -1;
        boolean loop = false;
        this.state = state1;

        attackIndex = -1;
        if (this.state != tempState) {
            new StringBuffer().append("!!!!!!!!!!!!!!change Hero state from ").append(tempState).append(" to ")
                    .append(this.state);
            // Leaving 126 for any state other than 127 returns the player from state 1 to 0.
            if (tempState == 126 && this.state != 127 && Sprite.player.state == 1) {
                Sprite.player.changeState(0);
            }
        }
        switch (state1) {
        case 5: {
            debugMode = true;
            GameManager.playEffect(0, 7, false);
            Sprite.chargeTimer = 0;
            this.verticalSpeed = GameConstants.wallSpeed;
            // airTime is raised to at least floorSpeed + bonusTime and never lowered here.
            this.airTime = Math.max(this.airTime, GameConstants.floorSpeed + bonusTime);
            // Most animations come in pairs, and adding facing (0 or 1) picks the direction.
            animationID = 139 + this.facing;
            loop = true;
            break;
        }
        case 0: {
            Sprite.lastKey = -1;
            animationID = 1 + this.facing;
            break;
        }
        case 2: {
            animationID = 204 + this.facing;
            loop = true;
            break;
        }
        case 11: {
            animationID = 146 + this.facing;
            break;
        }
        case 63: {
            Sprite.attacked = false;
            animationID = 9 + this.facing;
            loop = true;
            attackIndex = 0;
            break;
        }
        case 64: {
            Sprite.attacked = false;
            animationID = 11 + this.facing;
            loop = true;
            attackIndex = 1;
            break;
        }
        case 65: {
            Sprite.attacked = false;
            animationID = 13 + this.facing;
            loop = true;
            attackIndex = 2;
            break;
        }
        case 103: {
            attackIndex = 29;
            animationID = 154 + this.facing;
            loop = true;
            break;
        }
        case 107: {
            animationID = 271 + this.facing;
            loop = true;
            if (partner != null) {
                if (partner.state == 2 || GameManager.hero.partner.state == 1) {
                    // The partner is pushed 8960 fixed-point units (35 whole units) in front of
                    // the hero before release. Facing 1 pushes toward negative x.
                    partner.posX += this.facing == 1 ? -4480 - 4480 : 4480 + 4480;
                    this.releaseCarried(true);
                }
            }
            break;
        }
        case 101: {
            // This state uses animIndex2 as the animation id, with no facing offset.
            animationID = this.animIndex2;
            loop = true;
            verticalSpeed = 0;
            break;
        }
        case 131: {
            animationID = 244;
            loop = true;
            verticalSpeed = 0;
            break;
        }
        case 4: {
            animationID = 202 + this.facing;
            loop = true;
            // This cooldown is large enough that it effectively never runs out during the state.
            cooldown3 = 999999;
            break;
        }
        case 12: {
            attackIndex = 6;
            animationID = 23 + this.facing;
            loop = true;
            break;
        }
        case 13: {
            animationID = 236 + this.facing;
            loop = true;
            break;
        }
        case 14: {
            animationID = 242 + this.facing;
            loop = true;
            break;
        }
        case 15: {
            animationID = 238 + this.facing;
            loop = true;
            break;
        }
        case 115: {
            animationID = 198 + this.facing;
            break;
        }
        case 116: {
            frameCount = 0;
            animationID = 198 + this.facing;
            break;
        }
        case 117: {
            animationID = 266 + this.facing;
            loop = true;
            break;
        }
        case 105: {
            animationID = 54 + this.facing;
            loop = true;
            break;
        }
        case 60:
        case 132: {
            animationID = 143 + this.facing;
            break;
        }
        case 61: {
            if (134 == tempState) {
                animationID = 277 + this.facing;
            }
            else {
                animationID = 98 + this.facing;
            }
            loop = true;
            break;
        }
        case 19: {
            animationID = 240 + this.facing;
            break;
        }
        case 17: {
            animationID = 114 + this.facing;
            loop = true;
            break;
        }
        case 121: {
            attackIndex = 30;
            animationID = 206 + this.facing;
            loop = true;
            break;
        }
        case 122: {
            attackIndex = 31;
            animationID = 210 + this.facing;
            loop = true;
            break;
        }
        case 123: {
            attackIndex = 32;
            animationID = 208 + this.facing;
            loop = true;
            break;
        }
        case 124: {
            attackIndex = 33;
            animationID = 212 + this.facing;
            loop = true;
            break;
        }
        case 125: {
            resetMovement();
            animationID = 214 + this.facing;
            break;
        }
        case 126: {
            animationID = 232 + this.facing;
            break;
        }
        case 127: {
            animationID = 234 + this.facing;
            loop = true;
            break;
        }
        case 134: {
            Sprite.attackRange = 100;
            animationID = 275 + this.facing;
            break;
        }
        case 106: {
            animationID = 121;
            cooldown3 = 3000;
            loop = true;
            break;
        }
        case 135: {
            animationID = 194 + this.facing;
            loop = true;
            break;
        }
        case 130: {
            animationID = 226 + this.facing;
            break;
        }
        case 129: {
            animationID = 1 + this.facing;
            break;
        }
        case 139: {
            animationID = 283 + this.facing;
            break;
        }
        case 136: {
            loop = true;
            animationID = 273 + this.facing;
            break;
        }
        }
        if (attackIndex != -1) {
            // The attackTable row holds x speed, y speed, camera x, delay, range, power, and at
            // index 7 cost. The x values are doubled and signed by facing.
            velX = 2 * GameManager.attackTable[attackIndex][0] * (this.facing == 1 ? 1 : -1);
            Sprite.velY = GameManager.attackTable[Sprite.attackIndex][1] << 8;
            Sprite.cameraMaxX = 2 * GameManager.attackTable[Sprite.attackIndex][2] * (this.facing == 1 ? 1 : -1);
            Sprite.attackDelay = GameManager.attackTable[Sprite.attackIndex][3];
            Sprite.attackRange = GameManager.attackTable[Sprite.attackIndex][4];
            // The winning override of 100 is applied before the scroll scaling, so it can still
            // grow to 160.
            if (Sprite.isWon) {
                Sprite.attackRange = 100;
            }
            // Range grows with scrollX. For example, a range of 50 becomes 80 past 299, 70 past
            // 199 and 60 past 99.
            if (GameManager.scrollX > 299) {
                Sprite.attackRange = Sprite.attackRange * 160 / 100;
            }
            else if (GameManager.scrollX > 199) {
                Sprite.attackRange = Sprite.attackRange * 140 / 100;
            }
            else if (GameManager.scrollX > 99) {
                Sprite.attackRange = Sprite.attackRange * 120 / 100;
            }
            Sprite.attackPower2 = GameManager.attackTable[Sprite.attackIndex][5];
            Sprite.attackCost = GameManager.attackTable[Sprite.attackIndex][7];
            Sprite.engaged = false;
            Sprite.animType = Sprite.attackIndex;
            // Packs the attack index below 1000 and a random roll above it. For example, index 2
            // and roll 37 give 37002.
            Sprite.attackRoll = Sprite.animType + 1000 * GameManager.randomInt(0, 100);
        }
        // Combo and charge counters carry over only into these follow-up states.
        if ((state1 != 11 && state1 != 103 && state1 != 19 && state1 != 5 && state1 != 60 && state1 != 134 && state1 != 132 && state1 != 107)) {
            Sprite.comboCount4 = 0;
            Sprite.chargeTimer = 0;
        }
        if (animationID != -1) {
            if (loop) {
                this.sprite.setAnimation(animationID, 1);
            }
            else {
                this.sprite.setAnimation(animationID, -1);
            }
        }

        // State 115 anchors its attack one unit ahead in facing direction and 51 units above the
        // sprite, in fixed point.
        if (115 == this.state) {
            Sprite.attackCenterX = this.posX + (this.getFacingSign() << 8);
            Sprite.attackCenterY = this.posY - (51 << 8);
        }

    }


    /**
     * A state is applied at once only from idle state 0, where -1 means nothing is pending.
     * Otherwise it is stored in comboCount2 for later.
     */
    private void queueState(int state1) {
        if (this.state == 0) {
            this.setState(state1);
            Sprite.comboCount2 = -1;
        }
        else {
            Sprite.comboCount2 = state1;
        }
    }

}
