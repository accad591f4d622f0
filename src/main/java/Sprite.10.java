import javax.microedition.lcdui.Graphics;

/**
 * Positions and airTime are in 1/256-pixel units, so a value >> 8 gives pixels.
 */
final class Sprite implements ScreenLayout, GameConstants, Updatable {
    int facing = 0;
    int health;
    int maxHealth;
    int state;
    Sprite next;
    private Sprite parent;
    private Sprite parent2;
    boolean dead = false;
    boolean hidden = false;
    int airTime = 0;
    private int verticalSpeed = 0;
    private Sprite anchor = null;
    int type;
    int posX;
    int posY;
    private int size;
    int drawX;
    int drawY;
    private static Sprite lastSpawned;
    int[] stats;
    private int[] hitBox;
    public LookupTables sprite;
    private static int nextId;
    private int animId = -1;
    int animIndex2 = 0;
    int comboCount = 0;
    static int bonus;
    private static boolean autoSkip;
    private static boolean[] enabledStates = null;
    private static boolean[] visited = null;
    private static boolean[] flags3 = null;
    private static int[] costs = null;
    int flags2;
    static Sprite[] activeList = new Sprite[6];
    private static Sprite cachedUnit = null;
    static boolean dead2;
    private static int[] displayOrder;
    static int deathX;
    static Sprite bossHero;
    private static boolean anyDead;
    static int screenHeight;
    static int coinCount;
    private static int health2;
    static int frameStep;
    static boolean reset;
    private static boolean autoRespawn = false;
    Sprite partner;
    private static int[] directionOffsets = {0, 0, -1, 1};
    private static boolean firstLoad = false;
    private int clipLeft;
    private int clipTop;
    private int clipBottom;
    private int alignment;
    private boolean dead3;
    private static boolean canShoot;
    private static boolean alarm;
    private int attackWindup;
    private int attackCooldown;
    private int evadeTimer;
    private int escapeTimer;
    private int cooldown3;
    private static boolean aggroed;
    private static int[][] actionTable2;
    private static ObjectList cacheTableA;
    
    /**
     * Only type 6 enters the attack state. Other types just get their timers cleared. dead3 is
     * cleared before the animation starts, so playAnimation sets it to loop.
     */
    private void startAttack(final int n, final int cooldown3) {
        this.resetTimers();
        if (this.type != 6) {
            return;
        }
        this.dead3 = false;
        this.resetTimers();
        this.playAnimation(154);
        this.flags2 |= 0x4;
        this.cooldown3 = cooldown3;
        this.setState2(32);
    }
    
    /**
     * stats[12] picks a band on horizontal distance only. At 256 units per pixel, band 0 is 0 to
     * 60 px, band 1 is 50 to 120 px and band 2 is 90 to 150 px, all exclusive. Any other value is
     * never in range.
     */
    private boolean isInAttackRange() {
        if (!this.isVisible()) {
            return false;
        }
        switch (this.stats[12]) {
            case 0: {
                if (((this.posX - Game.player.posX < 0) ? (-(this.posX - Game.player.posX)) : (this.posX - Game.player.posX)) < 15360 && ((this.posX - Game.player.posX < 0) ? (-(this.posX - Game.player.posX)) : (this.posX - Game.player.posX)) > 0) {
                    return true;
                }
                break;
            }
            case 1: {
                if (((this.posX - Game.player.posX < 0) ? (-(this.posX - Game.player.posX)) : (this.posX - Game.player.posX)) < 30720 && ((this.posX - Game.player.posX < 0) ? (-(this.posX - Game.player.posX)) : (this.posX - Game.player.posX)) > 12800) {
                    return true;
                }
                break;
            }
            case 2: {
                if (((this.posX - Game.player.posX < 0) ? (-(this.posX - Game.player.posX)) : (this.posX - Game.player.posX)) < 150 << 8 && ((this.posX - Game.player.posX < 0) ? (-(this.posX - Game.player.posX)) : (this.posX - Game.player.posX)) > 23040) {
                    return true;
                }
                break;
            }
        }
        return false;
    }
    
