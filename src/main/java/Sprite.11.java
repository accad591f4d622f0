/**
 * Sprite is one world entity, with per-instance position, state and stats. The static fields hold
 * state shared by all sprites: spawn point, checkpoints, the single screen effect and the overlay.
 * Behaviour runs through state numbers plus an event code passed to each update method.
 */
final class Sprite implements ScreenLayout, GameConstants, EntityIds {
    int facing = 0;
    int state;
    Sprite partner;
    private Sprite link;
    int serial;
    boolean dead = false;
    boolean hidden = false;
    int airTime = 0;
    int type;
    int posX;
    int posY;
    private int size;
    int drawX;
    int drawY;
    private static Sprite lastSpawned;
    int flags;
    int[] stats;
    int[] bounds;
    private int[] extraData;
    public LookupTables sprite;
    private int animId = -1;
    int animIndex2 = 0;
    private int actionArg2 = 0;
    int auxValue = 0;
    static int globalCounter;
    private static boolean[] flagTable = null;
    static SpriteSheet[] loadedSheets = null;
    static boolean[] loadedFlags = null;
    static int activeCount = 0;
    int statusFlags;
    private boolean active = true;
    private static int[] spawnTable;
    static int spawnX;
    static int spawnY;
    static Sprite checkpoint;
    static Sprite doorCheckpoint;
    static int markerX;
    static int markerY;
    private static boolean initialized = false;
    Sprite attached;
    private boolean flipped;
    private static boolean bossMode;
    private static boolean scrollLocked;
    private static boolean inputLocked;
    private int attackTimer;
    private static boolean screenShake;
    int timer;
    private static int attackRangeX;
    private static int attackRangeY;
    private static int rightMargin;
    private static int leftMargin;
    private static int[] idleAnimations;
    private static int eventScreenX;
    private static int eventScreenY;
    private static int sparkWeight;
    private int actionCode;
    public static LookupTables effectAnimation;
    private static Sprite effectOwner;
    public static Sprite effectTarget;
    public static Sprite overlaySprite;
    public static int overlayState;
    private static int overlayTimer;
    private static LookupTables overlayAnimation;

