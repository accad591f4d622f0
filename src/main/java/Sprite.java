/**
 * Sprites are chained through next into the six lists headed by activeList. posX, posY and airTime
 * hold pixels scaled by 256, while drawX and drawY are screen pixels.
 */
final class Sprite implements ScreenLayout, GameConstants, Updatable {
    int hitCount = 0;
    int velX;
    int velY;
    int state;
    Sprite next;
    private Sprite prev;
    private Sprite target;
    int serial;
    boolean activeFlag = false;
    boolean hidden = false;
    int airTime = 0;
    private int airSpeed = 0;
    Sprite owner = null;
    int type;
    int posX;
    int posY;

    private int size;

    int drawX;
    int drawY;

    private int sortedY = -1;
    private int lastPosX = -1;
    private static Sprite currentSprite;

    int flags;

    int[] stats;
    int[] extraData;
    private int[] savedData;
    public LookupTables sprite;

    private int animId = -1;

    private int animIndex = 0;

    int animIndex2 = 0;

    private int actionArg = 0;
    private int sheetPalette = 0;

    int groundSerial = 0;

    static int frameTicks;
    private static boolean paused;
    private static Font[] objectSheets = null;
    private static boolean[] objectSheetUsed = null;
    private static boolean[] objectSheetLoaded = null;
    private static boolean[] objectSheetPrebuilt = null;
    private static int[] objectSheetPalettes = null;
    static Font[] characterSheets = null;
    static boolean[] characterSheetUsed = null;
    static boolean[] characterSheetLoaded = null;
    private static int[][] actionTable = null;
    private static int turnTimer;
    Sprite partner;
    static int activeCount = 0;
    private static boolean slowMotion;
    private static boolean freezeAll = false;
    private static int shakeX = 0;
    private static int shakeY = 0;
    int statusFlags;
    /**
     * There is one list head per layer, and indices 0 to 5 are valid.
     */
    static Sprite[] activeList = new Sprite[6];
    private static Sprite[] pool = new Sprite[300];
    private static int poolSize = 0;
    private int layerIndex = -1;
    private boolean visible = true;
    private static Sprite pendingSprite = null;
    static int spawnThreshold = Integer.MIN_VALUE;
    static boolean bossActive;
    static int bossCount;
    private static int blockKind;
    private static int blockerSerial;
    private static int[] tempBox;
    private static int selectedIndex = -1;
    private static int targetX;
    private static int targetY;
    private static boolean inputLocked;
    private static int inputDelay;
    private static int idleTimer = 0;
    static boolean gameOver;
    static int score;
    static int lives;
    static int stage;
    private static int spawnTimer;
    private static int spawnIndex;
    private static int visibleCount = 0;
    static int minX;
    static int maxX;
    private static int waveTimer;
    static Sprite playerSprite;
    static Sprite bossSprite;
    private static boolean waveCleared;
    static int cameraY;
    private static int cameraSpeed;
    static int bonusTimer;
    private static int comboTimer;
    private static int comboScore;
    static int hitStop;
    private static int hitStopTimer;
    static boolean invincible;
    private static int invincibleTimer;
    private static int specialGauge;
    private static int specialLevel;
    private static int weaponType;
    private static int weaponAmmo;
    private static int animType;
    private static int animFrame;
    static boolean animLoop;
    private static int moveSpeed;
    private static int jumpPower;
    private static int gravity;
    private static int friction;
    private static boolean dashing = false;
    private static int dashTimer;
    private static int dashDir;
    private int targetPosX;
    private int targetPosY;
    private static int lockX;
    private static int lockY;
    private static Sprite lockedTarget;
    private int homeX;
    private int homeY;
    private static int retreatTimer;
    private static int knockbackX;
    private static int knockbackY;
    private static int knockbackTimer;
    private static int throwX;
    private static int throwY;
    private static int throwTimer;
    private static int stepIndex = 0;
    private static int stepTimer = 0;
    // x and y step for each of the four directions
    private static int[] dirDx = {0, 0, -1, 1};
    private static int[] dirDy = {-1, 1, 0, 0};
    private int stepX = 0;
    private int stepY = 0;
    private static boolean pathBlocked = false;
    private static int pathTarget = -1;
    private static int pathX;
    private static int pathY;
    private static int[] keyMasks = {1028, 2304, 4112, 8256};
    private static int heldDir = 0;
    private int aiState;
    private int aiTimer;
    private int aiTargetX;
    private int aiTargetY;
    private int aiDelay;
    private boolean aiAggressive;
    private static boolean attackLocked;
    private static boolean specialLocked;
    private static boolean jumpLocked;
    private int attackTimer;
    private int attackType;
    private int meleeRange;
    private int attackDamage;
    private int guardTimer;
    private int stunTimer;
    private int dyingTimer;
    private Sprite attacker;
    private static boolean hitFlash;
    int actionTimer;
    private static int[][] hitPattern;
    private static int attackRangeX;
    private static int attackRangeY;
    private static int rightMargin;
    private static int leftMargin;
    private static int[] idleAnimations;
    private static int eventScreenX;
    private static int eventScreenY;
    private static int walkSpeedX;
    private static int launchUpSpeed;
    private int variant;
    public static LookupTables hudSprite;
    private static Sprite lastHitSprite;
    public static Sprite cameraTarget;
    public static Sprite selectedSprite;
    private static Rect hitRect;
    private static Rect hurtRect;
    private static int shadowX;
    private static int shadowY;
    private static int shadowW;
    private static int shadowH;
    private static Sprite grabbedSprite;
    private static int grabTimer;
    private static int[][] grid;
    public static int difficulty;
    private static int continueCount;
    private static LookupTables effectSprite;
    private static int bounceMinSpeed;
    private int hitCooldown;
    private Rect boundsRect;
    private int colorIndex;
    private int[] palette;
    private static Rect tempRect;
    private int shakeOffsetX;
    private int shakeOffsetY;
    int facing = 0;
    int health;
    int maxHealth;
    private Sprite previousInLayer;
    private Sprite parent2;
    boolean dead = false;
    private int verticalSpeed = 0;
    private Sprite anchor = null;
    /**
     * The first sprite of type 46 that the player entered. A trigger with stats[0] == 2 flags it
     * with 0x200, and leaving that type-46 area clears it.
     */
    private static Sprite enteredSpot;
    int[] bounds;
    private int[] hitBox;
    /**
     * Score added per collected coin. It is capped by GameCanvas.progress in the pickup code.
     */
    static int bonus;
    private static boolean autoSkip;
    static int mode = 0;
    private boolean alive = true;
    private static Sprite cachedUnit = null;
    private static int[] attackIds;
    private static int cooldown = -1;
    private static boolean attacked;
    /**
     * Ground height under the player, in 8-bit fixed point. It is 0 when no raised area applies.
     */
    private static int groundHeight = 0;
    static Sprite currentTarget;
    static int counter;
    static int frameStep;
    private static int[] directionOffsets = {0, 0, -1, 1};
    private static boolean locked = false;
    private int clipRight;
    private boolean toggled;
    private static boolean globalFlag;
    private static boolean sceneFlag;
    private int delayTimer;
    private Sprite attachedTo;
    private static boolean frozen;
    static int[][] shotTable;
    private static Entry sharedEntry;
    private int bounceCount;
    private Entry entry;
    /**
     * Index into activeList of the layer holding this sprite; -1 means it is in no layer.
     */
    private int drawOrder = -1;
    private boolean isEnemy;
    private int sortedX = -1;
    public static Sprite lockOnSelector;
    static int lastFindKey = Integer.MIN_VALUE;
    private static boolean[] fixedPalette = new boolean[17];
    private static int attackCenterX = 0;
    private static int attackCenterY = 0;
    static int armorLevel;
    static int cursorY;
    static int hitChainTimer;
    private static int blinkTimer;
    static boolean dirty;
    private static LookupTables overlayAnimation;
    public static int phase;
    private static ObjectList pathUnits;
    private ObjectList groupMembers;
    private static Sprite[] visibleSprites = new Sprite[300];
    private static boolean alarm;
    private static boolean canBackAttack;
    private static boolean suspended;
   private static int nextId;
   private static boolean[] seen = null;
   static boolean dead2;
   static int respawnY;
   static int coinCount;
   private boolean playOnce;
   private static boolean canShoot;
   private static boolean aggroed;
   public static LookupTables defaultSprite;
    private static boolean[] fontFlags = null;
    private static boolean waitForRelease;
    private static int approachSpeed = 0;
    private static int attackCount;
    private static int killCount;
    private static int blockTimer;
    static boolean died;
    static int weaponLevel;
    static int respawnX;
    private static int respawnHeight;
    static Sprite respawnGround;
    static Sprite currentGround;
    private static boolean engaged;
    static int hitChain;
    private static int deathTimer;
    private static int pendingState;
    static boolean isWon;
    private static int attackRoll;
    private static int moveSpeedX;
    private static int moveSpeedY;
    private static boolean hitGrace = false;
    private static int hitGraceTimer;
    private static int alarmTimer;
    private static Sprite alertTarget;
    private static int attackIndex;
    private static int hitKnockback;
    private static int hitLift;
    private static int hitDamage;
    private static int hitStunTime;
    private static int hitEffectId;
    private static int lastKey = -1;
    private int knockbackSpeedX;

	private static int moveDir;
	private static int newDir;
	private static int pendingDir;
	private static int throwDir;
	private int lastTestX = 0;
	private int lastTestY = 0;
	private boolean lastBlocked = false;
    int auxValue;
    private Sprite previous;
    static int globalCounter;
    private static boolean[] unitFlags = null;
    static Font[] sharedFonts = null;
    static boolean[] activeFlags = null;
    private static int[][] offsetTable = null;
    static int hitEffect = 0;
    static int unitCount;
    static int globalTimer;
    static int bufferFlags;
    private static int touchY;
    private static int attackTimeout;
    static int extraLives;
    static int sharedTimer;
    private static int boostFrames;
    private static int speedBoost;
    private static int cooldown2;
    private static int climbSpeed;
    private int frameStartX;
    private int frameStartY;
    private static boolean comboQueued = false;
    private static int finishMove = -1;
    private static int[] directionKeyMasks = {1028, 2304, 4112, 8256};
    private static int loadStage = 0;
    private static int airKills = 0;
    private static int slideDir;
    private static boolean enabledAll = false;
    private static int otherHeldDir;
    private static int savedFacing = 0;
    private int clipBottom;
    private int stepSpeedY;
    private int stepSpeedX;
    private int alignment;
    private int animCount;
    private static int comboCount3;
    private int clipLeft;
    private int removeDelay;
    private int lastSpawnFrame;
    private int stateTime;
    private static int[] displayOrder;
    private static boolean anyDead;
    static boolean reset;
    private static boolean autoRespawn = false;
    private static boolean firstLoad = false;
    private Sprite link;
    private static boolean[] flagTable = null;
    static Font[] loadedSheets = null;
    static boolean[] loadedFlags = null;
    private boolean active = true;
    private static int[] spawnTable;
    static int markerX;
    static int markerY;
    private static boolean initialized = false;
    private boolean flipped;
    private static boolean bossMode;
    private static boolean scrollLocked;
    private static boolean screenShake;
    private int actionCode;
    public static LookupTables effectAnimation;
    private static Sprite effectOwner;
    public static Sprite effectTarget;
    private static int overlayTimer;
    private static ObjectList pathPoints;
    private Sprite linkedSprite;
    private Sprite linkTarget = null;
    private static Font[] fontCache = null;
    private static boolean[] fontCacheUsed = null;
    private static boolean[] fontCacheReady = null;
    static boolean[] sharedFontsUsed = null;
    private static Sprite cachedSprite = null;
    private static int[] scratch;
    static int rangeX;
    static int rangeY;
    static int rangeZ;
    int frameCounter;

    private static int pathSegment;
    private static int segmentProgress;
    private static int easeStep;
    private static int lockCursorX;
    private static int lockCursorY;
    private static Sprite pendingPick;

    private static int enemyPickCount;
    private int groupPhase;
    private static int[] idTable;
    private boolean enabled;
    private static int[][] gridTable;
    private int spawnedCount;
    private int[] groupArea;
    private static ObjectList registry = new ObjectList();
    private int currentMember;

    static {
        int[] frameSizes = {54, 19, 54, 54};
        int[] emptySlots = {-1, -1, -1};
        hitPattern = new int[][]{{1, 1, 0, 1}};
        attackRangeX = 15360;
        attackRangeY = 5888;
        // Positions use 8.8 fixed point, so this is 135 whole units. In the same scale, leftMargin
        // is 30, attackRangeX 60, attackRangeY 23, walkSpeedX and launchUpSpeed 15 and bounceMinSpeed 10.
        rightMargin = 135 << 8;
        leftMargin = 7680;
        idleAnimations = new int[]{2, 14, 64};
        eventScreenX = 0;
        eventScreenY = 0;
        walkSpeedX = 3840;
        launchUpSpeed = 3840;
        hitRect = new Rect();
        hurtRect = new Rect();
        grid = new int[][]{{51, -48, 0}, {45, 0, -30}, {47, 43, 0}, {49, 0, 32}};
        bounceMinSpeed = 2560;
        tempRect = new Rect();
        pathUnits = new ObjectList();
        pathPoints = new ObjectList();
    }

    Sprite() {
        this.sprite = null;
        this.statusFlags &= ~0x100;
        this.statusFlags &= ~0x80;
    }

    static Sprite createFromData(int[] data) {
        Sprite created = new Sprite();
        // The type is only known after applyData, so the layer choice below must come after it.
        created.applyData(data);
        if (created.type == 29) {
            insertIntoLayer(created, 4);
        } else if (created.type == 7) {
            insertIntoLayer(created, 2);
        } else {
            insertIntoLayer(created, 0);
        }
        return created;
    }

    public static void spawnEffect(int objId, int x, int y) {
        Sprite effect;
        if (objId == 0) {
            effect = new Sprite();
            effect.posX = x;
            effect.posY = y;
            effect.serial = 66666;
            effect.type = -4;
            effect.animId = 9;
            effect.sprite = new LookupTables(GameCanvas.fonts[9], x, y);
            effect.sprite.setAnimation(10 + GameCanvas.randomInt(0, 4), 1);
            effect.updateScreenPos();
            insertIntoLayer(effect, 5);
        } else {
            effect = new Sprite();
            effect.posX = x;
            effect.posY = y;
            effect.type = -4;
            effect.animId = 4;
            effect.sprite = new LookupTables(GameCanvas.fonts[4], x, y);
            effect.sprite.setAnimation(objId, 1);
            effect.updateScreenPos();
            effect.actionTimer = 0;
            if (objId == 0) {
                insertIntoLayer(effect, 5);
            } else {
                insertIntoLayer(effect, 0);
            }
        }

        // This runs for both branches, after the sprite is already in its layer.
        effect.size = 11;
    }

    private Sprite createEffect(int objId) {
        Sprite effect;
        if (objId == 0) {
            effect = new Sprite();
            effect.posX = this.posX;
            // 10240 is 40 whole units in 8.8 fixed point. Together with airTime, this places the
            // effect above the sprite's current height instead of at its feet.
            effect.posY = (this.posY - 10240 - this.airTime);
            effect.serial = 66666;
            effect.type = -4;
            effect.animId = 9;
            // The effect is drawn from the parent's current screen position, not its own, because
            // updateScreenPos runs after this.
            effect.sprite = new LookupTables(GameCanvas.fonts[9], this.drawX, this.drawY);
            boolean fixedAnim = false;
            // Anim types 0, 1, 2, 24, 25 and 26 get a random anim from 10 upward. Every other anim
            // type gets the fixed anim 14.
            switch (animType) {
                case 0:
                case 1:
                case 2:
                case 24:
                case 25:
                case 26:
                    fixedAnim = false;
                    break;
                default:
                    fixedAnim = true;
            }

            if (fixedAnim) {
                effect.sprite.setAnimation(14, 1);
            } else {
                effect.sprite.setAnimation(10 + GameCanvas.randomInt(0, 4), 1);
            }

            effect.updateScreenPos();
            insertIntoLayer(effect, 1);
            return effect;
        }
        // Id 999 shares sprite data 9 with id 0 but always plays anim 15.
        if (objId == 999) {
            effect = new Sprite();
            effect.posX = this.posX;
            effect.posY = (this.posY - 10240 - this.airTime);
            effect.serial = 66666;
            effect.type = -4;
            effect.animId = 9;
            effect.sprite = new LookupTables(GameCanvas.fonts[9], this.drawX, this.drawY);
            effect.sprite.setAnimation(15, 1);
            effect.updateScreenPos();
            insertIntoLayer(effect, 1);
            return effect;
        }
        effect = new Sprite();
        effect.posX = this.posX;
        effect.posY = (this.posY - 10240 - this.airTime);
        effect.updateScreenPos();
        effect.type = -4;
        effect.animId = 4;
        effect.sprite = new LookupTables(GameCanvas.fonts[4], this.drawX, this.drawY);
        effect.sprite.setAnimation(objId, 1);
        // Every effect made here goes into layer 1, whichever branch built it.
        insertIntoLayer(effect, 1);
        return effect;
    }

    static void initSheetTables() {
        objectSheets = new Font[17];
        objectSheetUsed = new boolean[17];
        objectSheetLoaded = new boolean[17];
        objectSheetPrebuilt = new boolean[17];
        objectSheetPalettes = new int[17];
        characterSheets = new Font[2];
        characterSheetUsed = new boolean[2];
        characterSheetLoaded = new boolean[2];
        actionTable = new int[2][3];

        // After setup only index 1 is enabled, with cost 1. Every other index makes loadObjectSheet
        // return false until its flag is set.
        objectSheetUsed[1] = true;
        objectSheetPalettes[1] = 1;
    }

    static boolean loadObjectSheet(int index) {
        // The objectSheetLoaded flag makes each index load at most once. True is returned only by the call
        // that does the load. Any index above 16, or a call before initSheetTables, throws.
        if ((!objectSheetUsed[index]) || (objectSheetLoaded[index])) {
            return false;
        }
        new StringBuffer().append("load obj sprite step ").append(index);
        if (objectSheetPrebuilt[index]) {
            // This path ignores objectSheetPalettes and always passes 3, then builds frame 0 and installs it.
            objectSheets[index] = GameCanvas.objectSheet(index, 3, false, false);
            objectSheets[index].setFrameData(objectSheets[index].buildFrame(0, 1, 0, true, false));
        } else {
            GameCanvas.loadType = 3;
            if (objectSheetUsed[index]) {
                objectSheets[index] = GameCanvas.objectSheet(index, objectSheetPalettes[index], false, true);
            }
        }
        objectSheetLoaded[index] = true;
        return true;
    }

    static void loadCharacterSheet(int slot) {
        // This loads only slots marked in characterSheetUsed, and only once. It throws if initSheetTables has
        // not run or releaseSheets has cleared the tables.
        if ((!characterSheetUsed[slot]) || (characterSheetLoaded[slot])) {
            return;
        }
        characterSheets[slot] = new Font();
        characterSheets[slot].load(GameCanvas.characterSheetData(slot), 0);
        GameCanvas.register(characterSheets[slot], 2);
        characterSheetLoaded[slot] = true;
    }

    /**
     * Each held object is released before its slot is nulled. The characterSheets and objectSheets arrays stay
     * allocated, so a second call finds only null slots. The other tables become null, so
     * initSheetTables must run again before any further load.
     */
    static void releaseSheets() {
        if (characterSheets != null) {
            for (int i = 0; i < 2; i++) {
                if (characterSheets[i] != null) {
                    characterSheets[i].release();
                }
                characterSheets[i] = null;
            }
        }
        characterSheetUsed = null;
        characterSheetLoaded = null;
        actionTable = null;

        if (objectSheets != null) {
            for (int i = 0; i < 17; i++) {
                if (objectSheets[i] != null) {
                    objectSheets[i].release();
                }
                objectSheets[i] = null;
            }
        }
        objectSheetUsed = null;
        objectSheetLoaded = null;
        objectSheetPalettes = null;
        objectSheetPrebuilt = null;
    }

    final void setActionState(int action) {
        // The state is always stored. Only type 6 with action 5 also starts an animation here.
        this.state = action;
        if (this.type == 6) {
            switch (action) {
                case 5:
                    playAnimation(5);
                    break;
            }
        }
    }

    private int[] computeHitBox(int x, int y, int rectType) {
        int[] box = new int[4];
        // airTime is kept in 8.8 fixed point
        int liftedY = y - (this.airTime >> 8);
        if ((rectType == 1) && (this.type != 5)) {
            switch (this.type) {
                case 6:
                    box[0] = -9;
                    box[1] = -9;
                    box[2] = 9;
                    box[3] = 9;
                    break;
                case 5:
                    box[0] = -9;
                    box[1] = -4;
                    box[2] = 9;
                    box[3] = 8;
                    break;
                case 12:
                case 13:
                case 39:
                case 57:
                case -12:
                    // This replaces the whole array, so the offsets below are added to whatever
                    // computeBounds returns.
                    box = computeBounds();
            }

        } else if (this.sprite != null) {
            this.sprite.font.frameBounds(this.sprite.frame, this.sprite.animId, rectType, box, this.flags, false);
            // A frame with no box (width plus height of zero or less) gets its left edge and width
            // both set to -serial. After the edge conversion the right edge is -2*serial, so
            // serial 5 gives left -5 and right -10 before the offset.
            if (box[2] + box[3] <= 0) {
                box[0] = (-this.serial);
                box[2] = (-this.serial);
            }
            // convert width/height into right/bottom edges
            box[3] = (box[1] + box[3]);
            box[2] = (box[0] + box[2]);
        }

        // The type-specific boxes and the frame layout are both relative to the sprite, so every
        // branch gets the same shift to (x, liftedY). A type with no case keeps an all-zero box
        // and becomes a single point.
        box[0] += x;
        box[1] += liftedY;
        box[2] += x;
        box[3] += liftedY;
        return box;
    }

    static void initAll() {
        // Layers are visited from 0 to 5, so layer 0 sprites are processed first. The next link is
        // read after initSprite, so any change initSprite makes to it redirects the walk.
        for (int i = 0; i < 6; i++) {
            Sprite current = activeList[i];
            while (current != null) {
                current.initSprite();
                current = current.next;
            }
        }
    }

