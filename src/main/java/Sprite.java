final class Sprite implements ScreenLayout, GameConstants, Updatable {
    int hitCount = 0;
    int velX;
    int velY;
    int state;
    Sprite next;
    private Sprite prev;
    private Sprite target;
    int serial;
    boolean active = false;
    boolean hidden = false;
    int airTime = 0;
    private int airSpeed = 0;
    private Sprite owner = null;
    int type;
    int posX;
    int posY;

    private int size;

    int drawX;
    int drawY;

    private int lastY = -1;
    private int lastX = -1;
    private static Sprite currentSprite;

    int flags;

    int[] stats;
    int[] extraData;
    private int[] savedData;
    public LookupTables sprite;

    private int animId = -1;

    private int animIndex = 0;

    int animIndex2 = 0;

    private int actionArg2 = 0;
    private int actionArg3 = 0;

    int comboCount = 0;

    static int frameCounter;
    private static boolean paused;
    private static Font[] fontTable = null;
    private static boolean[] enabledStates = null;
    private static boolean[] visited = null;
    private static boolean[] flags3 = null;
    private static int[] costs = null;
    static Font[] frames = null;
    static boolean[] fogged = null;
    static boolean[] objInitialized = null;
    private static int[][] actionTable = null;
    private static int gameState;
    Sprite partner;
    static int activeCount = 0;
    private static boolean slowMotion;
    private static boolean freezeAll = false;
    private static int shakeX = 0;
    private static int shakeY = 0;
    int flags2;
    /**
     * There is one list head per layer, and indices 0 to 5 are valid.
     */
    static Sprite[] layers = new Sprite[6];
    private static Sprite[] pool = new Sprite[300];
    private static int poolSize = 0;
    private int layerIndex = -1;
    private boolean visible = true;
    private static Sprite pendingSprite = null;
    static int spawnThreshold = Integer.MIN_VALUE;
    static boolean bossActive;
    static int bossCount;
    private static int scrollX;
    private static int scrollY;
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
    private static int enemyCount = 0;
    static int minX;
    static int maxX;
    private static int waveTimer;
    static Sprite playerSprite;
    static Sprite bossSprite;
    private static boolean waveCleared;
    static int cameraX;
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
    private static int keyState = 0;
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
    private int attackRange;
    private int attackDamage;
    private int guardTimer;
    private int stunTimer;
    private int deathTimer;
    private Sprite attacker;
    private static boolean hitFlash;
    int actionTimer;
    private static int[][] hitPattern;
    private static int attackReachX;
    private static int attackReachY;
    private static int maxDepth;
    private static int minDepth;
    private static int[] levelThresholds;
    private static int bgOffsetX;
    private static int bgOffsetY;
    private static int walkSpeedX;
    private static int walkSpeedY;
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
    private static int[][] throwOffsets;
    public static int difficulty;
    private static int continueCount;
    private static LookupTables effectSprite;
    private static int landingSpeed;
    private int hitCooldown;
    private Rect bounds;
    private int colorIndex;
    private int[] palette;
    private static Rect tempRect;
    private int shakeOffsetX;
    private int shakeOffsetY;

    static {
        int[] frameSizes = {54, 19, 54, 54};
        int[] emptySlots = {-1, -1, -1};
        hitPattern = new int[][]{{1, 1, 0, 1}};
        attackReachX = 15360;
        attackReachY = 5888;
        // Positions use 8.8 fixed point, so this is 135 whole units. In the same scale, minDepth
        // is 30, attackReachX 60, attackReachY 23, the walk speeds 15 and landingSpeed 10.
        maxDepth = 135 << 8;
        minDepth = 7680;
        levelThresholds = new int[]{2, 14, 64};
        bgOffsetX = 0;
        bgOffsetY = 0;
        walkSpeedX = 3840;
        walkSpeedY = 3840;
        hitRect = new Rect();
        hurtRect = new Rect();
        throwOffsets = new int[][]{{51, -48, 0}, {45, 0, -30}, {47, 43, 0}, {49, 0, 32}};
        landingSpeed = 2560;
        tempRect = new Rect();
    }

    Sprite() {
        this.sprite = null;
        this.flags2 &= ~0x100;
        this.flags2 &= ~0x80;
    }

    static Sprite createFromData(int[] paramArrayOfInt) {
        Sprite localSprite = new Sprite();
        // The type is only known after applyData, so the layer choice below must come after it.
        localSprite.applyData(paramArrayOfInt);
        if (localSprite.type == 29) {
            insertIntoLayer(localSprite, 4);
        } else if (localSprite.type == 7) {
            insertIntoLayer(localSprite, 2);
        } else {
            insertIntoLayer(localSprite, 0);
        }
        return localSprite;
    }

    public static void spawnObject(int objId, int x, int y) {
        Sprite localSprite;
        if (objId == 0) {
            localSprite = new Sprite();
            localSprite.posX = x;
            localSprite.posY = y;
            localSprite.serial = 66666;
            localSprite.type = -4;
            localSprite.animId = 9;
            localSprite.sprite = new LookupTables(GameCanvas.spriteData[9], x, y);
            localSprite.sprite.setAnim(10 + GameCanvas.randomInt(0, 4), 1);
            localSprite.updateScreenPos();
            insertIntoLayer(localSprite, 5);
        } else {
            localSprite = new Sprite();
            localSprite.posX = x;
            localSprite.posY = y;
            localSprite.type = -4;
            localSprite.animId = 4;
            localSprite.sprite = new LookupTables(GameCanvas.spriteData[4], x, y);
            localSprite.sprite.setAnim(objId, 1);
            localSprite.updateScreenPos();
            localSprite.actionTimer = 0;
            if (objId == 0) {
                insertIntoLayer(localSprite, 5);
            } else {
                insertIntoLayer(localSprite, 0);
            }
        }

        // This runs for both branches, after the sprite is already in its layer.
        localSprite.size = 11;
    }

    private Sprite createEffect(int objId) {
        Sprite localSprite;
        if (objId == 0) {
            localSprite = new Sprite();
            localSprite.posX = this.posX;
            // 10240 is 40 whole units in 8.8 fixed point. Together with airTime, this places the
            // effect above the sprite's current height instead of at its feet.
            localSprite.posY = (this.posY - 10240 - this.airTime);
            localSprite.serial = 66666;
            localSprite.type = -4;
            localSprite.animId = 9;
            // The effect is drawn from the parent's current screen position, not its own, because
            // updateScreenPos runs after this.
            localSprite.sprite = new LookupTables(GameCanvas.spriteData[9], this.drawX, this.drawY);
            boolean bool = false;
            // Anim types 0, 1, 2, 24, 25 and 26 get a random anim from 10 upward. Every other anim
            // type gets the fixed anim 14.
            switch (animType) {
                case 0:
                case 1:
                case 2:
                case 24:
                case 25:
                case 26:
                    bool = false;
                    break;
                default:
                    bool = true;
            }

            if (bool) {
                localSprite.sprite.setAnim(14, 1);
            } else {
                localSprite.sprite.setAnim(10 + GameCanvas.randomInt(0, 4), 1);
            }

            localSprite.updateScreenPos();
            insertIntoLayer(localSprite, 1);
            return localSprite;
        }
        // Id 999 shares sprite data 9 with id 0 but always plays anim 15.
        if (objId == 999) {
            localSprite = new Sprite();
            localSprite.posX = this.posX;
            localSprite.posY = (this.posY - 10240 - this.airTime);
            localSprite.serial = 66666;
            localSprite.type = -4;
            localSprite.animId = 9;
            localSprite.sprite = new LookupTables(GameCanvas.spriteData[9], this.drawX, this.drawY);
            localSprite.sprite.setAnim(15, 1);
            localSprite.updateScreenPos();
            insertIntoLayer(localSprite, 1);
            return localSprite;
        }
        localSprite = new Sprite();
        localSprite.posX = this.posX;
        localSprite.posY = (this.posY - 10240 - this.airTime);
        localSprite.updateScreenPos();
        localSprite.type = -4;
        localSprite.animId = 4;
        localSprite.sprite = new LookupTables(GameCanvas.spriteData[4], this.drawX, this.drawY);
        localSprite.sprite.setAnim(objId, 1);
        // Every effect made here goes into layer 1, whichever branch built it.
        insertIntoLayer(localSprite, 1);
        return localSprite;
    }

    static void initSpriteTables() {
        fontTable = new Font[17];
        enabledStates = new boolean[17];
        visited = new boolean[17];
        flags3 = new boolean[17];
        costs = new int[17];
        frames = new Font[2];
        fogged = new boolean[2];
        objInitialized = new boolean[2];
        actionTable = new int[2][3];

        // After setup only index 1 is enabled, with cost 1. Every other index makes loadSprite
        // return false until its flag is set.
        enabledStates[1] = true;
        costs[1] = 1;
    }

    static boolean loadSprite(int paramInt) {
        // The visited flag makes each index load at most once. True is returned only by the call
        // that does the load. Any index above 16, or a call before initSpriteTables, throws.
        if ((!enabledStates[paramInt]) || (visited[paramInt])) {
            return false;
        }
        new StringBuffer().append("load obj sprite step ").append(paramInt);
        if (flags3[paramInt]) {
            // This path ignores costs and always passes 3, then builds frame 0 and installs it.
            fontTable[paramInt] = GameCanvas.createSprite(paramInt, 3, false, false);
            fontTable[paramInt].setFrameData(fontTable[paramInt].buildFrame(0, 1, 0, true, false));
        } else {
            GameCanvas.loadType = 3;
            if (enabledStates[paramInt]) {
                fontTable[paramInt] = GameCanvas.createSprite(paramInt, costs[paramInt], false, true);
            }
        }
        visited[paramInt] = true;
        return true;
    }

    static void loadObjSprite(int paramInt) {
        // This loads only slots marked in fogged, and only once. It throws if initSpriteTables has
        // not run or releaseSprites has cleared the tables.
        if ((!fogged[paramInt]) || (objInitialized[paramInt])) {
            return;
        }
        frames[paramInt] = new Font();
        frames[paramInt].load(GameCanvas.frameData(paramInt), 0);
        GameCanvas.register(frames[paramInt], 2);
        objInitialized[paramInt] = true;
    }

    /**
     * Each held object is released before its slot is nulled. The frames and fontTable arrays stay
     * allocated, so a second call finds only null slots. The other tables become null, so
     * initSpriteTables must run again before any further load.
     */
    static void releaseSprites() {
        if (frames != null) {
            for (int i = 0; i < 2; i++) {
                if (frames[i] != null) {
                    frames[i].release();
                }
                frames[i] = null;
            }
        }
        fogged = null;
        objInitialized = null;
        actionTable = null;

        if (fontTable != null) {
            for (int i = 0; i < 17; i++) {
                if (fontTable[i] != null) {
                    fontTable[i].release();
                }
                fontTable[i] = null;
            }
        }
        enabledStates = null;
        visited = null;
        costs = null;
        flags3 = null;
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

    private int[] computeHitBox(int paramInt1, int paramInt2, int paramInt3) {
        int[] arrayOfInt = new int[4];
        // airTime is kept in 8.8 fixed point
        int i = paramInt2 - (this.airTime >> 8);
        if ((paramInt3 == 1) && (this.type != 5)) {
            switch (this.type) {
                case 6:
                    arrayOfInt[0] = -9;
                    arrayOfInt[1] = -9;
                    arrayOfInt[2] = 9;
                    arrayOfInt[3] = 9;
                    break;
                case 5:
                    arrayOfInt[0] = -9;
                    arrayOfInt[1] = -4;
                    arrayOfInt[2] = 9;
                    arrayOfInt[3] = 8;
                    break;
                case 12:
                case 13:
                case 39:
                case 57:
                case -12:
                    // This replaces the whole array, so the offsets below are added to whatever
                    // computeBounds returns.
                    arrayOfInt = computeBounds();
            }

        } else if (this.sprite != null) {
            this.sprite.font.layout(this.sprite.frameX, this.sprite.frameY, paramInt3, arrayOfInt, this.flags, false);
            // A frame with no box (width plus height of zero or less) gets its left edge and width
            // both set to -serial. After the edge conversion the right edge is -2*serial, so
            // serial 5 gives left -5 and right -10 before the offset.
            if (arrayOfInt[2] + arrayOfInt[3] <= 0) {
                arrayOfInt[0] = (-this.serial);
                arrayOfInt[2] = (-this.serial);
            }
            // convert width/height into right/bottom edges
            arrayOfInt[3] = (arrayOfInt[1] + arrayOfInt[3]);
            arrayOfInt[2] = (arrayOfInt[0] + arrayOfInt[2]);
        }

        // The type-specific boxes and the frame layout are both relative to the sprite, so every
        // branch gets the same shift to (paramInt1, i). A type with no case keeps an all-zero box
        // and becomes a single point.
        arrayOfInt[0] += paramInt1;
        arrayOfInt[1] += i;
        arrayOfInt[2] += paramInt1;
        arrayOfInt[3] += i;
        return arrayOfInt;
    }

    static void updateAll() {
        // Layers are visited from 0 to 5, so layer 0 sprites are processed first. The next link is
        // read after initSprite, so any change initSprite makes to it redirects the walk.
        for (int i = 0; i < 6; i++) {
            Sprite localSprite = layers[i];
            while (localSprite != null) {
                localSprite.initSprite();
                localSprite = localSprite.next;
            }
        }
    }
}