    /**
     * Sets flags2 bit 0x8 on this sprite. The group event fires only when no other sprite without
     * bit 0x8 shares the group id: stats[14] for type 6, stats[9] for type 8.
     */
    private void claimBattlezone() {
        int n = 1;
        for (Sprite sprite = Sprite.activeList[0]; sprite != null; sprite = sprite.next) {
            if ((sprite.type == 6 || sprite.type == 8) && (sprite.flags2 & 0x8) == 0x0 && sprite != this) {
                if (this.type == 6) {
                    if ((sprite.type == 6 && sprite.stats[14] == this.stats[14]) || (sprite.type == 8 && sprite.stats[9] == this.stats[14])) {
                        n = 0;
                    }
                }
            }
        }
        if (this.type == 6) {
            // Both -1 and 65535 mean no battlezone here.
            if (this.stats[13] != 65535 && Game.battlezoneId != -1) {
                if (this.stats[13] != Game.battlezoneId && this.stats[13] != -1) {
                    new StringBuffer().append("Battlezone ").append(Game.battlezoneId).append("  is not the same as enemy battlezone ").append(this.stats[13]);
                }
                new StringBuffer().append("Disabling battlezone ").append(this.stats[13]);
                if (Game.battlezone != null) {
                    // stats[4] counts the enemies still holding the zone. While it stays above
                    // zero the method returns here, leaving bit 0x8 clear and the group event
                    // unfired.
                    Game.battlezone.stats[4]--;
                    if (Game.battlezone.stats[4] != 0) {
                        return;
                    }
                    else {
                        // The zone's own event fires before it is unlinked, with the same -1/65535
                        // test for "none".
                        if (Game.battlezone.stats[0] != -1 && Game.battlezone.stats[0] != 65535) {
                            Game.triggerEvent(100, Game.battlezone.stats[1], Game.battlezone.stats[0], -1, -1);
                        }
                        Game.battlezone.unlink();
                        Game.battlezoneChanged = true;
                    }
                }
                // Cleared even when Game.battlezone was already null.
                Game.battlezoneId = -1;
                Game.battlezone = null;
            }
            if (n != 0 && this.stats[14] != -1 && this.stats[14] != 65535) {
                Game.triggerEvent(100, this.stats[19], this.stats[14], -1, -1);
            }
        }
        this.flags2 |= 0x8;
    }

    /**
     * The right-facing variant of each animation is the next id, hence +1 when facing is 1. With
     * dead3 set the animation plays once (count 1); otherwise it loops.
     */
    private void playAnimation(final int n) {
        if (this.dead3) {
            this.sprite.setAnimation(n + ((this.facing == 1) ? 1 : 0), 1);
        }
        else {
            this.sprite.setAnimation(n + ((this.facing == 1) ? 1 : 0), -1);
        }
        // Animation 50 always restarts from frame 0, even if it was already playing.
        if (n == 50) {
            this.sprite.setFrame(0);
        }
        // Switching to one of these animations keeps attackWindup and attackCooldown. Any other
        // animation zeroes them.
        switch (this.sprite.currentAnimation) {
            case 3:
            case 4:
            case 5:
            case 6:
            case 93:
            case 94:
            case 108:
            case 109:
            case 102:
            case 103: {
                break;
            }
            default: {
                this.attackCooldown = 0;
                this.attackWindup = 0;
                break;
            }
        }
    }
    
    /**
     * Adds facing as it is, unlike playAnimation, so this relies on facing being 0 or 1.
     */
    private void setFrame(final int n, final int n2) {
        this.sprite.setAnimation(n + this.facing, n2);
    }
    
