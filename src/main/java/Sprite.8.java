final class Sprite implements ScreenLayout, GameConstants, Updatable {
    int facing = 0;
    int health;
    int maxHealth;
    int state;
    Sprite next;
    private Sprite parent;
    int serial;
    boolean dead = false;
    boolean hidden = false;
    int airTime = 0;
    private int verticalSpeed = 0;
    int type;
    /**
     * Positions are fixed point with 8 fractional bits; >> 8 gives whole units and << 8 scales
     * whole units back up.
     */
    int posX;
    int posY;
    private static Sprite lastSpawned;
    int[] stats;
    int[] bounds;
    private int[] hitBox;
    public LookupTables sprite;
    int comboCount = 0;
    static int bonus;
    private static boolean[] enabledStates = null;
    private static boolean[] visited = null;
    static boolean[] fogged = null;
    private static boolean debugMode;
    private static boolean paused = false;
    private static int loadStage = 0;
    int flags2;
    static Sprite[] activeList = new Sprite[6];
    private static Sprite[] allUnits = new Sprite[300];
    private static int enemyCount = 0;
    private boolean alive = true;
    private static Sprite cachedUnit = null;
    private static int[] attackIds;
    private static boolean attacked;
    private static int bonusTime = 0;
    static int cursorY;
    private static int airKills = 0;
    private static boolean engaged;
    static int alertCount;
    static int screenHeight;
    private static int comboCount2;
    private static int bonusScore;
    private static int highScore;
    private static int newDir;
    private static int musicVolume;
    private static int attackRoll;
    private static int comboCount4;
    private static int chargeTimer;
    private static boolean hasKey = false;
    private static int cooldown2;
    private int velX;
    private int velY;
    private static int alarmTimer;
    private static Sprite alertTarget;
    Sprite partner;
    private static int cameraMaxX;
    private static int attackDelay;
    private static int attackRange;
    private static int attackPower2;
    private static int attackCost;
    /**
     * Direction indices: 0 up, 1 down, 2 left, 3 right. index ^ 1 gives the opposite direction and
     * index ^ 2 a perpendicular one.
     */
    private static int[] dirDx = new int[] { 0, 0, -1,  1 };
    private static int[] dirDy = new int[] { -1,  1,  0,  0 };
    private static boolean enabled = false;
    private static int keyState;
    private static int releasedKey;
    /**
     * Key masks for directions 0 to 3, in the order used by dirDx and dirDy.
     */
    private static int[] collisionMasks = new int[] { 1028, 2304, 4112, 8256 };
    private static int hitFlags = 0;
    private int clipRight;
    private int clipBottom;
    private int attackCooldown;
    private boolean dead3;
    private static boolean canBackAttack;
    private int attackWindup;
    private int evadeTimer;
    private int alignment;
    private int animCount;

    /**
     * A key matching the current direction index (bonusScore) goes to keyState; any other goes to
     * releasedKey, so the last other key held wins.
     */
    private static void recordDirection(final int key) {
        if (key == bonusScore) {
            keyState = key;
        } else {
            releasedKey = key;
        }
    }

    private boolean engageTargets(final boolean flag) {
        final boolean nearRange = true;
        final int[] attackBox = this.computeHitBox(this.posX >> 8, this.posY >> 8, 2);
        boolean stun = false;
        boolean hitAny = false;
        boolean grabbedAny = false;
        if (hasHitBox(attackBox)) {
            int effect;
            int grabMode;
            if (this.state == 123) {
                effect = 156;
                grabMode = 3;
            }
            else if (this.state == 121) {
                effect = 162;
                grabMode = 3;
            }
            else if (this.state == 122) {
                effect = 156;
                grabMode = 3;
            }
            else if (this.state == 124) {
                effect = 54;
                grabMode = 3;
            }
            else if (this.state == 134) {
                effect = 54;
                grabMode = 3;
            }
            else {
                effect = 50;
                grabMode = 0;
            }
            if (Sprite.attackPower2 > 0) {
                stun = true;
            }
            boolean connected = false;
            // Only the first target that connects is handled; the break below ends the loop, so
            // one call hits at most one sprite.
            for (Sprite target = Sprite.activeList[0]; target != null; target = target.next) {
                if (!target.alive) {
                    continue;
                }
                boolean targetable;
                // Sprites already at zero health can still be hit while airborne type 6, which
                // keeps a juggle going.
                if (target.health <= 0) {
                    targetable = target.type == 6 && target.airTime > 0;
                }
                else {
                    switch (target.type) {
                        case 6:
                            // A type 6 already grabbed on the ground (state 71, airTime 0) or with
                            // stats[20] == 1 cannot be targeted; applyDamage also ignores
                            // stats[20] == 1.
                            targetable = !(target.state == 71 && target.airTime == 0 || target.stats[20] == 1);
                            break;
                        case 12:
                        case 57:
                            targetable = true;
                            break;
                        default:
                            targetable = false;
                            break;
                    }
                    if (targetable) {
                        targetable = target != this && !target.dead;
                    }
                }
                if (!targetable) {
                    continue;
                }
                if (nearRange) {
                    // 5888 is 23 whole units of vertical distance; 10240 would be 40.
                    if (Math.abs(this.posY - target.posY) > 5888) {
                        continue;
                    }
                }
                else if (Math.abs(this.posY - target.posY) > 10240) {
                    continue;
                }
                if (isHit(attackBox, target.computeHitBox(target.posX >> 8, target.posY >> 8, 0))) {
                    Sprite.attacked = true;
                    connected = true;
                    if (target.type == 12) {
                        target.takeDamage2(25);
                    }
                    else if (target.type == 57) {
                        // Type 57 takes damage only in state 0 or 6, one point per hit; its
                        // reaction state depends on the player's state.
                        if (target.state == 6 || target.state == 0) {
                            --target.health;
                            if (target.health <= 0) {
                                target.changeState(10);
                            }
                            else if (Game.player.state == 65) {
                                target.changeState(8);
                            }
                            else {
                                target.changeState(7);
                            }
                            Game.playSound(0, 36, false);
                            target.createEffect(0);
                        }
                    }
                    else {
                        boolean grab = false;
                        // A grab needs the target free of a partner and clipRight not positive.
                        // The listed states block grabs. Only grabMode 0 or 1 rolls, so the attack
                        // states that set 3 always deal damage.
                        if (target.partner == null && target.type == 6 && target.health > 0 && target.clipRight <= 0) {
                            switch (target.state) {
                                case 2:
                                case 3:
                                case 4:
                                case 9:
                                case 10:
                                case 21:
                                case 28:
                                case 36:
                                case 61:
                                case 62:
                                    break;
                                default: {
                                    final int roll = Game.randomInt(0, 100);
                                    if (grabMode == 0) {
                                        // A larger stats[6] in the entry found for the target's
                                        // stats[16] makes a grab more likely.
                                        grab = roll < findSpriteIn(target.stats[16], 3).stats[6];
                                    }
                                    else if (grabMode == 1) {
                                        grab = roll < findSpriteIn(target.stats[16], 3).stats[7];
                                    }
                                    break;
                                }
                            }
                        }
                        if (grab) {
                            target.setState2(71);
                            setAlertTarget(target);
                            target.createEffect(999);
                            grabbedAny = true;
                        }
                        else {
                            target.applyDamage(Sprite.attackRange, effect, 0);
                            if (stun && target.health > 0) {
                                target.startAttack(32, Sprite.attackPower2);
                            }
                            setAlertTarget(target);
                            hitAny = true;
                        }
                        // Each sprite moves half the horizontal overlap apart, then the attacker
                        // steps 512 (2 whole units) away vertically. E.g. a 1024 overlap moves
                        // each by 512. Each side's move is undone on its own if its spot is
                        // blocked.
                        if (target.type == 6) {
                            // Separate attacker and target so they do not overlap; undo moves into blocked cells.
                            final int posY = this.posY;
                            final int posX = this.posX;
                            final int posY2 = target.posY;
                            final int posX2 = target.posX;
                            if (Math.abs(this.posX - target.posX) < GameConstants.PATHFIND_RANGE) {
                                final int overlap = GameConstants.PATHFIND_RANGE - Math.abs(this.posX - target.posX);
                                if (this.posX > target.posX) {
                                    this.posX += overlap >> 1;
                                    target.posX -= overlap >> 1;
                                }
                                else {
                                    this.posX -= overlap >> 1;
                                    target.posX += overlap >> 1;
                                }
                            }
                            this.posY += 512 * ((this.posY < target.posY) ? 1 : -1);
                            if (!this.canMoveTo(this.posX, this.posY, false)) {
                                this.posX = posX;
                                this.posY = posY;
                            }
                            if (!this.canMoveTo(target.posX, target.posY, false)) {
                                target.posX = posX2;
                                target.posY = posY2;
                            }
                            if (target.health > 0) {
                                Game.playSound(0, 36, false);
                            }
                        }
                    }
                    Sprite.cooldown2 = 500;
                    break;
                }
            }
            // A swing that hit nothing plays a different sound.
            if (!connected) {
                Game.playSound(0, 7, false);
            }
            Sprite.cooldown2 = 500;
        }
        if (hitAny) {
            Sprite.engaged = true;
        }
        return hitAny || grabbedAny;
    }

    private void steer(final int idleState, final int moveState) {
        Sprite.hitFlags = this.facing;
        Sprite.keyState = -1;
        Sprite.releasedKey = -1;
        for (int i = 0; i < 4; ++i) {
            if (Game.isKeyHeld(Sprite.collisionMasks[i])) {
                recordDirection(i);
            }
        }
        // Diagonal keys are split into their vertical and horizontal parts; only the first held
        // diagonal counts.
        if (Game.isKeyHeld(2)) {
            recordDirection(0);
            recordDirection(2);
        }
        else if (Game.isKeyHeld(8)) {
            recordDirection(0);
            recordDirection(3);
        }
        else if (Game.isKeyHeld(128)) {
            recordDirection(1);
            recordDirection(2);
        }
        else if (Game.isKeyHeld(512)) {
            recordDirection(1);
            recordDirection(3);
        }
        final int previousDir = Sprite.bonusScore;
        // No held key matches the current direction: with nothing held go idle, otherwise the
        // other held direction becomes the new one.
        if (Sprite.keyState == -1) {
            if (Sprite.releasedKey == -1) {
                this.queueState(idleState);
            }
            else {
                Sprite.newDir = -1;
                if (this.state == idleState) {
                    this.setMoveDirection(Sprite.releasedKey, idleState);
                }
                else {
                    this.setMoveDirection(Sprite.releasedKey, moveState);
                }
            }
        }
        else {
            // The index in releasedKey is dropped when it is the opposite of keyState (^1 pairs
            // 0/1 and 2/3), since both cannot apply on one axis.
            if (Sprite.releasedKey == (Sprite.keyState ^ 0x1)) {
                Sprite.releasedKey = -1;
            }
            Sprite.newDir = Sprite.releasedKey;
            if (Sprite.newDir == 2) {
                this.facing = 0;
            }
            if (Sprite.newDir == 3) {
                this.facing = 1;
            }
            this.setMoveDirection(Sprite.keyState, moveState);
        }
        if (this.state == idleState) {
            Sprite.comboCount4 = 0;
            Sprite.chargeTimer = 0;
        }
        if (Sprite.bonusScore != previousDir) {
            Sprite.highScore = previousDir;
        }
        if (Sprite.newDir != -1) {
            Sprite.highScore = Sprite.newDir;
        }
        if (this.type == 0) {
            if (this.airTime > Sprite.bonusTime) {
                if (this.airTime > GameConstants.LONG_FALL_TIME) {
                    this.facing = Sprite.hitFlags;
                    this.setState(107);
                }
                else {
                    this.setState(60);
                }
            }
            if (Game.isKeyPressed(5) || Game.isKeyPressed(11)) {
                this.seekPickup();
            }
            return;
        }
        if (this.type == 14 || this.type == 19) {
            if (Game.isKeyPressed(5) || Game.isKeyPressed(11)) {
                this.seekPickup();
            }
            if (this.type != 19) {
                return;
            }
        }
        // Probe distance in whole units. Only types 11 and 19 set one; others probe their own
        // position with step 0. Step 8 puts the probe 2048 fixed-point units (8 << 8) ahead.
        int step = 0;
        switch (this.type) {
            case 11: {
                step = 8;
                break;
            }
            case 19: {
                step = 6;
                break;
            }
            default: {
                break;
            }
        }
        final int aheadX = this.posX + Sprite.dirDx[Sprite.bonusScore] * (step << 8);
        final int aheadY = this.posY + Sprite.dirDy[Sprite.bonusScore] * (step << 8);
        boolean canMoveAhead = this.canMoveTo(aheadX, aheadY, false);
        // If the current spot fails the check with the flag set, ahead counts as open so the
        // sprite is not pinned where it stands.
        if (!this.canMoveTo(this.posX, this.posY, true)) {
            canMoveAhead = true;
        }
        boolean canMoveSide = canMoveAhead;
        boolean canMoveDiagonal = canMoveAhead;
        if (Sprite.newDir != -1) {
            final int sideX = this.posX + Sprite.dirDx[Sprite.newDir] * (step << 8);
            final int sideY = this.posY + Sprite.dirDy[Sprite.newDir] * (step << 8);
            final int diagonalX = aheadX + Sprite.dirDx[Sprite.newDir] * (step << 8);
            final int diagonalY = aheadY + Sprite.dirDy[Sprite.newDir] * (step << 8);
            canMoveSide = this.canMoveTo(sideX, sideY, false);
            canMoveDiagonal = this.canMoveTo(diagonalX, diagonalY, false);
        }
        if (canMoveAhead && canMoveSide && canMoveDiagonal) {
            Sprite.paused = false;
            Sprite.loadStage = 0;
        }
        else {
            if (!canMoveAhead) {
                if (Sprite.bonusScore <= 1) {
                    Sprite.chargeTimer = 0;
                }
                else {
                    Sprite.comboCount4 = 0;
                }
            }
            if (Sprite.newDir != -1) {
                if (Sprite.newDir <= 1) {
                    Sprite.chargeTimer = 0;
                }
                else {
                    Sprite.comboCount4 = 0;
                }
            }
            // Blocked: try to slide around the obstacle in a perpendicular direction.
            if (!canMoveAhead && this.airTime <= Sprite.bonusTime) {
                if (Sprite.highScore == -1 || Sprite.highScore == (Sprite.bonusScore ^ 0x1)) {
                    Sprite.highScore = (Sprite.bonusScore ^ 0x2);
                    // Forced slides follow the facing when they are horizontal, so a sprite
                    // blocked while moving vertically slides the way it already looks.
                    if (Sprite.highScore == 2 && this.facing == 1) {
                        Sprite.highScore = 3;
                    }
                    if (Sprite.highScore == 3 && this.facing == 0) {
                        Sprite.highScore = 2;
                    }
                }
                int slideX = step * Sprite.dirDx[Sprite.highScore] << 7;
                int slideY = step * Sprite.dirDy[Sprite.highScore] << 7;
                // If the preferred slide is blocked, pick an index from the other axis: horizontal
                // indices from 2 when moving vertically, vertical ones from 0 when moving
                // horizontally.
                if (!this.canMoveTo(this.posX + slideX, this.posY + slideY, false)) {
                    if (Sprite.bonusScore != 2 && Sprite.bonusScore != 3) {
                        Sprite.highScore = 2 + Game.randomInt(0, 2);
                    }
                    else {
                        Sprite.highScore = 0 + Game.randomInt(0, 2);
                    }
                    slideX = step * Sprite.dirDx[Sprite.highScore] << 7;
                    slideY = step * Sprite.dirDy[Sprite.highScore] << 7;
                }
                // The slide is applied only if its target cell is free; otherwise the movement
                // values keep what was set above.
                if (this.canMoveTo(this.posX + slideX, this.posY + slideY, false)) {
                    Sprite.comboCount4 = slideX;
                    Sprite.chargeTimer = slideY;
                }
            }
            if (this.type == 19) {
                if (Sprite.comboCount4 > 0) {
                    this.facing = 1;
                }
                else if (Sprite.comboCount4 < 0) {
                    this.facing = 0;
                }
                this.setState(19);
            }
            if (this.type == 11) {
                if (Sprite.comboCount4 > 0) {
                    this.facing = 1;
                }
                else if (Sprite.comboCount4 < 0) {
                    this.facing = 0;
                }
                this.setState(11);
            }
            // The first blocked call arms a 15-call hold, and this call already uses one: movement
            // is zeroed on each blocked call while loadStage is positive. It rearms only after a
            // fully free call clears paused.
            if (!Sprite.paused) {
                Sprite.paused = true;
                Sprite.loadStage = 15;
            }
            if (Sprite.loadStage > 0) {
                --Sprite.loadStage;
                Sprite.comboCount4 = 0;
                Sprite.chargeTimer = 0;
            }
        }
        // Pending overrides in musicVolume and comboCount2 are applied once, then reset to -1 so
        // they do not repeat next call.
        if (Sprite.musicVolume != -1) {
            this.setMode(Sprite.musicVolume);
        }
        if (Sprite.comboCount2 == -1) {
            this.setState(idleState);
        }
        else {
            this.setState(Sprite.comboCount2);
        }
        Sprite.comboCount2 = -1;
        Sprite.musicVolume = -1;
    }

    /**
     * In state 134 a held direction moves 4 whole units (1024) horizontally; up and down add
     * nothing in x but still end the scan. The move is reverted if blocked.
     */
    private boolean stepSideways() {
        if (Sprite.debugMode) {
            return false;
        }
        final int stateBefore = this.state;
        boolean changed = true;
        if (this.state == stateBefore) {
            changed = false;
        }
        if (!changed) {
            final int posX = this.posX;
            final int posY = this.posY;
            for (int i = 0; i < 4; ++i) {
                if (Game.isKeyHeld(Sprite.collisionMasks[i]) && this.state == 134) {
                    this.posX += (4 * Sprite.dirDx[i]) << 8;
                    if (i == 2) {
                        this.facing = 0;
                    }
                    else if (i == 3) {
                        this.facing = 1;
                    }
                    this.sprite.setAnimation(275 + this.facing, -1);
                    break;
                }
            }
            if (!this.canMoveTo(this.posX, this.posY, false)) {
                this.posX = posX;
                this.posY = posY;
            }
            return changed;
        }
        return changed;
    }

    /**
     * Activates only the first visible zone whose bounds strictly contain this sprite. Its left
     * edge moves left by MAX_SPRITES on each activation, and scrolling is clamped to it.
     */
    private void activateZone() {
        Sprite zone = Sprite.activeList[2];
        while (zone != null) {
            if (zone.hidden) {
                zone = zone.next;
                continue;
            }
            if (this.posX <= zone.bounds[0] || this.posX >= zone.bounds[2] || this.posY <= zone.bounds[1] || this.posY >= zone.bounds[3]) {
                zone = zone.next;
                continue;
            }
            Game.lastBattleZone = Game.battleZone = zone.serial;
            Game.battleZoneSprite = findSpriteIn(Game.battleZone, 2);
            new StringBuffer().append("Activating battlezone: ").append(zone.serial);
            zone.bounds[0] -= GameConstants.MAX_SPRITES;
            Game.scrollMinX = zone.bounds[0];
            Game.scrollMaxX = zone.bounds[2];
            // Keeps the player at least 3840 (15 whole units) left of the zone's right edge.
            if (Game.player.posX > Game.scrollMaxX - 3840) {
                Game.player.posX = Game.scrollMaxX - 3840;
            }
            break;
        }
        if (Game.battleZone != -1) {
            for (Sprite unit = Sprite.activeList[0]; unit != null; unit = unit.next) {
                if (unit.type != 6 && unit.type != 8) {
                    continue;
                }
                // Type 8 units tied to this zone through stats[0] are revealed.
                if (unit.type == 8 && unit.stats[0] == Game.battleZone) {
                    unit.dead = false;
                    unit.hidden = false;
                }
            }
        }
    }

    /**
     * From stage 100 each call adds 3 plus a tier bonus per alert level: above 12 alerts that is
     * 3+5+6+7+8+10 = 39. Below stage 100 the bonus is zeroed.
     */
    private static void updateAlarmScore() {
        if (Sprite.engaged) {
            ++Sprite.alertCount;
            Sprite.screenHeight = 2000;
        }
        if (Game.stage >= 100) {
            Sprite.bonus += 3;
            if (Sprite.alertCount > 2) {
                Sprite.bonus += 5;
            }
            if (Sprite.alertCount > 6) {
                Sprite.bonus += 6;
            }
            if (Sprite.alertCount > 8) {
                Sprite.bonus += 7;
            }
            if (Sprite.alertCount > 10) {
                Sprite.bonus += 8;
            }
            if (Sprite.alertCount > 12) {
                Sprite.bonus += 10;
            }
        }
        if (Game.stage < 100) {
            Sprite.bonus = 0;
        }
        // Cap by stage: 1000 below 200, 2000 below 300, else 3000.
        if (Sprite.bonus > 1000 && Game.stage < 200) {
            Sprite.bonus = 1000;
        }
        else if (Sprite.bonus > 2000 && Game.stage < 300) {
            Sprite.bonus = 2000;
        }
        else if (Sprite.bonus > 3000) {
            Sprite.bonus = 3000;
        }
    }

    private void resetMovement() {
        Sprite.comboCount4 = 0;
        Sprite.chargeTimer = 0;
        this.velX = 0;
        this.velY = 0;
        // State 2 keeps its vertical speed.
        if (this.state != 2) {
            this.verticalSpeed = 0;
        }
    }

    /**
     * Sprites with no health are never made the alert target.
     */
    private static void setAlertTarget(final Sprite alertTarget) {
        if (alertTarget.health <= 0) {
            return;
        }
        Sprite.alertTarget = alertTarget;
        Sprite.alarmTimer = 5000;
    }

    /**
     * Hits every listed type 6 not down, dead or hidden with 2011 damage, then unsets the type of
     * units tied to the zone and removes the zone itself.
     */
    static void processZoneUnits() {
        for (int i = 0; i < Sprite.enemyCount; ++i) {
            final Sprite sprite;
            if ((sprite = Sprite.allUnits[i]) != null && sprite.type == 6 && sprite.state != 3 && sprite.state != 4 && sprite.state != 21 && !sprite.dead && !sprite.hidden) {
                sprite.applyDamage(2011, 50, 3);
            }
        }
        if (Game.battleZone != -1) {
            final Sprite zone;
            if ((zone = Game.battleZoneSprite) != null) {
                for (Sprite unit = Sprite.activeList[0]; unit != null; unit = unit.next) {
                    if (unit == null || (unit.type != 6 && unit.type != 8) || unit.dead || unit.hidden) {
                        continue;
                    }
                    if (unit.type == 6) {
                        if (unit.stats[13] == Game.battleZone) {
                            unit.type = -1;
                        }
                    }
                    else if (unit.stats[0] == Game.battleZone) {
                        unit.type = -1;
                    }
                }
                // No event is fired when stats[0] is -1 or 65535.
                if (zone.stats[0] != -1 && zone.stats[0] != 65535) {
                    Game.triggerEvent(100, zone.stats[1], zone.stats[0], -1, -1);
                }
                zone.unlink();
                Game.zoneCleared = true;
            }
            Game.battleZoneSprite = null;
            Game.battleZone = -1;
        }
    }

    final void damage(final int n, final int n2, final int n3) {
        applyDamage(n, n2, n3);
    }

    /**
     * Entry point for all damage. It needs a hit box and a live sprite, and stats[20] == 1 makes a
     * type 6 immune.
     */
    private void applyDamage(final int amount, int effect, final int hitType) {
        if (6 == type && stats[20] == 1) {
            return;
        }
        if (hasHitBox(this.computeHitBox(this.posX >> 8, this.posY >> 8, 0)) && !this.dead) {
            // In hit states 2 and 32 a sprite takes one hit per attackRoll value, tracked in
            // animCount; hitType 4 ignores this.
            if (this.state != 2 && this.state != 32 || hitType == 4 || this.animCount != Sprite.attackRoll) {
                this.animCount = Sprite.attackRoll;
                // Sprites in these states (down, dying, grabbed and the like) take no damage and
                // no hit count.
                if (this.state != 3 && this.state != 21 && this.state != 4 && this.state != 9 && this.state != 36 && this.state != 61 && this.state != 62 && this.state != 71) {
                    ++this.stats[11];
                    this.health -= amount;
                    this.createEffect(0);
                    if (this.health <= 0) {
                        Game.playSound(0, 31, false);
                        ++Sprite.cursorY;
                        // Killed in the air: state 35, and the animation becomes 100 unless it was
                        // 54.
                        if (this.airTime > 0) {
                            this.setState2(35);
                            if (effect != 54) {
                                effect = 100;
                            }
                        }
                        // With stats[10] set and stats[1] not 3 or 4, the kill goes to state 21
                        // instead of the usual fall in state 3. Either way it faces the opposite
                        // way to the player.
                        if (this.stats[10] != 0 && this.stats[1] != 3 && this.stats[1] != 4) {
                            this.facing = ((Game.player.facing == 1) ? 0 : 1);
                            if (this.partner != null) {
                                this.releaseCarried(false);
                            }
                            this.setState2(21);
                        }
                        else {
                            if (this.stats[8] != -1) {
                                this.stats[8] = -1;
                            }
                            this.dead3 = true;
                            this.facing = ((Game.player.facing == 1) ? 0 : 1);
                            // Effects 83 and 52 keep their own death animation and skip the drops;
                            // all others set flag 0x20 and use animation 56.
                            if (effect != 83 && effect != 52) {
                                this.flags2 |= 0x20;
                                this.clipBottom = 0;
                                if (!this.hidden && this.stats[16] != 89) {
                                    this.dropItems(Game.randomInt(1, 4), false, 0);
                                }
                                this.attackCooldown = 0;
                                if (Math.abs(this.posY - Game.player.posY) >= 768) {
                                    this.attackCooldown = 0;
                                }
                                this.playAnimation(56);
                            }
                            else {
                                this.flags2 &= ~0x20;
                                this.playAnimation(effect);
                                this.clipBottom = Sprite.cameraMaxX;
                                this.attackCooldown = 0;
                            }
                            if (this.partner != null) {
                                this.releaseCarried(false);
                            }
                            this.verticalSpeed = Sprite.attackDelay << 8;
                            this.setState2(3);
                        }
                        ++Game.killCount;
                        if (Game.player.airTime > Sprite.bonusTime) {
                            ++Sprite.airKills;
                            new StringBuffer().append("Air killed = ").append(Sprite.airKills);
                        }
                        new StringBuffer().append("Killed :").append(Game.killCount);
                        this.createEffect(Sprite.attackCost);
                        // Returning here skips the non-lethal reaction below.
                        return;
                    }
                    if (this.airTime > 0) {
                        this.setState2(35);
                    }
                    else if (effect != 54 && effect != 81) {
                        if (effect == 83) {
                            if (this.partner != null) {
                                this.releaseCarried(false);
                            }
                            this.setState2(36);
                        }
                        else {
                            this.dead3 = true;
                            // maxHealth must be nonzero here. Below half health, e.g. 40 of 100
                            // gives 40 < 50, a sprite with clipRight positive counters instead of
                            // flinching. clipRight then becomes 1000, which also blocks grabs in
                            // engageTargets.
                            if (this.clipRight > 0 && this.health * 100 / this.maxHealth < 50 && effect != 52 && this.airTime <= 0) {
                                this.startAttack(32, 1500);
                                this.evadeTimer = 0;
                                this.attackWindup = 0;
                                this.alignment = 0;
                            }
                            else {
                                this.setState2(2);
                                this.playAnimation(effect);
                            }
                            this.clipRight = 1000;
                        }
                    }
                    else {
                        if (this.partner != null) {
                            this.releaseCarried(false);
                        }
                        this.setState2(9);
                        this.dead3 = true;
                        this.playAnimation(effect);
                    }
                    this.createEffect(Sprite.attackCost);
                    this.verticalSpeed = Sprite.attackDelay << 8;
                    // Keeps airTime from going below zero once an upward speed is set on the
                    // ground.
                    if (this.airTime <= 0 && this.verticalSpeed > 0) {
                        this.airTime = 0;
                    }
                }
            }
        }
    }

    /**
     * Horizontal stances also set the facing: 2 faces left, 3 faces right.
     */
    private void setStance(final int n) {
        if (n == 3) {
            this.facing = 1;
        }
        if (n == 2) {
            this.facing = 0;
        }
        this.stats[2] = n;
    }

    /**
     * stats[2] picks the axis: 0/1 move vertically at stats[18] (frame 3), anything else
     * horizontally (frame 5). A sprite facing away from the player turns toward it.
     */
    private void chaseTarget() {
        int n;
        if (this.stats[2] == 0) {
            n = 3;
            this.evadeTimer = -this.stats[18];
            this.attackWindup = 0;
        }
        else if (this.stats[2] == 1) {
            n = 3;
            this.evadeTimer = this.stats[18];
            this.attackWindup = 0;
        }
        else if (this.facing == 1 && this.posX > Game.player.posX) {
            this.setStance(2);
            n = 5;
            this.attackWindup = -this.stats[18];
            this.evadeTimer = 0;
        }
        else if (this.facing == 0 && this.posX < Game.player.posX) {
            this.setStance(3);
            n = 5;
            this.attackWindup = this.stats[18];
            this.evadeTimer = 0;
        }
        else {
            n = 5;
            this.attackWindup = this.stats[18] * ((this.facing == 0) ? (-1) : 1);
            this.evadeTimer = 0;
        }
        // The probe scales speed by frameStep >> 10, e.g. 512 * 64 >> 10 = 32. If that spot is
        // blocked a new action is chosen.
        if (!this.canMoveTo(this.posX + (this.attackWindup * Game.frameStep >> 10), this.posY + (this.evadeTimer * Game.frameStep >> 10), false)) {
            this.chooseAction();
        }
        this.setFrame(n, -1);
    }

    /**
     * Same speed table as chaseTarget, but it follows stats[2] without turning toward the player
     * or checking collisions.
     */
    private void patrol2() {
        int n;
        if (this.stats[2] == 0) {
            n = 3;
            this.evadeTimer = -this.stats[18];
            this.attackWindup = 0;
        }
        else if (this.stats[2] == 1) {
            n = 3;
            this.evadeTimer = this.stats[18];
            this.attackWindup = 0;
        }
        else if (this.stats[2] == 2) {
            n = 5;
            this.attackWindup = -this.stats[18];
            this.evadeTimer = 0;
        }
        else if (this.stats[2] == 3) {
            n = 5;
            this.attackWindup = this.stats[18];
            this.evadeTimer = 0;
        }
        else {
            n = 5;
            this.attackWindup = this.stats[18] * ((this.facing == 0) ? (-1) : 1);
            this.evadeTimer = 0;
        }
        this.setFrame(n, -1);
    }
}