    // event 0: enter state, 1: update, 3: leave state
    private void updateShooter(int event) {
        switch (state) {
            case 0:
                {
                    if (event == 0) {
                        faceTowards(Game.player);
                        setAnimation(2, -1);
                        timer = 0;
                    }
                    if (event == 1) {
                        timer += Game.frameTime;
                        if (timer >= 500) {
                            setState(4);
                        }
                    }
                    return;
                }
            case 1:
                {
                    if (event == 0) {
                        faceTowards(Game.player);
                        setAnimation(idleAnimations[0], 1);
                    }
                    if (event == 1 && (sprite.isFinished() || sprite.loopCount < 0)) {
                        int index = Game.random(0, idleAnimations.length);
                        faceTowards(Game.player);
                        setAnimation(idleAnimations[index], 1);
                    }
                    return;
                }
            case 2:
                {
                    if (event == 0) {
                        faceTowards(Game.player);
                    }
                    if (event == 1 && sprite.isFinished()) {
                        setState(1);
                    }
                    return;
                }
            case 3:
                {
                    if (event == 0) {
                        faceTowards(Game.player);
                        setAnimation(18, 1);
                    }
                    if (event == 1 && sprite.isFinished()) {
                        // reappear at the level edge farther away from the current position
                        posX = posX - Game.levelLeft > Game.levelRight - rightMargin - posX ? Game.levelLeft + leftMargin : Game.levelRight - rightMargin;
                        posY = Game.player.posY;
                        refreshPosition();
                        setState(4);
                    }
                    return;
                }
            case 4:
                {
                    if (event == 0) {
                        faceTowards(Game.player);
                        setAnimation(4, -1);
                    }
                    if (event == 1) {
                        // Being inside attackRangeX of the player, or more than 1280 past either
                        // margin edge, sends the shooter off to reappear at the far level edge.
                        if (posX >= Game.player.posX - attackRangeX && posX <= Game.player.posX + attackRangeX || posX <= Game.levelLeft + leftMargin - 1280
                                || posX >= Game.levelRight - rightMargin + 1280) {
                            setState(3);
                            break;
                        }
                        // Fires only inside a vertical band from the player's Y to 5120 below it,
                        // and only within 35 of the screen edges. With ammo left it shoots;
                        // otherwise it moves to state 11.
                        if (posY >= Game.player.posY && posY <= Game.player.posY + 5120) {
                            if (drawX > -35 && drawX < Game.screenWidth + 35) {
                                if (stats[7] > 0) {
                                    setState(5);
                                    break;
                                }
                                setState(11);
                                break;
                            }
                        } else {
                            // Outside the band it closes in 2560 per update, so it can overshoot
                            // by up to that step.
                            int distanceY = Game.player.posY - posY;
                            posY += distanceY > 0 ? 2560 : -2560;
                        }
                    }
                    return;
                }
            case 5:
                {
                    if (event == 0) {
                        faceTowards(Game.player);
                        setAnimation(0, 1);
                        timer = 0;
                    }
                    if (event == 1) {
                        // This timer counts updates, not milliseconds. The shot leaves on the 7th
                        // update and uses up one unit of stats[7].
                        timer++;
                        if (timer == 7) {
                            fireProjectile(120, 0);
                            stats[7]--;
                        }
                        if (sprite.isFinished()) {
                            setState(4);
                        }
                    }
                    return;
                }
            case 6:
                {
                    if (event == 0) {
                        faceTowards(Game.player);
                        timer = 0;
                    }
                    // Leaving state 6 releases the shared effect, so a shooter that exits early
                    // does not keep it.
                    if (event == 3) {
                        stopEffect();
                    }
                    if (event == 1) {
                        playEffect(5, -1, this);
                        timer += Game.frameTime;
                        if (timer >= 6000) {
                            setState(4);
                        }
                    }
                    return;
                }
            case 7:
                {
                    if (event == 0) {
                        faceTowards(Game.player);
                        setAnimation(24, 1);
                        timer = 0;
                    }
                    if (event == 1) {
                        posX += facing == 1 ? -256 : 256;
                        if (sprite.isFinished()) {
                            setState(0);
                        }
                    }
                    return;
                }
            case 8:
                {
                    if (event == 0) {
                        faceTowards(Game.player);
                        setAnimation(20, 1);
                        timer = 0;
                    }
                    if (event == 1) {
                        if (sprite.isFinished()) {
                            setState(9);
                            break;
                        }
                        timer++;
                        int step = facing == 1 ? -2560 : 2560;
                        int oldX = posX;
                        // The dash moves only during the first 9 updates (timer 1..9), 2560 each,
                        // then waits for the animation.
                        if (timer < 10) {
                            posX += step;
                        }
                        // Clamping applies only when a level is loaded.
                        if (Game.level != null) {
                            if (posX > Game.levelRight) {
                                posX = Game.levelRight;
                            } else if (posX < Game.levelLeft) {
                                posX = Game.levelLeft;
                            }
                        }
                        // A blocked move reverts to the X from before this update, including any
                        // clamp.
                        if (!canMoveTo(posX, posY, false)) {
                            posX = oldX;
                        }
                    }
                    return;
                }
            case 9:
                {
                    if (event == 0) {
                        setAnimation(30, 1);
                        timer = 0;
                    }
                    if (event == 1 && sprite.isFinished()) {
                        setState(4);
                    }
                    return;
                }
            case 10:
                {
                    if (event == 0) {
                        faceTowards(Game.player);
                        setAnimation(26, 1);
                        for (int n = 0; n < 40; n++) {
                            spawnDebris(true, 0, false);
                        }
                        timer = 0;
                        attackTimer = 0;
                    }
                    if (event == 1) {
                        // State 10 has no exit of its own and raises event 100 with stats[6] every
                        // update.
                        Game.triggerEvent(100, 1, stats[6], -1, -1);
                        timer++;
                        int step = facing == 1 ? -2560 : 2560;
                        int oldX = posX;
                        if (timer < 10) {
                            posX += step;
                        }
                        if (Game.level != null) {
                            if (posX > Game.levelRight) {
                                posX = Game.levelRight;
                            } else if (posX < Game.levelLeft) {
                                posX = Game.levelLeft;
                            }
                        }
                        if (!canMoveTo(posX, posY, false)) {
                            posX = oldX;
                        }
                    }
                    return;
                }
            case 11:
                {
                    if (event == 0) {
                        faceTowards(Game.player);
                        setAnimation(10, 1);
                    }
                    if (event == 1 && drawX >= 0 && drawX <= Game.screenWidth && posY >= Game.player.posY - attackRangeY && posY <= Game.player.posY + attackRangeY) {
                        setState(12);
                    }
                    return;
                }
            case 12:
                {
                    if (event == 0) {
                        faceTowards(Game.player);
                        setAnimation(12, 1);
                    }
                    if (event == 1 && sprite.isFinished()) {
                        // Refills ammo to 3 each time state 12 completes, before the state 6
                        // effect phase.
                        stats[7] = 3;
                        setState(6);
                    }
                    break;
                }
            default:
                break;
        }
    }