    private boolean clampToBounds(boolean b) {
        boolean b2 = false;
        // A sprite may stray up to 7680 units (30 px) past either battlezone edge before being
        // held at that margin.
        if (Game.battlezoneId != -1 && (this.posX < Game.battlezoneLeft || this.posX > Game.battlezoneRight)) {
            b2 = true;
            if (this.posX > Game.battlezoneRight + 7680) {
                this.posX = Game.battlezoneRight + 7680;
            }
            else if (this.posX < Game.battlezoneLeft - 7680) {
                this.posX = Game.battlezoneLeft - 7680;
            }
        }
        // Once outside, it is forced to the close band (stats[12] = 0) and picks a new strike with
        // cooldown3 = 3000. It then returns true; otherwise b passes through unchanged.
        if (b2) {
            this.stats[12] = 0;
            this.chooseStrike();
            this.cooldown3 = 3000;
            b = true;
        }
        return b;
    }
    
    /**
     * Each case runs before state is stored, so the old state is still visible inside it. dead3 is
     * set before playAnimation wherever the animation must play once instead of looping.
     */
    private void setState2(final int state) {
        switch (state) {
            case 28: {
                this.cooldown3 = 5000;
                break;
            }
            case 0: {
                this.startIdle();
                break;
            }
            case 3: {
                this.hidden = false;
                break;
            }
            case 21: {
                this.dead3 = true;
                this.playAnimation(25);
                break;
            }
            case 4: {
                this.dead3 = true;
                // A sprite already in animation 132, 133, 140 or 141 keeps it instead of switching
                // to 68.
                if (this.sprite.currentAnimation != 132 && this.sprite.currentAnimation != 133 && this.sprite.currentAnimation != 140 && this.sprite.currentAnimation != 141) {
                    this.playAnimation(68);
                }
                this.clipTop = 1500;
                break;
            }
            case 5: {
                this.setFrame(5, -1);
                break;
            }
            case 6: {
                this.cooldown3 = 4000;
                break;
            }
            case 126: {
                this.dead3 = true;
                break;
            }
            case 71: {
                this.dead3 = true;
                this.playAnimation(66);
                break;
            }
            case 73: {
                this.playAnimation(114);
                break;
            }
            case 98: {
                this.setFrame(5, -1);
                break;
            }
            case 9: {
                this.dead3 = true;
                this.playAnimation(100);
                break;
            }
            case 133: {
                this.setFrame(5, -1);
                break;
            }
            case 132: {
                this.setFrame(171, 1);
                this.dead3 = true;
                break;
            }
            case 38: {
                this.dead3 = true;
                this.playAnimation(98);
                break;
            }
            case 35: {
                this.dead3 = true;
                this.playAnimation(71);
                break;
            }
            case 99: {
                this.playAnimation(114);
                break;
            }
            case 61:
            case 62: {
                this.dead3 = true;
                this.setFrame(93, 1);
                break;
            }
            case 10: {
                this.dead3 = true;
                this.playAnimation(160);
                break;
            }
            case 36: {
                this.dead3 = true;
                this.playAnimation(83);
                break;
            }
            case 74: {
                this.dead3 = true;
                this.playAnimation(116);
                break;
            }
            case 131: {
                // parent2 must be set before entering state 131.
                this.airTime = this.parent2.airTime;
                this.setFrame(180, 1);
                this.dead3 = true;
                break;
            }
            case 8: {
                this.resetTimers();
                this.dead3 = true;
                this.escapeTimer = 0;
                this.playAnimation(246);
                break;
            }
            case 100: {
                this.dead3 = true;
                this.playAnimation(14);
                break;
            }
        }
        this.state = state;
    }
    
    private void startIdle() {
        // stats[1] == 1 selects the alternate idle pair 242/243. isStanding accepts both idle
        // pairs and 118 to 121.
        if (this.stats[1] == 1) {
            this.playAnimation(242);
        }
        else {
            this.playAnimation(1);
        }
    }
    
    private boolean isStanding() {
        if (this.sprite.currentAnimation != 1 && this.sprite.currentAnimation != 2 && this.sprite.currentAnimation != 242 && this.sprite.currentAnimation != 243 && this.sprite.currentAnimation != 118 && this.sprite.currentAnimation != 119 && this.sprite.currentAnimation != 120 && this.sprite.currentAnimation != 121) {
            return false;
        }
        return true;
    }
    