    /**
     * Advances every sprite in lists 0, 1, 2, 4 and 5 by one frame. Per-type behaviour runs first,
     * then the screen position update, then a second per-type step, and finally mode is
     * decremented.
     */
    static void updateAll() {
        for (int layer = 0; layer < 6; layer++) {
            if (layer != 3) {
                Sprite following;
                for (Sprite sprite = activeList[layer]; sprite != null; sprite = following) {
                    // taken first, as the update may unlink the sprite
                    following = sprite.next;
                    // The linked update for flag 0x100 runs before the type's own logic, so that
                    // logic sees its results in the same frame.
                    if ((sprite.statusFlags & 0x100) != 0 && !sprite.isGroupDone()) {
                        sprite.updateGroup(1);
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
                                        if (GameCanvas.messageChanged) {
                                            // Wrapping is redone only when the text has changed,
                                            // at 30 pixels narrower than the screen.
                                            GameCanvas.messageBreaks = GameCanvas.fonts[2].wrapText(GameCanvas.messageText, GameCanvas.screenWidth - 30, false);
                                            GameCanvas.messageChanged = false;
                                        }
                                        // The credits scroll upward at a rate scaled by the frame time.
                                        // The shift by 10 divides the product by 1024.
                                        sprite.posY -= GameConstants.maxFallSpeed * GameCanvas.deltaTime >> 10;
                                        // The multiplication happens before the shift, so the
                                        // limit is (lineHeight * messageBreaks[0]) << 8. With 12
                                        // and 40 that is 480 pixels, or 122880. Past it, the
                                        // credits remove themselves and the previous game state
                                        // comes back.
                                        if (sprite.posY < -(GameCanvas.lineHeight * GameCanvas.messageBreaks[0] << 8)) {
                                            sprite.unlink();
                                            GameCanvas.setGameState(GameCanvas.previousState);
                                        }
                                    }
                                    break skipScreenUpdate;
                                case -4: {
                                    // This timer counts updates, not deltaTime, unlike the other
                                    // actionTimer uses.
                                    sprite.actionTimer++;
                                    if ((sprite.statusFlags & 0x2) == 0) {
                                        sprite.sprite.update(GameCanvas.deltaTime);
                                    }
                                    if (sprite.sprite.isFinished()) {
                                        sprite.type = -1;
                                    }
                                    break;
                                }
                                case -3: {
                                    if ((sprite.statusFlags & 0x2) == 0) {
                                        sprite.sprite.update(GameCanvas.deltaTime);
                                    }
                                    boolean finished = sprite.sprite.isFinished();
                                    switch (sprite.state) {
                                        case 0: {
                                            if (sprite.tryHitPlayer()) {
                                                // The impact animation plays once. Type -1 means the
                                                // sprite is unlinked on the next pass.
                                                sprite.sprite.setAnimation(shotTable[sprite.stats[0]][1] + sprite.facing, 1);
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
                                            sprite.sprite.setAnimation(shotTable[sprite.stats[0]][0] + sprite.facing, -1);
                                            // The step is speed * deltaTime / 1024, truncated to
                                            // whole pixels before the shift into 8-bit fixed
                                            // point. With stats[2] = 100 and deltaTime = 50, 5000
                                            // >> 10 = 4 pixels, stored as 1024. Very small speeds
                                            // or deltas therefore give no movement at all.
                                            sprite.airTime += (sprite.verticalSpeed * GameCanvas.deltaTime >> 10) << 8;
                                            sprite.posX += (sprite.stats[2] * GameCanvas.deltaTime >> 10) << 8;
                                            sprite.posY += (sprite.stats[4] * GameCanvas.deltaTime >> 10) << 8;
                                            break;
                                        }
                                        case 1: {
                                            sprite.airTime += (sprite.verticalSpeed * GameCanvas.deltaTime >> 10) << 8;
                                            sprite.posX += (sprite.stats[2] * GameCanvas.deltaTime >> 10) << 8;
                                            sprite.posY += (sprite.stats[4] * GameCanvas.deltaTime >> 10) << 8;
                                            if (sprite.tryHitPlayer()) {
                                                sprite.sprite.setAnimation(shotTable[sprite.stats[0]][1] + sprite.facing, 1);
                                                sprite.state = 3;
                                                sprite.type = -1;
                                                break;
                                            }
                                            // When the shotTable entry [2] is 0, the projectile is
                                            // dropped once it has left the screen on the side it
                                            // travels toward: past x < 0 for facing 0, past
                                            // screenWidth for facing 1.
                                            if (shotTable[sprite.stats[0]][2] == 0 && (sprite.drawX < 0 && sprite.facing == 0
                                                    || sprite.drawX > GameCanvas.screenWidth && sprite.facing == 1)) {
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
                                        if ((sprite.statusFlags & 0x2) == 0) {
                                            sprite.sprite.update(GameCanvas.deltaTime);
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
                                                        Sprite targetSprite = findSprite(sprite.stats[4]);
                                                        if (targetSprite != null
                                                                && (targetSprite.type == 12 || isEnemyType(targetSprite.type)) && targetSprite.health <= 0) {
                                                            triggered = true;
                                                        }
                                                    }
                                                    // Activation is held back while turnTimer is 2 and
                                                    // after the player has died.
                                                    if (triggered && GameCanvas.gameState != 2 && GameCanvas.player.health > 0) {
                                                        sprite.fireTrigger();
                                                    }
                                                }
                                                handled = true;
                                            }
                                            if (!handled) {
                                                if (sprite.stats[0] == 18) {
                                                    if (sprite.hasNearbyEnemy(1)) {
                                                        sprite.fireTrigger();
                                                    }
                                                    break;
                                                }
                                                // Action 167 runs every update without any position
                                                // test.
                                                if (sprite.stats[6] == 167) {
                                                    sprite.handleCommand(sprite.stats[6], sprite.stats[7], sprite.stats[8]);
                                                    break;
                                                }
                                                int testX = 0;
                                                int testY = 0;
                                                final Sprite zoneOwner = findSprite(sprite.stats[13]);
                                                if (zoneOwner != null) {
                                                    // The zone is centred on its owner. stats[1] and
                                                    // stats[2] are halved and moved into fixed point. A
                                                    // width of 40 gives 20 << 8 = 5120 on each side.
                                                    sprite.posX = zoneOwner.posX - (sprite.stats[1] >> 1 << 8);
                                                    sprite.posY = zoneOwner.posY - (sprite.stats[2] >> 1 << 8);
                                                    if (sprite.stats[11] > 0) {
                                                        final Sprite shape = findSprite(sprite.stats[11]);
                                                        // stats[11] must name an existing sprite, because
                                                        // the result is dereferenced directly. hitBox holds
                                                        // x, y pairs. Every vertex moves by the same delta
                                                        // so that the first vertex lands on the zone
                                                        // position and the shape is kept.
                                                        final int dx = sprite.posX - shape.hitBox[0];
                                                        final int dy = sprite.posY - shape.hitBox[1];
                                                        for (int index = 0; index < shape.hitBox.length; index += 2) {
                                                            shape.hitBox[index] += dx;
                                                            shape.hitBox[index + 1] += dy;
                                                        }
                                                    } else {
                                                        sprite.bounds[0] = zoneOwner.posX - (sprite.stats[1] >> 1 << 8);
                                                        sprite.bounds[1] = zoneOwner.posY - (sprite.stats[2] >> 1 << 8);
                                                        sprite.bounds[2] = zoneOwner.posX + (sprite.stats[1] >> 1 << 8);
                                                        sprite.bounds[3] = zoneOwner.posY + (sprite.stats[2] >> 1 << 8);
                                                    }
                                                }
                                                // If the serial in stats[4] finds no sprite, testX
                                                // and testY stay 0, and the test below uses the
                                                // origin.
                                                if (sprite.stats[4] > 0) {
                                                    Sprite targetSprite = findSprite(sprite.stats[4]);
                                                    if (targetSprite != null) {
                                                        if (targetSprite.dead) {
                                                            break;
                                                        }
                                                        testX = targetSprite.posX;
                                                        testY = targetSprite.posY;
                                                        // With stats[12] == 1, an airborne target neither
                                                        // activates nor deactivates the trigger.
                                                        if (sprite.stats[12] == 1 && targetSprite.airTime > 0) {
                                                            break;
                                                        }
                                                    }
                                                } else {
                                                    testX = GameCanvas.player.posX;
                                                    // In player states 101 and 131 the lifted height is
                                                    // used, so a jump can carry the player out of the
                                                    // zone.
                                                    if (GameCanvas.player.state != 101 && GameCanvas.player.state != 131) {
                                                        testY = GameCanvas.player.posY;
                                                    } else {
                                                        testY = GameCanvas.player.posY - GameCanvas.player.airTime;
                                                    }
                                                    if (sprite.stats[12] == 1 && GameCanvas.player.airTime > 0) {
                                                        break;
                                                    }
                                                }
                                                if (sprite.stats[11] > 0) {
                                                    if (!pointInPolygon(testX, testY, findSprite(sprite.stats[11]).hitBox)) {
                                                        sprite.releaseTrigger();
                                                        // Resetting delayTimer makes the stats[0] == 19 delay
                                                        // start over each time the target re-enters.
                                                        sprite.delayTimer = 0;
                                                        break;
                                                    }
                                                    if (sprite.stats[12] == 1 && GameCanvas.player.airTime > 0) {
                                                        sprite.releaseTrigger();
                                                        sprite.delayTimer = 0;
                                                        break;
                                                    }
                                                } else if (testX < sprite.bounds[0] || testX > sprite.bounds[2] || testY < sprite.bounds[1]
                                                        || testY > sprite.bounds[3]) {
                                                    sprite.releaseTrigger();
                                                    sprite.delayTimer = 0;
                                                    break;
                                                }
                                                if (sprite.stats[0] == 2) {
                                                    if (!GameCanvas.isPressed(5) && !GameCanvas.isPressed(11)) {
                                                        break;
                                                    }
                                                    // A key press inside this trigger makes the
                                                    // remembered type-46 sprite release its event until
                                                    // the player leaves that sprite's area.
                                                    if (enteredSpot != null) {
                                                        enteredSpot.statusFlags |= 0x200;
                                                    }
                                                }
                                                if (sprite.stats[0] == 19) {
                                                    sprite.delayTimer += GameCanvas.deltaTime;
                                                    // The trigger fires once per more than 4000 of
                                                    // accumulated deltaTime while the target stays
                                                    // inside.
                                                    if (sprite.delayTimer <= 4000) {
                                                        break;
                                                    }
                                                    sprite.delayTimer = 0;
                                                }
                                                // A trigger aimed at another sprite still fires
                                                // after the player has died.
                                                if (GameCanvas.gameState != 2 && (sprite.stats[4] > 0 || GameCanvas.player.health > 0)) {
                                                    sprite.fireTrigger();
                                                }
                                            }
                                        }
                                    }
                                    break;
                                case 5: {
                                    if ((sprite.statusFlags & 0x2) == 0) {
                                        sprite.sprite.update(GameCanvas.deltaTime);
                                    }
                                    // The HUD animation advances here, once per update of the
                                    // player sprite.
                                    GameCanvas.hudAnimation.update(GameCanvas.deltaTime);
                                    if (!sprite.hidden && GameCanvas.gameState != 5 && GameCanvas.gameState != 2 && GameCanvas.gameState != 3 && GameCanvas.gameState != 7) {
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
                                                    final Sprite zoneOwner = findSprite(zone.stats[13]);
                                                    if (zoneOwner != null) {
                                                        zone.posX = zoneOwner.posX - (zone.stats[1] >> 1 << 8);
                                                        zone.posY = zoneOwner.posY - (zone.stats[2] >> 1 << 8);
                                                        if (zone.stats[11] > 0) {
                                                            final Sprite shape = findSprite(zone.stats[11]);
                                                            final int dx = zone.posX - shape.hitBox[0];
                                                            final int dy = zone.posY - shape.hitBox[1];
                                                            for (int index = 0; index < shape.hitBox.length; index += 2) {
                                                                shape.hitBox[index] += dx;
                                                                shape.hitBox[index + 1] += dy;
                                                            }
                                                        } else {
                                                            zone.bounds[0] = zoneOwner.posX - (zone.stats[1] >> 1 << 8);
                                                            zone.bounds[1] = zoneOwner.posY - (zone.stats[2] >> 1 << 8);
                                                            zone.bounds[2] = zoneOwner.posX + (zone.stats[1] >> 1 << 8);
                                                            zone.bounds[3] = zoneOwner.posY + (zone.stats[2] >> 1 << 8);
                                                        }
                                                    }
                                                    final int playerX = GameCanvas.player.posX;
                                                    final int playerY = GameCanvas.player.posY;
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
                                                    // groundHeight can take the winning value directly.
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
                                            // airTime 20 << 8, 45 >= 40 gives groundHeight = 40 << 8
                                            // = 10240.
                                            if ((GameCanvas.player.airTime >> 8) + 25 < best.stats[7]) {
                                                groundHeight = 0;
                                            } else {
                                                groundHeight = best.stats[7] << 8;
                                            }
                                        } else {
                                            groundHeight = 0;
                                        }
                                        sprite.updateFrame();
                                        if (GameCanvas.showHint && sprite.posX > GameCanvas.hintLimitX) {
                                            GameCanvas.showHint = false;
                                        }
                                        // frameStep only counts down while positive, so it can end
                                        // a little below zero.
                                        if (frameStep > 0) {
                                            frameStep -= GameCanvas.deltaTime;
                                        }
                                        break;
                                    }
                                    // In state 5 the player first falls to groundHeight with input
                                    // blocked, then walks back to the spawn point. When it
                                    // arrives, the previous game state is restored.
                                    if (GameCanvas.gameState == 5) {
                                        GameCanvas.inputBlocked = true;
                                        if (sprite.airTime > groundHeight) {
                                            sprite.airTime += (sprite.verticalSpeed << 4) * GameCanvas.deltaTime >> 10;
                                            sprite.sprite.setAnimation(96 + sprite.facing, -1);
                                            if (sprite.airTime > groundHeight) {
                                                sprite.verticalSpeed -= (GameConstants.gravity << 4) * GameCanvas.deltaTime >> 10;
                                                break;
                                            }
                                            sprite.verticalSpeed = 0;
                                            sprite.airTime = groundHeight;
                                            sprite.sprite.setAnimation(1 + sprite.facing, -1);
                                            sprite.setState(0);
                                            break;
                                        }
                                        int moveX = 0;
                                        int moveY = 0;
                                        final int dx = GameCanvas.spawnPoint.posX - sprite.posX;
                                        final int dy = GameCanvas.spawnPoint.posY - sprite.posY;
                                        // Each axis moves independently by walkSpeed * deltaTime
                                        // >> 10 and stops once within one step. The position snaps
                                        // to the spawn point only when both axes have stopped.
                                        if (Math.abs(dx) > GameConstants.walkSpeed * GameCanvas.deltaTime >> 10) {
                                            moveX = (dx < 0 ? -1 : 1) * (GameConstants.walkSpeed * GameCanvas.deltaTime >> 10);
                                        }
                                        if (Math.abs(dy) > GameConstants.walkSpeed * GameCanvas.deltaTime >> 10) {
                                            moveY = (dy < 0 ? -1 : 1) * (GameConstants.walkSpeed * GameCanvas.deltaTime >> 10);
                                        }
                                        // Facing becomes 1 when the spawn point lies toward higher
                                        // x.
                                        sprite.facing = sprite.posX < GameCanvas.spawnPoint.posX ? 1 : 0;
                                        sprite.sprite.setAnimation(5 + sprite.facing, -1);
                                        sprite.posX += moveX;
                                        sprite.posY += moveY;
                                        if (moveX == 0 && moveY == 0) {
                                            sprite.posX = GameCanvas.spawnPoint.posX;
                                            sprite.posY = GameCanvas.spawnPoint.posY;
                                            sprite.sprite.setAnimation(1 + sprite.facing, -1);
                                            sprite.setState(0);
                                            new StringBuffer().append("!!!!!!!!!!!! Set state back to ").append(GameCanvas.previousState);
                                            GameCanvas.setGameState(GameCanvas.previousState);
                                        }
                                        break;
                                    }
                                    // In state 7 the player keeps updating but ignores input.
                                    if (GameCanvas.gameState == 7) {
                                        sprite.updateFrame();
                                        GameCanvas.inputBlocked = true;
                                    }
                                    break;
                                }
                                case 6: {
                                    if ((sprite.statusFlags & 0x2) == 0) {
                                        sprite.sprite.update(GameCanvas.deltaTime);
                                    }
                                    if (sprite.state != 3 && sprite.state != 4) {
                                        sprite.trySelect();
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
                                    // While turnTimer is 2 or 3 this sprite is frozen, and even
                                    // its animation does not advance.
                                    if (GameCanvas.gameState != 2 && GameCanvas.gameState != 3) {
                                        if ((sprite.statusFlags & 0x2) == 0) {
                                            sprite.sprite.update(GameCanvas.deltaTime);
                                        }
                                        if (!sprite.hidden && !sprite.dead) {
                                            final boolean finished = sprite.sprite.isFinished();
                                            switch (sprite.state) {
                                                case 0: {
                                                    if (sprite.hasNearbyEnemy(1)) {
                                                        sprite.damageBreakable(2011);
                                                        break;
                                                    }
                                                    sprite.trySelect();
                                                    sprite.sprite.setAnimation(sprite.stats[0], 1);
                                                    break;
                                                }
                                                case 1:
                                                    if (finished) {
                                                        sprite.setActionState(0);
                                                        sprite.sprite.setAnimation(sprite.stats[0], 1);
                                                    }
                                                    break;
                                                case 2:
                                                    if (finished) {
                                                        sprite.spawnDebrisBurst(5, true, sprite.stats[3]);
                                                        int[] targets;
                                                        // stats[4] and stats[5] are stored one higher than
                                                        // the values passed on. A stats[5] of 0 or less
                                                        // means there is only one target.
                                                        if (sprite.stats[5] > 0) {
                                                            targets = new int[] { sprite.stats[4] - 1, sprite.stats[5] - 1 };
                                                        } else {
                                                            targets = new int[] { sprite.stats[4] - 1 };
                                                        }
                                                        sprite.spawnSparks(GameCanvas.randomInt(3, 6), sprite.stats[3], targets);
                                                        // The second parent only adds units when its flag
                                                        // 0x100 is set.
                                                        if (sprite.parent2 != null && (sprite.parent2.statusFlags & 0x100) != 0) {
                                                            sprite.parent2.spawnUnits(sprite.stats[2], sprite.posX, sprite.posY, sprite.stats[3]);
                                                        }
                                                        sprite.setActionState(3);
                                                        sprite.sprite.setAnimation(sprite.stats[0] + 3, 1);
                                                        // After firing, the sprite stays for 6000 of
                                                        // deltaTime and is then removed.
                                                        sprite.actionTimer = 6000;
                                                    }
                                                    break;
                                                case 3:
                                                    if (sprite.actionTimer <= 0) {
                                                        sprite.type = -1;
                                                        break;
                                                    }
                                                    sprite.actionTimer -= GameCanvas.deltaTime;
                                                    break;
                                                default:
                                                    break;
                                            }
                                            // The remainder of the clock time gives a rough
                                            // one-in-six chance per update. It is only tried on
                                            // frame 0 and when the player is within 120 pixels.
                                            if (sprite.animId == 15 && System.currentTimeMillis() % 6L == 1L
                                                    && sprite.sprite.animId == 0
                                                    && approxDistance(sprite.posX, sprite.posY, GameCanvas.player.posX, GameCanvas.player.posY) >> 8 <= 120) {
                                                sprite.spawnProjectile(120, 0);
                                            }
                                        }
                                    }
                                    break;
                                case 13: {
                                    if ((sprite.statusFlags & 0x2) == 0) {
                                        sprite.sprite.update(GameCanvas.deltaTime);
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
                                                // The held object rides with its holder, 24 px
                                                // before it and 32 px up, as it was lifted.
                                                if (sprite.attachedTo != null) {
                                                    sprite.posX = sprite.attachedTo.posX + (sprite.attachedTo.facing == 0 ? -6144 : 6144);
                                                    sprite.posY = sprite.attachedTo.posY;
                                                    sprite.airTime = sprite.attachedTo.airTime + 8192;
                                                }
                                                // The held object drops when delayTimer runs out, but
                                                // not while the player is in state 15. Dropping
                                                // clears the player's partner.
                                                if (sprite.delayTimer <= 0 && GameCanvas.player.state != 15) {
                                                    if (sprite.attachedTo == GameCanvas.player) {
                                                        if (sprite.attachedTo.facing == 0) {
                                                            // This uses the same 24-pixel offset (6144) on the
                                                            // holder's facing side as when the object is handed
                                                            // over in case 39.
                                                            sprite.posX = sprite.attachedTo.posX - 6144;
                                                        } else {
                                                            sprite.posX = sprite.attachedTo.posX + 6144;
                                                        }
                                                    } else {
                                                        sprite.posX = sprite.attachedTo.posX;
                                                    }
                                                    sprite.explode();
                                                    sprite.setActionState(14);
                                                    GameCanvas.player.partner = null;
                                                }
                                                sprite.delayTimer -= GameCanvas.deltaTime;
                                                break typeSwitch;
                                            case 3: {
                                                sprite.posX += sprite.velX * GameCanvas.deltaTime >> 10;
                                                sprite.posY += sprite.velY * GameCanvas.deltaTime >> 10;
                                                sprite.airTime += (sprite.verticalSpeed << 4) * GameCanvas.deltaTime >> 10;
                                                if (sprite.airTime > 0) {
                                                    sprite.verticalSpeed -= (GameConstants.gravity << 4) * GameCanvas.deltaTime >> 10;
                                                    break typeSwitch;
                                                }
                                                // On landing after a throw, the sprite stops, moves
                                                // to state 12 and gets a 2000 lifetime.
                                                sprite.velX = 0;
                                                sprite.verticalSpeed = 0;
                                                sprite.airTime = 0;
                                                sprite.setActionState(12);
                                                if (sprite.sprite.animId != 134 && sprite.sprite.animId != 135) {
                                                    GameCanvas.playSound(0, 36, false);
                                                    sprite.sprite.setAnimation(sprite.stats[0] + 2, 1);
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
                                                    sprite.clipRight -= GameCanvas.deltaTime;
                                                    break typeSwitch;
                                                }
                                                sprite.airTime += (sprite.verticalSpeed << 4) * GameCanvas.deltaTime >> 10;
                                                if (sprite.airTime > 0) {
                                                    sprite.verticalSpeed -= (GameConstants.gravity << 4) * GameCanvas.deltaTime >> 10;
                                                } else {
                                                    sprite.velX /= 4;
                                                    // Only a hard enough landing bounces, and never
                                                    // while the player is in state 101 or 131. The
                                                    // bounce goes in a random direction on both axes.
                                                    if (-sprite.verticalSpeed > GameConstants.bounceThreshold && GameCanvas.player.state != 101 && GameCanvas.player.state != 131) {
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
                                                        sprite.velX = (GameConstants.bounceSpeed + GameCanvas.randomInt(0, GameConstants.bounceRangeX))
                                                                * (GameCanvas.randomInt(0, 2) == 0 ? 1 : -1);
                                                        sprite.velY = (GameConstants.bounceSpeed + GameCanvas.randomInt(0, GameConstants.bounceRangeY))
                                                                * (GameCanvas.randomInt(0, 2) == 0 ? 1 : -1);
                                                        GameCanvas.playSound(0, 7, false);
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
                                                    if (sprite.sprite.animId != 134 && sprite.sprite.animId != 135) {
                                                        sprite.sprite.setAnimation(sprite.stats[0] + 2, 1);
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
                                                sprite.airTime += (sprite.verticalSpeed << 4) * GameCanvas.deltaTime >> 10;
                                                if (sprite.airTime > 0) {
                                                    sprite.verticalSpeed -= (GameConstants.gravity << 4) * GameCanvas.deltaTime >> 10;
                                                    break;
                                                }
                                                if (sprite.airTime < 0) {
                                                    sprite.airTime = 0;
                                                }
                                                break;
                                            case 10:
                                                sprite.posX += sprite.velX * GameCanvas.deltaTime >> 10;
                                                sprite.posY += sprite.velY * GameCanvas.deltaTime >> 10;
                                                sprite.airTime += (sprite.verticalSpeed << 4) * GameCanvas.deltaTime >> 10;
                                                if (sprite.airTime > 0) {
                                                    sprite.verticalSpeed -= (GameConstants.gravity << 4) * GameCanvas.deltaTime >> 10;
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
                                                if (sprite.delayTimer <= 0) {
                                                    sprite.explode();
                                                    sprite.setActionState(14);
                                                }
                                                sprite.delayTimer -= GameCanvas.deltaTime;
                                                break typeSwitch;
                                            case 13:
                                                sprite.posX += sprite.velX * GameCanvas.deltaTime >> 10;
                                                sprite.posY += sprite.velY * GameCanvas.deltaTime >> 10;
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
                                        // deltaTime of 50, that is the twelfth update.
                                        if (sprite.actionTimer < 0) {
                                            sprite.type = -1;
                                            break;
                                        }
                                        sprite.actionTimer -= GameCanvas.deltaTime;
                                    }
                                    break;
                                }
                                case 19:
                                    if (sprite.serial == 31) {
                                    }
                                    break;
                                case 24: {
                                    if ((sprite.statusFlags & 0x2) == 0) {
                                        sprite.sprite.update(GameCanvas.deltaTime);
                                    }
                                    switch (sprite.state) {
                                        case 0:
                                            // For pickups with stats[2] == 0, the 2000 timeout
                                            // keeps being reset while the pickup is still airborne
                                            // but grounded.
                                            if (sprite.stats[2] == 0 && sprite.airTime > 0 && sprite.updateFall()) {
                                                sprite.actionTimer = 2000;
                                            }
                                            // A pickup can be collected if stats[2] is nonzero, if
                                            // it is on the ground, or if bounceCount is still
                                            // positive.
                                            if (sprite.stats[2] != 0 || sprite.airTime == 0 || sprite.bounceCount > 0) {
                                                boolean touching;
                                                if (GameCanvas.player.health <= 0) {
                                                    touching = false;
                                                } else if (sprite.dead) {
                                                    touching = false;
                                                } else {
                                                    if (sprite.stats[2] == 0 && sprite.stats[2] == 0) {
                                                        // In player state 131 the player's hitbox is built
                                                        // with rectType 0 instead of 1.
                                                        if (GameCanvas.player.state == 131) {
                                                            touching = rectsOverlap(sprite.computeHitBox(sprite.posX >> 8, sprite.posY >> 8, 0),
                                                                    GameCanvas.player.computeHitBox(GameCanvas.player.posX >> 8, GameCanvas.player.posY >> 8, 0));
                                                        } else {
                                                            touching = rectsOverlap(sprite.computeHitBox(sprite.posX >> 8, sprite.posY >> 8, 0),
                                                                    GameCanvas.player.computeHitBox(GameCanvas.player.posX >> 8, GameCanvas.player.posY >> 8, 1));
                                                        }
                                                    } else {
                                                        touching = rectsOverlap(sprite.computeHitBox(sprite.posX >> 8, sprite.posY >> 8, 0),
                                                                GameCanvas.player.computeHitBox(GameCanvas.player.posX >> 8, GameCanvas.player.posY >> 8, 0));
                                                    }
                                                }
                                                if (touching) {
                                                    sprite.setActionState(1);
                                                    switch (sprite.stats[1]) {
                                                        case 0:
                                                            GameCanvas.player.health += 2;
                                                            GameCanvas.hudDirtyFlags |= 0x2;
                                                            // Health is raised by 2 and capped at maxHealth. HUD
                                                            // bit 0x2 asks for a health redraw.
                                                            if (GameCanvas.player.health > GameCanvas.player.maxHealth) {
                                                                GameCanvas.player.health = GameCanvas.player.maxHealth;
                                                            }
                                                            GameCanvas.playSound(0, 23, false);
                                                            break;
                                                        case 3:
                                                        case 6:
                                                        case 7:
                                                            GameCanvas.playSound(0, 23, false);
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                    // Both -1 and 65535 mean no effect.
                                                    if (sprite.stats[3] != -1 && sprite.stats[3] != 65535) {
                                                        GameCanvas.queueEvent(100, sprite.stats[4], sprite.stats[3], -1, -1);
                                                    }
                                                }
                                            }
                                            // The pickup timeout only runs while turnTimer is 0.
                                            if (sprite.actionTimer > 0 && GameCanvas.gameState == 0) {
                                                sprite.actionTimer -= GameCanvas.deltaTime;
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
                                                        final int oldCoins = GameCanvas.coins;
                                                        // The bonus cap follows progress. It is 0 below 100,
                                                        // 1000 below 200, 2000 below 300, and 3000 from then
                                                        // on.
                                                        if (GameCanvas.progress < 100) {
                                                            bonus = 0;
                                                        } else if (bonus > 1000 && GameCanvas.progress < 200) {
                                                            bonus = 1000;
                                                        } else if (bonus > 2000 && GameCanvas.progress < 300) {
                                                            bonus = 2000;
                                                        } else if (bonus > 3000) {
                                                            bonus = 3000;
                                                        }
                                                        // Kind 7 is worth 1 coin, kind 3 is worth 10 and
                                                        // kind 6 is worth 100. The total stops at 999.
                                                        if (7 == sprite.stats[1]) {
                                                            GameCanvas.coins++;
                                                        } else if (3 == sprite.stats[1]) {
                                                            GameCanvas.coins += 10;
                                                        } else if (6 == sprite.stats[1]) {
                                                            GameCanvas.coins += 100;
                                                        }
                                                        if (GameCanvas.coins > 999) {
                                                            GameCanvas.coins = 999;
                                                        }
                                                        // At the 999 cap the count no longer changes, so the
                                                        // HUD is not marked for redraw.
                                                        if (oldCoins != GameCanvas.coins) {
                                                            GameCanvas.hudDirtyFlags |= 0x4;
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
                                    if ((sprite.statusFlags & 0x2) == 0) {
                                        sprite.sprite.update(GameCanvas.deltaTime);
                                    }
                                    if (!sprite.hidden && !sprite.dead) {
                                        // stats[0] is the serial of the type-13 object this sprite
                                        // hands out.
                                        final Sprite item = findSprite(sprite.stats[0]);
                                        switch (sprite.state) {
                                            // While waiting, the object is kept hidden and dead on
                                            // animation 10.
                                            case 1000:
                                                if (item != null && item.type == 13) {
                                                    item.hidden = true;
                                                    item.dead = true;
                                                    item.stats[0] = 10;
                                                    item.sprite.setAnimation(10, -1);
                                                    if (rectsOverlap(sprite.computeHitBox(sprite.posX >> 8, sprite.posY >> 8, 0),
                                                            GameCanvas.player.computeHitBox(GameCanvas.player.posX >> 8, GameCanvas.player.posY >> 8, 0))
                                                            && 0 == GameCanvas.player.state) {
                                                        // Without key 11 or 5 held, or while cooldown is
                                                        // positive, the sprite only claims event 5 for the
                                                        // player.
                                                        if (!GameCanvas.isHeld(11) && !GameCanvas.isHeld(5) || cooldown > 0) {
                                                            sprite.playEffect(5, -1, GameCanvas.player);
                                                            break;
                                                        }
                                                        sprite.setDispenserState(1001);
                                                        // the player stops, a punch's slide included
                                                        GameCanvas.player.resetMovement();
                                                        GameCanvas.player.setState(129);
                                                        sprite.stopEffect();
                                                        break;
                                                    }
                                                    sprite.stopEffect();
                                                }
                                                break;
                                            // When the pickup animation ends, the object is
                                            // revealed and given to the player as partner, already
                                            // in flight.
                                            case 1001:
                                                if (sprite.sprite.isFinished()) {
                                                    sprite.setDispenserState(1002);
                                                    GameCanvas.player.setState(13);
                                                    GameCanvas.player.partner = item;
                                                    GameCanvas.player.partner.setActionState(1);
                                                    GameCanvas.player.partner.sprite.setAnimation(GameCanvas.player.partner.stats[0] + 1, 1);
                                                    // 8192 is 32 pixels in 8-bit fixed point. The object
                                                    // starts 32 pixels above the current ground height
                                                    // held in groundHeight.
                                                    GameCanvas.player.partner.airTime = 8192 + groundHeight;
                                                    // 6144 is 24 pixels in fixed point. The object goes
                                                    // 24 pixels toward lower x when the player's facing
                                                    // is 0, and toward higher x otherwise.
                                                    GameCanvas.player.partner.posX = GameCanvas.player.posX - ((GameCanvas.player.facing == 0) ? 6144 : -6144);
                                                    GameCanvas.player.partner.posY = GameCanvas.player.posY;
                                                    GameCanvas.player.partner.dead = false;
                                                    GameCanvas.player.partner.hidden = false;
                                                }
                                                break;
                                            case 1002:
                                                // Once the object has landed (state 10) or been
                                                // spent (state 14), it is reset directly to state 0
                                                // and this sprite waits again.
                                                if (item != null && item.type == 13 && (item.state == 14 || item.state == 10)) {
                                                    item.state = 0;
                                                    sprite.setDispenserState(1000);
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
                                        if ((sprite.statusFlags & 0x2) == 0) {
                                            sprite.sprite.update(GameCanvas.deltaTime);
                                        }
                                        if (sprite.isVisible()) {
                                            if (!sprite.hidden && sprite.sprite.isFinished()) {
                                                sprite.type = -1;
                                            }
                                            if ((sprite.flags & 0x1000) != 0) {
                                                final int playerX = GameCanvas.player.posX;
                                                final int playerY = GameCanvas.player.posY;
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
                                                        sprite.sprite.setAnimation(1, -1);
                                                    }
                                                    if ((sprite.statusFlags & 0x200) == 0) {
                                                        if (enteredSpot == null) {
                                                            enteredSpot = sprite;
                                                        }
                                                        if (autoClaim) {
                                                            sprite.playEffect(5, -1, GameCanvas.player);
                                                        }
                                                        break;
                                                    }
                                                    sprite.stopEffect();
                                                    break;
                                                }
                                                if ((sprite.flags & 0x8000) != 0) {
                                                    sprite.flags &= ~0x8000;
                                                    sprite.sprite.setAnimation(0, -1);
                                                }
                                                sprite.stopEffect();
                                                // Leaving clears enteredSpot when this sprite set it,
                                                // and removes the 0x200 release flag.
                                                if (enteredSpot == sprite) {
                                                    enteredSpot = null;
                                                }
                                                sprite.statusFlags &= ~0x200;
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
                            sprite.updateOverlay(1);
                            break;
                        case -13:
                            sprite.updateSpark(1);
                            break;
                        case -12:
                            sprite.updateGroupMember(1);
                            break;
                        case 38:
                            sprite.updateButtonPrompt(1);
                            break;
                        case 57:
                            sprite.handleEvent(1);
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
    
    // Draws the sprites of layers 0, 1 and 5, then runs the per-type handlers.
    static void drawAll() {
        for (int i = 0; i < 6; ++i) {
            if (i != 3 && i != 2 && i != 4) {
                for (Sprite current = Sprite.activeList[i]; current != null; current = current.next) {
                    if (current.alive && current.type != 26 && current.type != 19 && current.type != 8) {
                        // Flag 0x100 makes the sprite advance its own update here, just before it
                        // is drawn.
                        if ((current.statusFlags & 0x100) != 0x0 && !current.isGroupDone()) {
                            current.updateGroup(2);
                        }
                        // Grouped as (!dead && isVisible()) || special type. Types 3, 4, -11 and 35
                        // are drawn even when dead or invisible.
                        if (!current.dead && current.isVisible() || current.type == 3 || current.type == 4 || current.type == -11 || current.type == 35) {
                            switch (current.type) {
                                case 2:
                                case -8: {
                                    if (current.sprite != null) {
                                        current.sprite.x = current.drawX;
                                        current.sprite.y = current.drawY;
                                        current.sprite.draw();
                                        break;
                                    }
                                    break;
                                }
                                case -4: {
                                    current.sprite.x = current.drawX;
                                    current.sprite.y = current.drawY;
                                    current.sprite.draw();
                                    break;
                                }
                                case -3: {
                                    current.sprite.x = current.drawX;
                                    // airTime is 8-bit fixed point, so it is shifted down to
                                    // pixels to lift the sprite. For example, airTime 2560 raises
                                    // it 10 px; this type is then lowered a fixed 10 px.
                                    current.sprite.y = current.drawY - (current.airTime >> 8) + 10;
                                    current.sprite.draw();
                                    break;
                                }
                                case -11: {
                                    if (GameCanvas.screenState == 14) {
                                        if (GameCanvas.messageChanged) {
                                            GameCanvas.messageBreaks = GameCanvas.fonts[2].wrapText(GameCanvas.messageText, GameCanvas.screenWidth - 30, false);
                                            GameCanvas.messageChanged = false;
                                        }
                                        GameCanvas.fonts[2].drawWrapped(GameCanvas.graphics, GameCanvas.messageText, GameCanvas.messageBreaks, GameCanvas.screenWidth >> 1, current.posY >> 8, 0, GameCanvas.messageLineCount, 17, -1);
                                        break;
                                    }
                                    break;
                                }
                                case 39: {
                                    if (current.sprite != null) {
                                        current.sprite.x = current.drawX;
                                        current.sprite.y = current.drawY;
                                        current.sprite.draw();
                                        break;
                                    }
                                    break;
                                }
                                case 1: {
                                    Sprite.objectSheets[current.animId].drawFrame(GameCanvas.graphics, current.animIndex, current.drawX, current.drawY, 0, 0, 0);
                                    break;
                                }
                                case 12: {
                                    current.sprite.x = current.drawX;
                                    current.sprite.y = current.drawY - (current.airTime >> 8);
                                    if (current.state == 3) {
                                        if (current.actionTimer < 4000) {
                                            // Bit 0x40 of the clock flips every 64 ms. Skipping
                                            // the draw on half of those flips makes the sprite
                                            // blink, but only on screen state 14 with no overlay.
                                            if ((System.currentTimeMillis() & 0x40L) == 0x0L && GameCanvas.gameState == 0 && GameCanvas.screenState == 14) {
                                                break;
                                            }
                                            current.sprite.draw();
                                            break;
                                        }
                                        else {
                                            current.sprite.draw();
                                            break;
                                        }
                                    }
                                    else {
                                        if (current.state == 0 && current.health < 1000 && current.stats[6] == 1 && Sprite.lockOnSelector.state == 1 && GameCanvas.frameCount % 4 >= 2) {
                                            current.sprite.draw();
                                            break;
                                        }
                                        if (current.parent2 != null) {
                                            if ((current.parent2.statusFlags & 0x100) != 0x0) {
                                                current.sprite.draw();
                                                break;
                                            }
                                        }
                                        current.sprite.draw();
                                        break;
                                    }
                                }
                                case 24: {
                                    // Blinks only while actionTimer is between 1 and 1000.
                                    if (current.actionTimer != 0 && current.actionTimer <= 1000 && (System.currentTimeMillis() & 0x40L) == 0x0L && GameCanvas.gameState == 0 && GameCanvas.screenState == 14) {
                                        break;
                                    }
                                    current.sprite.x = current.drawX;
                                    current.sprite.y = current.drawY - (current.airTime >> 8);
                                    current.sprite.draw();
                                    break;
                                }
                                case 13: {
                                    if (current.animId == 8 && (current.state == 2 || current.state == 12) && !current.dead) {
                                        int labelX = current.drawX;
                                        int labelY = current.drawY - 35;
                                        if (current.attachedTo != null) {
                                            // Facing 0 places the label 12 px left of the attached
                                            // unit, any other facing 12 px right. It sits 85 px
                                            // above that unit.
                                            if (current.attachedTo.facing == 0) {
                                                labelX = current.attachedTo.drawX - 12;
                                            }
                                            else {
                                                labelX = current.attachedTo.drawX + 12;
                                            }
                                            labelY = current.attachedTo.drawY - 85;
                                        }
                                        // The shown number is delayTimer divided by 1000,
                                        // truncated. For example, 3500 shows "3", and values below
                                        // 4 switch to palette 2.
                                        final int secondsLeft = current.delayTimer / 1000;
                                        final String label = "" + secondsLeft;
                                        if (secondsLeft < 4) {
                                            GameCanvas.fonts[2].setPalette(2);
                                        }
                                        else {
                                            GameCanvas.fonts[2].setPalette(0);
                                        }
                                        GameCanvas.fonts[2].drawString(GameCanvas.graphics, label, labelX, labelY, 3);
                                    }
                                    current.sprite.x = current.drawX;
                                    current.sprite.y = current.drawY - (current.airTime >> 8);
                                    if (current.state != 9 && GameCanvas.player.sprite.animId != 204 && GameCanvas.player.sprite.animId != 205) {
                                        current.sprite.draw();
                                        break;
                                    }
                                    break;
                                }
                                case 5: {
                                    // The draw object is built lazily from characterSheets[animId] the
                                    // first time this sprite is drawn.
                                    if (current.sprite == null) {
                                        current.sprite = new LookupTables(Sprite.characterSheets[current.animId], current.drawX, current.drawY);
                                        current.sprite.setAnimation(current.animIndex2, -1);
                                    }
                                    current.sprite.transform = current.flags;
                                    current.sprite.x = current.drawX;
                                    current.sprite.y = current.drawY - (current.airTime >> 8);
                                    // Drawn steadily once blinkTimer and actionTimer are both spent;
                                    // otherwise it blinks like the types above.
                                    if (Sprite.blinkTimer <= 0 && current.actionTimer <= 0 || (System.currentTimeMillis() & 0x40L) != 0x0L || GameCanvas.gameState != 0 || GameCanvas.screenState != 14) {
                                        current.sprite.draw();
                                    }
                                    if (current.state == 115) {
                                        // 16777215 is 0xFFFFFF, white. Without a GameCanvas.target the
                                        // line ends at the attack centre, converted from world to
                                        // screen coordinates.
                                        GameCanvas.graphics.setColor(16777215);
                                        if (GameCanvas.target != null) {
                                            GameCanvas.drawLine(GameCanvas.graphics, current.drawX + current.getFacingOffset(), current.drawY - 51 + 10, GameCanvas.target.drawX, GameCanvas.target.drawY + 10);
                                            break;
                                        }
                                        GameCanvas.drawLine(GameCanvas.graphics, current.drawX + current.getFacingOffset(), current.drawY - 51, toScreenX(Sprite.attackCenterX), toScreenY(Sprite.attackCenterY));
                                        break;
                                    }
                                    else {
                                        if (current.state == 116) {
                                            GameCanvas.graphics.setColor(16777215);
                                            // State 116 expects GameCanvas.target to be set, since it is
                                            // dereferenced here without a check.
                                            GameCanvas.drawLine(GameCanvas.graphics, current.drawX + current.getFacingOffset(), current.drawY - 51 + 10, GameCanvas.target.drawX, GameCanvas.target.drawY + 10);
                                            break;
                                        }
                                        break;
                                    }
                                }
                                case 46: {
                                    if (current.sprite != null) {
                                        // Palette override applies only to sheets not marked in
                                        // fixedPalette; a negative animId skips the lookup.
                                        if (current.animId >= 0 && !Sprite.fixedPalette[current.animId]) {
                                            current.sprite.font.setPalette(current.sheetPalette);
                                        }
                                        current.sprite.x = current.drawX;
                                        current.sprite.y = current.drawY;
                                        current.sprite.draw();
                                        break;
                                    }
                                    break;
                                }
                                case 3: {
                                    LookupTables.drawLayer(GameCanvas.graphics, 0, GameCanvas.hudHeight, 1);
                                    break;
                                }
                                case 6: {
                                    if (current.sprite == null) {
                                        current.sprite = new LookupTables(Sprite.characterSheets[current.animId], current.drawX, current.drawY);
                                        current.sprite.setAnimation(current.animIndex2, -1);
                                    }
                                    current.sprite.transform = current.flags;
                                    if (current.type == 6) {
                                        current.sprite.font.selectFrame(current.actionArg);
                                        current.sprite.variant = current.stats[21];
                                    }
                                    current.sprite.x = current.drawX;
                                    current.sprite.y = current.drawY - (current.airTime >> 8);
                                    if (current.state != 4 || (System.currentTimeMillis() & 0x40L) != 0x0L || GameCanvas.gameState != 0 || GameCanvas.screenState != 14) {
                                        current.sprite.draw();
                                    }
                                    if (Sprite.phase == 1 && Sprite.lockOnSelector.state == 1 && current.type == 6 && (current.statusFlags & 0x80) == 0x0) {
                                        final Point point = new Point();
                                        snapToUnit(point, current);
                                        point.toScreen();
                                        // overlayAnimation is shared, so it is advanced once for each
                                        // qualifying unit drawn this frame.
                                        Sprite.overlayAnimation.update(GameCanvas.deltaTime);
                                        Sprite.overlayAnimation.x = point.x;
                                        Sprite.overlayAnimation.y = point.y;
                                        Sprite.overlayAnimation.draw();
                                        break;
                                    }
                                    break;
                                }
                                case 4: {
                                    if (current.stats[0] == 16) {
                                        GameCanvas.graphics.setColor(current.stats[7] << 16 | current.stats[8] << 8 | current.stats[9]);
                                        GameCanvas.fillRect(GameCanvas.graphics, current.drawX, current.drawY, current.stats[1], current.stats[2]);
                                        break;
                                    }
                                    break;
                                }
                                default: {
                                    break;
                                }
                            }
                        }
                        // These handlers run for every alive sprite reaching this point, whether
                        // or not it was drawn above.
                        switch (current.type) {
                            case -14: {
                                current.updateOverlay(2);
                                break;
                            }
                            case -13: {
                                current.updateSpark(2);
                                break;
                            }
                            case -12: {
                                current.updateGroupMember(2);
                                break;
                            }
                            case 38: {
                                current.updateButtonPrompt(2);
                                break;
                            }
                            case 57: {
                                current.handleEvent(2);
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Must only be called on a linked sprite. With previousInLayer null and drawOrder -1, the head update
     * would index activeList[-1] and throw.
     */
    final void unlink() {
        if (this.previousInLayer != null) {
            this.previousInLayer.next = this.next;
        }
        else {
            Sprite.activeList[this.drawOrder] = this.next;
        }
        if (this.next != null) {
            this.next.previousInLayer = this.previousInLayer;
        }
        this.drawOrder = -1;
        this.next = null;
        this.previousInLayer = null;
    }
    
    static void drainLayers() {
        for (int i = 0; i < 6; ++i) {
            if (i != 3) {
                // Terminates because unlink replaces the head with its successor each time. Layer
                // 3 is left intact.
                while (Sprite.activeList[i] != null) {
                    Sprite.activeList[i].unlink();
                }
            }
        }
    }
    
    // Layer 0 is kept ordered by packStateKey; other layers insert at the head.
    static void insertIntoLayer(final Sprite inserted, final int layer) {
        // The sprite must already be unlinked, because its previousInLayer and next are overwritten without
        // detaching it from anywhere.
        inserted.drawOrder = layer;
        Sprite predecessor = null;
        Sprite successor = Sprite.activeList[layer];
        if (layer == 0) {
            final int key = inserted.packStateKey();
            // The comparison is strict, so a new sprite goes before existing sprites with an equal
            // key. On any layer other than 0 the loop is skipped and the sprite becomes the head.
            for (; successor != null && key > successor.packStateKey(); successor = successor.next) {
                predecessor = successor;
            }
        }
        if ((inserted.previousInLayer = predecessor) == null) {
            Sprite.activeList[layer] = inserted;
        }
        else {
            predecessor.next = inserted;
        }
        if ((inserted.next = successor) != null) {
            successor.previousInLayer = inserted;
        }
    }
    
    static Sprite findSprite(final int key) {
        // Keys -20 and 0 never match a sprite, and they leave the cache untouched.
        if (key == -20 || key == 0) {
            return null;
        }
        if (Sprite.lastFindKey == key) {
            return Sprite.cachedUnit;
        }
        // All six layers are searched, including layer 3, which drawing and draining skip.
        for (int i = 0; i < 6; ++i) {
            final Sprite found;
            if ((found = findSpriteIn(key, i)) != null) {
                Sprite.cachedUnit = found;
                Sprite.lastFindKey = key;
                return found;
            }
        }
        // A miss is cached too. Until lastFindKey changes, asking for the same key returns null
        // without searching again.
        Sprite.lastFindKey = key;
        Sprite.cachedUnit = null;
        return null;
    }
    
    static Sprite findSpriteIn(final int key, final int layer) {
        if (key == -20 || key == 0) {
            return null;
        }
        // A cached hit is returned even if that sprite lies in another layer.
        if (Sprite.lastFindKey == key) {
            return Sprite.cachedUnit;
        }
        for (Sprite sprite = Sprite.activeList[layer]; sprite != null; sprite = sprite.next) {
            if (sprite.serial == key) {
                Sprite.lastFindKey = key;
                Sprite.cachedUnit = sprite;
                return Sprite.cachedUnit;
            }
        }
        // This reset is what lets findSprite go on to the next layer. If the key stayed set after
        // a miss, the cache check above would return the stale cachedUnit for every later layer.
        Sprite.lastFindKey = Integer.MIN_VALUE;
        return null;
    }
    
    // Re-inserts layer-0 sprites whose position changed so the layer stays ordered.
    static void resortMoved(final int unused) {
        Sprite sprite = Sprite.activeList[0];
        Sprite moved = null;
        Sprite nextSprite;
        for (; sprite != null; sprite = nextSprite) {
            nextSprite = sprite.next;
            if ((sprite.sortedX != sprite.posX || sprite.sortedY != sprite.posY) && sprite.type != 3) {
                // sortedX holds the posX seen at the last re-sort, paired with sortedY. Type 3
                // sprites are never moved.
                sprite.sortedX = sprite.posX;
                sprite.sortedY = sprite.posY;
                sprite.unlink();
                if (moved == null) {
                    moved = sprite;
                }
                else {
                    // Moved sprites are chained through next into a stack, so they are reinserted
                    // in reverse scan order. Unlinking first means this is the only link they
                    // keep.
                    sprite.next = moved;
                    moved = sprite;
                }
            }
        }
        Sprite nextMoved;
        for (Sprite pending = moved; pending != null; pending = nextMoved) {
            // Read before insertIntoLayer, which overwrites next.
            nextMoved = pending.next;
            insertIntoLayer(pending, 0);
        }
    }
    
    // Collects the layer-0 sprites shown in the current view into visibleSprites.
    static void collectVisible(final int unused) {
        // Skips the whole rebuild when the view has not moved. visibleSprites and visibleCount then keep
        // their previous contents.
        if (GameCanvas.lastViewX == LookupTables.tables[1][13] && GameCanvas.lastViewY == LookupTables.getViewY(1)) {
            return;
        }
        GameCanvas.lastViewX = LookupTables.tables[1][13];
        GameCanvas.lastViewY = LookupTables.getViewY(1);
        Sprite sprite = Sprite.activeList[0];
        int count = 0;
        Sprite nextSprite;
        for (; sprite != null; sprite = nextSprite) {
            nextSprite = sprite.next;
            if (sprite.type == 4 && sprite.stats[0] == 0) {
                final int viewX = LookupTables.tables[1][13];
                final int viewY = LookupTables.getViewY(1) - GameCanvas.hudHeight;
                // The view rectangle is widened by 90 px on every side and then shifted into 8-bit
                // fixed point. For example, viewX 100 with viewWidth 176 spans x from 10<<8 = 2560
                // to 366<<8 = 93696.
                final int[] view = { (viewX - 90) << 8, (viewY - 90) << 8, (viewX + 90 + GameCanvas.screenWidth) << 8, (viewY + 90 + GameCanvas.screenHeight) << 8 };
                if (sprite.stats[11] > 0) {
                    final Sprite linked;
                    if ((linked = findSprite(sprite.stats[11])) == null) {
                        // A linked unit that cannot be found hides this sprite.
                        continue;
                    }
                    // hitBox holds four corner points as x,y pairs. Their min and max give an
                    // axis-aligned box to test against the view.
                    final int[] corners = linked.hitBox;
                    final int[] box = new int[4];
                    box[0] = Math.min(Math.min(corners[0], corners[2]), Math.min(corners[4], corners[6]));
                    box[1] = Math.min(Math.min(corners[1], corners[3]), Math.min(corners[5], corners[7]));
                    box[2] = Math.max(Math.max(corners[0], corners[2]), Math.max(corners[4], corners[6]));
                    box[3] = Math.max(Math.max(corners[1], corners[3]), Math.max(corners[5], corners[7]));
                    if (!rectsOverlap(box, view)) {
                        continue;
                    }
                }
                else if (!rectsOverlap(sprite.bounds, view)) {
                    continue;
                }
            }
            else if ((sprite.type != 8 || GameCanvas.levelId == -1 || sprite.stats[0] != GameCanvas.levelId)
                    && (sprite.type != 6 || GameCanvas.levelId == -1 || sprite.stats[13] != GameCanvas.levelId) && !sprite.isVisible()) {
                continue;
            }
            // visibleSprites holds 300 entries, so a 301st collected sprite would throw. Slots past
            // visibleCount are stale and are not cleared.
            Sprite.visibleSprites[count] = sprite;
            count++;
        }
        Sprite.visibleCount = count;
    }
    
    private boolean hasNearbyEnemy(final int unused) {
        for (Sprite other = Sprite.activeList[5]; other != null; other = other.next) {
            // Uses this sprite's lifted height (posY minus airTime) and only counts layer-5
            // sprites whose actionTimer is exactly 1.
            if (other.actionTimer == 1 && approxDistance(this.posX, this.posY - this.airTime, other.posX, other.posY) < GameConstants.mediumSpeed) {
                return true;
            }
        }
        return false;
    }


   /**
    * Fills this sprite from one spawn record. data[0] is the type, data[1] the serial and
    * data[2..3] the position. What the later slots mean depends on the type. An unknown type
    * leaves type set to -1.
    */
   final void applyData(int[] data) {
      int paletteMask = 1;
      this.type = data[0];
      // The casts sign-extend 16-bit coordinates, so 65535 becomes -1 and posX becomes -256.
      data[2] = (short)data[2];
      data[3] = (short)data[3];
      this.posX = data[2] << 8;
      this.posY = data[3] << 8;
      this.animId = -1;
      this.serial = data[1];
      this.size = 10;
      switch(this.type) {
      case -11:
         this.size = 20;
         this.posY = GameCanvas.floorY << 8;
         GameCanvas.messageText = GameCanvas.getString(46);
         GameCanvas.fonts[2].setText(GameCanvas.messageText, null);
         GameCanvas.messageWidth = GameCanvas.fonts[2].getTextWidth() + 4;
         GameCanvas.shownMessage = GameCanvas.messageText;
         GameCanvas.messageTimer = 9999;
         GameCanvas.messageVisible = true;
         break;
      case 1:
         paletteMask = 1;
         this.animId = data[5];
         this.animIndex = data[6];
         this.size = 10 + data[8];
         this.dead = data[7] == 0;
         this.initSprite();
         break;
      case 2:
         paletteMask = 1;
         this.animId = data[5];
         this.size = 10 + data[8];
         this.dead = data[7] == 0;
         this.animIndex2 = data[6];
         this.stats = new int[1];
         this.stats[0] = data[9];
         break;
      case 3:
         this.size = -1;
         break;
      case 4:
         int count = data[4];
         this.stats = new int[14];
         if(count > 0) {

            // values above 32768 are stored as unsigned 16-bit and are made negative
            for(int idx = 0; idx < count; ++idx) {
               if(data[idx + 5] > 32768) {
                  this.stats[idx] = data[idx + 5] - 65536;
               } else {
                  this.stats[idx] = data[idx + 5];
               }
            }
         }

         if(this.stats[0] == 16) {
            this.size = 100;
         } else {
            this.size = 0;
         }

         // stats[3] is placed from bit 12 of flags upward, so it does not touch the low flag bits.
         this.flags |= this.stats[3] << 12;
         if(this.bounds == null) {
            this.bounds = new int[4];
         }

         this.bounds[0] = data[2] << 8;
         this.bounds[1] = data[3] << 8;
         // The + binds tighter than <<, so this is (data[2] + stats[1]) << 8. With data[2]=10 and
         // stats[1]=5 it gives 3840.
         this.bounds[2] = data[2] + this.stats[1] << 8;
         this.bounds[3] = data[3] + this.stats[2] << 8;
         this.stats[13] = -20;
         break;
      case 5:
         this.animId = 0;
         this.size = 10 + data[8];
         this.dead = data[7] == 0;
         this.animIndex2 = data[6];
         this.actionArg = data[5];
         // Sets bit 0 for this entry in table row 0. Type 6 uses the row named by animId and a bit
         // chosen by its palette.
         actionTable[0][this.actionArg] |= 1;
         if(data[9] == 0) {
            this.hidden = true;
         } else {
            this.health = 8;
            this.maxHealth = 8;
            GameCanvas.player = this;
            GameCanvas.playerMissing = false;
         }

         this.stats = new int[0];
         break;
      case 6:
         this.animId = 1 + data[13];
         this.size = 10 + data[8];
         this.dead = data[7] == 0;
         this.animIndex2 = data[6];
         this.actionArg = data[5];
         this.stats = new int[22];
         this.hidden = data[9] == 0;
         this.stats[13] = data[11];
         this.stats[14] = data[12];
         this.stats[8] = -1;
         this.stats[1] = data[10];
         this.stats[19] = data[14];
         this.stats[21] = data[18];
         int enemyKind = this.stats[1];
         byte primaryFrame = 22;
         byte secondaryFrame = 8;
         switch(enemyKind) {
         case 0:
            primaryFrame = 22;
            secondaryFrame = 8;
            break;
         case 1:
            primaryFrame = 28;
            secondaryFrame = 11;
            break;
         case 3:
         case 19:
            primaryFrame = 86;
            secondaryFrame = 87;
            break;
         case 20:
            primaryFrame = 88;
            secondaryFrame = 89;
         }

         if(this.type == 6) {
            this.stats[15] = primaryFrame;
            this.stats[16] = secondaryFrame;
         }

         this.stats[20] = data[16];
         if(GameCanvas.options[7] == 1) {
            // When options[7] is 1, the enemy starts with double health, so 5 becomes 10.
            this.maxHealth = this.health = data[17] << 1;
         } else {
            this.maxHealth = this.health = data[17];
         }

         this.setActionState(0);
         this.sheetPalette = data[18];
         // paletteMask only reaches the table below. Types 5 and 6 return before objectSheetPalettes is written.
         paletteMask = 1 << this.sheetPalette;
         actionTable[this.animId][this.actionArg] |= paletteMask;
         new StringBuffer().append("Enemy ").append(this.serial).append(", character: ").append(this.animId).append(", mmp: ").append(this.actionArg).append(", pal: ").append(this.sheetPalette);
         break;
      case 7:
         this.bounds = new int[4];
         this.bounds[0] = this.posX;
         this.bounds[1] = this.posY;
         this.bounds[2] = this.posX + (data[5] << 8);
         this.bounds[3] = this.posY + (data[6] << 8);
         // 6144 is 24 pixels in 8.8 fixed point, so the area reaches 24 pixels lower.
         this.bounds[3] += 6144;
         this.stats = new int[5];
         this.stats[0] = data[7];
         this.stats[1] = data[8];
         this.stats[2] = data[9] << 8;
         this.stats[3] = data[10] << 8;
         this.stats[4] = data[12];
         this.hidden = data[11] == 0;
         break;
      case 8:
         this.hidden = true;
         this.stats = new int[16];
         this.stats[0] = data[5];
         this.stats[1] = data[6];
         this.stats[2] = data[8];
         this.stats[3] = data[9];
         this.stats[4] = data[10];
         this.stats[5] = data[11];
         this.stats[6] = data[12];
         this.stats[7] = data[13];
         this.stats[8] = data[14];
         this.stats[9] = data[15];
         this.stats[11] = data[17];
         this.stats[10] = data[16];
         this.stats[12] = data[7];
         this.stats[14] = data[18];
         this.stats[15] = data[19];
         // Keeps stats[10] at least as large as stats[11] whatever order the record gives them in.
         if(this.stats[11] > this.stats[10]) {
            int swap = this.stats[10];
            this.stats[10] = this.stats[11];
            this.stats[11] = swap;
         }

         this.stats[13] = this.stats[7];
         this.setActionState(1);
         byte tracked;
         // Only the kinds listed with 1 mark a palette bit in the table. Every other value,
         // including unlisted ones, is skipped.
         switch(this.stats[2]) {
         case 0:
         case 1:
         case 3:
         case 19:
         case 20:
         case 24:
         case 25:
            tracked = 1;
            break;
         case 2:
         case 4:
         case 5:
         case 6:
         case 7:
         case 8:
         case 9:
         case 10:
         case 11:
         case 12:
         case 13:
         case 14:
         case 15:
         case 16:
         case 17:
         case 18:
         case 21:
         case 22:
         case 23:
         default:
            tracked = 0;
         }

         if(tracked != 0) {
            int paletteBit = 1 << this.stats[3];
            int mapIndex = this.stats[2];
            new StringBuffer().append("Generator ").append(this.serial).append(", character: ").append(directionOf(this.stats[2])).append(", mmp: ").append(mapIndex).append(", pal: ").append(this.stats[2] == 3?2:0);
            actionTable[directionOf(this.stats[2])][mapIndex] |= paletteBit;
         }
         break;
      case 12:
         this.animId = data[5];
         this.size = 10 + data[8];
         this.dead = data[7] == 0;
         this.animIndex2 = data[6];
         this.stats = new int[7];
         this.health = data[10];
         this.stats[1] = data[11];
         this.stats[2] = data[12];
         this.stats[3] = data[13] << 8;
         this.stats[4] = data[14];
         // A zero in the record is stored as 1, so stats[4] is never zero.
         if(this.stats[4] == 0) {
            this.stats[4] = 1;
         }

         this.stats[5] = data[15];
         this.stats[6] = data[16];
         addRegistryEntry(this.stats[1], this.serial, this.stats[2]);
         this.stats[0] = this.animIndex2;
         if(data[9] == 0) {
            this.hidden = true;
         }
         break;
      case 13:
         this.animId = data[5];
         this.size = 10 + data[8];
         this.dead = data[7] == 0;
         this.airTime = data[10];
         this.animIndex2 = data[6];
         this.stats = new int[2];
         this.stats[0] = this.animIndex2;
         this.stats[1] = data[11];
         if(data[9] == 0) {
            this.hidden = true;
         }

         if(this.airTime > 0) {
            this.setActionState(5);
         } else {
            this.setActionState(0);
         }
         break;
      case 14:
         this.stats = new int[8];
         this.stats[0] = data[5];
         this.stats[1] = data[6];
         this.stats[2] = data[8];
         this.stats[3] = data[9];
         this.stats[4] = data[15];
         this.stats[5] = data[16];
         this.stats[6] = data[18];
         this.stats[7] = data[20];
         break;
      case 15:
         this.stats = new int[8];
         this.stats[0] = data[7];
         this.stats[1] = data[9];
         this.stats[2] = data[10];
         this.stats[3] = data[11];
         this.stats[4] = data[12];
         this.stats[5] = data[14];
         this.stats[6] = data[15];
         this.stats[7] = data[16];
         break;
      case 19:
         this.bounds = new int[4];
         this.bounds[0] = this.posX;
         this.bounds[1] = this.posY;
         this.bounds[2] = this.posX + (data[5] << 8);
         this.bounds[3] = this.posY + (data[6] << 8);
         this.dead = data[7] == 1;
         this.hidden = data[8] == 1;
         this.stats = new int[2];
         if(data[9] == 0) {
            this.statusFlags |= 16;
         } else {
            this.statusFlags &= -17;
         }

         this.stats[0] = data[10] << 8;
         this.stats[1] = data[11] << 8;
         break;
      case 20:
         // Holds data[5] points with x and y each. Only the first point is filled here, with this
         // sprite's own position. initSprite fills the rest.
         this.hitBox = new int[data[5] << 1];
         this.stats = new int[1];
         this.stats[0] = data[6];
         this.hitBox[0] = this.posX;
         this.hitBox[1] = this.posY;
         break;
      case 21:
         this.stats = new int[1];
         this.stats[0] = data[5];
         break;
      case 24:
         this.animId = data[5];
         this.size = 10 + data[8];
         this.dead = data[7] == 0;
         this.animIndex2 = data[6];
         this.stats = new int[5];
         this.stats[0] = this.animIndex2;
         if(data[9] == 0) {
            this.hidden = true;
         }

         switch(this.animIndex2) {
         case 0:
            this.stats[1] = 0;
            break;
         case 3:
            this.stats[1] = 3;
            break;
         case 6:
            this.stats[1] = 6;
            break;
         case 7:
            this.stats[1] = 7;
            break;
         default:
            this.stats[1] = 3;
         }

         this.stats[2] = data[10];
         this.stats[3] = data[12];
         this.stats[4] = data[13];
         // 99 is read as "no timer" and gives airTime 0. Any other value is stored in 8.8 fixed
         // point.
         if(this.stats[2] == 99) {
            this.airTime = 0;
         } else {
            this.airTime = this.stats[2] << 8;
         }

         // The default branch maps to 3, so every animIndex2 except 0 adds to the pickup count.
         if(this.stats[1] == 3 || this.stats[1] == 6 || this.stats[1] == 7) {
            ++GameCanvas.pickupCount;
         }
         break;
      case 26:
         this.hitBox = new int[8];

         for(int corner = 0; corner < 4; ++corner) {
            this.hitBox[corner << 1] = (data[5 + (corner << 1)] << 8) + this.posX;
            this.hitBox[(corner << 1) + 1] = (data[5 + (corner << 1) + 1] << 8) + this.posY;
         }
         break;
      case 29:
         this.bounds = new int[4];
         this.bounds[0] = this.posX;
         this.bounds[1] = this.posY;
         int[] raisedSerials = new int[]{397, 816, 6060, 6278, 14, 7102, 7029, 7241, 7136, 21051, 8009, 8665, 38};

         for(int idx = 0; idx < raisedSerials.length; ++idx) {
            if(this.serial == raisedSerials[idx]) {
               // Listed serials have the top edge moved down by 24 pixels. bounds[3] is computed
               // from this moved top, so the height stays data[6].
               this.bounds[1] += 6144;
            }
         }

         this.bounds[2] = this.posX + (data[5] << 8);
         this.bounds[3] = this.bounds[1] + (data[6] << 8);
         break;
      case 38:
         this.stats = data;
         this.size = 20;
         this.updateButtonPrompt(4);
         break;
      case 39:
         if(data[5] == 1) {
            this.animId = 8;
            this.state = 1000;
         }

         this.size = 10 + data[8];
         if(data[7] == 0) {
            this.dead = true;
         }

         if(data[9] == 0) {
            this.hidden = true;
         }

         this.animIndex2 = 0;
         this.stats = new int[8];
         this.stats[0] = data[6];
         // Parsed as (data[2] + data[10] - 65536) << 8, with data[10] an offset stored as
         // unsigned. data[2]=100 and data[10]=65526 give 90, which is 23040.
         this.stats[1] = data[2] + data[10] - 65536 << 8;
         this.stats[2] = data[3] + data[11] - 65536 << 8;
         this.stats[3] = data[2] + data[12] + data[10] - 65536 << 8;
         this.stats[4] = data[3] + data[13] + data[11] - 65536 << 8;
         this.stats[5] = 650;
         this.stats[6] = 0;
         this.stats[7] = 0;
         break;
      case 46:
         paletteMask = 1;
         this.animId = 7;
         this.size = 10 + data[11];
         this.dead = data[10] == 0;
         this.animIndex2 = data[9];
         this.flags |= data[13] << 12;
         this.stats = new int[7];
         // Exactly 32768 stays positive here, as in the type 4 loop.
         if(data[5] > 32768) {
            this.stats[4] = data[5] - 65536;
         } else {
            this.stats[4] = data[5];
         }

         if(data[6] > 32768) {
            this.stats[5] = data[6] - 65536;
         } else {
            this.stats[5] = data[6];
         }

         this.stats[0] = data[2] + this.stats[4] << 8;
         this.stats[1] = data[3] + this.stats[5] << 8;
         this.stats[2] = data[2] + data[7] + this.stats[4] << 8;
         this.stats[3] = data[3] + data[8] + this.stats[5] << 8;
         // The short cast sign-extends data[14], so 65535 is stored as -1.
         this.stats[6] = (short)data[14];
         break;
      case 57:
         this.loadStats(data);
         break;
      default:
         this.type = -1;
      }

      // Types 5 and 6 mark only characterSheetUsed and return. Other animIds below 17 also record
      // objectSheetUsed and objectSheetPalettes.
      if(this.animId > -1) {
         if(this.type == 5 || this.type == 6) {
            // 0xefffffff clears bit 28, the bank bit, and leaves the index.
            characterSheetUsed[this.animId & 0xefffffff] = true;
            return;
         }

         if(this.animId < 17) {
            objectSheetUsed[this.animId] = true;
            objectSheetPalettes[this.animId] = paletteMask;
         }
      }

   }

   /**
    * A signed step of 5 in the facing direction: +5 for facing 1 and -5 otherwise.
    */
   private int getFacingOffset() {
      return this.facing == 1?5:-5;
   }

   private void initSprite() {
      Sprite current;
      switch(this.type) {
      case -14:
         this.updateOverlay(5);
         return;
      case -3:
         if(this.sprite == null) {
            this.sprite = new LookupTables(GameCanvas.fonts[4], this.drawX, this.drawY);
            this.sprite.setAnimation(shotTable[this.stats[0]][0] + this.facing, -1);
            return;
         }
         break;
      case 1:
         return;
      case 13:
         this.actionTimer = 999999;
      // Type 13 falls through on purpose. It sets its timer and then shares the sprite creation
      // with 2, 12 and 46.
      case 2:
      case 12:
      case 46:
         if(this.sprite == null) {
            int bank;
            int index;
            // The ids -1001 and -1000 pick characterSheets 2 and 1 directly and are replaced with those
            // small ids.
            if(this.animId == -1001) {
               this.sprite = new LookupTables(characterSheets[2], this.drawX, this.drawY);
               this.animId = 2;
            } else if(this.animId == -1000) {
               this.sprite = new LookupTables(characterSheets[1], this.drawX, this.drawY);
               this.animId = 1;
            } else {
               // bit 28 selects the sprite bank, the other bits give the index in it
               bank = (this.animId & 268435456) >>> 28;
               index = this.animId & 0xefffffff;
               if(bank == 0) {
                  new StringBuffer().append(index).append(" Object: ").append(this.serial);
                  this.sprite = new LookupTables(objectSheets[index], this.drawX, this.drawY);
               } else if(bank == 1) {
                  this.sprite = new LookupTables(GameCanvas.fonts[index], this.drawX, this.drawY);
               }
            }

            this.sprite.setAnimation(this.animIndex2, -1);
            this.computeBounds();
            return;
         }
         break;
      case 3:
         GameCanvas.levelId = -1;
         GameCanvas.battleZone = null;
         return;
      case 4:
         return;
      case 5:
         this.facing = 1;
         if(this.sprite == null) {
            GameCanvas.portrait = null;
            GameCanvas.portrait = new LookupTables(characterSheets[this.animId], 170, 150);
            this.sprite = new LookupTables(characterSheets[this.animId], this.drawX, this.drawY);
            this.sprite.setAnimation(this.animIndex2, -1);
            GameCanvas.portrait.setAnimation(0, -1);
         }

         this.computeBounds();
         return;
      case 6:
         if(this.sprite == null) {
            this.sprite = new LookupTables(characterSheets[this.animId], this.drawX, this.drawY);
         }

         // The definition found from stats[16] supplies the stored positions. The lookup must return a
         // sprite.
         Sprite definition = findSpriteIn(this.stats[16], 3);
         // Holds facing when the enemy is left of the player. Otherwise it holds 0.
         // GameCanvas.player must already be set.
         this.stats[2] = this.posX < GameCanvas.player.posX?this.facing:0;
         this.stats[4] = definition.stats[0];
         this.stats[5] = definition.stats[1];
         // (stats[2] + 6) << 8 puts the definition's third value, plus 6, into fixed point.
         this.stats[6] = definition.stats[2] + 6 << 8;
         this.stats[7] = definition.stats[3] << 8;
         this.stats[18] = 12800;
         this.setFacingAnimation(this.animIndex2, -1);
         this.sprite.variant = this.animId == 1 && (GameCanvas.stage == 2 || GameCanvas.stage == 5)?1:0;
         this.computeBounds();
         this.state = 0;
         this.delayTimer = 500;
         return;
      case 8:
         return;
      case 20:
         // Point 0 was set in applyData. Each later point takes the position of the sprite whose
         // id is in the previous sprite's stats[0].
         int pointCount = this.hitBox.length >> 1;
         current = findSprite(this.stats[0]);

         // follow the chain of linked sprites and record their positions
         for(int point = 1; point < pointCount; ++point) {
            this.hitBox[point << 1] = current.posX;
            this.hitBox[(point << 1) + 1] = current.posY;
            current = findSprite(current.stats[0]);
         }
         break;
      case 24:
         if(this.sprite == null) {
            this.initAnimation();
            this.computeBounds();
            return;
         }
         break;
      case 38:
         this.updateButtonPrompt(5);
         return;
      case 39:
         int arrayIndex = (this.animId & 268435456) >>> 28;
         int spriteId = this.animId & 0xefffffff;
         new StringBuffer().append(" sprArrayIndex: ").append(arrayIndex).append(" sprID: ").append(spriteId).append(" Object: ").append(this.serial);
         this.sprite = new LookupTables(objectSheets[spriteId], this.drawX, this.drawY);
         new StringBuffer().append("M_uniqueID : ").append(this.serial).append("  anim: ").append(this.animIndex2);
         this.sprite.setAnimation(this.animIndex2, -1);
         this.computeBounds();
         return;
      case 57:
         this.handleEvent(5);
         break;
      default:
         return;
      }

   }

   private void initAnimation() {
      int bank = (this.animId & 268435456) >>> 28;
      int index = this.animId & 0xefffffff;
      if(bank == 0) {
         this.sprite = new LookupTables(objectSheets[index], this.drawX, this.drawY);
      } else if(bank == 1) {
         this.sprite = new LookupTables(GameCanvas.fonts[index], this.drawX, this.drawY);
      }

      this.sprite.setAnimation(this.animIndex2, -1);
   }

   /**
    * Faces right (1) when the other sprite is further right, and left (0) otherwise, including at
    * equal x. Returns true only when the facing changed.
    */
   private boolean faceTowards(Sprite other) {
      int oldFacing = this.facing;
      this.facing = this.posX < other.posX?1:0;
      return oldFacing != this.facing;
   }

   /**
    * Octagonal distance estimate: the larger difference plus min² * 110 / 256 / max. dx=300 and
    * dy=400 give 400 + 96 = 496, where the true distance is 500. min² * 110 must fit in an int, so
    * the smaller difference must stay below about 4418.
    */
   private static int approxDistance(int x1, int y1, int x2, int y2) {
      int dx = x1 - x2;
      int dy = y1 - y2;
      if(dx < 0) {
         dx = -dx;
      }

      if(dy < 0) {
         dy = -dy;
      }

      if(dy >= dx) {
         if(dy == 0) {
            return 0;
         } else {
            int correction = dx * dx * 110 / dy >> 8;
            return dy + correction;
         }
      } else {
         int correction;
         if(dx == 0) {
            return 0;
         } else {
            correction = dy * dy * 110 / dx >> 8;
            return dx + correction;
         }
      }
   }

   /**
    * Moves at most step on each axis separately, so a diagonal move covers more ground than a
    * straight one. When the target is within step it is reached exactly.
    */
   final void moveToward(int destX, int destY, int speed) {
      int dx = destX - this.posX;
      int dy = destY - this.posY;
      // step = speed * deltaTime / 1024, with deltaTime halved while mode > 0. speed 512 and
      // deltaTime 32 give 16.
      int step = speed * (GameCanvas.deltaTime >> (mode > 0?1:0)) >> 10;
      if(Math.abs(dx) > step) {
         dx = (dx < 0?-1:1) * step;
      }

      if(Math.abs(dy) > step) {
         dy = (dy < 0?-1:1) * step;
      }

      this.posX += dx;
      this.posY += dy;
   }

   /**
    * Rectangles are {left, top, right, bottom} with inclusive edges, so rectangles that only touch
    * count as overlapping.
    */
   private static boolean rectsOverlap(int[] first, int[] second) {
      return first[0] > second[2]?false:(first[2] < second[0]?false:(first[1] > second[3]?false:first[3] >= second[1]));
   }

   /**
    * Uses the same inclusive {left, top, right, bottom} layout as rectsOverlap.
    */
   private static boolean pointInRect(int x, int y, int[] rect) {
      return x < rect[0]?false:(x > rect[2]?false:(y < rect[1]?false:y <= rect[3]));
   }

   final void updateScreenPos() {
      // Truncates to whole pixels. toScreenX and toScreenY add 128 first and round to the nearest
      // pixel.
      this.drawX = (this.posX >> 8) - LookupTables.tables[1][13];
      // The extra 24 moves drawing down to match the view's vertical offset.
      this.drawY = (this.posY >> 8) - LookupTables.getViewY(1) + GameCanvas.hudHeight;
   }

   private static int toScreenX(int worldX) {
      return ((worldX + 128) >> 8) - LookupTables.tables[1][13];
   }

   private static int toScreenY(int worldY) {
      return ((worldY + 128) >> 8) - LookupTables.getViewY(1) + GameCanvas.hudHeight;
   }

   private int packStateKey() {
      // size sits from bit 20 upward, the shifted y sits from bit 10 upward, and serial % 50 fills
      // the low bits. The fields overlap when the shifted y needs more than 10 bits. A negative
      // serial gives a negative remainder.
      return (this.size << 20) + ((this.posY >> (8 + nextId)) << 10) + this.serial % 50;
   }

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
            if (this.drawY + this.stats[0] - (this.airTime >> 8) < 0 || this.drawY - this.stats[0] * 2 - (this.airTime >> 8) > GameCanvas.screenHeight || this.drawX + this.stats[0] < 0 || this.drawX - this.stats[0] > GameCanvas.screenWidth ) {
                return false;
            }
        } else if (this.type != 1 && this.type != 2 && this.type != 46) {
            if (this.drawY + 90 - (this.airTime >> 8) < 0 || this.drawY - 90 - (this.airTime >> 8) > GameCanvas.screenHeight || this.drawX + 90 < 0 || this.drawX - 90 > GameCanvas.screenWidth ) {
                return false;
            }
        } else if (this.drawY + 90 - (this.airTime >> 8) < 0 || this.drawY - 180 - (this.airTime >> 8) > GameCanvas.screenHeight || this.drawX + 90 < 0 || this.drawX - 90 > GameCanvas.screenWidth ) {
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
                objectSheets[this.animId].frameBounds(this.animIndex, 0, this.bounds, this.flags);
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
     * polygon holds x, y pairs in fixed point and must have even length. The last vertex wraps back to
     * the first.
     */
    private static boolean pointInPolygon(int x, int y, int[] polygon) {
        x >>= 8;
        y >>= 8;
        // This is a half-plane test. The point is outside as soon as it lies strictly on the
        // negative side of any edge, and a point on an edge counts as inside. It is only correct
        // for convex polygons wound so that the inside gives a non-negative cross product. An
        // empty polygon returns true.
        for (int i = 0; i < polygon.length; i += 2) {
            int x1 = polygon[i]>>8;
            int y1 = polygon[i + 1]>>8;
            int x2 = polygon[(i + 2) % polygon.length]>>8;
            int y2 = polygon[(i + 3) % polygon.length]>>8;
            if ((y - y1) * (x2 - x1) - (y2 - y1) * (x - x1) < 0)
                return false;
        }  return true;
    }

    /**
     * Types 4 and 46 handle trigger commands 10, 11 and 12. Any other command falls through to the
     * shared handling below.
     */
    final void handleCommand(int cmd, int arg1, int arg2) {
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
                    break;
                case -11:
                    // the text runs with input locked; at its end previousState (the state
                    // before it) comes back
                    GameCanvas.setGameState(7);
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

            this.size = arg1;
            // Any new size forces the next action check to see a change.
            this.sortedX = -99999;
            return;
        case 26:
            return;
        case 170:
            GameCanvas.queueEvent(this.stats[6], this.stats[10], -1, -1, -1);
            return;
        case 171:
        case 172:
        case 173:
        case 174:
        case 175:
            GameCanvas.queueEvent(this.stats[6], this.stats[7], this.stats[8], this.stats[9], -1);
            return;
        case 166:
            return;

        case 167:
        {
            // Needs bounds to be filled in already. Values are shifted from fixed point to whole
            // units to match the hit boxes below.
            int[] area = new int[4];
            for (int i = 0; i < 4; ++i) {
                area[i] = this.bounds[i] >> 8;
            }
            // When arg1 or arg2 is 0, push speed defaults to 200 and damage to 2.
            if (arg1 == 0) {
                arg1 = 200;
            }
            if (arg2 == 0) {
                arg2 = 2;
            }
            boolean noneInContact = true;
            // Only types 5 and 6 are affected. Bit 0x400 makes a unit take damage once per
            // contact. It is cleared when the unit leaves, so re-entering hits again.
            for (Sprite unit = activeList[0]; unit != null; unit = unit.next) {
                if (unit.type != 5) {
                    if (unit.type != 6) {
                        continue;
                    }
                }
                if (rectsOverlap(unit.computeHitBox(unit.posX >> 8, unit.posY >> 8, 1), area)) {
                    // flag 0x400 marks a unit already hit by this effect
                    if ((unit.statusFlags & 0x400) == 0) {
                        if (unit.type == 5) {
                            // For type 5, the damage goes to the hero through hitPlayer, not to
                            // the unit.
                            this.hitPlayer(arg2);
                            unit.setState(4);
                        }
                        else if (unit.type == 6) {
                            unit.applyDamage(arg2, 54, 3);
                        }
                        unit.statusFlags |= 0x400;
                    }
                    // The unit is pushed every frame it overlaps, scaled by frame time. For
                    // example, arg1 200 and frameTime 50 give 51200 * 50 >> 10 = 2500 fixed-point
                    // units per frame.
                    unit.posX -= (arg1 << 8) * GameCanvas.deltaTime >> 10;
                    unit.posY += (arg1 << 8) * GameCanvas.deltaTime >> 10;
                }
                else {
                    if ((unit.statusFlags & 0x400) != 0) {
                        unit.statusFlags &= 0xFFFFFBFF;
                    }
                }
                if ((unit.statusFlags & 0x400) != 0) {
                    noneInContact = false;
                }
            }
            // When no unit is still in contact, this sprite sends itself command 12 (disable).
            if (noneInContact) {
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

    public static boolean isEnemyType(int spriteType) {
        switch (spriteType) {
        default:
            return false;
        case 6:
            return true;
        }
    }

    /**
     * Requires GameCanvas.player to exist and the current stage row to have columns 6 to 8, which
     * hold 1 for enabled.
     */
    public static void resetStatics() {
        aggroed = false;
        GameCanvas.levelStarted = true;
        GameCanvas.gameTimer = 0;
        hitChainTimer = 0;
        hitChain = 0;
        currentGround = null;
        alarmTimer = 0;
        alertTarget = null;
        GameCanvas.stageClear = false;
        GameCanvas.gameOver = false;
        GameCanvas.paused = false;
        GameCanvas.player.dead = false;
        autoSkip = false;
        armorLevel = 0;
        weaponLevel = 0;
        cursorY = 0;
        died = false;
        frameStep = 0;
        GameCanvas.roundCount = 0;
        dead2 = false;
        blinkTimer = 0;
        GameCanvas.player.actionTimer = 0;
        invincibleTimer = 0;
        visibleSprites = new Sprite[300];
        visibleCount = 0;
        attackCount = 1;
        killCount = 1;
        // Only one attack slot. A 0 in attackIds marks a free slot.
        attackIds = new int[attackCount];
        canShoot = (GameCanvas.stageTable[GameCanvas.stage][7] == 1);
        canBackAttack = (GameCanvas.stageTable[GameCanvas.stage][6] == 1);
        alarm = (GameCanvas.stageTable[GameCanvas.stage][8] == 1);
        new StringBuffer().append("Minerva: attacks: ").append(attackCount).append("canShoot? ").append(canShoot)
                .append("can attack from back? ").append(canBackAttack).append("canBlock? ").append(alarm);
    }

    public static void releaseInactiveSlots() {
        for (int i = 0; i < attackCount; i++) {
            if (attackIds[i] != 0) {
                Sprite unit = findSprite(attackIds[i]);
                // A slot is freed, and killCount increases, when its unit is gone, is no longer
                // type 6, or has no health left.
                if (unit == null || unit.type != 6 || unit.health <= 0) {
                    killCount++;
                    attackIds[i] = 0;
                }
            }
        }
    }

    final void hitPlayer(int power) {
        applyHit(power, 0, 0, false);
    }

    final void applyHit(int power, int knockbackSpeed, int vSpeed, boolean faceAttacker) {
        applyHit(power, knockbackSpeed, 0, faceAttacker, false);
    }



    private void applyHit(int power, int knockbackSpeed, boolean faceAttacker) {
        applyHit(power, knockbackSpeed, 0, faceAttacker);
    }

    private void applyHit(int power, int knockbackSpeed, int vSpeed, boolean faceAttacker, boolean unBlockable) {
        // Armor scales damage up before any check. For example, armorLevel 2 and power 10 give 140
        // * 10 / 100 = 14, with integer truncation.
        power = (100 + armorLevel * 20) * power / 100;
        if (GameCanvas.blockHits) {
            return;
        }
        if (GameCanvas.player.state == 2 || GameCanvas.player.state == 127) {
            return;
        }
        if (GameCanvas.player.state == 4 || GameCanvas.player.state == 17) {
            return;
        }
        // No hit lands while blinkTimer or invincibleTimer is still running.
        if (Sprite.blinkTimer > 0 || Sprite.invincibleTimer > 0) {
            return;
        }
        switch (GameCanvas.player.state) {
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

        new StringBuffer().append("Hurt in state ").append(GameCanvas.player.state);
        if (GameCanvas.player.state == 101 || GameCanvas.player.state == 131) {
            // Getting hurt in states 101 or 131 makes the death position get recorded below.
            Sprite.aggroed = true;
        }
        // The HUD flag is set even when the grace check below absorbs the hit.
        GameCanvas.hudFlags |= 0x20;
        // After a landed hit, hitGrace holds for hitGraceTimer (500 ms, counted down in updateFrame).
        // While it holds, hits of power 100 or less are ignored.
        if (Sprite.hitGrace && power <= 100) {
            return;
        }

        GameCanvas.player.createEffect(0);
        GameCanvas.player.knockbackSpeedX = knockbackSpeed;
        GameCanvas.player.verticalSpeed += vSpeed;

        // Negative power deals nothing rather than healing.
        GameCanvas.player.health -= ((power <= 0) ? 0 : power);

        GameCanvas.hudDirtyFlags |= 0x2;
        GameCanvas.playSound(0, 11, false);

        Sprite.hitGrace = true;
        Sprite.hitGraceTimer = 500;
        // the hero blinks (drawn while actionTimer runs, counted down in updateFrame) for the same time
        GameCanvas.player.actionTimer = 500;



        if (GameCanvas.player.health <= 0) {
            GameCanvas.spriteQueue = null;
            GameCanvas.player.health = 0;
            GameCanvas.hudDirtyFlags |= 0x2;
            if (aggroed) {
                respawnX = GameCanvas.player.posX;
                respawnY = GameCanvas.player.posY;
                respawnHeight = GameCanvas.player.airTime;
            }
            // A carried partner is dropped on death unless it is in state 3 or 6.
            if (GameCanvas.player.partner != null && GameCanvas.player.partner.state != 3 && GameCanvas.player.partner.state != 6) {
                GameCanvas.player.releaseCarried(false);
            }
            Sprite.deathTimer = 1500;
            // The hero turns toward this sprite: facing 0 when this sprite is to the left.
            if (this.posX < GameCanvas.player.posX) {
                GameCanvas.player.facing = 0;
            }
            else {
                GameCanvas.player.facing = 1;
            }
            GameCanvas.player.setState(2);

            Sprite.died = true;

            return;
        }
        // When something is held, the hero goes to state 17 instead of being knocked back.
        if (GameCanvas.player.partner != null && (GameCanvas.player.state == 14 || GameCanvas.player.state == 19 || GameCanvas.player.state == 17 || (GameCanvas.player.state == 15 && GameCanvas.player.partner.state != 3 && GameCanvas.player.partner.state != 6))) {
            GameCanvas.player.setState(17);
            return;
        }
        if (GameCanvas.player.state == 13) {
            GameCanvas.player.releaseCarried(false);
        }
        // Only when an attacker is given does the hero turn toward it. The knock-back is 100 away
        // from it.
        if (faceAttacker) {
            if (this.posX < GameCanvas.player.posX) {
                GameCanvas.player.facing = 0;
                GameCanvas.player.knockbackSpeedX = 100;
            }
            else {
                GameCanvas.player.facing = 1;
                GameCanvas.player.knockbackSpeedX = -100;
            }
            GameCanvas.player.setState(4);
        } else {
            GameCanvas.player.setState(4);
        }
    }

    /**
     * Does nothing when the state is unchanged. The leave event 3 is sent only if the old state is
     * 0 or more, then the enter event 0 always follows.
     */
    final void changeState(int newState) {
        if (this.state == newState) {
            return;
        }
        if (this.state >= 0) {
            switch (this.type) {
            case -14:
                updateLockOn(3);
                break;
            case -12:
                updateGroupMember(3);
                break;
            case 57:
                updateShooter(3);
                break;
            }
        }
        this.state = newState;
        switch (this.type) {
        case -14:
            updateLockOn(0);
            break;
        case -12:
            updateGroupMember(0);
            break;
        case 57:
            updateShooter(0);
            break;
        }
    }

    /**
     * Always reassigns the state and restarts the animation, even when the state is the same.
     * attackIndex is reset each call, so only states that set it load attack data.
     */
    final void setState(int newState) {
        final int oldState = this.state;
        int animationID = -1;
        boolean loop = false;
        this.state = newState;

        attackIndex = -1;
        if (this.state != oldState) {
            new StringBuffer().append("!!!!!!!!!!!!!!change Hero state from ").append(oldState).append(" to ")
                    .append(this.state);
            // Leaving 126 for any state other than 127 returns the player from state 1 to 0.
            if (oldState == 126 && this.state != 127 && Sprite.lockOnSelector.state == 1) {
                Sprite.lockOnSelector.changeState(0);
            }
        }
        switch (newState) {
        case 5: {
            waitForRelease = true;
            GameCanvas.playSound(0, 7, false);
            Sprite.moveSpeedY = 0;
            this.verticalSpeed = GameConstants.wallSpeed;
            // airTime is raised to at least floorSpeed + groundHeight and never lowered here.
            this.airTime = Math.max(this.airTime, GameConstants.floorSpeed + groundHeight);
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
                if (partner.state == 2 || GameCanvas.player.partner.state == 1) {
                    // The partner is pushed 8960 fixed-point units (35 whole units) in front of
                    // the hero before release. Facing 1 pushes toward positive x.
                    partner.posX += this.facing == 1 ? 4480 + 4480 : -4480 - 4480;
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
            delayTimer = 999999;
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
            approachSpeed = 0;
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
            if (134 == oldState) {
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
            Sprite.hitDamage = 100;
            animationID = 275 + this.facing;
            break;
        }
        case 106: {
            animationID = 121;
            delayTimer = 3000;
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
            velX = 2 * GameCanvas.attackTable[attackIndex][0] * (this.facing == 1 ? 1 : -1);
            this.velY = GameCanvas.attackTable[Sprite.attackIndex][1] << 8;
            Sprite.hitKnockback = 2 * GameCanvas.attackTable[Sprite.attackIndex][2] * (this.facing == 1 ? 1 : -1);
            Sprite.hitLift = GameCanvas.attackTable[Sprite.attackIndex][3];
            Sprite.hitDamage = GameCanvas.attackTable[Sprite.attackIndex][4];
            // The winning override of 100 is applied before the progress scaling, so it can still
            // grow to 160.
            if (Sprite.isWon) {
                Sprite.hitDamage = 100;
            }
            // Damage grows with GameCanvas.progress. For example, a damage of 50 becomes 80 past 299, 70 past
            // 199 and 60 past 99.
            if (GameCanvas.progress > 299) {
                Sprite.hitDamage = Sprite.hitDamage * 160 / 100;
            }
            else if (GameCanvas.progress > 199) {
                Sprite.hitDamage = Sprite.hitDamage * 140 / 100;
            }
            else if (GameCanvas.progress > 99) {
                Sprite.hitDamage = Sprite.hitDamage * 120 / 100;
            }
            Sprite.hitStunTime = GameCanvas.attackTable[Sprite.attackIndex][5];
            Sprite.hitEffectId = GameCanvas.attackTable[Sprite.attackIndex][7];
            Sprite.engaged = false;
            Sprite.animType = Sprite.attackIndex;
            // Packs the attack index below 1000 and a random roll above it. For example, index 2
            // and roll 37 give 37002.
            Sprite.attackRoll = Sprite.animType + 1000 * GameCanvas.randomInt(0, 100);
        }
        // Combo and charge counters carry over only into these follow-up states.
        if ((newState != 11 && newState != 103 && newState != 19 && newState != 5 && newState != 60 && newState != 134 && newState != 132 && newState != 107)) {
            Sprite.moveSpeedX = 0;
            Sprite.moveSpeedY = 0;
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
            Sprite.attackCenterX = this.posX + (this.getFacingOffset() << 8);
            Sprite.attackCenterY = this.posY - (51 << 8);
        }

    }


    /**
     * A state is applied at once only from idle state 0, where -1 means nothing is pending.
     * Otherwise it is stored in pendingState for later.
     */
    private void queueState(int newState) {
        if (this.state == 0) {
            this.setState(newState);
            Sprite.pendingState = -1;
        }
        else {
            Sprite.pendingState = newState;
        }
    }


	/**
	 * setDirection must run first: it stores dir in moveDir, which picks the axis below. Speeds are
	 * in 1/256 pixel units, so 2048 is 8 pixels.
	 */
	private void setMoveDirection(int dir, int moveState) {
		setDirection(dir);
		setState(moveState);
		pendingDir = dir;
		queueState(moveState);

		int speed=0, diag=0;
		speed = 2 * 1024;
		// With a second direction in newDir each axis gets 1454, about 2048 divided by the square
		// root of 2, so a diagonal step is roughly as long as a straight one. For dir 3 and newDir
		// 0 the result is moveSpeedX 1454 and moveSpeedY -1454.
		if(newDir != -1) {
			speed = 1454;
			diag = 1454;
		}
		moveSpeedX = dirDx[moveDir]*speed;
		moveSpeedY = dirDy[moveDir]*speed;
		if(newDir != -1) {
			moveSpeedX += dirDx[newDir] * diag;
			moveSpeedY += dirDy[newDir] * diag;
		}
	}

	private void seekPickup() {
		if(cooldown>0) return;
		GameCanvas.refresh();

		// Find the nearest liftable sprite whose hit box touches ours
		Sprite nearest = null;
		int dist2, minDist = 0;
		int touching, dx;
		for(Sprite curItem = activeList[0]; curItem != null ; curItem = curItem.next) {
			touching = 0;
			if(curItem != null && curItem.type == 13 && !curItem.dead && !curItem.hidden) {
				if(curItem.state == 0) {
					// Positions are shifted from 1/256 pixel units to whole pixels. The item must
					// be in state 0, and we must not be in the air.
					touching = rectsOverlap(computeHitBox(posX >> 8, posY >> 8, 1), curItem.computeHitBox(curItem.posX >> 8, curItem.posY >> 8, 0)) && airTime <= 0 ? 1 : 0;
				}
				if(touching != 0) {
					dx = posX - curItem.posX;
					dist2 = dx * dx + (posY - curItem.posY) * (posY - curItem.posY);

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

					partner.sprite.setAnimation(partner.stats[0] + 1, 1);
					// The held item rides 32 pixels above groundHeight and 24 pixels to one side, left
					// of us when facing is 0 and right of us otherwise.
					partner.airTime = 1024 * 8 + groundHeight;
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

		if(noEnemyInFront()) {
			setState(12);
			return;
		}

		setState(63);
	}

	// True if a living type-6 sprite is close by; false as soon as one lies on the side given by facing
	private boolean noEnemyInFront() {
		boolean enemyBehind = false;
		for(Sprite enemy = activeList[0]; enemy != null ; enemy = enemy.next) {
			if(enemy.type == 6 && !enemy.dead && enemy.health > 0) {
				int dx, dy;
				dy = posY - enemy.posY;
				dy = dy < 0 ? -dy : dy;

				// 7 * 256 is 7 pixels in position units.
				if(dy > 7 * 256) continue;

				dx = posX - enemy.posX;
				dx = dx < 0 ? -dx : dx;

				if(dy <= 7*256 && dx <= 20*256 &&
							enemy.state != 2
						&&	enemy.state != 9
						&&	enemy.state != 3
						&&	enemy.state != 4
				){
					if((facing == 1 && (posX < enemy.posX))
							||
								(facing == 0 && (posX > enemy.posX))
					){
						return false;
					}
					enemyBehind = true;
				}
			}
		}

		if(enemyBehind) 		return true;
		return false;
	}



	// Can move to destX and destY?
	private boolean canMoveTo(int destX, int destY, boolean enemyWalls) {
		// The same point asked again passes, unless an obstacle refused it last time.
		if(lastTestX == destX && lastTestY == destY && !lastBlocked) return true;
		lastTestX = destX;
		lastTestY = destY;
		lastBlocked = false;

		if( (type == 6) && (state >= 131) && (state <= 133) ) return true;

		// Apart from the player in some states, a sprite may only move when airTime equals
		// groundHeight.
		if((!aggroed && state != 101 && state != 131) || this != GameCanvas.player) {
			if(airTime < groundHeight) {
				// blockKind and blockerSerial are only written for the player.
				if(this == GameCanvas.player) blockKind = 0;
				return false;
			}
			if(airTime > groundHeight) {
				if(this == GameCanvas.player) blockKind = 0;
				return false;
			}
		}

		if((destX < GameCanvas.boundLeft && GameCanvas.clampX) || destX > GameCanvas.boundRight && !GameCanvas.clampX) {
			if(type == 5) {
				if(this == GameCanvas.player) blockKind = 1;
				return false;
			}
		}

		Sprite other;

		lastBlocked = true;
		for(int i = 0; i < visibleCount; i++) {
			other = visibleSprites[i];
			if(other.type == 4) {
				if(other.stats[0] == 0 || (other.stats[0] == 12 && enemyWalls && type == 6) || (other.stats[0] == 13 && (type == 6 || type == 5) && ((other.stats[7] << 8) > (airTime + 25)) )) {
					if((other.flags & 0x1000) != 0) {
						if(other.stats[11] > 0) {
							if(pointInPolygon(destX, destY, findSprite(other.stats[11]).hitBox)) {
								if(other.stats[12] == 1 && airTime > groundHeight) {
									return true;
								}
								if(this == GameCanvas.player) {
									blockKind = 2;
									blockerSerial = other.serial;
								}
								return false;
							}
						} else {
							if(pointInRect(destX, destY, other.bounds)) {
								if(other.stats[12] == 1 && airTime > groundHeight) {
									return true;
								}
								if(this == GameCanvas.player) {
									blockKind = 2;
									blockerSerial = other.serial;
								}
								return false;
							}
						}
					}
				}
			} else if(other.type == 12 && !other.dead) {
				if(pointInRect(destX >> 8, destY >> 8, other.computeHitBox(other.posX >> 8, other.posY >> 8, 1))) {
					if(this == GameCanvas.player) {
						blockKind = 2;
						blockerSerial = other.serial;
					}
					return false;
				}
			} else if(other.type == 39 && !other.dead) {
				if(pointInRect(destX >> 8, destY >> 8, other.computeHitBox(other.posX >> 8, other.posY >> 8, 1))) {
					if(this == GameCanvas.player) {
						blockKind = 2;
						blockerSerial = other.serial;
					}
					return false;
				}
			} else if(other.type == -12 && !other.dead && other.stats[1] > 0) {
				if(pointInRect(destX >> 8, destY >> 8, other.computeHitBox(other.posX >> 8, other.posY >> 8, 1))) {
					if(this == GameCanvas.player) {
						blockKind = 2;
						blockerSerial = other.serial;
					}
					return false;
				}
			}
		}
		lastBlocked = false;
		return true;
	}

	/**
	 * Only directions 2 and 3 change facing: 3 gives facing 1 and 2 gives facing 0, matching dirDx of
	 * +1 and -1.
	 */
	private void setDirection(int dir) {
		moveDir = dir;

		if(dir == 3) {
			facing = 1;
			turnTimer = 600;
		}
		if(moveDir == 2) {
			facing = 0;
			turnTimer = 600;
		}
	}

    /**
     * Per-frame update for the player-controlled sprite: ground tracking, respawn point, timers,
     * movement with collision undo, the state machine, the canSave flag and gravity, in that
     * order. Outside game state 7, each timer is reduced by GameCanvas.deltaTime.
     */
    private void updateFrame() {
        boolean animFinished = this.sprite.isFinished();
        if (GameCanvas.gameState != 7) {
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
                if (!GameCanvas.playerHidden) {
                    // Find the ground piece this sprite is standing on
                    boolean noGroundYet = false;
                    int checkX;
                    // Moves the travel point toward the target within a per-frame budget of
                    // sprintSpeed*deltaTime>>10, split between the axes in proportion to |dx| and
                    // |dy|. For example, with dx=300, dy=100 and a budget of 200, moveX is
                    // 300*200/400=150 and moveY is 100*200/400=50. An axis gets no step once its
                    // distance is within the budget.
                    if (currentGround == null) {
                        noGroundYet = true;
                        checkX = this.posX;
                    } else {
                        // The x tested against a ground's horizontal span is posX shifted by the
                        // vertical gap between that ground and this sprite.
                        checkX = this.posX + (currentGround.posY - this.posY);
                    }
                    // A new ground is searched for only when there is none yet or the shifted x
                    // has left the current ground's inclusive span [bounds[0], bounds[2]].
                    if (currentGround == null || checkX < currentGround.bounds[0] || checkX > currentGround.bounds[2]) {
                        if (currentGround != null) {
                            new StringBuffer().append("getting new ground. Old ground ID: ").append(currentGround.serial);
                        }
                        for (Sprite ground = activeList[0]; ground != null; ground = ground.next) {
                            if (ground.type == 19) {
                                // Only type-19 sprites with statusFlags bit 0x10 clear count as ground.
                                if ((ground.statusFlags & 0x10) == 0) {
                                    // Reads as (noGroundYet && dead) || currentGround == null.
                                    // With no current ground, the first candidate is taken at
                                    // once, so currentGround is non-null for the rise calculation
                                    // below.
                                    if (noGroundYet && ground.dead || currentGround == null) {
                                        this.groundSerial = ground.serial;
                                        currentGround = ground;
                                        checkX = this.posX + (ground.posY - this.posY);
                                    }
                                    if (checkX >= ground.bounds[0] && checkX <= ground.bounds[2]) {
                                        if (this.type == 5) {
                                            int rise;
                                            // rise is how much higher bounds[1] of the ground
                                            // being entered is than the current one. A positive
                                            // rise in a walk-type state starts leap state 107.
                                            // Otherwise a carried partner is released.
                                            if ((rise = ground.bounds[1] - currentGround.bounds[1]) > 0 && GameCanvas.levelId == -1
                                                    && (this.state == 11 || this.state == 19 || this.state == 14)) {
                                                this.resetMovement();
                                                // Precedence makes this hero.posX > ((bounds[0] +
                                                // bounds[2]) >> 1). The leap faces right (1) when
                                                // the hero is past the middle of the current ground.
                                                this.facing = GameCanvas.player.posX > currentGround.bounds[0] + currentGround.bounds[2] >> 1 ? 1 : 0;
                                                this.setState(107);
                                            } else {
                                                if (rise > 0 && GameCanvas.player.partner != null) {
                                                    GameCanvas.player.releaseCarried(true);
                                                }
                                                new StringBuffer().append("No leap: ").append(GameCanvas.player.state);
                                            }
                                        }
                                        waitForRelease = true;
                                        // Event 125 is queued with this sprite's serial and the
                                        // new ground's serial, and only the first matching ground
                                        // is taken.
                                        GameCanvas.queueEvent(125, this.serial, ground.serial, -1, -1);
                                        currentGround = ground;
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
                    && (currentGround == null || !currentGround.hidden)
                    && canMoveTo(this.posX, this.posY, false)
                    && (this.sprite.animId == 1 || this.sprite.animId == 2
                    || this.sprite.animId == 5 || this.sprite.animId == 6 || this.sprite.animId == 146
                    || this.sprite.animId == 147 || this.sprite.animId == 148 || this.sprite.animId == 149
                    || this.sprite.animId >= 236 && this.sprite.animId <= 243)
                    && (System.currentTimeMillis() & 0x200L) != 0L) {
                aggroed = false;
                respawnX = this.posX;
                respawnY = this.posY;
                respawnGround = currentGround;
            }
            // Dead or hidden sprites still update their ground and respawn point above, but skip
            // the timers, movement and clamping below. The state switch still runs for them in
            // game state 7.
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
            hitChainTimer -= GameCanvas.deltaTime;
            if (invincibleTimer > 0) {
                invincibleTimer -= GameCanvas.deltaTime;
            }
            if (attackTimeout > 0) {
                attackTimeout -= GameCanvas.deltaTime;
            }
            if (this.delayTimer >= 0) {
                this.delayTimer -= GameCanvas.deltaTime;
            }
            // In effect hitChain is cleared whenever hitChainTimer has run out, whatever the chain.
            if ((hitChainTimer <= 0 || hitChain <= 2) && hitChainTimer <= 0) {
                hitChain = 0;
            }
            if (hitGrace && (hitGraceTimer -= GameCanvas.deltaTime) <= 0) {
                hitGrace = false;
            }
            if (GameCanvas.levelId == -1) {
                activateZone();
            }
            // speedBoost and boostFrames count frames, not milliseconds. boostFrames only counts
            // down once speedBoost has reached zero.
            if (speedBoost > 0) {
                speedBoost--;
            } else if (boostFrames > 0) {
                boostFrames--;
            }
            if (turnTimer > 0) {
                turnTimer -= GameCanvas.deltaTime;
            }
            if (cooldown2 > 0) {
                cooldown2 -= GameCanvas.deltaTime;
            }
            animFinished = this.sprite.isFinished();
            // frameStartX/frameStartY keep the position from the start of the frame. The undo
            // checks below and in states 101, 131 and the final aggroed check all restore from
            // them. This saving only happens outside game state 7.
            this.frameStartX = this.posX;
            this.frameStartY = this.posY;
            boolean wasFree = true;
            int oldCollisionType = -1;
            int oldCollisionIndex = -1;
            // blockKind/blockerSerial hold the collision found by the last blocked canMoveTo. A sprite
            // that already starts the frame blocked keeps those values here, so the undo below
            // only fires when the move lands it in a different collision. This keeps an embedded
            // sprite from being pinned in place.
            if (131 != state && !canMoveTo(this.frameStartX, this.frameStartY, false)) {
                oldCollisionType = blockKind;
                oldCollisionIndex = blockerSerial;
                wasFree = false;
            } else {
                blockKind = -1;
                blockerSerial = -1;
            }
            if (GameCanvas.getInput() == 0) {
                GameCanvas.resetInput();
            }
            if (waitForRelease && GameCanvas.getInput() == -1) {
                waitForRelease = false;
            }
            if (aggroed && state == 4) {
                this.knockbackSpeedX = 0;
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
            if ((wasFree || oldCollisionType != blockKind || oldCollisionIndex != blockerSerial) && state != 2 && state != 107
                    && state != 131 && !canMoveTo(this.posX, this.posY, false)) {
                new StringBuffer().append("Collision: Resetting! ").append(state);
                new StringBuffer().append("OldColType = ").append(oldCollisionType).append(" newCollType = ").append(blockKind)
                        .append("  OldCollNB: ").append(oldCollisionIndex).append(" newCollNB : ").append(blockerSerial);
                this.posX = this.frameStartX;
                this.posY = this.frameStartY;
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
                    // Death state. Once the animation finishes, deathTimer is used as a millisecond
                    // delay before the respawn-or-game-over decision.
                    health = 0;
                    GameCanvas.hudDirtyFlags |= 6;
                    if (animFinished) {
                        resetMovement();
                        Sprite zone;
                        // The respawn point is moved to the death spot only if that spot is free,
                        // on visible ground, and the saved point lies outside the current zone's
                        // rectangle of bodyWidth by bodyHeight pixels.
                        if (GameCanvas.levelId != -1 && canMoveTo(this.posX, this.posY, false)
                                && (currentGround == null || !currentGround.hidden)
                                && (zone = findSprite(GameCanvas.levelId)) != null
                                && (respawnX < zone.bounds[0] || respawnX > zone.bounds[0] + (GameCanvas.bodyWidth << 8)
                                || respawnY < zone.bounds[1] || respawnY > zone.bounds[1] + (GameCanvas.bodyHeight << 8))) {
                            respawnX = this.posX;
                            respawnY = this.posY;
                            respawnGround = currentGround;
                        }
                        if (deathTimer <= 0) {
                            if (extraLives > 0) {
                                if ((GameCanvas.coins -= 100) < 0) {
                                    GameCanvas.coins = 0;
                                }
                                died = false;
                                extraLives--;
                                this.health = 8;
                                this.resetMovement();
                                alertTarget = null;
                                this.facing = 1;
                                new StringBuffer().append(GameCanvas.zoneId).append(" Last Battle Zone ").append(GameCanvas.zoneIndex);
                                new StringBuffer().append("Setting X to :").append(respawnX >> 8);
                                this.posX = respawnX;
                                this.posY = respawnY;
                                // aggroed is set when death came from state 101 or 131. The
                                // respawn then returns to state 101 at the saved height instead of
                                // dropping in.
                                if (aggroed) {
                                    this.airTime = respawnHeight;
                                    this.setState(101);
                                    aggroed = false;
                                } else {
                                    // Dropping in starts 240 px up (61440 units), and gravity
                                    // brings the sprite down.
                                    this.airTime = 240 << 8;
                                    this.setState(132);
                                    GameCanvas.setGameState(0);
                                    GameCanvas.focus = GameCanvas.player;
                                }
                                if (respawnGround != null) {
                                    currentGround = respawnGround;
                                    this.groundSerial = respawnGround.serial;
                                }
                                // Gives 3000 ms of invincibility. This also stops the screen-edge
                                // repositioning in states 60, 132 and 134.
                                invincibleTimer = 3000;
                                break;
                            }
                            // Out of lives: lives reset to 3 and scene 20 is entered.
                            GameCanvas.playSound(0, 12, false);
                            GameCanvas.respawnState = 14;
                            GameCanvas.lives = 3;
                            GameCanvas.changeScene(GameCanvas.sceneGameOver);
                            break;
                        }
                        deathTimer -= GameCanvas.deltaTime;
                        break;
                    }
                    this.frameStartX = this.posX;
                    this.posX += (this.knockbackSpeedX << 8) * GameCanvas.deltaTime >> 10;
                    updateScreenPos();
                    if (!canMoveTo(this.posX, this.posY, false)) {
                        this.posX = this.frameStartX;
                    }
                    break;
                }
            case 4:
                {
                    cooldown2 = 0;
                    // The hurt state ends when its animation finishes or delayTimer has run out,
                    // whichever comes first.
                    if (animFinished || this.delayTimer <= 0) {
                        this.delayTimer = 0;
                        this.knockbackSpeedX = 0;
                        this.velX = 0;
                        if (aggroed) {
                            setState(101);
                            aggroed = false;
                        } else if (this.airTime > groundHeight) {
                            setActionState(5);
                        } else {
                            setState(0);
                        }
                    }
                    this.frameStartX = this.posX;
                    new StringBuffer().append("Testing hurt Pos: ").append(canMoveTo(this.posX, this.posY, false));
                    // the knock-back applyHit set, undone below when blocked (as in states 2 and 17)
                    this.posX += (this.knockbackSpeedX << 8) * GameCanvas.deltaTime >> 10;
                    updateScreenPos();
                    if (!canMoveTo(this.posX, this.posY, false)) {
                        this.posX = this.frameStartX;
                    }
                    engaged = false;
                    // Each hurt frame renews hitChain to 2000 ms.
                    hitChainTimer = 2000;
                    break;
                }
            case 5:
                {
                    if (this.airTime <= groundHeight) {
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
                        this.sprite.setAnimation(139 + facing, -1);
                    }
                    if (verticalSpeed >= GameConstants.smallStep && verticalSpeed < GameConstants.slowSpeed) {
                        this.sprite.setAnimation(141 + facing, -1);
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
                        this.sprite.setAnimation(143 + facing, -1);
                    }
                    if (this.airTime == groundHeight && (this.sprite.animId == 128 || this.sprite.animId == 129)) {
                        setState(0);
                    }
                    break;
                }
            case 12:
                {
                    if (0 != this.sprite.frame) {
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
                    // The grabbed partner is held in actionState 2 for up to 10000 ms of delayTimer
                    // and linked back through attachedTo.
                    this.partner.delayTimer = 10000;
                    this.partner.setActionState(2);
                    this.partner.attachedTo = this;
                }
                break;
            case 14:
            case 19:
                steer(14, 19);
                if (GameCanvas.isPressed(5)) {
                    setState(15);
                } else if (GameCanvas.isPressed(6)) {
                    // '0' throws what is carried (state 105); fire puts it down, and the
                    // special that '0' starts wants state 0
                    setState(105);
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
                    if (this.partner != null && (this.partner.state == 2 || this.partner.state == 1) && this.sprite.frame >= 2) {
                        this.partner.posX = this.posX;
                        this.partner.posY = this.posY + 256;
                        this.partner.drawX = drawX;
                        this.partner.drawY = drawY;
                        this.partner.airTime = 0;
                        this.partner.setActionState(12);
                        this.partner.setFacingAnimation(10, -1);
                        this.partner.attachedTo = null;
                        this.partner = null;
                    }
                    break;
                }
            case 17:
                {
                    cooldown2 = 0;
                    this.frameStartX = this.posX;
                    this.posX += (this.knockbackSpeedX << 8) * GameCanvas.deltaTime >> 10;
                    updateScreenPos();
                    if (!canMoveTo(this.posX, this.posY, false)) {
                        this.posX = this.frameStartX;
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
                    // repositioned 3840 units (15 px) in from that edge, relative to GameCanvas.camera.
                    if (drawX <= 15) {
                        this.posX = GameCanvas.camera.posX + 3840;
                    } else if (drawX > GameCanvas.screenWidth - 15) {
                        this.posX = GameCanvas.camera.posX + ((GameCanvas.screenWidth << 8) - 3840);
                    }
                }
                if (state == 134) {
                    engageTargets(true);
                }
                if (!stepSideways() && this.airTime <= groundHeight) {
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
                    if (0 != this.sprite.frame) {
                        engageTargets(true);
                    }
                    // Phase 4 starts hit effect 5 only if no effect is already running.
                    if (this.sprite.frame == 4 && hitEffect == 0) {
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
                        if (!attacked) {
                            // With combos disabled, every attack ends in a 500 ms block window.
                            blockTimer = 500;
                            setState(0);
                        } else if (comboQueued) {
                            comboQueued = false;
                            addHitChainBonus();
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
                            addHitChainBonus();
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
                        respawnY = this.posY;
                        respawnX = this.posX;
                        respawnHeight = this.airTime;
                        aggroed = true;
                        died = false;
                        break;
                    }
                    int oldAirTime = this.airTime;
                    this.velX = 0;
                    climbSpeed = 0;
                    // climbSpeed acts as the vertical input here: +lightLimit for the first mask,
                    // -lightLimit for the second. The second wins when both are held.
                    if (GameCanvas.isDown(directionKeyMasks[0])) {
                        climbSpeed = GameConstants.lightLimit;
                    }
                    if (GameCanvas.isDown(directionKeyMasks[1])) {
                        climbSpeed = -GameConstants.lightLimit;
                    }
                    switch (GameCanvas.getInput()) {
                        case 1:
                        case 8:
                            {
                                // Moves up 1536 units (6 px) per frame while input 1 or 8 is
                                // active.
                                this.posY -= 1536;
                                this.sprite.setAnimation(244, -1);
                                break;
                            }
                        default:
                            break;
                    }
                    if (GameCanvas.getPressedKey() != -1) {
                        this.sprite.setAnimation(145, -1);
                    }
                    // Moving down while at the bottom leaves the state and jumps to the exit point
                    // that the last action-131 trigger recorded (eventScreenX/Y).
                    if (climbSpeed < 0 && this.airTime <= 0) {
                        climbSpeed = 0;
                        setState(0);
                        this.posY = eventScreenY;
                        this.posX = eventScreenX;
                        this.airTime = 0;
                        GameCanvas.playerHidden = false;
                        break;
                    }
                    // The vertical input moves the height (lightLimit, Q8 per second: 85 px/s).
                    this.airTime += climbSpeed * GameCanvas.deltaTime >> 10;
                    // The height limit is (tables[1][3]*12+15) px. For example, a table value of
                    // 10 gives 135 px, or 34560 units.
                    if (this.posY - this.airTime > (LookupTables.tables[1][3] * LookupTables.tile + 15) << 8) {
                        this.posY = (LookupTables.tables[1][3] * LookupTables.tile + 15) << 8;
                        this.airTime = 0;
                    }
                    // Movement is kept only if the raised position is free and the sprite is not
                    // moving further out within 35 px of a screen edge. Otherwise x and airTime
                    // roll back.
                    if (canMoveTo(this.posX, this.posY - this.airTime, false) && (drawX >= 35 || this.velX >= 0)
                            && (drawX <= GameCanvas.screenWidth - 35 || this.velX <= 0)) {
                        break;
                    }
                    this.posX = this.frameStartX;
                    this.airTime = oldAirTime;
                    this.velX = 0;
                    break;
                }
            case 105:
                {
                    if (this.partner != null && this.sprite.frame >= 1) {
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
                if (this.delayTimer <= 0) {
                    // After delayTimer elapses, event 100 is queued for the first type-7 zone in
                    // activeList[2] whose stats[0] is neither -1 nor 65535. The same is done for
                    // GameCanvas.battleZone.
                    if (GameCanvas.levelId == -1) {
                        Sprite zone = activeList[2];
                        while (zone != null) {
                            if (zone.type != 7) {
                                zone = zone.next;
                                continue;
                            }
                            new StringBuffer().append("Found BZ ").append(zone.serial);
                            if (zone.stats[0] != -1 && zone.stats[0] != 65535) {
                                GameCanvas.queueEvent(100, zone.stats[1], zone.stats[0], -1, -1);
                                break;
                            }
                            zone = zone.next;
                        }
                    }
                    Sprite battleZone;
                    if ((battleZone = GameCanvas.battleZone) != null && battleZone.stats[0] != -1 && battleZone.stats[0] != 65535) {
                        GameCanvas.queueEvent(100, battleZone.stats[1], battleZone.stats[0], -1, -1);
                    }
                    break;
                }
                this.delayTimer -= GameCanvas.deltaTime;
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
                        this.sprite.setAnimation(273 + facing, 1);
                        verticalSpeed = 0;
                        moveSpeedY = 0;
                        moveSpeedX = 2000 * (facing == 1 ? 1 : -1);
                    }
                    break;
                }
            case 115:
                {
                    int moveX = 0;
                    int moveY = 0;
                    int dx = GameCanvas.target.posX - attackCenterX;
                    int dy = GameCanvas.target.posY - attackCenterY;
                    if (Math.abs(dx) > GameConstants.sprintSpeed * GameCanvas.deltaTime >> 10) {
                        int scaled = dx * (GameConstants.sprintSpeed * GameCanvas.deltaTime >> 10);
                        // The division only runs when |dx| exceeds the budget, so with a
                        // non-negative budget |dx|+|dy| is at least 1 here.
                        moveX = scaled / ((dx < 0 ? -dx : dx) + (dy < 0 ? -dy : dy));
                    }
                    if (Math.abs(dy) > GameConstants.sprintSpeed * GameCanvas.deltaTime >> 10) {
                        int scaled = dy * (GameConstants.sprintSpeed * GameCanvas.deltaTime >> 10);
                        moveY = scaled / ((dx < 0 ? -dx : dx) + (dy < 0 ? -dy : dy));
                    }
                    attackCenterX += moveX;
                    attackCenterY += moveY;
                    // Both steps are zero only when each axis is within one budget of the target.
                    // The point then snaps exactly onto the target before moving on to state 116.
                    if (moveX == 0 && moveY == 0) {
                        attackCenterX = GameCanvas.target.posX;
                        attackCenterY = GameCanvas.target.posY;
                        setState(116);
                        GameCanvas.playSound(0, 25, true);
                    }
                    break;
                }
            case 116:
                {
                    int moveX = 0;
                    int moveY = 0;
                    // approachSpeed is the approach speed for this state. It grows by riseSpeed every
                    // frame, up to dashSpeed, so the sprite accelerates toward the target.
                    if ((approachSpeed += GameConstants.riseSpeed) > GameConstants.dashSpeed) {
                        approachSpeed = GameConstants.dashSpeed;
                    }
                    int dx = GameCanvas.target.posX - (this.posX + (getFacingOffset() << 8));
                    // The point compared with the target sits getFacingOffset() pixels across and
                    // 13056 units (51 px) above posX/posY.
                    int dy = GameCanvas.target.posY - (this.posY - 13056);
                    if (Math.abs(dx) > approachSpeed * GameCanvas.deltaTime >> 10) {
                        int scaled = dx * (approachSpeed * GameCanvas.deltaTime >> 10);
                        moveX = scaled / ((dx < 0 ? -dx : dx) + (dy < 0 ? -dy : dy));
                    }
                    if (Math.abs(dy) > approachSpeed * GameCanvas.deltaTime >> 10) {
                        int scaled = dy * (approachSpeed * GameCanvas.deltaTime >> 10);
                        moveY = scaled / ((dx < 0 ? -dx : dx) + (dy < 0 ? -dy : dy));
                    }
                    this.posX += moveX;
                    this.posY += moveY;
                    if (moveX == 0 && moveY == 0) {
                        this.posX = GameCanvas.target.posX;
                        this.posY = GameCanvas.target.posY;
                        setState(117);
                    }
                    break;
                }
            case 117:
                if (this.sprite.isFinished()) {
                    setState(0);
                    GameCanvas.setGameState(GameCanvas.previousState);
                    new StringBuffer().append("!!!!!!!!!!!! Set state back to ").append(GameCanvas.previousState);
                }
                break;
            case 125:
            case 126:
            case 129:
                break;
            case 127:
                if (this.sprite.isFinished()) {
                    lockOnSelector.changeState(2);
                    setState(0);
                }
                break;
            case 130:
                // 4112 and 8256 are the same masks as directionKeyMasks[2] and [3], which move left
                // and right in state 131.
                if (GameCanvas.isDown(4112)) {
                    facing = 0;
                    this.sprite.setAnimation(226 + facing, -1);
                    moveSpeedX = -1536;
                    break;
                }
                if (GameCanvas.isDown(8256)) {
                    facing = 1;
                    this.sprite.setAnimation(226 + facing, -1);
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
                        respawnY = this.posY;
                        respawnX = this.posX;
                        respawnHeight = this.airTime;
                        aggroed = true;
                        died = false;
                        break;
                    }
                    int oldAirTime = this.airTime;
                    this.velX = 0;
                    climbSpeed = 0;
                    if (GameCanvas.isDown(directionKeyMasks[0])) {
                        climbSpeed = GameConstants.lightLimit;
                    }
                    if (GameCanvas.isDown(directionKeyMasks[1])) {
                        climbSpeed = -GameConstants.lightLimit;
                    }
                    if (GameCanvas.isDown(directionKeyMasks[2])) {
                        this.velX = -(GameConstants.lightLimit >> 8);
                    }
                    if (GameCanvas.isDown(directionKeyMasks[3])) {
                        this.velX = GameConstants.lightLimit >> 8;
                    }
                    // Moving down at the bottom leaves this state 2560 units (10 px) lower. In
                    // zone idleStates[0], the sprite just stays at height 0 instead.
                    if (climbSpeed < 0 && this.airTime <= 0 && GameCanvas.zoneId != GameCanvas.idleStates[0]) {
                        climbSpeed = 0;
                        setState(0);
                        this.posY += 2560;
                        this.airTime = 0;
                        GameCanvas.playerHidden = false;
                        break;
                    }
                    if (GameCanvas.zoneId == GameCanvas.idleStates[0] && this.airTime <= 0 && climbSpeed < 0) {
                        this.airTime = 0;
                        climbSpeed = 0;
                    }
                    if (this.posY - this.airTime > (LookupTables.tables[1][3] * LookupTables.tile + 15) << 8) {
                        this.posY = (LookupTables.tables[1][3] * LookupTables.tile + 15) << 8;
                        this.airTime = 0;
                    }
                    if (canMoveTo(this.posX, this.posY - this.airTime, false) && (drawX >= 35 || this.velX >= 0)
                            && (drawX <= GameCanvas.screenWidth - 35 || this.velX <= 0)) {
                        break;
                    }
                    this.posX = this.frameStartX;
                    this.airTime = oldAirTime;
                    this.velX = 0;
                    break;
                }
            case 135:
                if (this.sprite.isFinished()) {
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
                this.knockbackSpeedX = 0;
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
                // '0' while walking jumps (held, it makes the jump higher); standing, it starts
                // the lock-on special, which wants state 0
                if (state == 11 && GameCanvas.isPressed(6)) {
                    setState(5);
                }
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
            // fixed 2048, and all others use stepLarge. Reaching groundHeight, the ground height, lands the sprite.
            this.airTime += (verticalSpeed << 4) * GameCanvas.deltaTime >> 10;
            if (this.airTime > groundHeight) {
                if (GameCanvas.isHeld(6)) {
                    verticalSpeed -= (GameConstants.stepMedium << 4) * GameCanvas.deltaTime >> 10;
                } else if (state != 134 && state != 136) {
                    verticalSpeed -= (GameConstants.stepLarge << 4) * GameCanvas.deltaTime >> 10;
                } else {
                    verticalSpeed -= 2048 * GameCanvas.deltaTime >> 10;
                }
            } else {
                verticalSpeed = 0;
                this.airTime = groundHeight;
            }
        }
        // currentGround must be non-null here. Landing on hidden ground kills the sprite, unless
        // it is already leaving in states 106 or 2.
        if (this.airTime <= groundHeight && currentGround.hidden && state != 106 && state != 2) {
            new StringBuffer().append("Fell on ").append(currentGround.serial).append(" and died");
            resetMovement();
            if (extraLives > 0) {
                GameCanvas.player.setState(2);
                aggroed = false;
                return;
            }
            GameCanvas.playSound(0, 12, false);
            this.dead = true;
            GameCanvas.respawnState = 14;
            GameCanvas.lives = 3;
            GameCanvas.changeScene(GameCanvas.sceneGameOver);
            return;
        }
        // After a respawn into state 101, any blocked raised position undoes this frame's x and
        // height change.
        if (aggroed && !canMoveTo(this.posX, this.posY - this.airTime, false)) {
            this.posX = this.frameStartX;
            this.airTime = previousAirTime;
        }
    }

    /**
     * A direction matching the current direction index (moveDir) goes to heldDir; any other goes to
     * otherHeldDir, so the last other key held wins.
     */
    private static void recordDirection(final int direction) {
        if (direction == moveDir) {
            heldDir = direction;
        } else {
            otherHeldDir = direction;
        }
    }

    private boolean engageTargets(final boolean flag) {
        final boolean nearRange = true;
        final int[] attackBox = this.computeHitBox(this.posX >> 8, this.posY >> 8, 2);
        boolean stun = false;
        boolean hitAny = false;
        boolean grabbedAny = false;
        if (hasArea(attackBox)) {
            int hitAnimation;
            int grabMode;
            if (this.state == 123) {
                hitAnimation = 156;
                grabMode = 3;
            }
            else if (this.state == 121) {
                hitAnimation = 162;
                grabMode = 3;
            }
            else if (this.state == 122) {
                hitAnimation = 156;
                grabMode = 3;
            }
            else if (this.state == 124) {
                hitAnimation = 54;
                grabMode = 3;
            }
            else if (this.state == 134) {
                hitAnimation = 54;
                grabMode = 3;
            }
            else {
                hitAnimation = 50;
                grabMode = 0;
            }
            if (Sprite.hitStunTime > 0) {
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
                if (rectsOverlap(attackBox, target.computeHitBox(target.posX >> 8, target.posY >> 8, 0))) {
                    Sprite.attacked = true;
                    connected = true;
                    if (target.type == 12) {
                        target.damageBreakable(25);
                    }
                    else if (target.type == 57) {
                        // Type 57 takes damage only in state 0 or 6, one point per hit; its
                        // reaction state depends on the player's state.
                        if (target.state == 6 || target.state == 0) {
                            --target.health;
                            if (target.health <= 0) {
                                target.changeState(10);
                            }
                            else if (GameCanvas.player.state == 65) {
                                target.changeState(8);
                            }
                            else {
                                target.changeState(7);
                            }
                            GameCanvas.playSound(0, 36, false);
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
                                    final int roll = GameCanvas.randomInt(0, 100);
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
                            target.setEnemyState(71);
                            setAlertTarget(target);
                            target.createEffect(999);
                            grabbedAny = true;
                        }
                        else {
                            target.applyDamage(Sprite.hitDamage, hitAnimation, 0);
                            if (stun && target.health > 0) {
                                target.startAttack(32, Sprite.hitStunTime);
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
                            final int oldY = this.posY;
                            final int oldX = this.posX;
                            final int oldTargetY = target.posY;
                            final int oldTargetX = target.posX;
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
                                this.posX = oldX;
                                this.posY = oldY;
                            }
                            if (!this.canMoveTo(target.posX, target.posY, false)) {
                                target.posX = oldTargetX;
                                target.posY = oldTargetY;
                            }
                            if (target.health > 0) {
                                GameCanvas.playSound(0, 36, false);
                            }
                        }
                    }
                    Sprite.cooldown2 = 500;
                    break;
                }
            }
            // A swing that hit nothing plays a different sound.
            if (!connected) {
                GameCanvas.playSound(0, 7, false);
            }
            Sprite.cooldown2 = 500;
        }
        if (hitAny) {
            Sprite.engaged = true;
        }
        return hitAny || grabbedAny;
    }

    private void steer(final int idleState, final int moveState) {
        Sprite.savedFacing = this.facing;
        Sprite.heldDir = -1;
        Sprite.otherHeldDir = -1;
        for (int i = 0; i < 4; ++i) {
            if (GameCanvas.isDown(Sprite.directionKeyMasks[i])) {
                recordDirection(i);
            }
        }
        // Diagonal keys are split into their vertical and horizontal parts; only the first held
        // diagonal counts.
        if (GameCanvas.isDown(2)) {
            recordDirection(0);
            recordDirection(2);
        }
        else if (GameCanvas.isDown(8)) {
            recordDirection(0);
            recordDirection(3);
        }
        else if (GameCanvas.isDown(128)) {
            recordDirection(1);
            recordDirection(2);
        }
        else if (GameCanvas.isDown(512)) {
            recordDirection(1);
            recordDirection(3);
        }
        final int previousDir = Sprite.moveDir;
        // No held key matches the current direction: with nothing held go idle, otherwise the
        // other held direction becomes the new one.
        if (Sprite.heldDir == -1) {
            if (Sprite.otherHeldDir == -1) {
                this.queueState(idleState);
            }
            else {
                Sprite.newDir = -1;
                if (this.state == idleState) {
                    this.setMoveDirection(Sprite.otherHeldDir, idleState);
                }
                else {
                    this.setMoveDirection(Sprite.otherHeldDir, moveState);
                }
            }
        }
        else {
            // The index in otherHeldDir is dropped when it is the opposite of heldDir (^1 pairs
            // 0/1 and 2/3), since both cannot apply on one axis.
            if (Sprite.otherHeldDir == (Sprite.heldDir ^ 0x1)) {
                Sprite.otherHeldDir = -1;
            }
            Sprite.newDir = Sprite.otherHeldDir;
            if (Sprite.newDir == 2) {
                this.facing = 0;
            }
            if (Sprite.newDir == 3) {
                this.facing = 1;
            }
            this.setMoveDirection(Sprite.heldDir, moveState);
        }
        if (this.state == idleState) {
            Sprite.moveSpeedX = 0;
            Sprite.moveSpeedY = 0;
        }
        if (Sprite.moveDir != previousDir) {
            Sprite.slideDir = previousDir;
        }
        if (Sprite.newDir != -1) {
            Sprite.slideDir = Sprite.newDir;
        }
        if (this.state == 0) {
            if (this.airTime > Sprite.groundHeight) {
                if (this.airTime > GameConstants.LONG_FALL_TIME) {
                    this.facing = Sprite.savedFacing;
                    this.setState(107);
                }
                else {
                    this.setState(60);
                }
            }
            if (GameCanvas.isPressed(5) || GameCanvas.isPressed(11)) {
                this.seekPickup();
            }
            return;
        }
        if (this.state == 14 || this.state == 19) {
            if (GameCanvas.isPressed(5) || GameCanvas.isPressed(11)) {
                this.seekPickup();
            }
            if (this.state != 19) {
                return;
            }
        }
        // Probe distance in whole units. Only states 11 and 19 set one; others probe their own
        // position with step 0. Step 8 puts the probe 2048 fixed-point units (8 << 8) ahead.
        int step = 0;
        switch (this.state) {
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
        final int aheadX = this.posX + Sprite.dirDx[Sprite.moveDir] * (step << 8);
        final int aheadY = this.posY + Sprite.dirDy[Sprite.moveDir] * (step << 8);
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
                if (Sprite.moveDir <= 1) {
                    Sprite.moveSpeedY = 0;
                }
                else {
                    Sprite.moveSpeedX = 0;
                }
            }
            if (Sprite.newDir != -1) {
                if (Sprite.newDir <= 1) {
                    Sprite.moveSpeedY = 0;
                }
                else {
                    Sprite.moveSpeedX = 0;
                }
            }
            // Blocked: try to slide around the obstacle in a perpendicular direction.
            if (!canMoveAhead && this.airTime <= Sprite.groundHeight) {
                if (Sprite.slideDir == -1 || Sprite.slideDir == (Sprite.moveDir ^ 0x1)) {
                    Sprite.slideDir = (Sprite.moveDir ^ 0x2);
                    // Forced slides follow the facing when they are horizontal, so a sprite
                    // blocked while moving vertically slides the way it already looks.
                    if (Sprite.slideDir == 2 && this.facing == 1) {
                        Sprite.slideDir = 3;
                    }
                    if (Sprite.slideDir == 3 && this.facing == 0) {
                        Sprite.slideDir = 2;
                    }
                }
                int slideX = step * Sprite.dirDx[Sprite.slideDir] << 7;
                int slideY = step * Sprite.dirDy[Sprite.slideDir] << 7;
                // If the preferred slide is blocked, pick an index from the other axis: horizontal
                // indices from 2 when moving vertically, vertical ones from 0 when moving
                // horizontally.
                if (!this.canMoveTo(this.posX + slideX, this.posY + slideY, false)) {
                    if (Sprite.moveDir != 2 && Sprite.moveDir != 3) {
                        Sprite.slideDir = 2 + GameCanvas.randomInt(0, 2);
                    }
                    else {
                        Sprite.slideDir = 0 + GameCanvas.randomInt(0, 2);
                    }
                    slideX = step * Sprite.dirDx[Sprite.slideDir] << 7;
                    slideY = step * Sprite.dirDy[Sprite.slideDir] << 7;
                }
                // The slide is applied only if its target cell is free; otherwise the movement
                // values keep what was set above.
                if (this.canMoveTo(this.posX + slideX, this.posY + slideY, false)) {
                    Sprite.moveSpeedX = slideX;
                    Sprite.moveSpeedY = slideY;
                }
            }
            if (this.state == 19) {
                if (Sprite.moveSpeedX > 0) {
                    this.facing = 1;
                }
                else if (Sprite.moveSpeedX < 0) {
                    this.facing = 0;
                }
                this.setState(19);
            }
            if (this.state == 11) {
                if (Sprite.moveSpeedX > 0) {
                    this.facing = 1;
                }
                else if (Sprite.moveSpeedX < 0) {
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
                Sprite.moveSpeedX = 0;
                Sprite.moveSpeedY = 0;
            }
        }
        // Pending overrides in pendingDir and pendingState are applied once, then reset to -1 so
        // they do not repeat next call.
        if (Sprite.pendingDir != -1) {
            this.setDirection(Sprite.pendingDir);
        }
        if (Sprite.pendingState == -1) {
            this.setState(idleState);
        }
        else {
            this.setState(Sprite.pendingState);
        }
        Sprite.pendingState = -1;
        Sprite.pendingDir = -1;
    }

    /**
     * In state 134 a held direction moves 4 whole units (1024) horizontally; up and down add
     * nothing in x but still end the scan. The move is reverted if blocked.
     */
    private boolean stepSideways() {
        if (Sprite.waitForRelease) {
            return false;
        }
        final int stateBefore = this.state;
        boolean changed = true;
        if (this.state == stateBefore) {
            changed = false;
        }
        if (!changed) {
            final int oldX = this.posX;
            final int oldY = this.posY;
            for (int i = 0; i < 4; ++i) {
                if (GameCanvas.isDown(Sprite.directionKeyMasks[i]) && this.state == 134) {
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
                this.posX = oldX;
                this.posY = oldY;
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
            GameCanvas.lastBattleZone = GameCanvas.levelId = zone.serial;
            GameCanvas.battleZone = findSpriteIn(GameCanvas.levelId, 2);
            new StringBuffer().append("Activating battlezone: ").append(zone.serial);
            zone.bounds[0] -= GameConstants.MAX_SPRITES;
            GameCanvas.boundLeft = zone.bounds[0];
            GameCanvas.boundRight = zone.bounds[2];
            // Keeps the player at least 3840 (15 whole units) left of the zone's right edge.
            if (GameCanvas.player.posX > GameCanvas.boundRight - 3840) {
                GameCanvas.player.posX = GameCanvas.boundRight - 3840;
            }
            break;
        }
        if (GameCanvas.levelId != -1) {
            for (Sprite unit = Sprite.activeList[0]; unit != null; unit = unit.next) {
                if (unit.type != 6 && unit.type != 8) {
                    continue;
                }
                // Type 8 units tied to this zone through stats[0] are revealed.
                if (unit.type == 8 && unit.stats[0] == GameCanvas.levelId) {
                    unit.dead = false;
                    unit.hidden = false;
                }
            }
        }
    }

    /**
     * Runs when an attack that connected ends. From stage 100 each call adds 3 plus a tier bonus per chain level: above 12 chained hits that is
     * 3+5+6+7+8+10 = 39. Below stage 100 the bonus is zeroed.
     */
    private static void addHitChainBonus() {
        if (Sprite.engaged) {
            ++Sprite.hitChain;
            Sprite.hitChainTimer = 2000;
        }
        if (GameCanvas.progress >= 100) {
            Sprite.bonus += 3;
            if (Sprite.hitChain > 2) {
                Sprite.bonus += 5;
            }
            if (Sprite.hitChain > 6) {
                Sprite.bonus += 6;
            }
            if (Sprite.hitChain > 8) {
                Sprite.bonus += 7;
            }
            if (Sprite.hitChain > 10) {
                Sprite.bonus += 8;
            }
            if (Sprite.hitChain > 12) {
                Sprite.bonus += 10;
            }
        }
        if (GameCanvas.progress < 100) {
            Sprite.bonus = 0;
        }
        // Cap by stage: 1000 below 200, 2000 below 300, else 3000.
        if (Sprite.bonus > 1000 && GameCanvas.progress < 200) {
            Sprite.bonus = 1000;
        }
        else if (Sprite.bonus > 2000 && GameCanvas.progress < 300) {
            Sprite.bonus = 2000;
        }
        else if (Sprite.bonus > 3000) {
            Sprite.bonus = 3000;
        }
    }

    private void resetMovement() {
        Sprite.moveSpeedX = 0;
        Sprite.moveSpeedY = 0;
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
    private static void setAlertTarget(final Sprite target) {
        if (target.health <= 0) {
            return;
        }
        Sprite.alertTarget = target;
        Sprite.alarmTimer = 5000;
    }

    /**
     * Hits every listed type 6 not down, dead or hidden with 2011 damage, then unsets the type of
     * units tied to the zone and removes the zone itself.
     */
    static void processZoneUnits() {
        for (int i = 0; i < Sprite.visibleCount; ++i) {
            final Sprite unit;
            if ((unit = Sprite.visibleSprites[i]) != null && unit.type == 6 && unit.state != 3 && unit.state != 4 && unit.state != 21 && !unit.dead && !unit.hidden) {
                unit.applyDamage(2011, 50, 3);
            }
        }
        if (GameCanvas.levelId != -1) {
            final Sprite zone;
            if ((zone = GameCanvas.battleZone) != null) {
                for (Sprite unit = Sprite.activeList[0]; unit != null; unit = unit.next) {
                    if (unit == null || (unit.type != 6 && unit.type != 8) || unit.dead || unit.hidden) {
                        continue;
                    }
                    if (unit.type == 6) {
                        if (unit.stats[13] == GameCanvas.levelId) {
                            unit.type = -1;
                        }
                    }
                    else if (unit.stats[0] == GameCanvas.levelId) {
                        unit.type = -1;
                    }
                }
                // No event is fired when stats[0] is -1 or 65535.
                if (zone.stats[0] != -1 && zone.stats[0] != 65535) {
                    GameCanvas.queueEvent(100, zone.stats[1], zone.stats[0], -1, -1);
                }
                zone.unlink();
                GameCanvas.zoneCleared = true;
            }
            GameCanvas.battleZone = null;
            GameCanvas.levelId = -1;
        }
    }

    final void damage(final int amount, final int hitAnimation, final int hitType) {
        applyDamage(amount, hitAnimation, hitType);
    }

    /**
     * Entry point for all damage. It needs a hit box and a live sprite, and stats[20] == 1 makes a
     * type 6 immune.
     */
    private void applyDamage(final int amount, int hitAnimation, final int hitType) {
        if (6 == type && stats[20] == 1) {
            return;
        }
        if (hasArea(this.computeHitBox(this.posX >> 8, this.posY >> 8, 0)) && !this.dead) {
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
                        GameCanvas.playSound(0, 31, false);
                        ++Sprite.cursorY;
                        // Killed in the air: state 35, and the animation becomes 100 unless it was
                        // 54.
                        if (this.airTime > 0) {
                            this.setEnemyState(35);
                            if (hitAnimation != 54) {
                                hitAnimation = 100;
                            }
                        }
                        // With stats[10] set and stats[1] not 3 or 4, the kill goes to state 21
                        // instead of the usual fall in state 3. Either way it faces the opposite
                        // way to the player.
                        if (this.stats[10] != 0 && this.stats[1] != 3 && this.stats[1] != 4) {
                            this.facing = ((GameCanvas.player.facing == 1) ? 0 : 1);
                            if (this.partner != null) {
                                this.releaseCarried(false);
                            }
                            this.setEnemyState(21);
                        }
                        else {
                            if (this.stats[8] != -1) {
                                this.stats[8] = -1;
                            }
                            this.playOnce = true;
                            this.facing = ((GameCanvas.player.facing == 1) ? 0 : 1);
                            // Hit animations 83 and 52 keep their own death animation and skip the drops;
                            // all others set flag 0x20 and use animation 56.
                            if (hitAnimation != 83 && hitAnimation != 52) {
                                this.statusFlags |= 0x20;
                                this.clipBottom = 0;
                                if (!this.hidden && this.stats[16] != 89) {
                                    this.spawnDebrisBurst(GameCanvas.randomInt(1, 4), false, 0);
                                }
                                this.stepSpeedY = 0;
                                if (Math.abs(this.posY - GameCanvas.player.posY) >= 768) {
                                    this.stepSpeedY = 0;
                                }
                                this.playAnimation(56);
                            }
                            else {
                                this.statusFlags &= ~0x20;
                                this.playAnimation(hitAnimation);
                                this.clipBottom = Sprite.hitKnockback;
                                this.stepSpeedY = 0;
                            }
                            if (this.partner != null) {
                                this.releaseCarried(false);
                            }
                            this.verticalSpeed = Sprite.hitLift << 8;
                            this.setEnemyState(3);
                        }
                        ++GameCanvas.killCount;
                        if (GameCanvas.player.airTime > Sprite.groundHeight) {
                            ++Sprite.airKills;
                            new StringBuffer().append("Air killed = ").append(Sprite.airKills);
                        }
                        new StringBuffer().append("Killed :").append(GameCanvas.killCount);
                        this.createEffect(Sprite.hitEffectId);
                        // Returning here skips the non-lethal reaction below.
                        return;
                    }
                    if (this.airTime > 0) {
                        this.setEnemyState(35);
                    }
                    else if (hitAnimation != 54 && hitAnimation != 81) {
                        if (hitAnimation == 83) {
                            if (this.partner != null) {
                                this.releaseCarried(false);
                            }
                            this.setEnemyState(36);
                        }
                        else {
                            this.playOnce = true;
                            // maxHealth must be nonzero here. Below half health, e.g. 40 of 100
                            // gives 40 < 50, a sprite with clipRight positive counters instead of
                            // flinching. clipRight then becomes 1000, which also blocks grabs in
                            // engageTargets.
                            if (this.clipRight > 0 && this.health * 100 / this.maxHealth < 50 && hitAnimation != 52 && this.airTime <= 0) {
                                this.startAttack(32, 1500);
                                this.knockbackSpeedX = 0;
                                this.stepSpeedX = 0;
                                this.alignment = 0;
                            }
                            else {
                                this.setEnemyState(2);
                                this.playAnimation(hitAnimation);
                            }
                            this.clipRight = 1000;
                        }
                    }
                    else {
                        if (this.partner != null) {
                            this.releaseCarried(false);
                        }
                        this.setEnemyState(9);
                        this.playOnce = true;
                        this.playAnimation(hitAnimation);
                    }
                    this.createEffect(Sprite.hitEffectId);
                    this.verticalSpeed = Sprite.hitLift << 8;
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
    private void setStance(final int stance) {
        if (stance == 3) {
            this.facing = 1;
        }
        if (stance == 2) {
            this.facing = 0;
        }
        this.stats[2] = stance;
    }

    /**
     * stats[2] picks the axis: 0/1 move vertically at stats[18] (frame 3), anything else
     * horizontally (frame 5). A sprite facing away from the player turns toward it. The y speed
     * is stepSpeedY, as updateState moves it (knockbackSpeedX there is a slide in whole pixels).
     */
    private void chaseTarget() {
        int animation;
        if (this.stats[2] == 0) {
            animation = 3;
            this.stepSpeedY = -this.stats[18];
            this.stepSpeedX = 0;
        }
        else if (this.stats[2] == 1) {
            animation = 3;
            this.stepSpeedY = this.stats[18];
            this.stepSpeedX = 0;
        }
        else if (this.facing == 1 && this.posX > GameCanvas.player.posX) {
            this.setStance(2);
            animation = 5;
            this.stepSpeedX = -this.stats[18];
            this.stepSpeedY = 0;
        }
        else if (this.facing == 0 && this.posX < GameCanvas.player.posX) {
            this.setStance(3);
            animation = 5;
            this.stepSpeedX = this.stats[18];
            this.stepSpeedY = 0;
        }
        else {
            animation = 5;
            this.stepSpeedX = this.stats[18] * ((this.facing == 0) ? (-1) : 1);
            this.stepSpeedY = 0;
        }
        // The probe scales speed by deltaTime >> 10, e.g. 512 * 64 >> 10 = 32. If that spot is
        // blocked a new action is chosen.
        if (!this.canMoveTo(this.posX + (this.stepSpeedX * GameCanvas.deltaTime >> 10), this.posY + (this.stepSpeedY * GameCanvas.deltaTime >> 10), false)) {
            this.chooseAction();
        }
        this.setFacingAnimation(animation, -1);
    }

    /**
     * Same speed table as chaseTarget, but it follows stats[2] without turning toward the player
     * or checking collisions.
     */
    private void moveInStance() {
        int animation;
        if (this.stats[2] == 0) {
            animation = 3;
            this.stepSpeedY = -this.stats[18];
            this.stepSpeedX = 0;
        }
        else if (this.stats[2] == 1) {
            animation = 3;
            this.stepSpeedY = this.stats[18];
            this.stepSpeedX = 0;
        }
        else if (this.stats[2] == 2) {
            animation = 5;
            this.stepSpeedX = -this.stats[18];
            this.stepSpeedY = 0;
        }
        else if (this.stats[2] == 3) {
            animation = 5;
            this.stepSpeedX = this.stats[18];
            this.stepSpeedY = 0;
        }
        else {
            animation = 5;
            this.stepSpeedX = this.stats[18] * ((this.facing == 0) ? (-1) : 1);
            this.stepSpeedY = 0;
        }
        this.setFacingAnimation(animation, -1);
    }

	// Picks the next behaviour mode from the unit's template chances.
	private void chooseAction() {
		if (airTime > 0) {
			setEnemyState(35);
			return;
		}
		// Template stats[0] and stats[1] are stacked percentage bands. With 30 and 40, a roll
		// under 30 picks mode 0, 30 to 69 picks mode 1, and any higher roll keeps the current mode
		// with the strike cooldown.
		Sprite template = findSpriteIn(stats[15], 3);
		int strikeCooldown = findSpriteIn(stats[16], 3).stats[4];
		int roll = GameCanvas.randomInt(0, 100);
		int approachChance = template.stats[0];
		int chaseChance = template.stats[1] + approachChance;
		if (roll < approachChance) {
			stats[12] = 0;
			delayTimer = 3000;
		} else if (roll < chaseChance) {
			stats[12] = 1;
			delayTimer = 3000;
		} else {
			delayTimer = strikeCooldown;
		}
		if (isInAttackRange()) {
			chooseStrike();
			return;
		}
		setEnemyState(1);
	}

	// Picks an attack for the current behaviour mode, or falls back to choosing a new action.
	private void chooseStrike() {
		if (airTime > 0) {
			setEnemyState(35);
			return;
		}
		if (health <= 0) {
			health = 1;
		}
		int roll = GameCanvas.randomInt(0, 100);
		Sprite template = findSpriteIn(stats[15], 3);
		delayTimer = findSpriteIn(stats[16], 3).stats[4];
		switch (stats[12]) {
			case 0: {
				// Mode 0: under stats[2] starts combo step 0, at or above stats[2]+stats[7] idles,
				// and the band between re-picks.
				int threshold = 0 + template.stats[2];
				if (roll < threshold) {
					stats[17] = 0;
					setEnemyState(5);
					return;
				}
				if (roll >= threshold + template.stats[7]) {
					setEnemyState(0);
					return;
				}
				break;
			}
			case 1: {
				int threshold = 0 + template.stats[4];
				if (roll < threshold) {
					setEnemyState(28);
					return;
				}
				int nextThreshold = threshold + template.stats[5];
				if (roll < nextThreshold) {
					setEnemyState(98);
					return;
				}
				if (roll >= nextThreshold + template.stats[7]) {
					setEnemyState(0);
					return;
				}
				break;
			}
			case 2: {
				int threshold = 0 + template.stats[6];
				if (roll < threshold) {
					setEnemyState(28);
					return;
				}
				if (roll >= threshold + template.stats[7]) {
					setEnemyState(0);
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
			if (posX - GameCanvas.player.posX > stats[7] + 5120 && posX > GameCanvas.player.posX
					|| posX + GameCanvas.camera.posX + 3072 > GameCanvas.screenWidth << 8) {
				setStance(2);
				chaseTarget();
			} else if (GameCanvas.player.posX - posX > stats[7] + 5120 && posX < GameCanvas.player.posX
					|| posX + GameCanvas.camera.posX - 3072 < 0) {
				setStance(3);
				chaseTarget();
			} else if (posY - GameCanvas.player.posY > 5888) {
				setStance(0);
				chaseTarget();
			} else if (GameCanvas.player.posY - posY > 5888) {
				setStance(1);
				chaseTarget();
			} else {
				if (posX > GameCanvas.player.posX) {
					setStance(2);
				} else {
					setStance(3);
				}
				startIdle();
			}
			if (isIdle()) {
				setEnemyState(8);
			}
		} else if (partner != null && posX < GameCanvas.player.posX && GameCanvas.player.posX - 20480 < GameCanvas.camera.posX) {
			setStance(3);
			moveInStance();
		} else if (partner != null && posX > GameCanvas.player.posX
				&& GameCanvas.player.posX + 20480 > GameCanvas.camera.posX + (GameCanvas.screenWidth << 8)) {
			setStance(2);
			moveInStance();
		} else if (partner == null && posX < GameCanvas.player.posX && GameCanvas.player.posX - 20480 < GameCanvas.camera.posX) {
			stats[12] = 0;
			delayTimer = 3000;
			chooseStrike();
		} else if (partner == null && posX > GameCanvas.player.posX
				&& GameCanvas.player.posX + 20480 > GameCanvas.camera.posX + (GameCanvas.screenWidth << 8)) {
			stats[12] = 0;
			delayTimer = 3000;
			chooseStrike();
		} else if (posX > GameCanvas.player.posX && posX - GameCanvas.player.posX < 20480
				|| posX <= GameCanvas.player.posX && GameCanvas.player.posX - posX > 30720 || posX < GameCanvas.camera.posX) {
			setStance(3);
			moveInStance();
		} else if (posX < GameCanvas.player.posX && GameCanvas.player.posX - posX < 20480
				|| posX >= GameCanvas.player.posX && posX - GameCanvas.player.posX > 30720
				|| posX > GameCanvas.camera.posX + (GameCanvas.screenWidth << 8)) {
			setStance(2);
			moveInStance();
		} else if (state == 98 && posY - GameCanvas.player.posY > 2560 || partner != null && posY - GameCanvas.player.posY > 2048) {
			setStance(0);
			moveInStance();
		} else if (state == 98 && GameCanvas.player.posY - posY > 2560 || partner != null && GameCanvas.player.posY - posY > 2048) {
			setStance(1);
			moveInStance();
		} else {
			if (posX > GameCanvas.player.posX) {
				setStance(2);
			} else {
				setStance(3);
			}
			switch (state) {
				case 28:
					setEnemyState(8);
					break;
				case 98:
					setEnemyState(99);
					break;
				default:
					break;
			}
		}
		// Only one live type-6 unit may be in state 6 at a time. The others idle and wait stats[5]
		// ticks.
		if (isIdle()) {
			for (int k = 0; k < visibleCount; k++) {
				Sprite other;
				if ((other = visibleSprites[k]).type == 6 && other != this && !other.dead && other.state == 6) {
					startIdle();
					stats[9] = stats[5];
					return;
				}
			}
			setEnemyState(6);
			playOnce = true;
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

	private void approachPlayer() {
		if (stats[9] > 0) {
			stats[9]--;
			if (stats[9] > 0) {
				return;
			}
		}
		int stanceX = -1;
		int stanceY = -1;
		// stanceX and stanceY hold stance codes: 2 or 3 on X, 0 or 1 on Y, and -1 for no
		// move.
		if (posX + stats[6] >= GameCanvas.player.posX && drawX <= rightEdge) {
			if (posX - stats[6] > GameCanvas.player.posX || drawX < 20) {
				stanceX = 2;
			}
		} else {
			stanceX = 3;
		}
		// The aim point is 8 pixels (2048) above the player, inside a 7 pixel (1792) band.
		if (posY - (GameCanvas.player.posY - 2048) >= 1792) {
			stanceY = 0;
		} else if (GameCanvas.player.posY - 2048 - posY >= 1792) {
			stanceY = 1;
		}
		if (posX < GameCanvas.player.posX) {
			setStance(3);
		} else {
			setStance(2);
		}
		// Each axis is probed one tick ahead, and a blocked axis is dropped.
		if (stanceX == 3) {
			if (!canMoveTo(posX + (stats[18] * GameCanvas.deltaTime >> 10), posY, false)) {
				stanceX = -1;
			}
		} else if (stanceX == 2 && !canMoveTo(posX - (stats[18] * GameCanvas.deltaTime >> 10), posY, false)) {
			stanceX = -1;
		}
		if (stanceY == 0) {
			if (!canMoveTo(posX, posY - (stats[18] * GameCanvas.deltaTime >> 10), false)) {
				stanceY = -1;
			}
		} else if (stanceY == 1 && !canMoveTo(posX, posY + (stats[18] * GameCanvas.deltaTime >> 10), false)) {
			stanceY = -1;
		}
		if (stanceX == -1 && stanceY == -1) {
			// Bit 0 of statusFlags marks that no axis can advance. Only then may approachPlayer start the state
			// 6 attack.
			statusFlags |= 1;
			startIdle();
		} else {
			statusFlags &= -2;
			// Steps 1 and 2 of the combo are not resumed while repositioning.
			if (stats[17] == 1 || stats[17] == 2) {
				stats[17] = -1;
				chooseAction();
				return;
			}
			// When both axes are free, one roll in three picks X.
			if (GameCanvas.randomInt(0, 2) == 1) {
				if (stanceX == -1) {
					setStance(stanceY);
				} else {
					setStance(stanceX);
				}
			} else if (stanceY != -1) {
				setStance(stanceY);
			} else {
				setStance(stanceX);
			}
			chaseTarget();
		}
		if (isIdle() && (statusFlags & 1) != 0) {
			Sprite other;
			for (int k = 0; k < visibleCount; k++) {
				if ((other = visibleSprites[k]).type == 6 && other != this && !other.dead && other.state == 6) {
					startIdle();
					stats[9] = stats[5];
					return;
				}
			}
			setEnemyState(6);
			playOnce = true;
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
		playOnce = false;
		if (clipRight > 0) {
			clipRight -= GameCanvas.deltaTime;
		}
		int startX = posX;
		int startY = posY;
		boolean startFree = true;
		if (!canMoveTo(startX, startY, false)) {
			startFree = false;
		}
		boolean animDone = sprite.isFinished();
		posX += stepSpeedX * GameCanvas.deltaTime >> 10;
		posY += stepSpeedY * GameCanvas.deltaTime >> 10;

		knockbackSpeedX = 0;
		// delayTimer stops counting down when stats[16] is 89. Once it expires, the movement states
		// 0, 1, 5 and 28 re-choose an action.
		if (delayTimer <= 0) {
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
					if ((statusFlags & 4) != 0) {
						statusFlags &= -5;
						switch (state) {
							case 32:
								playOnce = true;
								setEnemyState(0);
								chooseAction();
								break;
						}
						animDone = false;
					}
					break;
			}
		} else if (stats[16] != 89) {
			delayTimer -= GameCanvas.deltaTime;
		}
		// Slides along walls. X reverts if blocked, with a 2 pixel (512) step down when not moving
		// vertically, and then Y reverts on its own.
		if (startFree && state != 3 && state != 61 && state != 62 && GameCanvas.levelId != -1 && posX > GameCanvas.boundLeft
				&& posX < GameCanvas.boundRight && !canMoveTo(posX, posY, false)) {
			if (!canMoveTo(posX, startY, false)) {
				if (stepSpeedY == 0 && canMoveTo(startX, posY + 512, false)) {
					posY += 512;
				}
				posX = startX;
			}
			if (!canMoveTo(startX, posY, false)) {
				posY = startY;
			}
			if (posX == startX && drawY == startY && stats[12] != stats[12]) {
				stats[12] = 0;
				chooseStrike();
				delayTimer = 3000;
			}
		}
		switch (state) {
			case 0:
				// Idle stands still: a step chosen this tick after the unit went idle (state 5's
				// clampToBounds, then approachPlayer) does not carry on.
				stepSpeedX = 0;
				stepSpeedY = 0;
				if (health < 0) {
					playOnce = true;
					claimBattlezone();
					setEnemyState(4);
				}
				if (airTime > 0) {
					setEnemyState(35);
				}
				break;
			case 21:
				// State 21 falls through into state 3. A unit still in state 21 moves to state 4
				// on this tick.
				animDone = clampToBounds(animDone);
			case 3:
				int notDyingAnim;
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
						notDyingAnim = 0;
						break;
					default:
						notDyingAnim = 1;
						break;
				}
				// Any animation outside the dying list is swapped for 56, so the death sequence
				// always finishes.
				if (notDyingAnim != 0) {
					new StringBuffer().append("DYING ENEMY NOT IN VALID DYING ANIMATION!!! ").append(sprite.animId);
					knockbackSpeedX = 0;
					playOnce = true;
					playAnimation(56);
				}
				if (sprite.animId == 132 || sprite.animId == 133) {
					knockbackSpeedX = 0;
				} else if ((statusFlags & 0x20) != 0) {
					knockbackSpeedX = 0 * (facing != 1 ? 1 : -1);
				} else if (sprite.frame < 7) {
					knockbackSpeedX = clipBottom;
				}
				if (animDone || state == 21) {
					claimBattlezone();
					setEnemyState(4);
				}
				break;
			case 4:
				if (animDone && removeDelay <= 0) {
					if (0L <= 0L) {
						comboCount3 += 10;
					}
					if (comboCount3 >= 0) {
						comboCount3 = 0;
					}
					if (this == alertTarget) {
						alertTarget = null;
					}
					// A type of -1 takes the unit out of every type-6 scan.
					type = -1;
				}
				removeDelay -= GameCanvas.deltaTime;
				break;
			case 35:
				if (airTime <= 0) {
					playOnce = true;
					if (health > 0) {
						setEnemyState(38);
						delayTimer = 100;
					} else {
						playAnimation(102);
						setEnemyState(3);
					}
				}
				break;
			case 1:
				clampToBounds(false);
				if (!isInAttackRange()) {
					int facingStance = facing;
					// A 5 pixel (1280) dead zone keeps the facing from flipping every tick.
					// travelStance sets the travel direction apart from the facing.
					if (posX < GameCanvas.player.posX - 1280) {
						facingStance = 3;
					} else if (posX > GameCanvas.player.posX + 1280) {
						facingStance = 2;
					}
					int travelStance;
					switch (stats[12]) {
						case 0:
							travelStance = facingStance;
							break;
						case 1:
							travelStance = posX > GameCanvas.player.posX && posX - GameCanvas.player.posX < 20480
									|| posX <= GameCanvas.player.posX && GameCanvas.player.posX - posX > 30720
									|| posX < GameCanvas.camera.posX ? 3 : 2;
							break;
						case 2:
							if (posX < GameCanvas.player.posX) {
								travelStance = GameCanvas.player.posX - 23040 - GameCanvas.camera.posX >= 0 && GameCanvas.player.posX - posX <= 150 << 8 ? 2 : 3;
							} else {
								travelStance = GameCanvas.player.posX + 23040 - GameCanvas.camera.posX <= GameCanvas.screenWidth << 8 && posX - GameCanvas.player.posX <= 150 << 8 ? 3 : 2;
							}
							break;
						default:
							facingStance = 0;
							travelStance = 0;
							break;
					}
					setStance(facingStance);
					setFacingAnimation(5, -1);
					if (travelStance == 2) {
						stepSpeedX = -stats[18];
					} else {
						stepSpeedX = stats[18];
					}
					if (posY - GameCanvas.player.posY >= 1792) {
						stepSpeedY = -stats[18];
					} else if (GameCanvas.player.posY - posY >= 1792) {
						stepSpeedY = stats[18];
					} else {
						stepSpeedY = 0;
					}
				} else {
					chooseStrike();
				}
				break;
			case 6:
				// Gives up the attack beyond 60 pixels (15360) or when the cooldown runs out.
				if (approxDistance(posX, posY, GameCanvas.player.posX, GameCanvas.player.posY) > 15360 || delayTimer <= 0 || sprite.animId == 1 || sprite.animId == 2) {
					delayTimer = 0;
					setEnemyState(0);
				}
				boolean finished = clampToBounds(animDone);
				if (0 != sprite.frame) {
					int[] attackBox = computeHitBox(posX >> 8, posY >> 8, 2);
					int[] playerBox = GameCanvas.player.computeHitBox(GameCanvas.player.posX >> 8, GameCanvas.player.posY >> 8, 0);
					if (rectsOverlap(attackBox, playerBox) && isNearPlayerY()) {
						// The third combo step deals double damage and passes true.
						applyHit(stats[4] * (stats[17] == 2 ? 2 : 1), 20 * (facing == 1 ? 1 : -1), stats[17] == 2);
					}
				}
				// Advances the combo 0, then 1, then 2, then ends it. Each step then waits
				// stats[5] ticks.
				if (finished) {
					switch (stats[17]) {
						case 0:
							stats[17] = 1;
							setEnemyState(5);
							break;
						case 1:
							stats[17] = 2;
							setEnemyState(5);
							break;
						case 2:
							stats[17] = -1;
							setEnemyState(0);
							chooseAction();
							break;
					}
					startIdle();
					stats[9] = stats[5];
				}
				break;
			case 9:
				int[] bodyBox = computeHitBox(posX >> 8, posY >> 8, 0);
				for (int k = 0; k < visibleCount; ++k) {
					Sprite enemy;
					// Only other live, visible type-6 units outside states 2, 3, 4, 9 and 10, and
					// within 23 pixels vertically, take the 10 damage.
					if ((enemy = visibleSprites[k]).type == 6 && enemy != this && !enemy.dead && !enemy.hidden && (enemy.state != 9 && enemy.state != 3 && enemy.state != 4 && enemy.state != 2 && enemy.state != 10)) {
						int distanceY;
						if ((distanceY = posY - enemy.posY) < 0) {
							distanceY = -distanceY;
						}
						if (distanceY < 5888) {
							int[] enemyHitBox = enemy.computeHitBox(enemy.posX >> 8, enemy.posY >> 8, 0);
							if (rectsOverlap(bodyBox, enemyHitBox)) {
								enemy.applyDamage(10, 54, 0);
							}
						}
					}
				}
				stateTime += GameCanvas.deltaTime;
				// 6000 units of frameTime caps the state even if the animation never ends.
				if (animDone || stateTime > 6000) {
					stateTime = 0;
					setEnemyState(10);
				} else if (sprite.frame < 7) {
					knockbackSpeedX = 0 * (facing == 1 ? -1 : 1);
				}

				break;
			case 10:
				if (animDone) {
					chooseAction();
					startIdle();
				} else if (sprite.frame >= 5 && sprite.frame <= 7) {
					knockbackSpeedX = 175 * (facing == 1 ? 1 : -1);
				}
				break;
			case 2:
				finished = clampToBounds(animDone);
				stateTime += GameCanvas.deltaTime;
				if (finished || stateTime > 6000) {
					stateTime = 0;
					if (airTime > 0) {
						setEnemyState(35);
					} else {
						setEnemyState(0);
						delayTimer = 100;
					}
				} else {
					if (isIdle()) {
						chooseAction();
					}
					knockbackSpeedX = hitKnockback;
				}
				break;
			case 8:
				if (0 != sprite.frame && sprite.frame >= 2 &&
						lastSpawnFrame < sprite.frame && sprite.frame % 2 == 0) {
					lastSpawnFrame = sprite.frame;
					spawnProjectile(120, 0);
				}
				if (animDone) {
					startIdle();
					chooseAction();
					stats[9] = stats[5];
				}

				break;
			case 5:
				clampToBounds(false);
				approachPlayer();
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
				knockbackSpeedX = hitKnockback;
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
				if (posX < GameCanvas.player.posX) {
					// Within 40 pixels (10240) the unit jumps. Beyond that it runs at twice
					// stats[18].
					if (GameCanvas.player.posX - posX < 10240) {
						new StringBuffer().append("Jump Kicking! ").append(GameCanvas.player.posX - posX >> 8);
						resetTimers();
						setEnemyState(100);
					} else {
						new StringBuffer().append("run to Kicking!").append(GameCanvas.player.posX - posX >> 8);
						stepSpeedX = stats[18] * 200 / 100;
					}
				} else if (posX - GameCanvas.player.posX < 10240) {
					resetTimers();
					setEnemyState(100);
				} else {
					stepSpeedX = -(stats[18] * 200 / 100);
				}
				break;
			case 100:
				if (0 != sprite.frame && rectsOverlap(computeHitBox(posX >> 8, posY >> 8, 2)
						, GameCanvas.player.computeHitBox(GameCanvas.player.posX >> 8, GameCanvas.player.posY >> 8, 0)) && isNearPlayerY()) {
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
							stepSpeedX = stats[18] * 200 / 100;
							if (posX > GameCanvas.camera.posX + hurtLimit) {
								setEnemyState(74);
							}
						} else {
							stepSpeedX = -(stats[18] * 200 / 100);
							if (posX < GameCanvas.camera.posX + (GameCanvas.screenWidth << 8) - hurtLimit) {
								setEnemyState(74);
							}
						}
						break;
				}
				break;
			case 74:
				if (facing == 1) {
					stepSpeedX = stats[18];
				} else {
					stepSpeedX = -stats[18];
				}
				if (animDone) {
					switch (clipLeft) {
						case 2:
							setEnemyState(0);
							delayTimer = 0;
							break;
					}
				}
				break;
			case 38:
				if (animDone) {
					playOnce = true;
					setEnemyState(0);
				}
				break;

			case 36:
				stateTime += GameCanvas.deltaTime;
				if (animDone || stateTime > 6000) {
					stateTime = 0;
					setEnemyState(10);
				} else
					knockbackSpeedX = hitKnockback;
				break;

			case 61:
				stepSpeedX = 0 * (facing == 1 ? 1 : -1);
				if (animDone) {
					setEnemyState(0);
				}
				break;
			case 62:
				stepSpeedY = 0;
				if (animDone) {
					setEnemyState(0);
				}
				break;

			case 131:
				posY = parent2.bounds[1];
				if (animDone) {
					setEnemyState(133);
				}
				break;
			case 132:
				// Carried height drains by the parent's airTime split over the animation frames.
				// It is held at 1 until the animation ends, then the unit lands 10 pixels (2560)
				// below the grandparent.
				airTime -= parent2.airTime / sprite.getFrameCount();
				if (airTime <= 0) {
					airTime = 1;
				}
				if (animDone) {
					airTime = 0;
					posY = 2560 + parent2.parent2.posY;
					parent2 = null;
					setEnemyState(0);
					size = 10;
				}
				break;
			case 133:
				// Drops 2 pixels a tick, not scaled by frameTime.
				posY += 512;
				size = 11;
				if (posY >= parent2.bounds[3]) {
					setEnemyState(132);
				}
				break;
		}
		int prevX = posX;
		int prevY = posY;
		// knockbackSpeedX is in pixels per 1024 of frameTime. The step reverts on both axes when the
		// target spot is blocked.
		posX += (knockbackSpeedX << 8) * GameCanvas.deltaTime >> 10;
		posY += 0 * GameCanvas.deltaTime >> 10;
		if (!canMoveTo(posX, posY, true)) {
			posX = prevX;
			posY = prevY;
		}
		// Gravity: integrate height while not carried by another unit.
		if (parent2 == null) {
			airTime += (verticalSpeed << 4) * GameCanvas.deltaTime >> 10;
			if (airTime > 0) {
				verticalSpeed -= (stepLarge << 4) * GameCanvas.deltaTime >> 10;
			} else {
				verticalSpeed = 0;
				airTime = 0;
			}
		}
	}
    
    /**
     * Only type 6 enters the attack state. Other types just get their timers cleared. playOnce is
     * cleared before the animation starts, so playAnimation sets it to loop.
     */
    private void startAttack(final int attackState, final int cooldownTime) {
        this.resetTimers();
        if (this.type != 6) {
            return;
        }
        this.playOnce = false;
        this.resetTimers();
        this.playAnimation(154);
        this.statusFlags |= 0x4;
        this.delayTimer = cooldownTime;
        this.setEnemyState(32);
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
                if (((this.posX - GameCanvas.player.posX < 0) ? (-(this.posX - GameCanvas.player.posX)) : (this.posX - GameCanvas.player.posX)) < 15360 && ((this.posX - GameCanvas.player.posX < 0) ? (-(this.posX - GameCanvas.player.posX)) : (this.posX - GameCanvas.player.posX)) > 0) {
                    return true;
                }
                break;
            }
            case 1: {
                if (((this.posX - GameCanvas.player.posX < 0) ? (-(this.posX - GameCanvas.player.posX)) : (this.posX - GameCanvas.player.posX)) < 30720 && ((this.posX - GameCanvas.player.posX < 0) ? (-(this.posX - GameCanvas.player.posX)) : (this.posX - GameCanvas.player.posX)) > 12800) {
                    return true;
                }
                break;
            }
            case 2: {
                if (((this.posX - GameCanvas.player.posX < 0) ? (-(this.posX - GameCanvas.player.posX)) : (this.posX - GameCanvas.player.posX)) < 150 << 8 && ((this.posX - GameCanvas.player.posX < 0) ? (-(this.posX - GameCanvas.player.posX)) : (this.posX - GameCanvas.player.posX)) > 23040) {
                    return true;
                }
                break;
            }
        }
        return false;
    }
    
    /**
     * Sets statusFlags bit 0x8 on this sprite. The group event fires only when no other sprite without
     * bit 0x8 shares the group id: stats[14] for type 6, stats[9] for type 8.
     */
    private void claimBattlezone() {
        int lastOfGroup = 1;
        for (Sprite other = Sprite.activeList[0]; other != null; other = other.next) {
            if ((other.type == 6 || other.type == 8) && (other.statusFlags & 0x8) == 0x0 && other != this) {
                if (this.type == 6) {
                    if ((other.type == 6 && other.stats[14] == this.stats[14]) || (other.type == 8 && other.stats[9] == this.stats[14])) {
                        lastOfGroup = 0;
                    }
                }
            }
        }
        if (this.type == 6) {
            // Both -1 and 65535 mean no battlezone here.
            if (this.stats[13] != 65535 && GameCanvas.levelId != -1) {
                if (this.stats[13] != GameCanvas.levelId && this.stats[13] != -1) {
                    new StringBuffer().append("Battlezone ").append(GameCanvas.levelId).append("  is not the same as enemy battlezone ").append(this.stats[13]);
                }
                new StringBuffer().append("Disabling battlezone ").append(this.stats[13]);
                if (GameCanvas.battleZone != null) {
                    // stats[4] counts the enemies still holding the zone. While it stays above
                    // zero the method returns here, leaving bit 0x8 clear and the group event
                    // unfired.
                    GameCanvas.battleZone.stats[4]--;
                    if (GameCanvas.battleZone.stats[4] != 0) {
                        return;
                    }
                    else {
                        // The zone's own event fires before it is unlinked, with the same -1/65535
                        // test for "none".
                        if (GameCanvas.battleZone.stats[0] != -1 && GameCanvas.battleZone.stats[0] != 65535) {
                            GameCanvas.queueEvent(100, GameCanvas.battleZone.stats[1], GameCanvas.battleZone.stats[0], -1, -1);
                        }
                        GameCanvas.battleZone.unlink();
                        GameCanvas.zoneCleared = true;
                    }
                }
                // Cleared even when GameCanvas.battleZone was already null.
                GameCanvas.levelId = -1;
                GameCanvas.battleZone = null;
            }
            if (lastOfGroup != 0 && this.stats[14] != -1 && this.stats[14] != 65535) {
                GameCanvas.queueEvent(100, this.stats[19], this.stats[14], -1, -1);
            }
        }
        this.statusFlags |= 0x8;
    }

    /**
     * The right-facing variant of each animation is the next id, hence +1 when facing is 1. With
     * playOnce set the animation plays once (count 1); otherwise it loops.
     */
    private void playAnimation(final int animation) {
        if (this.playOnce) {
            this.sprite.setAnimation(animation + ((this.facing == 1) ? 1 : 0), 1);
        }
        else {
            this.sprite.setAnimation(animation + ((this.facing == 1) ? 1 : 0), -1);
        }
        // Animation 50 always restarts from frame 0, even if it was already playing.
        if (animation == 50) {
            this.sprite.setFrame(0);
        }
        // Switching to one of these animations keeps stepSpeedX and stepSpeedY. Any other
        // animation zeroes them.
        switch (this.sprite.animId) {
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
                this.stepSpeedY = 0;
                this.stepSpeedX = 0;
                break;
            }
        }
    }
    
    /**
     * Adds facing as it is, unlike playAnimation, so this relies on facing being 0 or 1.
     */
    private void setFacingAnimation(final int animation, final int loops) {
        this.sprite.setAnimation(animation + this.facing, loops);
    }
    
    private boolean clampToBounds(boolean done) {
        boolean outside = false;
        // A sprite may stray up to 7680 units (30 px) past either battlezone edge before being
        // held at that margin.
        if (GameCanvas.levelId != -1 && (this.posX < GameCanvas.boundLeft || this.posX > GameCanvas.boundRight)) {
            outside = true;
            if (this.posX > GameCanvas.boundRight + 7680) {
                this.posX = GameCanvas.boundRight + 7680;
            }
            else if (this.posX < GameCanvas.boundLeft - 7680) {
                this.posX = GameCanvas.boundLeft - 7680;
            }
        }
        // Once outside, it is forced to the close band (stats[12] = 0) and picks a new strike with
        // delayTimer = 3000. It then returns true; otherwise done passes through unchanged.
        if (outside) {
            this.stats[12] = 0;
            this.chooseStrike();
            this.delayTimer = 3000;
            done = true;
        }
        return done;
    }
    
    /**
     * Each case runs before state is stored, so the old state is still visible inside it. playOnce is
     * set before playAnimation wherever the animation must play once instead of looping.
     */
    private void setEnemyState(final int newState) {
        switch (newState) {
            case 28: {
                this.delayTimer = 5000;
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
                this.playOnce = true;
                this.playAnimation(25);
                break;
            }
            case 4: {
                this.playOnce = true;
                // A sprite already in animation 132, 133, 140 or 141 keeps it instead of switching
                // to 68.
                if (this.sprite.animId != 132 && this.sprite.animId != 133 && this.sprite.animId != 140 && this.sprite.animId != 141) {
                    this.playAnimation(68);
                }
                this.removeDelay = 1500;
                break;
            }
            case 5: {
                this.setFacingAnimation(5, -1);
                break;
            }
            case 6: {
                this.delayTimer = 4000;
                break;
            }
            case 126: {
                this.playOnce = true;
                break;
            }
            case 71: {
                this.playOnce = true;
                this.playAnimation(66);
                break;
            }
            case 73: {
                this.playAnimation(114);
                break;
            }
            case 98: {
                this.setFacingAnimation(5, -1);
                break;
            }
            case 9: {
                this.playOnce = true;
                this.playAnimation(100);
                break;
            }
            case 133: {
                this.setFacingAnimation(5, -1);
                break;
            }
            case 132: {
                this.setFacingAnimation(171, 1);
                this.playOnce = true;
                break;
            }
            case 38: {
                this.playOnce = true;
                this.playAnimation(98);
                break;
            }
            case 35: {
                this.playOnce = true;
                this.playAnimation(71);
                break;
            }
            case 99: {
                this.playAnimation(114);
                break;
            }
            case 61:
            case 62: {
                this.playOnce = true;
                this.setFacingAnimation(93, 1);
                break;
            }
            case 10: {
                this.playOnce = true;
                this.playAnimation(160);
                break;
            }
            case 36: {
                this.playOnce = true;
                this.playAnimation(83);
                break;
            }
            case 74: {
                this.playOnce = true;
                this.playAnimation(116);
                break;
            }
            case 131: {
                // parent2 must be set before entering state 131.
                this.airTime = this.parent2.airTime;
                this.setFacingAnimation(180, 1);
                this.playOnce = true;
                break;
            }
            case 8: {
                this.resetTimers();
                this.playOnce = true;
                this.lastSpawnFrame = 0;
                this.playAnimation(246);
                break;
            }
            case 100: {
                this.playOnce = true;
                this.playAnimation(14);
                break;
            }
        }
        this.state = newState;
    }
    
    private void startIdle() {
        // stats[1] == 1 selects the alternate idle pair 242/243. isIdle accepts both idle
        // pairs and 118 to 121.
        if (this.stats[1] == 1) {
            this.playAnimation(242);
        }
        else {
            this.playAnimation(1);
        }
    }
    
    private boolean isIdle() {
        if (this.sprite.animId != 1 && this.sprite.animId != 2 && this.sprite.animId != 242 && this.sprite.animId != 243 && this.sprite.animId != 118 && this.sprite.animId != 119 && this.sprite.animId != 120 && this.sprite.animId != 121) {
            return false;
        }
        return true;
    }
    
    private void resetTimers() {
        this.alignment = (this.clipBottom = 0);
        this.knockbackSpeedX = 0;
        this.stepSpeedY = 0;
        this.stepSpeedX = 0;
    }
    
    private boolean isNearPlayerY() {
        // This compares vertical distance: the test passes within 5888 units (23 px).
        return ((this.posY - GameCanvas.player.posY < 0) ? (-(this.posY - GameCanvas.player.posY)) : (this.posY - GameCanvas.player.posY)) < 5888;
    }
    
    /**
     * Contact damage against the player. It runs only while this sprite's screen x is within
     * 0..screenWidth and the player is not in state 105.
     */
    private boolean tryAttackPlayer() {
        if (GameCanvas.player.state == 105) {
            return false;
        }
        boolean hit = false;
        if (this.drawX >= 0 && this.drawX <= GameCanvas.screenWidth) {
            final int[] playerBox = GameCanvas.player.computeHitBox(GameCanvas.player.posX >> 8, GameCanvas.player.posY >> 8, 0);
            // The vertical limit of 6144 units (24 px) is waived in player states 101 and 131. The
            // player's box 0 is tested against this sprite's box 2.
            if ((GameCanvas.player.state == 101 || GameCanvas.player.state == 131 || ((this.posY - GameCanvas.player.posY < 0) ? (-(this.posY - GameCanvas.player.posY)) : (this.posY - GameCanvas.player.posY)) <= 6144) && rectsOverlap(playerBox, this.computeHitBox(this.posX >> 8, this.posY >> 8, 2))) {
                hit = true;
                if (this.state == 13) {
                    this.applyHit(25, 0, 0, true, true);
                }
                else {
                    // aggroed latches only when the player is in state 101 or 131 and blinkTimer is
                    // zero or less.
                    if ((GameCanvas.player.state == 101 || GameCanvas.player.state == 131) && Sprite.blinkTimer <= 0) {
                        Sprite.aggroed = true;
                    }
                    this.hitPlayer(15);
                }
            }
        }
        return hit;
    }
    
    public final void dropCarried() {
        this.releaseCarried(false);
    }

    /**
     * When shortenLife is true, the released partner also gets actionTimer 9999.
     */
    private void releaseCarried(final boolean shortenLife) {
        if (this.partner != null) {
            this.partner.setActionState(10);
            this.partner.sprite.setAnimation(this.partner.stats[0], 1);
            this.partner.attachedTo = null;
            if (shortenLife) {
                this.partner.actionTimer = 9999;
            }
            this.partner = null;
        }
    }
    
    /**
     * Damage lands only in state 0. Health of 1000 or more ignores every amount except exactly
     * 2011.
     */
    private void damageBreakable(final int amount) {
        if (this.state != 0) {
            return;
        }
        if (this.health < 1000 || 2011 == amount) {
            this.health -= amount;
        }
        if (this.health <= 0) {
            this.setActionState(2);
            // Death and hurt animations are at stats[0] + 2 and stats[0] + 1.
            this.sprite.setAnimation(this.stats[0] + 2, 1);
            GameCanvas.playSound(0, 31, false);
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
                    int aliveCount = 0;
                    for (Sprite other = Sprite.activeList[0]; other != null; other = other.next) {
                        if (other.type == 6 && !other.dead && !other.hidden && other.health > 0) {
                            ++aliveCount;
                        }
                    }
                    if (aliveCount >= this.stats[1]) {
                        return;
                    }
                }
                // delayTimer counts down by frame time. Spawning resumes only once it reaches zero
                // or below.
                if (this.delayTimer > 0) {
                    new StringBuffer().append("moveTimer ").append(this.delayTimer);
                    this.delayTimer -= GameCanvas.deltaTime;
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
                    this.delayTimer = GameCanvas.randomInt(0, this.stats[8]);
                    break;
                }
                break;
            }
            case 2: {
                final int[] initStats = new int[19];
                initStats[0] = 6;
                initStats[1] = GameCanvas.nextSerial++;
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
                for (entrance = GameCanvas.randomInt(0, 5); (this.stats[6] & 1 << entrance) == 0; entrance = GameCanvas.randomInt(0, 4)) {}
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
                                initStats[2] = (GameCanvas.camera.posX >> 8) - 20;
                                break;
                            }
                            case 2: {
                                newFacing = 0;
                                initStats[2] = (GameCanvas.camera.posX >> 8) + GameCanvas.screenWidth + 20;
                                break;
                            }
                            case 3: {
                                if (GameCanvas.randomInt(0, 2) == 0) {
                                    newFacing = 1;
                                    initStats[2] = (GameCanvas.camera.posX >> 8) - 20;
                                }
                                else {
                                    newFacing = 0;
                                    initStats[2] = (GameCanvas.camera.posX >> 8) + GameCanvas.screenWidth + 20;
                                }
                                break;
                            }
                        }
                        // Side entrants get a y from stats[11] + 10 up to stats[10].
                        initStats[3] = GameCanvas.randomInt(this.stats[11] + 10, this.stats[10] + 1);
                        new StringBuffer().append("Side enemy!  ").append(initStats[2]).append(" , ").append(initStats[3]);
                        break;
                    }
                    case 2: {
                        initStats[3] = this.stats[10];
                        initStats[2] = GameCanvas.randomInt(GameCanvas.camera.posX >> 8, (GameCanvas.camera.posX >> 8) + GameCanvas.screenWidth);
                        if (this.posX < GameCanvas.player.posX) {
                            newFacing = 1;
                        }
                        else {
                            newFacing = 0;
                        }
                        new StringBuffer().append("Jumping enemy!  ").append(initStats[2]).append(" , ").append(initStats[3]);
                        break;
                    }
                    case 3: {
                        initStats[3] = GameCanvas.randomInt(this.stats[11], this.stats[10] + 1);
                        initStats[2] = GameCanvas.randomInt(GameCanvas.camera.posX >> 8, (GameCanvas.camera.posX >> 8) + GameCanvas.screenWidth);
                        new StringBuffer().append("Falling enemy!  ").append(initStats[2]).append(" , ").append(initStats[3]);
                        if (this.posX < GameCanvas.player.posX) {
                            newFacing = 1;
                            break;
                        }
                        newFacing = 0;
                        break;
                    }
                }
                initStats[6] = 1;
                final Sprite enemy = createFromData(initStats);
                enemy.facing = newFacing;
                enemy.initSprite();
                new StringBuffer().append("Enemy added at : ").append(enemy.posX >> 8).append(" , ").append(enemy.posY >> 8);
                switch (entrance) {
                    case 0: {
                        enemy.setEnemyState(73);
                        enemy.clipLeft = 2;
                        break;
                    }
                    case 1: {
                        enemy.setEnemyState(61);
                        break;
                    }
                    case 2: {
                        enemy.setEnemyState(62);
                        break;
                    }
                    case 3: {
                        // Falling entrants start one screen height up, held in airTime.
                        enemy.airTime = GameCanvas.screenHeight << 8;
                        enemy.setEnemyState(35);
                        break;
                    }
                }
                // stats[12] is the total still to spawn. At zero, bit 0x8 is set and state 0 stops
                // the spawner.
                --this.stats[12];
                new StringBuffer().append("Only : ").append(this.stats[12]).append(" enemies left");
                this.setActionState(1);
                if (this.stats[12] <= 0) {
                    this.statusFlags |= 0x8;
                    this.state = 0;
                    break;
                }
                break;
            }
        }
    }
    
    private boolean tryHitPlayer() {
        final int[] box = this.computeHitBox(this.posX >> 8, this.posY >> 8, 0);
        // A hit box with no area never hits. The vertical gap must be at most 6400 units (25 px).
        // The damage dealt is stats[1].
        if (hasArea(box) && ((GameCanvas.player.posY - this.posY < 0) ? (-(GameCanvas.player.posY - this.posY)) : (GameCanvas.player.posY - this.posY)) <= 6400 && rectsOverlap(GameCanvas.player.computeHitBox(GameCanvas.player.posX >> 8, GameCanvas.player.posY >> 8, 0), box)) {
            this.hitPlayer(this.stats[1]);
            return true;
        }
        return false;
    }
    
    private Sprite spawnProjectile(final int speed, final int action) {
        int launchHeight = 0;
        // Speed 120 (15360 / 128), negated when facing left.
        final int launchSpeed = 15360 / 128;
        final Sprite minion = new Sprite();
        minion.anchor = this;
        // This evaluates to -3.
        minion.type = (0xFD & 0xFF) - 256;
        minion.facing = this.facing;
        minion.stats = new int[5];
        minion.stats[0] = 0;
        minion.state = 0;
        minion.stats[1] = Sprite.shotTable[minion.stats[0]][3];
        minion.stats[2] = launchSpeed * ((this.facing == 1) ? 1 : -1);
        minion.verticalSpeed = 0;
        minion.stats[4] = 0;
        minion.initSprite();
        // Launch point depends on the shooter's type; stats[3] keeps the shooter's own height.
        if (this.type == 5) {
            minion.posX = this.posX + 10240 * ((this.facing == 1) ? 1 : -1);
            minion.stats[3] = this.posY;
            minion.posY = this.posY;
        }
        else if (this.type == 6) {
            minion.posX = this.posX + 8704 * ((this.facing == 1) ? 1 : -1);
            minion.stats[3] = this.posY;
            minion.posY = this.posY + 10240 / 4;
        }
        else if (this.type == 12) {
            minion.posX = this.posX + 8704 * ((this.facing == 1) ? 1 : -1);
            minion.stats[3] = this.posY;
            minion.posY = this.posY - 9216 / 4;
        }
        else if (this.type == 57) {
            minion.posX = this.posX + 10240 * ((this.facing == 1) ? 1 : -1);
            minion.stats[3] = this.posY;
            minion.posY = this.posY + 51200 / 10;
        }
        // Types 6 and 12 launch at a fixed 9728 (38 px). Others reset nextId to -1 and add their
        // own airTime to 44 px, or to 54 px unless the player is in state 101 or 131.
        if (this.type == 6 || this.type == 12) {
            launchHeight = 9728;
        }
        else {
            Sprite.nextId = -1;
            if (GameCanvas.player.state == 101 || GameCanvas.player.state == 131) {
                launchHeight = 11264 + this.airTime;
            }
            else {
                launchHeight = 13824 + this.airTime;
            }
        }
        minion.airTime = launchHeight;
        minion.size = this.size;
        minion.updateScreenPos();
        insertIntoLayer(minion, 0);
        return minion;
    }
    
    private void startRetreat() {
        this.state = 12;
        this.sprite.setAnimation(148, 1);
    }
    
    private void explode() {
        GameCanvas.playSound(0, 21, false);
        if (GameCanvas.player.state == 14 || GameCanvas.player.state == 19) {
            GameCanvas.player.partner.attachedTo = null;
            this.applyHit(15, 0, 0, true, true);
            return;
        }
        // Applies within 35 px (approximate distance) and only while the player is on the ground.
        // The sign points from this sprite toward the player's side. applyHit takes the
        // knock-back in px/s (a lethal hit keeps it) and fastSpeed is fixed point, so it is shifted.
        if (approxDistance(this.posX, this.posY, GameCanvas.player.posX, GameCanvas.player.posY) >> 8 < 35 && GameCanvas.player.airTime <= 0) {
            this.applyHit(15, (GameConstants.fastSpeed >> 8) * ((this.posX < GameCanvas.player.posX) ? 1 : -1), 0, true, true);
        }
        // The object is spawned at this sprite's position unless the carry branch above returned
        // early.
        spawnEffect(0, this.posX, this.posY);
    }
    
    private void loadStats(final int[] data) {
        this.animId = 14;
        this.animIndex2 = 0;
        this.size = 10;
        this.dead = true;
        this.hidden = true;
        this.maxHealth = (this.health = 10);
        this.facing = 0;
        // stats holds 8 slots, so an input longer than 8 throws. stats[7] is always 3 afterwards.
        // objectSheetUsed and objectSheetPalettes start as null and must be allocated before this runs.
        this.stats = new int[8];
        for (int i = 0; i < data.length; ++i) {
            this.stats[i] = data[i];
        }
        this.stats[7] = 3;
        Sprite.objectSheetUsed[14] = true;
        Sprite.objectSheetPalettes[14] = 1;
    }
    
    private void handleEvent(final int event) {
        // Event 5 builds the animation on first use and adds one to the current battlezone's
        // actionTimer.
        if (event == 5) {
            if (this.sprite == null) {
                this.initAnimation();
            }
            if (GameCanvas.battleZone != null) {
                ++GameCanvas.battleZone.actionTimer;
            }
            this.state = -1;
            this.changeState(3);
        }
        if (event == 1) {
            // A hidden or dead sprite reappears only when the current battlezone's serial matches
            // stats[5].
            if (this.hidden || this.dead) {
                if (GameCanvas.battleZone != null && this.stats[5] == GameCanvas.battleZone.serial) {
                    this.hidden = false;
                    this.dead = false;
                }
            }
            else {
                this.updateShooter(event);
                GameCanvas.showMessage(this, GameCanvas.getString(113), 10);
            }
        }
        if (event == 2 && this.sprite != null && !this.dead) {
            this.sprite.update(GameCanvas.deltaTime);
            this.sprite.x = this.drawX;
            // airTime lifts the drawn image above the ground position.
            this.sprite.y = this.drawY - (this.airTime >> 8);
            this.sprite.draw();
            this.updateShooter(event);
            if (!this.hidden && this.state != 1 && this.state != 10 && this.state != 2) {
                // Off-screen marker at the screen edge nearest to this sprite.
                if (this.drawX < 0) {
                    final int markerFrames = GameCanvas.fonts[10].getFrameCount(18);
                    // The marker cycles with the global frame counter. It is drawn 16 px in from
                    // the screen edge and 32 px above drawY.
                    GameCanvas.fonts[10].drawFrame(GameCanvas.graphics, 18, GameCanvas.frameCount % markerFrames, 16, this.drawY - 32, 0, 0, 0);
                }
                else if (this.drawX > GameCanvas.screenWidth) {
                    final int markerFrames = GameCanvas.fonts[10].getFrameCount(14);
                    GameCanvas.fonts[10].drawFrame(GameCanvas.graphics, 14, GameCanvas.frameCount % markerFrames, GameCanvas.screenWidth - 16, this.drawY - 32, 0, 0, 0);
                }
            }
        }
    }

    // event 0: enter state, 1: update, 3: leave state
    private void updateShooter(int event) {
        switch (state) {
            case 0:
                {
                    if (event == 0) {
                        faceTowards(GameCanvas.player);
                        setFacingAnimation(2, -1);
                        actionTimer = 0;
                    }
                    if (event == 1) {
                        actionTimer += GameCanvas.deltaTime;
                        if (actionTimer >= 500) {
                            changeState(4);
                        }
                    }
                    return;
                }
            case 1:
                {
                    if (event == 0) {
                        faceTowards(GameCanvas.player);
                        setFacingAnimation(idleAnimations[0], 1);
                    }
                    if (event == 1 && (sprite.isFinished() || sprite.loopCount < 0)) {
                        int index = GameCanvas.randomInt(0, idleAnimations.length);
                        faceTowards(GameCanvas.player);
                        setFacingAnimation(idleAnimations[index], 1);
                    }
                    return;
                }
            case 2:
                {
                    if (event == 0) {
                        faceTowards(GameCanvas.player);
                    }
                    if (event == 1 && sprite.isFinished()) {
                        changeState(1);
                    }
                    return;
                }
            case 3:
                {
                    if (event == 0) {
                        faceTowards(GameCanvas.player);
                        setFacingAnimation(18, 1);
                    }
                    if (event == 1 && sprite.isFinished()) {
                        // reappear at the level edge farther away from the current position
                        posX = posX - GameCanvas.levelLeft > GameCanvas.levelRight - rightMargin - posX ? GameCanvas.levelLeft + leftMargin : GameCanvas.levelRight - rightMargin;
                        posY = GameCanvas.player.posY;
                        updateScreenPos();
                        changeState(4);
                    }
                    return;
                }
            case 4:
                {
                    if (event == 0) {
                        faceTowards(GameCanvas.player);
                        setFacingAnimation(4, -1);
                    }
                    if (event == 1) {
                        // Being inside attackRangeX of the player, or more than 1280 past either
                        // margin edge, sends the shooter off to reappear at the far level edge.
                        if (posX >= GameCanvas.player.posX - attackRangeX && posX <= GameCanvas.player.posX + attackRangeX || posX <= GameCanvas.levelLeft + leftMargin - 1280
                                || posX >= GameCanvas.levelRight - rightMargin + 1280) {
                            changeState(3);
                            break;
                        }
                        // Fires only inside a vertical band from the player's Y to 5120 below it,
                        // and only within 35 of the screen edges. With ammo left it shoots;
                        // otherwise it moves to state 11.
                        if (posY >= GameCanvas.player.posY && posY <= GameCanvas.player.posY + 5120) {
                            if (drawX > -35 && drawX < GameCanvas.screenWidth + 35) {
                                if (stats[7] > 0) {
                                    changeState(5);
                                    break;
                                }
                                changeState(11);
                                break;
                            }
                        } else {
                            // Outside the band it closes in 2560 per update, so it can overshoot
                            // by up to that step.
                            int distanceY = GameCanvas.player.posY - posY;
                            posY += distanceY > 0 ? 2560 : -2560;
                        }
                    }
                    return;
                }
            case 5:
                {
                    if (event == 0) {
                        faceTowards(GameCanvas.player);
                        setFacingAnimation(0, 1);
                        actionTimer = 0;
                    }
                    if (event == 1) {
                        // This timer counts updates, not milliseconds. The shot leaves on the 7th
                        // update and uses up one unit of stats[7].
                        actionTimer++;
                        if (actionTimer == 7) {
                            spawnProjectile(120, 0);
                            stats[7]--;
                        }
                        if (sprite.isFinished()) {
                            changeState(4);
                        }
                    }
                    return;
                }
            case 6:
                {
                    if (event == 0) {
                        faceTowards(GameCanvas.player);
                        actionTimer = 0;
                    }
                    // Leaving state 6 releases the shared effect, so a shooter that exits early
                    // does not keep it.
                    if (event == 3) {
                        stopEffect();
                    }
                    if (event == 1) {
                        playEffect(5, -1, this);
                        actionTimer += GameCanvas.deltaTime;
                        if (actionTimer >= 6000) {
                            changeState(4);
                        }
                    }
                    return;
                }
            case 7:
                {
                    if (event == 0) {
                        faceTowards(GameCanvas.player);
                        setFacingAnimation(24, 1);
                        actionTimer = 0;
                    }
                    if (event == 1) {
                        posX += facing == 1 ? -256 : 256;
                        if (sprite.isFinished()) {
                            changeState(0);
                        }
                    }
                    return;
                }
            case 8:
                {
                    if (event == 0) {
                        faceTowards(GameCanvas.player);
                        setFacingAnimation(20, 1);
                        actionTimer = 0;
                    }
                    if (event == 1) {
                        if (sprite.isFinished()) {
                            changeState(9);
                            break;
                        }
                        actionTimer++;
                        int step = facing == 1 ? -2560 : 2560;
                        int oldX = posX;
                        // The dash moves only during the first 9 updates (timer 1..9), 2560 each,
                        // then waits for the animation.
                        if (actionTimer < 10) {
                            posX += step;
                        }
                        // Clamping applies only when a level is loaded.
                        if (GameCanvas.level != null) {
                            if (posX > GameCanvas.levelRight) {
                                posX = GameCanvas.levelRight;
                            } else if (posX < GameCanvas.levelLeft) {
                                posX = GameCanvas.levelLeft;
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
                        setFacingAnimation(30, 1);
                        actionTimer = 0;
                    }
                    if (event == 1 && sprite.isFinished()) {
                        changeState(4);
                    }
                    return;
                }
            case 10:
                {
                    if (event == 0) {
                        faceTowards(GameCanvas.player);
                        setFacingAnimation(26, 1);
                        for (int i = 0; i < 40; i++) {
                            spawnDebris(true, 0, false);
                        }
                        actionTimer = 0;
                        attackTimer = 0;
                    }
                    if (event == 1) {
                        // State 10 has no exit of its own and raises event 100 with stats[6] every
                        // update.
                        GameCanvas.queueEvent(100, 1, stats[6], -1, -1);
                        actionTimer++;
                        int step = facing == 1 ? -2560 : 2560;
                        int oldX = posX;
                        if (actionTimer < 10) {
                            posX += step;
                        }
                        if (GameCanvas.level != null) {
                            if (posX > GameCanvas.levelRight) {
                                posX = GameCanvas.levelRight;
                            } else if (posX < GameCanvas.levelLeft) {
                                posX = GameCanvas.levelLeft;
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
                        faceTowards(GameCanvas.player);
                        setFacingAnimation(10, 1);
                    }
                    if (event == 1 && drawX >= 0 && drawX <= GameCanvas.screenWidth && posY >= GameCanvas.player.posY - attackRangeY && posY <= GameCanvas.player.posY + attackRangeY) {
                        changeState(12);
                    }
                    return;
                }
            case 12:
                {
                    if (event == 0) {
                        faceTowards(GameCanvas.player);
                        setFacingAnimation(12, 1);
                    }
                    if (event == 1 && sprite.isFinished()) {
                        // Refills ammo to 3 each time state 12 completes, before the state 6
                        // effect phase.
                        stats[7] = 3;
                        changeState(6);
                    }
                    break;
                }
            default:
                break;
        }
    }

    private void spawnDebrisBurst(int count, boolean large, int height) {
        for (int i = 0; i < count; i++) {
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
        int roll = GameCanvas.randomInt(0, 100);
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
        fragment.serial = GameCanvas.nextSerial++;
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
                                if (GameCanvas.player.state != 14 && GameCanvas.player.state != 19) {
                                    // The X argument is the midpoint of bounds[0] and bounds[2],
                                    // because + binds tighter than >>. For example, 1000 and 3000
                                    // give 2000.
                                    GameCanvas.queueEvent(stats[6], bounds[2] + bounds[0] >> 1, stats[8], stats[9], -1);
                                    eventScreenX = bounds[0] - LookupTables.offsetX;
                                    eventScreenY = bounds[3] + LookupTables.offsetY;
                                    return;
                                }
                                return;
                            case 170:
                                GameCanvas.queueEvent(stats[6], stats[10], -1, -1, -1);
                                return;
                            default:
                                GameCanvas.queueEvent(stats[6], stats[7], stats[8], stats[9], -1);
                                return;
                        }
                    }
                    new StringBuffer().append("Execute Action Trigger Event for ID = ").append(stats[5]);
                    // A positive stats[5] routes the event to that sprite id instead of triggering
                    // it globally.
                    GameCanvas.triggerEventFor(stats[5], stats[6], stats[7], stats[8]);
                    return;
                }
            case 9:
                {
                    new StringBuffer().append("DAMAGE TRIGGER! (").append(stats[7]).append(")");
                    // The player is detached before damage is applied.
                    GameCanvas.player.releaseCarried(false);
                    GameCanvas.player.hitPlayer(stats[7]);
                    return;
                }
            case 14:
                // Hiding applies only to a player who is not already hidden, not in state 101 and
                // grounded (airTime <= 0). It lifts the player 2560 and pushes any attached sprite
                // not in state 3 or 6 down 2560 before detaching it.
                if (!GameCanvas.playerHidden && GameCanvas.player.state != 101 && GameCanvas.player.airTime <= 0) {
                    GameCanvas.playerHidden = true;
                    GameCanvas.player.setState(101);
                    GameCanvas.player.airTime = 1280;
                    if (GameCanvas.player.partner != null && GameCanvas.player.partner.state != 3 && GameCanvas.player.partner.state != 6) {
                        GameCanvas.player.partner.posY += 2560;
                        GameCanvas.player.releaseCarried(false);
                    }
                    GameCanvas.player.posY -= 2560;
                    return;
                }
                break;
            case 15:
                // The player leaves hiding at bounds[1]. That position becomes the new spawn point
                // and currentGround becomes the active checkpoint.
                if (GameCanvas.playerHidden && GameCanvas.player.state == 101) {
                    GameCanvas.player.resetMovement();
                    GameCanvas.player.posY = bounds[1];
                    GameCanvas.player.setState(5);
                    respawnX = GameCanvas.player.posX;
                    respawnY = GameCanvas.player.posY;
                    GameCanvas.queueEvent(129, stats[7], -1, -1, -1);
                    respawnGround = currentGround;
                    GameCanvas.player.airTime = 256;
                    GameCanvas.playerHidden = false;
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
                if (phase != 2) {
                    phase = 0;
                }
                break;
            default:
                break;
        }
        Sprite receiver;
        // Only a type 38 target receives command 21.
        if (stats[5] > 0 && (receiver = findSpriteIn(stats[5], 0)) != null) {
            switch (receiver.type) {
                case 38:
                    receiver.handleCommand(21, 0, 0);
                    break;
                default:
                    break;
            }
        }
    }

    // event 0: enter state, 1: update, 2: draw
    private void updateGroupMember(int event) {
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
                    if (event == 1 && isVisible()) {
                        changeState(1);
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
                            changeState(4);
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
            int paletteId = palettes[paletteIndex];
            Sprite spark = new Sprite();
            spark.type = -13;
            spark.animId = 268435470;
            spark.animIndex2 = GameCanvas.randomInt(0, GameCanvas.fonts[14].getFrameCount());
            spark.size = 10;
            spark.dead = false;
            spark.hidden = false;
            spark.serial = GameCanvas.nextSerial++;
            // Offsets are scaled by << 8, the same scale airTime is shifted back by when drawing.
            spark.posX = posX + (GameCanvas.randomInt(-10, 10) << 8);
            spark.posY = height + posY + (GameCanvas.randomInt(-10, 10) << 8);
            spark.airTime = height;
            spark.state = -1;
            spark.sheetPalette = paletteId;
            spark.launch(-100, 100, 20, launchUpSpeed);
            if (spark.sprite == null) {
                spark.initAnimation();
            }
            spark.sprite.variant = paletteId;
            spark.changeState(0);
            insertIntoLayer(spark, 0);
            spawned++;
            sinceSwitch++;
        }
    }

    // The handler of the type -13 sparks made by spawnSparks. event 1: update, 2: draw
    private void updateSpark(int event) {
        switch (state) {
            case 0:
                {
                    if (event == 1) {
                        sprite.update(GameCanvas.deltaTime);
                        if (isVisible()) {
                            actionTimer = 2000;
                            changeState(1);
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
                    if (event == 1 && actionTimer > 0 && GameCanvas.gameState == 0) {
                        actionTimer -= GameCanvas.deltaTime;
                        if (actionTimer <= 0) {
                            new StringBuffer().append(serial).append(" timed out");
                            type = -1;
                        }
                    }
                    // blinks while the timer runs low
                    if (event == 2 && (actionTimer == 0 || actionTimer > 1000
                            || (System.currentTimeMillis() & 0x40L) != 0L || GameCanvas.gameState != 0 || GameCanvas.screenState != 14)) {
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

    private void playEffect(int unused, int loops, Sprite subject) {
        // Only one sprite owns the shared effect at a time. A new owner restarts animation 5
        // regardless of the first argument, and later calls only advance it.
        if (!equals(effectOwner)) {
            effectOwner = this;
            effectTarget = subject;
            effectAnimation.setAnimation(5, loops);
        }
        effectAnimation.update(GameCanvas.deltaTime);
    }

    private void stopEffect() {
        // Only the current owner can release the effect. Releasing puts the animation back on
        // sheet 10.
        if (equals(effectOwner)) {
            effectOwner = null;
            effectTarget = null;
            effectAnimation.reset();
            effectAnimation.setSheet(GameCanvas.fonts[10]);
        }
    }

    // event 4: configure, 5: init, 1: update, 2: draw; status flag 0x40 marks the prompt as answered
    private void updateButtonPrompt(int event) {
        if (event == 4) {
            animId = 268435466;
            this.animIndex2 = stats[5];
            // Prompt indices 0..9 map to themselves, 10 maps to action code 16, and anything
            // larger maps to -1.
            actionCode = this.animIndex2 <= 9 ? this.animIndex2 : this.animIndex2 == 10 ? 16 : -1;
        }
        if (event == 5) {
            if (this.sprite == null) {
                initAnimation();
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
            // evaluation means getPressedKey is reached only while the prompt is unanswered and not
            // dead.
            if ((statusFlags & 0x40) == 0 && !dead && (action = GameCanvas.getPressedKey()) != -1 && (action == 6 + actionCode
                    || actionCode == 2 && action == 1 || actionCode == 6 && action == 4 || actionCode == 4 && action == 3 || actionCode == 8 && action == 2
                    || actionCode == 5 && action == 5)) {
                statusFlags |= 0x40;
            }
        }
        if (event == 2) {
            if ((statusFlags & 0x40) == 0 && !dead && this.sprite != null) {
                // The prompt animation advances only while it is being drawn.
                this.sprite.update(GameCanvas.deltaTime);
                // With stats[6] == 1 the prompt follows the player, 80 above the player's draw
                // position.
                if (stats[6] == 1) {
                    this.sprite.x = GameCanvas.player.drawX;
                    this.sprite.y = GameCanvas.player.drawY - 80;
                } else {
                    this.sprite.x = this.drawX;
                    this.sprite.y = this.drawY;
                }
                this.sprite.draw();
            }
        }
    }

    public static void createOverlay() {
        lockOnSelector = new Sprite();
        lockOnSelector.type = -14;
        lockOnSelector.animId = 268435461;
        lockOnSelector.animIndex2 = 33;
        lockOnSelector.size = 20;
        lockOnSelector.dead = false;
        lockOnSelector.hidden = false;
        lockOnSelector.serial = GameCanvas.nextSerial++;
        insertIntoLayer(lockOnSelector, 0);
        overlayAnimation = new LookupTables(GameCanvas.fonts[5], 0, 0);
        overlayAnimation.setAnimation(34, -1);
        effectAnimation = new LookupTables(GameCanvas.fonts[10], 0, 0);
    }

    private void updateOverlay(int event) {
        // While menu state 2 or 3 is active, everything except init (event 5) is skipped.
        if (event != 5 && (2 == GameCanvas.gameState || GameCanvas.gameState == 3)) {
            return;
        }
        if (event == 5) {
            if (sprite == null) {
                initAnimation();
            }
            posX = GameCanvas.player.posX;
            // Init places the overlay 6400 above the player.
            posY = GameCanvas.player.posY - 6400;
            phase = 0;
            overlayTimer = 0;
            state = -1;
            changeState(0);
        }
        if (event == 1) {
            updateLockOn(event);
        }
        if (event == 2) {
            updateLockOn(event);
        }
    }

    /**
     * Dispatches on the event code: 0 sets a state up, 1 steps it, 2 draws it. Case 1 picks
     * targets into a path, and case 2 flies the cursor along that path.
     */
    private void updateLockOn(int event) {
        switch (state) {
            case 0:
                if (event == 1 && GameCanvas.isPressed(6) && GameCanvas.player.state == 0 && cooldown <= 0) {
                    GameCanvas.player.setState(126);
                    this.changeState(1);
                }

                if (event == 2 && Sprite.phase == 1) {
                    Font font = GameCanvas.fonts[10];
                    font.drawFrame(GameCanvas.graphics, 0, GameCanvas.frameCount % font.getFrameCount(0), GameCanvas.player.drawX, GameCanvas.player.drawY - (64 + 16), 0, 0, 0);
                }
                break;

            case 1:
                if (event == 0) {
                    posX = GameCanvas.player.posX;
                    posY = GameCanvas.player.posY - (25 << 8);
                    lockCursorX = toScreenX(posX);
                    lockCursorY = toScreenY(posY);
                    sprite.setAnimation(33, -1);
                    // -129 clears bit 0x80 on every previously picked sprite so trySelect accepts
                    // them again. This must run before the lists are cleared.
                    for (int i = 0; i < pathUnits.size; i++) {
                        ((Sprite)pathUnits.items[i]).statusFlags &= -129;
                    }
                    pathUnits.clear();
                    pathPoints.clear();
                    // The selector itself becomes index 0, the start point. Loops over targets
                    // therefore begin at 1.
                    addToPath(lockOnSelector);
                    Sprite.pathSegment = 1;
                    Sprite.segmentProgress = 0;
                    Sprite.pendingPick = null;
                    enemyPickCount = 0;
                }

                if (event == 1) {
                    if (GameCanvas.player.state != 127) {
                        if (Sprite.pendingPick != null) {
                            Point point = new Point();
                            snapToUnit(point, Sprite.pendingPick);
                            point.toScreen();
                            // The camera eases toward the pending pick over five updates, each
                            // covering easeStep/5 of the remaining gap. On the fifth it snaps,
                            // marks the sprite and appends it.
                            if (easeStep >= 5) {
                                lockCursorX = point.x;
                                lockCursorY = point.y;
                                // Bit 0x80 stops trySelect from picking the same sprite twice.
                                Sprite.pendingPick.statusFlags |= 0x80;
                                addToPath(Sprite.pendingPick);
                                Sprite.pendingPick = null;
                            } else {
                                lockCursorX += (point.x - lockCursorX) * easeStep / 5;
                                lockCursorY += (point.y - lockCursorY) * easeStep / 5;
                                easeStep++;
                            }
                        } else {
                            if (GameCanvas.isHeld(1) || GameCanvas.isHeld(8)) {
                                lockCursorY -= 8;
                                if (lockCursorY < 3 << 3)
                                    lockCursorY = 3 << 3;
                            }
                            if (GameCanvas.isHeld(2) || GameCanvas.isHeld(14)) {
                                lockCursorY += 8;
                                if (lockCursorY > GameCanvas.maxCamY)
                                    lockCursorY = GameCanvas.maxCamY;
                            }
                            if (GameCanvas.isHeld(3) || GameCanvas.isHeld(10)) {
                                lockCursorX -= 8;
                                if (lockCursorX < 0)
                                    lockCursorX = 0;
                            }
                            if (GameCanvas.isHeld(4) || GameCanvas.isHeld(12)) {
                                lockCursorX += 8;
                                if (lockCursorX > GameCanvas.maxCamX)
                                    lockCursorX = GameCanvas.maxCamX;
                            }
                        }
                        if (GameCanvas.isPressed(6)) {
                            changeState(0);
                            if (GameCanvas.player.state == 126) {
                                GameCanvas.player.setState(0);
                            }
                        }
                        // Needs at least one picked target besides the start point. Player state
                        // 127 then freezes the cursor input above.
                        if (pathUnits.size > 1 && (GameCanvas.isPressed(11) || GameCanvas.isPressed(5) || GameCanvas.isPressed(18))) {
                            GameCanvas.player.setState(127);
                            if (Sprite.phase == 1) {
                                Sprite.phase = 2;
                            }
                        }
                    }
                    // Re-centres the stored points on their sprites every update, so the markers
                    // follow moving targets.
                    int i = 1;
                    while (i < pathPoints.size) {
                        snapToUnit((Point)pathPoints.items[i], (Sprite)pathUnits.items[i]);
                        i++;
                    }
                }

                if (event == 2) {
                    for (int i = 1; i < pathUnits.size; i++) {
                        Point point = (Point)pathPoints.items[i];
                        int screenX = toScreenX(point.x);
                        int screenY = toScreenY(point.y);
                        GameCanvas.fonts[5].drawFrame(GameCanvas.graphics, 32, 0, screenX, screenY, 0, 0, 0);
                    }
                    sprite.update(GameCanvas.deltaTime);
                    sprite.x = Sprite.lockCursorX;
                    sprite.y = Sprite.lockCursorY;
                    sprite.draw();

                    if (Sprite.phase == 1) {
                        if (enemyPickCount >= 1) {
                            int frameCount = GameCanvas.fonts[10].getFrameCount(5);
                            GameCanvas.fonts[10].drawFrame(GameCanvas.graphics, 5, GameCanvas.frameCount % frameCount, GameCanvas.player.drawX, GameCanvas.player.drawY - (64 + 16), 0, 0, 0);
                        } else {
                            int frameCount = GameCanvas.fonts[10].getFrameCount(Sprite.grid[0][0]);
                            int frame = GameCanvas.frameCount % frameCount;
                            for (int i = 0; i < Sprite.grid.length; i++) {
                                GameCanvas.fonts[10].drawFrame(GameCanvas.graphics, Sprite.grid[i][0], frame, Sprite.lockCursorX + Sprite.grid[i][1], Sprite.lockCursorY + Sprite.grid[i][2], 0, 0, 0);
                            }
                        }
                    }
                }
                break;

            case 2:
                if (event == 0) {
                    // Appends the player after the picked targets, so the last segment returns to
                    // the player.
                    addToPath(GameCanvas.player);
                    // From here on lockCursorX/lockCursorY are world coordinates in Q8, not screen coordinates
                    // as in state 1.
                    Sprite.lockCursorX = GameCanvas.player.posX;
                    Sprite.lockCursorY = GameCanvas.player.posY - (25 << 8);
                    sprite.setAnimation(31, -1);
                }

                if (event == 1) {
                    // Only targets with health left are re-snapped; index pathSegment onward are
                    // the ones not yet reached.
                    for (int i = Sprite.pathSegment; i < pathPoints.size; i++) {
                        Point point = (Point)pathPoints.items[i];
                        Sprite unit = (Sprite)pathUnits.items[i];
                        if (unit.health > 0) {
                            snapToUnit(point, unit);
                        }
                    }
                    int pointCount = pathPoints.size;
                    Point[] midpoints = new Point[pointCount];
                    int i = 0;
                    while (i < pointCount) {
                        // Midpoints of consecutive points; the modulo pairs the last point with
                        // the first.
                        int j = (i + 1) % pointCount;
                        Point start = (Point)pathPoints.items[i];
                        Point end = (Point)pathPoints.items[j];
                        midpoints[i] = new Point(start.x + end.x >> 1, start.y + end.y >> 1);
                        i++;
                    }
                    // two smoothing control points around every path point
                    Point[] controls = new Point[pointCount << 1];
                    Point midAverage = new Point(0, 0);
                    for (int k = 0; k < pointCount; k++) {
                        // prevMid is the previous midpoint. Each point gets two controls halfway between
                        // it and the neighbouring midpoints, shifted by the point's offset from
                        // their average.
                        int prevMid = (k + pointCount - 1) % pointCount;
                        midAverage.x = midpoints[k].x + midpoints[prevMid].x >> 1;
                        midAverage.y = midpoints[k].y + midpoints[prevMid].y >> 1;
                        Point point = (Point)pathPoints.items[k];
                        int offsetX = point.x - midAverage.x;
                        int offsetY = point.y - midAverage.y;
                        controls[k << 1] = new Point((midpoints[prevMid].x + offsetX - point.x >> 1) + point.x, (midpoints[prevMid].y + offsetY - point.y >> 1) + point.y);
                        controls[((k << 1) + 1) % (pointCount << 1)] = new Point((midpoints[k].x + offsetX - point.x >> 1) + point.x, (midpoints[k].y + offsetY - point.y >> 1) + point.y);
                    }
                    Point[] segment = new Point[4];
                    // The current segment runs from point pathSegment-1 to point pathSegment. Its
                    // inner controls are the start's outgoing one (odd slot) and the end's
                    // incoming one (even slot), with the indexes wrapping modulo the point count.
                    segment[0] = (Point)pathPoints.items[Sprite.pathSegment - 1];
                    segment[1] = controls[(Sprite.pathSegment - 1 << 1) + 1];
                    segment[2] = controls[(Sprite.pathSegment << 1) % (pointCount << 1)];
                    segment[3] = (Point)pathPoints.items[Sprite.pathSegment % pointCount];
                    int spanX = segment[0].x - segment[3].x;
                    if (spanX < 0) spanX = -spanX;
                    int spanY = segment[0].y - segment[3].y;
                    if (spanY < 0) spanY = -spanY;
                    // progress step shrinks with the segment's length
                    Sprite.segmentProgress += (int)(((long)4608 << 8 << 1) / Math.max(1, spanX + spanY) + 1L) >> 1;

                    // cubic Bezier over the current segment, t and s in Q8
                    int t = Sprite.segmentProgress;
                    if (t > GameCanvas.maxPhase)
                        t = GameCanvas.maxPhase;
                    int s = GameCanvas.maxPhase - t;

                    // Bernstein terms s^3*P0 + 3ts^2*P1 + 3t^2s*P2 + t^3*P3, each product rounded
                    // with +128 >> 8. The long cast keeps Q8 coordinates times t from overflowing
                    // int.
                    int x0 = (int)((long)segment[0].x * s + 128 >> 8);
                    x0 = (int)((long)x0 * s + 128 >> 8);
                    x0 = (int)((long)x0 * s + 128 >> 8);
                    int x1 = (int)((long)segment[1].x * (t * 3) + 128 >> 8);
                    x1 = (int)((long)x1 * s + 128 >> 8);
                    x1 = (int)((long)x1 * s + 128 >> 8);
                    int x2 = (int)((long)segment[2].x * (t * 3) + 128 >> 8);
                    x2 = (int)((long)x2 * t + 128 >> 8);
                    x2 = (int)((long)x2 * s + 128 >> 8);
                    int x3 = (int)((long)segment[3].x * t + 128 >> 8);
                    x3 = (int)((long)x3 * t + 128 >> 8);
                    x3 = (int)((long)x3 * t + 128 >> 8);
                    Sprite.lockCursorX = x0 + x1 + x2 + x3;

                    int y0 = (int)((long)segment[0].y * s + 128 >> 8);
                    y0 = (int)((long)y0 * s + 128 >> 8);
                    y0 = (int)((long)y0 * s + 128 >> 8);
                    int y1 = (int)((long)segment[1].y * (t * 3) + 128 >> 8);
                    y1 = (int)((long)y1 * s + 128 >> 8);
                    y1 = (int)((long)y1 * s + 128 >> 8);
                    int y2 = (int)((long)segment[2].y * (t * 3) + 128 >> 8);
                    y2 = (int)((long)y2 * t + 128 >> 8);
                    y2 = (int)((long)y2 * s + 128 >> 8);
                    int y3 = (int)((long)segment[3].y * t + 128 >> 8);
                    y3 = (int)((long)y3 * t + 128 >> 8);
                    y3 = (int)((long)y3 * t + 128 >> 8);
                    Sprite.lockCursorY = y0 + y1 + y2 + y3;

                    // On reaching the segment end, the target there is acted on and the next
                    // segment starts from zero progress.
                    if (Sprite.segmentProgress >= GameCanvas.maxPhase) {
                        Sprite reached = (Sprite)pathUnits.items[Sprite.pathSegment % pointCount];
                        switch (reached.type) {
                            case 5:
                                // A type 5 target ends the run by returning the selector to state
                                // 0.
                                lockOnSelector.changeState(0);
                                break;

                            case 6:
                                reached.applyDamage(reached.health, 50, 4);
                                if (reached.stats[20] != 1) {
                                    reached.hidden = false;
                                }
                                break;

                            case 12:
                                reached.damageBreakable(reached.health);
                                break;
                        }
                        Sprite.pathSegment++;
                        Sprite.segmentProgress = 0;
                    }
                }

                if (event == 2) {
                    // Skips the last entry, the player appended on entering state 2.
                    for (int i = Sprite.pathSegment; i < pathUnits.size - 1; i++) {
                        if (((Sprite)pathUnits.items[i]).health > 0) {
                            Point point = (Point)pathPoints.items[i];
                            int sx = toScreenX(point.x);
                            int sy = toScreenY(point.y);
                            GameCanvas.fonts[5].drawFrame(GameCanvas.graphics, 32, 0, sx, sy, 0, 0, 0);
                        }
                    }
                    sprite.update(GameCanvas.deltaTime);
                    // lockCursorX/lockCursorY hold screen coordinates in state 1 but world coordinates in Q8 in
                    // state 2, which is why only this branch converts them before drawing.
                    sprite.x = toScreenX(Sprite.lockCursorX);
                    sprite.y = toScreenY(Sprite.lockCursorY);
                    sprite.draw();
                }
                break;
        }
    }

    /**
     * Stores the centre of the sprite's hit box, converted back to Q8. Example: box 10..30 gives
     * centre 20, stored as 5120.
     */
    private static void snapToUnit(Point point, Sprite unit) {
        int[] box = unit.computeHitBox(unit.posX >> 8, unit.posY >> 8, 0);
        int width = box[2] - box[0];
        int height = box[3] - box[1];
        point.x = (box[0] + (width >> 1)) << 8;
        point.y = (box[1] + (height >> 1)) << 8;
    }

    /**
     * pathUnits and pathPoints stay index-aligned: sprite i owns point i.
     */
    private static void addToPath(Sprite unit) {
        pathUnits.add(unit);
        Point point = new Point();
        snapToUnit(point, unit);
        pathPoints.add(point);
        lockCursorX = toScreenX(point.x);
        lockCursorY = toScreenY(point.y);
        // Counting type 6 picks in phase 1 switches the hint drawing from the grid pattern to the
        // single frame.
        if (unit.type == 6 && Sprite.phase == 1) {
            enemyPickCount++;
        }
    }

    /**
     * Runs each update for enemies (type 6) and idle breakables (type 12), the lock-on candidates.
     * Returns true whenever the selector is in state 1, whether or not this sprite was picked.
     * Only one pick can be pending at a time.
     */
    private boolean trySelect() {
        if (lockOnSelector.state == 1) {
            // Only sprites with stats[6] == 1 or of type 6, 57 or 39 can be picked.
            if (Sprite.pendingPick == null && (stats[6] == 1 || this.type == 6 || this.type == 57 || this.type == 39)) {
                if ((statusFlags & 0x80) == 0) {
                    int[] box = computeHitBox(posX >> 8, posY >> 8, 0);
                    int pickX = LookupTables.tables[1][13] + lockCursorX;
                    int pickY = LookupTables.getViewY(1) - 24 + lockCursorY;
                    if (rectsOverlap(box, lockOnSelector.computeHitBox(pickX, pickY, 0))) {
                        Sprite.pendingPick = this;
                        easeStep = 0;
                    }
                }
            }
            return true;
        }
        return false;
    }

    private void setDispenserState(int newState) {
        switch (newState) {
            case 1000:
                sprite.setAnimation(0, -1);
                break;
            case 1001:
                sprite.setAnimation(14, 1);
                break;
            case 1002:
                sprite.setAnimation(13, -1);
                break;
        }
        this.state = newState;
    }

    private void launch(int minVel, int maxVel, int lift, int upSpeed) {
        velX = GameCanvas.randomInt(minVel, maxVel);
        velY = GameCanvas.randomInt(minVel, maxVel);
        // airTime is height in Q8, so lift is in whole units.
        airTime += lift << 8;
        verticalSpeed = upSpeed;
        bounceCount = 0;
    }
    private boolean updateFall() {
        boolean landed = false;

        // Move horizontally/vertically using the velocities when any is set
        if (this.velX != 0 || this.velY != 0) {
            int oldX = this.posX;
            int oldY = this.posY;
            // Velocity is in whole units, scaled by deltaTime/1024. Example: velX 4 with deltaTime
            // 1024 moves 4 units (1024 in Q8).
            int deltaX = (velX << 8) * GameCanvas.deltaTime >> 10;
            this.posX += deltaX;
            int deltaY = (velY << 8) * GameCanvas.deltaTime >> 10;
            this.posY += deltaY;
            // Check collision at new position; revert if invalid
            if (!canMoveTo(this.posX, this.posY, true)) {
                this.posX = oldX;
                this.posY = oldY;
            }
        }

        // -------------------
        // Vertical motion logic
        // -------------------
        if (this.airTime > 0) {
            airTime += ((verticalSpeed << 4) * GameCanvas.deltaTime) >> 10;

            if (airTime > 0) {
                // Still in the air, apply gravity to vertical speed
                verticalSpeed -= ((GameConstants.stepLarge << 4) * GameCanvas.deltaTime) >> 10;
            } else {
                // Hit the ground: bounce if fast enough
                if ((-verticalSpeed) > bounceMinSpeed) {
                    bounceCount++;      // We bounce
                    verticalSpeed = verticalSpeed >> 1;
                    if (verticalSpeed<0)
                       verticalSpeed = -verticalSpeed;
                    airTime = 256;      // Reset airTime so we can keep bouncing
                } else {
                    // Otherwise we've landed
                    landed = true;
                    verticalSpeed = 0;
                    airTime = 0;    // stop vertical movement
                }
            }
        }

        // After a second bounce horizontal motion stops, while vertical bouncing continues.
        if (bounceCount > 1) {
            velX = 0;
            velY = 0;
        }
        return landed;
    }

    private boolean isGroupDone() {
        return groupPhase == 4;
    }

    /**
     * Event codes: 0 runs on entering a phase, 3 on leaving it, 1 each tick and 2 each draw;
     * setPhase sends 3 and then 0.
     */
    private void updateGroup(int event) {
        switch (groupPhase) {
            case 0:
                if (event == 1 && allUnitsSpawned()) {
                    Sprite last;
                    if ((last = (Sprite) groupMembers.items[groupMembers.size - 1]) != null && last.state == 1) {
                        // Runs once every member is spawned and the last one has reached state 1.
                        // It moves all members to state 2 and grows groupArea around their pixel
                        // positions. Positions are shifted right by 8 to get pixels.
                        for (int j = 0; j < groupMembers.size; j++) {
                            Sprite member;
                            (member = getUnit(j)).changeState(2);
                            int x = member.posX >> 8;
                            int y = member.posY >> 8;
                            if (x < groupArea[0])
                                groupArea[0] = x;
                            if (y < groupArea[1])
                                groupArea[1] = y;
                            if (x > groupArea[2])
                                groupArea[2] = x;
                            if (y > groupArea[3])
                                groupArea[3] = y;
                        }

                        // Shift binds looser than minus, so this is half of (quarter screen width
                        // minus member span). With width 240 and a span of 20 pixels, (60 - 20) >>
                        // 1 = 20 is added on each side, giving a 60-pixel box.
                        int padX = (GameCanvas.screenWidth >> 2) - (groupArea[2] - groupArea[0]) >> 1;
                        int padY = (GameCanvas.screenHeight >> 2) - (groupArea[3] - groupArea[1]) >> 1;
                        if (padX > 0) {
                            groupArea[0] -= padX;
                            groupArea[2] += padX;
                        }
                        if (padY > 0) {
                            groupArea[1] -= padY;
                            groupArea[3] += padY;
                        }
                        setPhase(2);
                    }
                }
                break;

            case 2:
                if (event == 3)
                    stopEffect();
                if (event == 1) {
                    // Members are handled one at a time in groupMembers order. currentMember only moves
                    // forward once the current member reaches state 4.
                    if (currentMember < groupMembers.size) {
                        Sprite member;
                        if ((member = getUnit(currentMember)).state == 2) {
                            Sprite player;
                            // Holding key 11 or 5 while the player's hit box overlaps groupArea
                            // moves the member on. The camera is then pointed 3/4 of the way from
                            // the player to this sprite: a player at 1000 and this sprite at 2000
                            // gives 1750.
                            if ((GameCanvas.isHeld(11) || GameCanvas.isHeld(5)) && rectsOverlap(groupArea, (player = GameCanvas.player).computeHitBox(player.posX >> 8, player.posY >> 8, 1))) {
                                member.changeState(3);
                                GameCanvas.playSound(0, 32, true);
                                if (GameCanvas.player.state != 125) {
                                    GameCanvas.player.setState(125);
                                    Sprite focus;
                                    (focus = new Sprite()).posX = GameCanvas.player.posX + (posX - GameCanvas.player.posX) * 3 / 4;
                                    focus.posY = GameCanvas.player.posY + (posY - GameCanvas.player.posY) * 3 / 4;
                                    GameCanvas.focus = focus;
                                    GameCanvas.cameraPath = null;
                                }
                            } else if (GameCanvas.player.state == 125) {
                                GameCanvas.player.setState(0);
                                GameCanvas.focus = GameCanvas.player;
                            }
                        } else if (member.state == 4) {
                            currentMember++;
                            if (currentMember >= groupMembers.size) {
                                setPhase(3);
                                // After the last member, state 125 is cleared so the player is not
                                // left stuck in it.
                                if (GameCanvas.player.state == 125) {
                                    GameCanvas.player.setState(0);
                                    GameCanvas.focus = GameCanvas.player;
                                }
                            }
                        }
                    }
                }
                if (event == 2) {
                    Sprite player;
                    if (currentMember < groupMembers.size && (rectsOverlap(groupArea, (player = GameCanvas.player).computeHitBox(player.posX >> 8, player.posY >> 8, 1)) || GameCanvas.player.state == 125)) {
                        // In these player states the draw pass does nothing, so neither playEffect
                        // nor stopEffect is called.
                        if (GameCanvas.player.state == 134 || GameCanvas.player.state == 107 || GameCanvas.player.state == 5)
                            break;
                        playEffect(5, 1, GameCanvas.player);
                        if (effectAnimation.animId == 5 && effectAnimation.isFinished()) {
                            effectAnimation.setAnimation(26, -1);
                            break;
                        }
                        break;
                    }
                    stopEffect();
                }
                break;

            case 3:
                if (event == 0) {
                    // The finishing animation is set up here if spawnUnits never set one up.
                    if (sprite == null)
                        initAnimation();
                    sprite.setAnimation(1, 1);
                    for (int j = 0; j < groupMembers.size; j++) {
                        getUnit(j).unlink();
                    }

                }
                if (event == 1) {
                    sprite.update(GameCanvas.deltaTime);
                    if (sprite.isFinished())
                        setPhase(4);
                }
                if (event == 2) {
                    sprite.x = drawX;
                    sprite.y = drawY;
                    sprite.draw();
                }
                break;

            case 4:
                if (event == 0) {
                    sprite.setAnimation(animIndex2, -1);
                    // This undoes the dead flag set in linkUnits, so the group sprite only counts
                    // as live once every member is done.
                    dead = false;
                }
                break;

            default:
                break;
        }
    }

    private void setPhase(int newPhase) {
        // Entering the current phase again is a no-op, so the leave and enter code does not run
        // twice.
        if (groupPhase == newPhase) {
            return;
        } else {
            updateGroup(3);
            groupPhase = newPhase;
            updateGroup(0);
        }
        return;
    }

    static void clearRegistry() {
        registry.clear();
    }

    // Each entry holds the group sprite id first, then (member sprite id << 16 | member count) values.
    static void addRegistryEntry(int groupId, int memberId, int count) {
        for (int i = 0; i < registry.size; i++) {
            ObjectList groupEntry;
            if (((Integer) (groupEntry = (ObjectList) registry.items[i]).items[0]).intValue() == groupId) {
                // A repeated group id adds another member entry and does not merge with an earlier
                // one. count must fit in 16 bits, because linkUnits reads the count back as the low 16
                // bits.
                groupEntry.add(new Integer(memberId << 16 | count));
                return;
            }
        }

        ObjectList newEntry;
        (newEntry = new ObjectList()).add(new Integer(groupId));
        newEntry.add(new Integer(memberId << 16 | count));
        registry.add(newEntry);
    }

    static void linkUnits() {
        for (int i = 0; i < registry.size; i++) {
            Sprite group;
            ObjectList groupEntry;
            // Only group sprites of type 2 or 39 are set up. Other ids in the registry are
            // skipped.
            if ((group = findSprite(((Integer) (groupEntry = (ObjectList) registry.items[i]).items[0]).intValue())) != null && (group.type == 2 || group.type == 39)) {
                // The box starts inverted, so the first member position sets both edges of each
                // axis.
                group.groupArea = new int[]{0x7fffffff, 0x7fffffff, 0x80000000, 0x80000000};
                group.statusFlags |= 0x100;
                group.spawnedCount = 0;
                group.groupPhase = 0;
                group.currentMember = 0;
                group.dead = true;
                group.groupMembers = new ObjectList();
                for (int j = 1; j < groupEntry.size; j++) {
                    Sprite unit;
                    int packed;
                    (unit = findSprite((packed = ((Integer) groupEntry.items[j]).intValue()) >> 16)).parent2 = group;
                    for (int k = 0; k < (packed & 0xffff); k++) {
                        if ((unit = new Sprite()) != null) {
                            group.groupMembers.add(unit);
                            unit.type = -12;
                            unit.animId = group.animId;
                            // animIndex2 is the member's index in groupMembers. It is restored as
                            // the animation in phase 4.
                            unit.animIndex2 = group.groupMembers.size - 1;
                            unit.size = 10;
                            unit.dead = false;
                            unit.hidden = false;
                            unit.serial = GameCanvas.nextSerial++;
                            unit.state = -1;
                            unit.stats = new int[6];
                            unit.stats[4] = group.posX;
                            unit.stats[5] = group.posY;
                        }
                    }

                }

            }
        }

    }

    private Sprite getUnit(int index) {
        return (Sprite) groupMembers.items[index];
    }

    private boolean allUnitsSpawned() {
        if (spawnedCount >= groupMembers.size)
            return true;
        return false;
    }

    final void spawnUnits(int count, int x, int y, int height) {
        // spawnedCount counts members spawned so far. Once it reaches the member count, further calls
        // do nothing.
        if (allUnitsSpawned())
            return;
        for (int i = 0; i < count; i++) {
            Sprite unit;
            (unit = getUnit(spawnedCount)).stats[0] = spawnedCount;
            unit.posX = x;
            unit.posY = y + height;
            // A positive height lifts the spawn point and becomes the airTime. Zero or negative height gives
            // airTime 0.
            unit.airTime = height <= 0 ? 0 : height;
            unit.stats[1] = 0;
            unit.stats[2] = 0;
            unit.stats[3] = 0;
            unit.launch(-20, 20, 25, launchUpSpeed);
            if (unit.sprite == null)
                unit.initAnimation();
            unit.changeState(0);
            insertIntoLayer(unit, 0);
            if (++spawnedCount >= groupMembers.size) {
                return;
            }
        }

    }

}