    private void spawnDebrisBurst(int unused, boolean large, int height) {
        for (int n = 0; n < 1; n++) {
            spawnDebris(large, height, true);
        }
    }

    private boolean spawnDebris(boolean large, int height, boolean randomDrop) {
        // Returns true only when the fragment is a drop piece rather than piece 7.
        if (large) {
            return spawnFragment(8, posX, posY, height, randomDrop);
        }
        return spawnFragment(9, posX, posY, height, randomDrop);
    }

    private static boolean spawnFragment(int kind, int x, int y, int height, boolean randomDrop) {
        // The roll is drawn even when randomDrop is false, so every call consumes one random
        // value. If roll spans 0..99, kind 8 gives 10% piece 6, 20% piece 3 and 70% piece 7. Kind
        // 9 gives 10% each of pieces 6, 0 and 3, and 70% piece 7.
        int roll = Game.random(0, 100);
        boolean dropped = true;
        int piece;
        if (randomDrop) {
            if (roll < 10) {
                piece = 6;
            } else if (kind == 9 && roll < 20) {
                piece = 0;
            } else if (roll < 30) {
                piece = 3;
            } else {
                piece = 7;
                dropped = false;
            }
        } else {
            // Without randomDrop the piece is always 7 and the call reports no drop.
            piece = 7;
            dropped = false;
        }
        Sprite fragment = new Sprite();
        fragment.type = 24;
        fragment.animId = 1;
        fragment.size = 10;
        fragment.dead = false;
        fragment.animIndex2 = piece;
        fragment.stats = new int[5];
        fragment.stats[0] = fragment.animIndex2;
        fragment.stats[2] = 0;
        fragment.hidden = false;
        fragment.stats[1] = piece;
        fragment.serial = Game.nextSpriteId++;
        fragment.posX = x;
        // The fragment starts height above y, and airTime is set to the same height.
        fragment.posY = y + height;
        fragment.airTime = height;
        fragment.launch(-20, 20, 30, GameConstants.DEBRIS_WEIGHT);
        fragment.initSprite();
        insertIntoLayer(fragment, 0);
        return dropped;
    }