    private void resetTimers() {
        this.alignment = (this.clipBottom = 0);
        this.evadeTimer = 0;
        this.attackCooldown = 0;
        this.attackWindup = 0;
    }
    
    private boolean isNearPlayerX() {
        // This compares vertical distance: the test passes within 5888 units (23 px).
        return ((this.posY - Game.player.posY < 0) ? (-(this.posY - Game.player.posY)) : (this.posY - Game.player.posY)) < 5888;
    }
    
    /**
     * Contact damage against the player. It runs only while this sprite's screen x is within
     * 0..screenWidth and the player is not in state 105.
     */
    private boolean tryAttackPlayer() {
        if (Game.player.state == 105) {
            return false;
        }
        boolean b = false;
        if (this.drawX >= 0 && this.drawX <= Game.screenWidth) {
            final int[] hitBox = Game.player.computeHitBox(Game.player.posX >> 8, Game.player.posY >> 8, 0);
            // The vertical limit of 6144 units (24 px) is waived in player states 101 and 131. The
            // player's box 0 is tested against this sprite's box 2.
            if ((Game.player.state == 101 || Game.player.state == 131 || ((this.posY - Game.player.posY < 0) ? (-(this.posY - Game.player.posY)) : (this.posY - Game.player.posY)) <= 6144) && rectsOverlap(hitBox, this.computeHitBox(this.posX >> 8, this.posY >> 8, 2))) {
                b = true;
                if (this.state == 13) {
                    this.applyHit(25, 0, 0, true, true);
                }
                else {
                    // aggroed latches only when the player is in state 101 or 131 and health2 is
                    // zero or less.
                    if ((Game.player.state == 101 || Game.player.state == 131) && Sprite.health2 <= 0) {
                        Sprite.aggroed = true;
                    }
                    this.takeDamage(15);
                }
            }
        }
        return b;
    }
    
    public final void dropCarried() {
        this.releaseCarried(false);
    }

    /**
     * When b is true, the released partner also gets actionTimer 9999.
     */
    private void releaseCarried(final boolean b) {
        if (this.partner != null) {
            this.partner.setActionState(10);
            this.partner.sprite.setAnimation(this.partner.stats[0], 1);
            this.partner.attachedTo = null;
            if (b) {
                this.partner.actionTimer = 9999;
            }
            this.partner = null;
        }
    }
    
    /**
     * Damage lands only in state 0. Health of 1000 or more ignores every amount except exactly
     * 2011.
     */
    private void takeDamage2(final int n) {
        if (this.state != 0) {
            return;
        }
        if (this.health < 1000 || 2011 == n) {
            this.health -= n;
        }
        if (this.health <= 0) {
            this.setActionState(2);
            // Death and hurt animations are at stats[0] + 2 and stats[0] + 1.
            this.sprite.setAnimation(this.stats[0] + 2, 1);
            Game.playSound(0, 31, false);
        }
        else {
            this.setActionState(1);
            this.sprite.setAnimation(this.stats[0] + 1, 1);
        }
    }
    