    // flag 0x8000 marks a trigger that has already fired
    private void fireTrigger() {
        if ((flags & 0x8000) != 0) {
            return;
        }
        // The fired flag is set before dispatch for every kind except 2 and 19, which can fire on
        // every contact. Kind 0 clears the flag again at once. For the other kinds, a call that
        // does nothing (for example case 14 with its condition false) still leaves the trigger
        // blocked until releaseTrigger runs.
        if (stats[0] != 2 && stats[0] != 19) {
            flags |= 0x8000;
        }
        switch (stats[0]) {
            case 0:
                flags &= ~0x8000;
                return;
            case 1:
            case 2:
            case 5:
            case 6:
            case 7:
            case 17:
            case 18:
            case 19:
                {
                    if (stats[5] <= 0) {
                        new StringBuffer().append("Execute Action Trigger Event ").append(serial);
                        switch (stats[6]) {
                            case 131:
                                if (Game.player.state != 14 && Game.player.state != 19) {
                                    // The X argument is the midpoint of bounds[0] and bounds[2],
                                    // because + binds tighter than >>. For example, 1000 and 3000
                                    // give 2000.
                                    Game.triggerEvent(stats[6], bounds[2] + bounds[0] >> 1, stats[8], stats[9], -1);
                                    eventScreenX = bounds[0] - Screen.offsetX;
                                    eventScreenY = bounds[3] + Screen.offsetY;
                                    return;
                                }
                                return;
                            case 170:
                                Game.triggerEvent(stats[6], stats[10], -1, -1, -1);
                                return;
                            default:
                                Game.triggerEvent(stats[6], stats[7], stats[8], stats[9], -1);
                                return;
                        }
                    }
                    new StringBuffer().append("Execute Action Trigger Event for ID = ").append(stats[5]);
                    // A positive stats[5] routes the event to that sprite id instead of triggering
                    // it globally.
                    Game.triggerEventFor(stats[5], stats[6], stats[7], stats[8]);
                    return;
                }
            case 9:
                {
                    new StringBuffer().append("DAMAGE TRIGGER! (").append(stats[7]).append(")");
                    // The player is detached before damage is applied.
                    Game.player.detach(false);
                    Game.player.takeDamage(stats[7]);
                    return;
                }
            case 14:
                // Hiding applies only to a player who is not already hidden, not in state 101 and
                // grounded (airTime <= 0). It lifts the player 2560 and pushes any attached sprite
                // not in state 3 or 6 down 2560 before detaching it.
                if (!Game.playerHidden && Game.player.state != 101 && Game.player.airTime <= 0) {
                    Game.playerHidden = true;
                    Game.player.enterState(101);
                    Game.player.airTime = 1280;
                    if (Game.player.attached != null && Game.player.attached.state != 3 && Game.player.attached.state != 6) {
                        Game.player.attached.posY += 2560;
                        Game.player.detach(false);
                    }
                    Game.player.posY -= 2560;
                    return;
                }
                break;
            case 15:
                // The player leaves hiding at bounds[1]. That position becomes the new spawn point
                // and doorCheckpoint becomes the active checkpoint.
                if (Game.playerHidden && Game.player.state == 101) {
                    Game.player.resetMovement();
                    Game.player.posY = bounds[1];
                    Game.player.enterState(5);
                    spawnX = Game.player.posX;
                    spawnY = Game.player.posY;
                    Game.triggerEvent(129, stats[7], -1, -1, -1);
                    checkpoint = doorCheckpoint;
                    Game.player.airTime = 256;
                    Game.playerHidden = false;
                }
                break;
            default:
                break;
        }
    }

    private void releaseTrigger() {
        // Undoes a fire only once; a trigger that never fired does nothing here.
        if ((flags & 0x8000) == 0) {
            return;
        }
        flags &= ~0x8000;
        // Flag 0x1000 is cleared on release only when 0x2000 is also set.
        if ((flags & 0x2000) != 0) {
            flags &= ~0x1000;
        }
        switch (stats[6]) {
            case 163:
                // Overlay state 2 survives the release; any other overlay state goes back to 0.
                if (overlayState != 2) {
                    overlayState = 0;
                }
                break;
            default:
                break;
        }
        Sprite target;
        // Only a type 38 target receives command 21.
        if (stats[5] > 0 && (target = findById(stats[5], 0)) != null) {
            switch (target.type) {
                case 38:
                    target.sendCommand(21, 0, 0);
                    break;
                default:
                    break;
            }
        }
    }