    // Enemy spawner: waits for the wave timer, then brings enemies in through a random allowed entrance.
    private void updateSpawner() {
        // State 1 waits. State 2 spawns one enemy and goes back to state 1.
        switch (this.state) {
            case 1: {
                // stats[1] caps how many living, visible type 6 enemies may exist at once; -1
                // means no cap.
                if (this.stats[1] != -1) {
                    int n = 0;
                    for (Sprite next = Sprite.activeList[0]; next != null; next = next.next) {
                        if (next.type == 6 && !next.dead && !next.hidden && next.health > 0) {
                            ++n;
                        }
                    }
                    if (n >= this.stats[1]) {
                        return;
                    }
                }
                // cooldown3 counts down by frame time. Spawning resumes only once it reaches zero
                // or below.
                if (this.cooldown3 > 0) {
                    new StringBuffer().append("moveTimer ").append(this.cooldown3);
                    this.cooldown3 -= Game.frameTime;
                    break;
                }
                this.setActionState(2);
                // stats[13] is the number of enemies left in the current wave. At zero it refills
                // to min(stats[7], stats[12]) and a random delay up to stats[8] is set. Example:
                // stats[7] = 3 and stats[12] = 2 give a last wave of 2.
                --this.stats[13];
                new StringBuffer().append("Wave enemy: ").append(this.stats[13]);
                if (this.stats[13] == 0) {
                    this.stats[13] = Math.min(this.stats[7], this.stats[12]);
                    new StringBuffer().append("Readying next wave of ").append(this.stats[13]);
                    this.cooldown3 = Game.randomRange(0, this.stats[8]);
                    break;
                }
                break;
            }
            case 2: {
                final int[] initStats = new int[19];
                initStats[0] = 6;
                initStats[1] = Game.nextObjectId++;
                initStats[4] = 19;
                initStats[7] = 1;
                initStats[8] = 0;
                initStats[9] = 1;
                initStats[11] = this.stats[0];
                initStats[12] = this.stats[9];
                initStats[14] = this.stats[14];
                initStats[10] = this.stats[4];
                initStats[17] = this.stats[15];
                initStats[5] = this.stats[2];
                initStats[13] = directionOf(initStats[10]) - 1;
                initStats[18] = this.stats[3];
                int entrance;
                // stats[6] is a bitmask of allowed entrances. It needs at least one of bits 0 to 3
                // set, or this loop never ends. The first draw uses a wider range than the
                // retries.
                for (entrance = Game.randomRange(0, 5); (this.stats[6] & 1 << entrance) == 0; entrance = Game.randomRange(0, 4)) {}
                new StringBuffer().append("Random Entrance: ").append(entrance);
                int newFacing = 1;
                switch (entrance) {
                    case 0:
                    case 1: {
                        // stats[5] is 1 for the left side, 2 for the right, 3 for a random side.
                        // The enemy starts 20 px outside the camera view, facing inward. Any other
                        // value leaves x at 0 and facing at 1.
                        switch (this.stats[5]) {
                            case 1: {
                                newFacing = 1;
                                initStats[2] = (Game.camera.posX >> 8) - 20;
                                break;
                            }
                            case 2: {
                                newFacing = 0;
                                initStats[2] = (Game.camera.posX >> 8) + Game.screenWidth + 20;
                                break;
                            }
                            case 3: {
                                if (Game.randomRange(0, 2) == 0) {
                                    newFacing = 1;
                                    initStats[2] = (Game.camera.posX >> 8) - 20;
                                }
                                else {
                                    newFacing = 0;
                                    initStats[2] = (Game.camera.posX >> 8) + Game.screenWidth + 20;
                                }
                                break;
                            }
                        }
                        // Side entrants get a y from stats[11] + 10 up to stats[10].
                        initStats[3] = Game.randomRange(this.stats[11] + 10, this.stats[10] + 1);
                        new StringBuffer().append("Side enemy!  ").append(initStats[2]).append(" , ").append(initStats[3]);
                        break;
                    }
                    case 2: {
                        initStats[3] = this.stats[10];
                        initStats[2] = Game.randomRange(Game.camera.posX >> 8, (Game.camera.posX >> 8) + Game.screenWidth);
                        if (this.posX < Game.player.posX) {
                            newFacing = 1;
                        }
                        else {
                            newFacing = 0;
                        }
                        new StringBuffer().append("Jumping enemy!  ").append(initStats[2]).append(" , ").append(initStats[3]);
                        break;
                    }
                    case 3: {
                        initStats[3] = Game.randomRange(this.stats[11], this.stats[10] + 1);
                        initStats[2] = Game.randomRange(Game.camera.posX >> 8, (Game.camera.posX >> 8) + Game.screenWidth);
                        new StringBuffer().append("Falling enemy!  ").append(initStats[2]).append(" , ").append(initStats[3]);
                        if (this.posX < Game.player.posX) {
                            newFacing = 1;
                            break;
                        }
                        newFacing = 0;
                        break;
                    }
                }
                initStats[6] = 1;
                final Sprite create = createFromData(initStats);
                create.facing = newFacing;
                create.initSprite();
                new StringBuffer().append("Enemy added at : ").append(create.posX >> 8).append(" , ").append(create.posY >> 8);
                switch (entrance) {
                    case 0: {
                        create.setState2(73);
                        create.clipLeft = 2;
                        break;
                    }
                    case 1: {
                        create.setState2(61);
                        break;
                    }
                    case 2: {
                        create.setState2(62);
                        break;
                    }
                    case 3: {
                        // Falling entrants start one screen height up, held in airTime.
                        create.airTime = Game.screenHeight << 8;
                        create.setState2(35);
                        break;
                    }
                }
                // stats[12] is the total still to spawn. At zero, bit 0x8 is set and state 0 stops
                // the spawner.
                --this.stats[12];
                new StringBuffer().append("Only : ").append(this.stats[12]).append(" enemies left");
                this.setActionState(1);
                if (this.stats[12] <= 0) {
                    this.flags2 |= 0x8;
                    this.state = 0;
                    break;
                }
                break;
            }
        }
    }
    