    // event 0: enter state, 1: update, 2: draw
    private void updateMarker(int event) {
        switch (state) {
            case 0:
                {
                    if (event == 0) {
                        // Each marker kind stats[0] owns two consecutive animations:
                        // (stats[0]*2)+2 and the next one. For example, kind 1 uses 4 and 5.
                        sprite.setAnimation((stats[0] << 1) + 2, -1);
                        drawX = -100;
                        drawY = -100;
                    }
                    if (event == 1 && isOnScreen()) {
                        setState(1);
                    }
                    if (event == 2) {
                        sprite.x = drawX;
                        sprite.y = drawY - (airTime >> 8);
                        sprite.setFrame(0);
                        sprite.draw();
                    }
                    return;
                }
            case 1:
                {
                    if (event == 0) {
                        sprite.setAnimation((stats[0] << 1) + 2, -1);
                    }
                    if (event == 2) {
                        sprite.x = drawX;
                        sprite.y = drawY;
                        sprite.setFrame(0);
                        sprite.draw();
                    }
                    return;
                }
            case 2:
                {
                    if (event == 0) {
                        sprite.setAnimation((stats[0] << 1) + 3, -1);
                    }
                    if (event == 2) {
                        sprite.x = drawX;
                        sprite.y = drawY;
                        sprite.draw();
                    }
                    return;
                }
            case 3:
                {
                    if (event == 0) {
                        // Entering state 3 splits the move to (stats[4], stats[5]) into two steps
                        // per animation frame. For example, 6 frames give 12 steps, so a 3000 gap
                        // moves 250 per update. Integer division can fall short, which is why
                        // state 4 snaps to the exact target.
                        sprite.setAnimation((stats[0] << 1) + 2, 1);
                        int steps = sprite.getFrameCount() << 1;
                        stats[2] = (stats[4] - posX) / steps;
                        stats[3] = (stats[5] - posY) / steps;
                    }
                    if (event == 1) {
                        int steps = sprite.getFrameCount() << 1;
                        posX += stats[2];
                        posY += stats[3];
                        stats[1]++;
                        if (stats[1] >= steps) {
                            setState(4);
                        }
                    }
                    if (event == 2) {
                        sprite.x = drawX;
                        sprite.y = drawY;
                        // The frame advances every second update, matching the two steps per frame
                        // set on entry.
                        sprite.setFrame(stats[1] / 2);
                        sprite.draw();
                    }
                    return;
                }
            case 4:
                {
                    if (event == 0) {
                        sprite.setAnimation((stats[0] << 1) + 2, 1);
                        // This snap absorbs the rounding left over from the per-step division in
                        // state 3.
                        posX = stats[4];
                        posY = stats[5];
                    }
                    if (event == 2 && !dead) {
                        sprite.x = drawX;
                        sprite.y = drawY;
                        sprite.setFrame(sprite.getFrameCount() - 1);
                        sprite.draw();
                    }
                    break;
                }
            default:
                break;
        }
    }

    private void spawnSparks(int count, int height, int[] palettes) {
        int perPalette = 1;
        // Sparks are shared out in equal runs per palette when there are fewer palettes than
        // sparks. Otherwise each spark takes the next palette. For example, 10 sparks over 3
        // palettes gives runs of 3, and the 10th spark wraps back to palette 0. palettes must be
        // non-null and non-empty, because it is indexed unconditionally. A count of 0 or less
        // spawns nothing.
        if (palettes != null && palettes.length > 0 && palettes.length < count) {
            perPalette = count / palettes.length;
        }
        int paletteIndex = 0;
        int spawned = 0;
        int sinceSwitch = 0;
        while (spawned < count) {
            if (sinceSwitch >= perPalette) {
                sinceSwitch = 0;
                paletteIndex++;
                if (paletteIndex >= palettes.length) {
                    paletteIndex = 0;
                }
            }
            int palette = palettes[paletteIndex];
            Sprite spark = new Sprite();
            spark.type = -13;
            spark.animId = 268435470;
            spark.animIndex2 = Game.random(0, Game.sheets[14].getFrameCount());
            spark.size = 10;
            spark.dead = false;
            spark.hidden = false;
            spark.serial = Game.nextSpriteId++;
            // Offsets are scaled by << 8, the same scale airTime is shifted back by when drawing.
            spark.posX = posX + (Game.random(-10, 10) << 8);
            spark.posY = height + posY + (Game.random(-10, 10) << 8);
            spark.airTime = height;
            spark.state = -1;
            spark.actionArg2 = palette;
            spark.launch(-100, 100, 20, sparkWeight);
            if (spark.sprite == null) {
                spark.createAnimation();
            }
            spark.sprite.palette = palette;
            spark.setState(0);
            insertIntoLayer(spark, 0);
            spawned++;
            sinceSwitch++;
        }
    }

    // event 1: update, 2: draw
    private void updatePickup(int event) {
        switch (state) {
            case 0:
                {
                    if (event == 1) {
                        sprite.update(Game.frameTime);
                        if (isOnScreen()) {
                            timer = 200;
                            setState(1);
                        }
                    }
                    if (event == 2) {
                        sprite.x = drawX;
                        sprite.y = drawY - (airTime >> 8);
                        sprite.draw();
                    }
                    return;
                }
            case 1:
                {
                    // The countdown pauses while a menu is open.
                    if (event == 1 && timer > 0 && Game.menuState == 0) {
                        timer -= Game.frameTime;
                        if (timer <= 0) {
                            new StringBuffer().append(serial).append(" timed out");
                            type = -1;
                        }
                    }
                    // blinks while the timer runs low
                    if (event == 2 && (timer == 0 || timer > 1000
                            || (System.currentTimeMillis() & 0x40L) != 0L || Game.menuState != 0 || Game.mode != 14)) {
                        sprite.x = drawX;
                        sprite.y = drawY;
                        sprite.setFrame(0);
                        sprite.draw();
                    }
                    break;
                }
            default:
                break;
        }
    }