    private boolean tryPounce() {
        final int[] hitBox = this.computeHitBox(this.posX >> 8, this.posY >> 8, 0);
        // A hit box with no area never hits. The vertical gap must be at most 6400 units (25 px).
        // The damage dealt is stats[1].
        if (hasArea(hitBox) && ((Game.player.posY - this.posY < 0) ? (-(Game.player.posY - this.posY)) : (Game.player.posY - this.posY)) <= 6400 && rectsOverlap(Game.player.computeHitBox(Game.player.posX >> 8, Game.player.posY >> 8, 0), hitBox)) {
            this.takeDamage(this.stats[1]);
            return true;
        }
        return false;
    }
    
    private Sprite spawnMinion(final int n, final int n2) {
        int airTime = 0;
        int n3 = 0;
        // Speed 120 (15360 / 128), negated when facing left.
        final int n4 = 15360 / 128;
        final Sprite sprite = new Sprite();
        sprite.anchor = this;
        // This evaluates to -3.
        sprite.type = (0xFD & 0xFF) - 256;
        sprite.facing = this.facing;
        sprite.stats = new int[5];
        sprite.stats[0] = n3;
        sprite.state = 0;
        sprite.stats[1] = Sprite.actionTable2[sprite.stats[0]][3];
        sprite.stats[2] = n4 * ((this.facing == 1) ? 1 : -1);
        sprite.verticalSpeed = 0;
        sprite.stats[4] = 0;
        sprite.initSprite();
        // Launch point depends on the shooter's type; stats[3] keeps the shooter's own height.
        if (this.type == 5) {
            sprite.posX = this.posX + 10240 * ((this.facing == 1) ? 1 : -1);
            sprite.stats[3] = this.posY;
            sprite.posY = this.posY;
        }
        else if (this.type == 6) {
            sprite.posX = this.posX + 8704 * ((this.facing == 1) ? 1 : -1);
            sprite.stats[3] = this.posY;
            sprite.posY = this.posY + 10240 / 4;
        }
        else if (this.type == 12) {
            sprite.posX = this.posX + 8704 * ((this.facing == 1) ? 1 : -1);
            sprite.stats[3] = this.posY;
            sprite.posY = this.posY - 9216 / 4;
        }
        else if (this.type == 57) {
            sprite.posX = this.posX + 10240 * ((this.facing == 1) ? 1 : -1);
            sprite.stats[3] = this.posY;
            sprite.posY = this.posY + 51200 / 10;
        }
        // Types 6 and 12 launch at a fixed 9728 (38 px). Others reset nextId to -1 and add their
        // own airTime to 44 px, or to 54 px unless the player is in state 101 or 131.
        if (this.type == 6 || this.type == 12) {
            airTime = 9728;
        }
        else {
            Sprite.nextId = -1;
            if (Game.player.state == 101 || Game.player.state == 131) {
                airTime = 11264 + this.airTime;
            }
            else {
                airTime = 13824 + this.airTime;
            }
        }
        sprite.airTime = airTime;
        sprite.size = this.size;
        sprite.updateScreenPos();
        insertIntoLayer(sprite, 0);
        return sprite;
    }
    