    private void playEffect(int unused, int loops, Sprite target) {
        // Only one sprite owns the shared effect at a time. A new owner restarts animation 5
        // regardless of the first argument, and later calls only advance it.
        if (!equals(effectOwner)) {
            effectOwner = this;
            effectTarget = target;
            effectAnimation.setAnimation(5, loops);
        }
        effectAnimation.update(Game.frameTime);
    }

    private void stopEffect() {
        // Only the current owner can release the effect. Releasing puts the animation back on
        // sheet 10.
        if (equals(effectOwner)) {
            effectOwner = null;
            effectTarget = null;
            effectAnimation.reset();
            effectAnimation.setSheet(Game.sheets[10]);
        }
    }

    // event 4: configure, 5: init, 1: update, 2: draw; status flag 0x40 marks the prompt as answered
    private void updateButtonPrompt(int event) {
        if (event == 4) {
            animId = 268435466;
            this.animIndex2 = stats[5];
            int index;
            // Prompt indices 0..9 map to themselves, 10 maps to action code 16, and anything
            // larger maps to -1.
            actionCode = (index = this.animIndex2) <= 9 ? index : index == 10 ? 16 : -1;
        }
        if (event == 5) {
            if (this.sprite == null) {
                createAnimation();
            }
            // After init the prompt starts dead, so it neither reads input nor draws until
            // something clears dead.
            state = -1;
            dead = true;
            statusFlags &= ~0x40;
        }
        if (event == 1) {
            int action;
            // A key matches when it equals 6 + actionCode, or through the fixed aliases 2/1, 6/4,
            // 4/3, 8/2 and 5/5. For example, code 2 accepts action 8 or 1. Short-circuit
            // evaluation means pollAction is reached only while the prompt is unanswered and not
            // dead.
            if ((statusFlags & 0x40) == 0 && !dead && (action = Game.pollAction()) != -1 && (action == 6 + actionCode
                    || actionCode == 2 && action == 1 || actionCode == 6 && action == 4 || actionCode == 4 && action == 3 || actionCode == 8 && action == 2
                    || actionCode == 5 && action == 5)) {
                statusFlags |= 0x40;
            }
        }
        if (event == 2) {
            if ((statusFlags & 0x40) == 0 && !dead && this.sprite != null) {
                // The prompt animation advances only while it is being drawn.
                this.sprite.update(Game.frameTime);
                // With stats[6] == 1 the prompt follows the player, 80 above the player's draw
                // position.
                if (stats[6] == 1) {
                    this.sprite.x = Game.player.drawX;
                    this.sprite.y = Game.player.drawY - 80;
                } else {
                    this.sprite.x = this.drawX;
                    this.sprite.y = this.drawY;
                }
                this.sprite.draw();
            }
        }
    }

    public static void createOverlay() {
        overlaySprite = new Sprite();
        overlaySprite.type = -14;
        overlaySprite.animId = 268435461;
        overlaySprite.animIndex2 = 33;
        overlaySprite.size = 20;
        overlaySprite.dead = false;
        overlaySprite.hidden = false;
        overlaySprite.serial = Game.nextSpriteId++;
        insertIntoLayer(overlaySprite, 0);
        overlayAnimation = new LookupTables(Game.sheets[5], 0, 0);
        overlayAnimation.setAnimation(34, -1);
    }

    private void updateOverlay(int event) {
        // While menu state 2 or 3 is active, everything except init (event 5) is skipped.
        if (event != 5 && (2 == Game.menuState || Game.menuState == 3)) {
            return;
        }
        if (event == 5) {
            if (sprite == null) {
                createAnimation();
            }
            posX = Game.player.posX;
            // Init places the overlay 6400 above the player.
            posY = Game.player.posY - 6400;
            overlayState = 0;
            overlayTimer = 0;
            state = -1;
            setState(0);
        }
        if (event == 1) {
            tickOverlay(event);
        }
        if (event == 2) {
            tickOverlay(event);
        }
    }
}