    private void startRetreat() {
        this.state = 12;
        this.sprite.setAnimation(148, 1);
    }
    
    private void chasePlayer2() {
        Game.playSound(0, 21, false);
        if (Game.player.state == 14 || Game.player.state == 19) {
            Game.player.partner.attachedTo = null;
            this.applyHit(15, 0, 0, true, true);
            return;
        }
        // Applies within 35 px (approximate distance) and only while the player is on the ground.
        // The sign points from this sprite toward the player's side.
        if (approxDistance(this.posX, this.posY, Game.player.posX, Game.player.posY) >> 8 < 35 && Game.player.airTime <= 0) {
            this.applyHit(15, GameConstants.fastSpeed * ((this.posX < Game.player.posX) ? 1 : -1), 0, true, true);
        }
        // The object is spawned at this sprite's position unless the carry branch above returned
        // early.
        spawnObject(0, this.posX, this.posY);
    }
    
    private void loadStats(final int[] array) {
        this.animId = 14;
        this.animIndex2 = 0;
        this.size = 10;
        this.dead = true;
        this.hidden = true;
        this.maxHealth = (this.health = 10);
        this.facing = 0;
        // stats holds 8 slots, so an input longer than 8 throws. stats[7] is always 3 afterwards.
        // enabledStates and costs start as null and must be allocated before this runs.
        this.stats = new int[8];
        for (int i = 0; i < array.length; ++i) {
            this.stats[i] = array[i];
        }
        this.stats[7] = 3;
        Sprite.enabledStates[14] = true;
        Sprite.costs[14] = 1;
    }
    
    private void handleEvent(final int n) {
        // Event 5 builds the animation on first use and adds one to the current battlezone's
        // actionTimer.
        if (n == 5) {
            if (this.sprite == null) {
                this.initAnimation();
            }
            if (Game.battlezone != null) {
                ++Game.battlezone.actionTimer;
            }
            this.state = -1;
            this.changeState(3);
        }
        if (n == 1) {
            // A hidden or dead sprite reappears only when the current battlezone's serial matches
            // stats[5].
            if (this.hidden || this.dead) {
                if (Game.battlezone != null && this.stats[5] == Game.battlezone.serial) {
                    this.hidden = false;
                    this.dead = false;
                }
            }
            else {
                this.onStateEvent(n);
                Game.showMessage(this, Game.getText(113), 10);
            }
        }
        if (n == 2 && this.sprite != null && !this.dead) {
            this.sprite.update(Game.frameTime);
            this.sprite.x = this.drawX;
            // airTime lifts the drawn image above the ground position.
            this.sprite.y = this.drawY - (this.airTime >> 8);
            this.sprite.draw();
            this.onStateEvent(n);
            if (!this.hidden && this.state != 1 && this.state != 10 && this.state != 2) {
                // Off-screen marker at the screen edge nearest to this sprite.
                if (this.drawX < 0) {
                    final int frameCount = Game.spriteSets[10].getFrameCount(18);
                    final Font sheet = Game.spriteSets[10];
                    final Graphics graphics = Game.graphics;
                    // The marker cycles with the global frame counter. It is drawn 16 px in from
                    // the screen edge and 32 px above drawY.
                    final int frame = Game.frameCounter % frameCount;
                    sheet.drawFrame(graphics, 18, frame, 16, this.drawY - 32, 0, 0, 0);
                }
                else if (this.drawX > Game.screenWidth) {
                    final int frameCount = Game.spriteSets[10].getFrameCount(14);
                    final Font sheet = Game.spriteSets[10];
                    final Graphics graphics = Game.graphics;
                    final int frame = Game.frameCounter % frameCount;
                    sheet.drawFrame(graphics, 14, frame, Game.screenWidth - 16, this.drawY - 32, 0, 0, 0);
                }
            }
        }
    }
    
}
