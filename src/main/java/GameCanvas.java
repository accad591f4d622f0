import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * The game screen and the running game: the frame loop, the keys, the camera, the HUD, the game
 * states and the event queue. Nearly everything is static, because Sprite reads it as
 * GameCanvas.x.
 */
final class GameCanvas extends Canvas implements Runnable {
    /** Known before GameConstants and ScreenLayout copy them. */
    static final int screenWidth = 176;
    static final int screenHeight = 208;
    /** -1 once the MIDlet is destroyed: the loop ends. */
    static int state;

    /** Frame length the loop aims at, and the longest frame time handed on (after a pause). */
    static final int frameMs = 50;
    static final int maxFrameMs = 100;
    /** Height of the HUD bar at the top; the playfield is drawn below it. */
    static final int hudHeight = 24;
    /** Scene of the game-over screen (changeScene(20)) and how long it stays. */
    static final int sceneGameOver = 20;
    static final int gameOverMs = 3000;
    /** The sounds the code plays, and the global sheets it reads (fonts[i]). */
    private static final int[] sounds = {7, 11, 12, 21, 23, 25, 31, 32, 36};
    /**
     * Sheet ids loaded into fonts, which has 16 slots. fonts[2] draws the HUD text and fonts[10]
     * backs hudAnimation. The other slots stay null.
     */
    private static final int[] bank = {0, 2, 4, 5, 9, 10, 14};

    static Sprite player, battleZone, camera, focus, target, spawnPoint;
    static Object cameraPath, level, spriteQueue;
    static int[][] attackTable, stageTable;
    static int[] idleStates, options, messageBreaks;
    static boolean blockHits, canSave, clampX, gameOver, inputBlocked, levelStarted, messageChanged, messageVisible, paused,
            playerHidden, playerMissing, showHint, stageClear, zoneCleared;
    static int bodyHeight, bodyWidth, boundLeft, boundRight, coins, deltaTime, floorY, frameCount, gameState, gameTimer,
            hintLimitX, hudDirtyFlags, hudFlags, killCount, lastBattleZone, lastViewX, lastViewY, levelId, levelLeft,
            levelRight, lineHeight, lives, loadType, maxCamX, maxCamY, maxPhase, messageLineCount, messageTimer, messageWidth,
            nextSerial, pickupCount, previousState, progress, respawnState, roundCount, screenState, stage, zoneId, zoneIndex;
    static Font[] fonts;
    static Graphics graphics;
    static LookupTables hudAnimation, portrait;
    static String messageText, shownMessage;

    static GameCanvas instance;
    static SoundPlayer soundPlayer;
    private static final Random random = new Random();
    private static final Object frameLock = new Object();

    private final Display display;
    private Thread thread;
    private volatile boolean running;

    /** Time left on the current scene (the game-over screen). */
    private static int sceneTimer;
    /** The text the scrolling text was last wrapped for. */
    private static String wrappedText;

    // Keys. Live state is written by the event thread; each frame latches it (under keyLock).
    private static final Object keyLock = new Object();
    /**
     * -1 means no key. liveKey is the first key pressed since the last latch, and liveInput is the
     * key held last.
     */
    private static int liveHeld, livePressed, liveKey = -1, liveInput = -1;
    private static int held, heldMask, pressed, pressedKey = -1, input = -1;

    // Event queue: five ints per event, worked off once a frame.
    private static int[] events = new int[5 * 32];
    private static int eventCount;
    /** The event-100 pairs asked for in the last frame and in this one. */
    private static Vector lastPairs = new Vector(), pairs = new Vector();

    GameCanvas(GloftLEGO midlet, Display display) {
        this.display = display;
        instance = this;
        setFullScreenMode(true);
    }

    /** Loads strings, sheets, sounds and the level, and makes the canvas current. */
    void init() {
        fonts = new Font[16];
        for (int i = 0; i < bank.length; i++) {
            // loadSheet gives null for a missing sheet. A null fonts[2] only makes drawNumber and
            // the bar message draw nothing.
            fonts[bank[i]] = Font.loadSheet("/sheets/bank" + bank[i] + ".txt");
        }
        soundPlayer = new SoundPlayer();
        soundPlayer.initialize(0);
        for (int i = 0; i < sounds.length; i++) {
            soundPlayer.loadSound(sounds[i]);
        }
        hudAnimation = new LookupTables(fonts[10], 0, 0);
        camera = new Sprite();
        lineHeight = Font.deviceFont().getHeight();
        floorY = screenHeight;
        maxCamX = screenWidth;
        maxCamY = screenHeight;
        maxPhase = 256;
        // lives: what a game starts with; Sprite.extraLives: the respawns left (the HUD shows them)
        lives = 3;
        Sprite.extraLives = lives;
        respawnState = 14;
        startLevel();
        this.display.setCurrent(this);
    }

    /** Starts the loop on the first call; later calls go on after a pause. */
    void resume() {
        // Once destroyed, the game is not started again.
        if (state == -1) {
            return;
        }
        this.display.setCurrent(this);
        this.running = true;
        if (soundPlayer != null) {
            soundPlayer.resume();
        }
        // The thread is made once. A pause only stops stepping and painting, while the loop keeps
        // sleeping.
        if (this.thread == null) {
            this.thread = new Thread(this);
            this.thread.start();
        }
    }

    void pause() {
        this.running = false;
        if (soundPlayer != null) {
            soundPlayer.pause();
        }
    }

    public void run() {
        long last = System.currentTimeMillis();
        while (state != -1) {
            long now = System.currentTimeMillis();
            if (this.running) {
                // paint runs on the event thread. The shared lock keeps a step and a paint from
                // running at the same time over the same statics.
                synchronized (frameLock) {
                    step((int) (now - last));
                }
                repaint();
                // Waits for the paint, so each step is drawn once before the next.
                serviceRepaints();
            }
            // last moves on during a pause too, so the first frame after it is about one loop
            // long, not the pause length.
            last = now;
            // Sleeps the rest of the 50 ms frame. The wait is at least 1 ms, so an overlong frame
            // still yields to other threads.
            long wait = frameMs - (System.currentTimeMillis() - now);
            try {
                Thread.sleep(wait > 1 ? wait : 1);
            } catch (InterruptedException e) {
                break;
            }
        }
        if (soundPlayer != null) {
            soundPlayer.reset();
        }
    }

    /** One frame of the game, ms milliseconds after the last one. */
    static void step(int ms) {
        // A clock going back gives 0. A long stall moves everything by at most 100 ms.
        deltaTime = ms < 0 ? 0 : ms > maxFrameMs ? maxFrameMs : ms;
        frameCount++;
        latchKeys();
        if (screenState == sceneGameOver) {
            sceneTimer -= deltaTime;
            // Bit 5 is action 5, fire.
            if (sceneTimer <= 0 || (pressed & (1 << 5)) != 0) {
                restart();
            }
            return;
        }
        inputBlocked = gameState == 5 || gameState == 7;
        if (messageTimer > 0 && (messageTimer -= deltaTime) <= 0) {
            messageVisible = false;
        }
        // Compares references, so only a new String object counts as a change.
        if (messageText != wrappedText) {
            wrappedText = messageText;
            messageChanged = messageText != null;
        }
        if (messageBreaks != null) {
            messageLineCount = messageBreaks[0];
        }
        // Sprites move first, then the camera follows the moved focus. Events queued during the
        // update run before the paint.
        Sprite.collectVisible(0);
        Sprite.updateAll();
        Sprite.resortMoved(0);
        updateCamera();
        processEvents();
        Sprite.releaseInactiveSlots();
    }

    protected void paint(Graphics g) {
        synchronized (frameLock) {
            graphics = g;
            // The canvas may be bigger than the game area, so it is cleared in full first.
            g.setClip(0, 0, getWidth(), getHeight());
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
            // the game is screenWidth x screenHeight: nothing is drawn below it
            g.setClip(0, 0, screenWidth, screenHeight);
            if (screenState == sceneGameOver) {
                drawGameOver(g);
                return;
            }
            Sprite.drawAll();
            // the shared hint (press the key) 80 px over the sprite that claimed it, as the prompts
            if (Sprite.effectTarget != null) {
                Sprite.effectAnimation.x = Sprite.effectTarget.drawX;
                Sprite.effectAnimation.y = Sprite.effectTarget.drawY - 80;
                Sprite.effectAnimation.draw();
            }
            drawHud(g);
        }
    }

    // --- levels and scenes

    /**
     * Loads /level.txt (its head tells the format): the tables, the tile map and one record per
     * line, then builds the groups, loads the sheets and runs the init pass. A level already
     * loaded is taken down first.
     */
    static void loadLevel() {
        // A filled layer 0 means a level is loaded.
        if (Sprite.activeList[0] != null) {
            Sprite.drainLayers();
            Sprite.releaseSheets();
        }
        // layer 3 (the definitions) survives drainLayers
        Sprite.activeList[3] = null;
        Sprite.lastFindKey = Integer.MIN_VALUE;
        Sprite.initSheetTables();
        Sprite.clearRegistry();
        Vector attacks = new Vector();
        Vector stages = new Vector();
        Vector shots = new Vector();
        int[] map = null;
        int mapWidth = 0;
        int mapRow = -1;
        int top = 1;
        String text = new String(Resources.read("/level.txt"));
        for (int start = 0, end; start < text.length(); start = end + 1) {
            end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(start, end).trim();
            // While mapRow >= 0, every line is a map row, even a blank or '#' one. It needs
            // mapWidth digits, each giving a tile value from 0 to 9.
            if (mapRow >= 0) {
                for (int i = 0; i < mapWidth; i++) {
                    map[mapRow * mapWidth + i] = line.charAt(i) - '0';
                }
                // The rows end after the v[1] given on the map line.
                if (++mapRow * mapWidth == map.length) {
                    mapRow = -1;
                }
                continue;
            }
            if (line.length() == 0 || line.charAt(0) == '#') {
                continue;
            }
            char c = line.charAt(0);
            int[] v = levelInts(line);
            // Record lines start with a number. v[1] is the serial, and top ends one above the
            // largest.
            if (c == '-' || c >= '0' && c <= '9') {
                if (v[1] >= top) {
                    top = v[1] + 1;
                }
                if (v[0] == 14 || v[0] == 15) {
                    // enemy definitions: found with findSpriteIn(serial, 3), never updated
                    Sprite s = new Sprite();
                    s.applyData(v);
                    Sprite.insertIntoLayer(s, 3);
                } else {
                    Sprite.createFromData(v);
                }
            } else if (line.startsWith("attack")) {
                attacks.addElement(v);
            } else if (line.startsWith("stage")) {
                stages.addElement(v);
            } else if (line.startsWith("shot")) {
                shots.addElement(v);
            } else if (line.startsWith("options")) {
                options = v;
            } else if (line.startsWith("idle")) {
                idleStates = v;
            } else if (line.startsWith("hint")) {
                // The level file gives pixels. They are stored in 8.8.
                hintLimitX = v[0] << 8;
            } else if (line.startsWith("bounds")) {
                levelLeft = v[0] << 8;
                levelRight = v[1] << 8;
            } else if (line.startsWith("map")) {
                mapWidth = v[0];
                map = new int[v[0] * v[1]];
                mapRow = 0;
                // LookupTables gets the array before its rows are read, and the rows are filled
                // into that same array.
                LookupTables.setMap(0, map, v[0], v[1]);
            }
        }
        attackTable = levelTable(attacks);
        stageTable = levelTable(stages);
        Sprite.shotTable = levelTable(shots);
        // serials made while playing (bricks, drops, spawns) come after the level's
        nextSerial = top;
        Sprite.linkUnits();
        for (int i = 0; i < 17; i++) {
            Sprite.loadObjectSheet(i);
        }
        Sprite.loadCharacterSheet(0);
        Sprite.loadCharacterSheet(1);
        Sprite.createOverlay();
        Sprite.initAll();
        Sprite.resetStatics();
        Sprite.lastFindKey = Integer.MIN_VALUE;
        lastViewX = Integer.MIN_VALUE;
        lastViewY = Integer.MIN_VALUE;
    }

    /** The integers of one level line; a leading word is skipped. */
    private static int[] levelInts(String line) {
        int[] v = new int[32];
        int n = 0;
        for (int i = 0, len = line.length(); i < len; i++) {
            char c = line.charAt(i);
            // A number runs from '-' or a digit to the next blank. A token such as "12x" throws
            // NumberFormatException, and more than 32 numbers overflow v.
            if (c == '-' || c >= '0' && c <= '9') {
                int j = i + 1;
                while (j < len && line.charAt(j) > ' ') {
                    j++;
                }
                v[n++] = Integer.parseInt(line.substring(i, j));
                // The loop's i++ then steps over the blank that ended the number.
                i = j;
            }
        }
        int[] out = new int[n];
        System.arraycopy(v, 0, out, 0, n);
        return out;
    }

    private static int[][] levelTable(Vector rows) {
        int[][] table = new int[rows.size()][];
        rows.copyInto(table);
        return table;
    }

    /** Resets the per-level state, loads the level and puts the camera on the player. */
    private static void startLevel() {
        player = null;
        focus = null;
        target = null;
        battleZone = null;
        levelId = -1;
        gameState = 0;
        previousState = 0;
        inputBlocked = false;
        playerHidden = false;
        messageTimer = 0;
        messageVisible = false;
        shownMessage = null;
        messageText = null;
        messageBreaks = null;
        wrappedText = null;
        showHint = true;
        eventCount = 0;
        lastPairs.removeAllElements();
        pairs.removeAllElements();
        loadLevel();
        // the text the loader set is wrapped before the first paint (a restart paints before a step)
        wrappedText = messageText;
        messageChanged = messageText != null;
        if (focus == null) {
            focus = player;
        }
        // level is only tested for null (the boss keeps inside levelLeft/levelRight once it is set)
        if (level == null) {
            level = LookupTables.tables[1];
        }
        screenState = 14;
        updateCamera();
    }

    /** After the game-over screen: the level starts again in respawnState. */
    private static void restart() {
        if (soundPlayer != null) {
            soundPlayer.reset();
        }
        coins = 0;
        // a new game: the lives the code reset at game over go back in reserve
        Sprite.extraLives = lives;
        startLevel();
        screenState = respawnState;
    }

    /** Scene 20 is the game-over screen; any other scene number is taken as the screen state. */
    static void changeScene(int scene) {
        screenState = scene;
        if (scene == sceneGameOver) {
            sceneTimer = gameOverMs;
        }
    }

    /** Game states: 0 play, 2 and 3 frozen, 5 walk back to spawnPoint, 7 input locked. */
    static void setGameState(int s) {
        if (s != gameState) {
            previousState = gameState;
            gameState = s;
        }
    }

    // --- the camera

    /**
     * Follows focus (the player), clamped to boundLeft/boundRight: the map or, while a battle zone
     * is active, the zone; writes the view table and the camera sprite. (levelLeft/levelRight are
     * the boss's arena, read only by the boss.)
     */
    static void updateCamera() {
        if (levelId == -1) {
            boundLeft = 0;
            // Map width in tiles times tile pixels, then shifted into 8.8; * binds before <<.
            // Example: 20 tiles of 16 pixels give 320 px, or 81920.
            boundRight = LookupTables.tables[1][2] * LookupTables.tile << 8;
        }
        int viewH = screenHeight - hudHeight;
        int x = LookupTables.tables[1][13];
        int y = LookupTables.getViewY(1);
        Sprite f = focus != null ? focus : player;
        if (f != null) {
            x = (f.posX >> 8) - (screenWidth >> 1);
            // Focus is centred across and two thirds down the playfield: viewH 184 puts it 122 px
            // below the view's top.
            y = (f.posY >> 8) - viewH * 2 / 3;
        }
        int lo = boundLeft >> 8;
        int hi = (boundRight >> 8) - screenWidth;
        // hi is applied before lo, so a bound narrower than the screen pins the view to its left
        // edge.
        if (x > hi) {
            x = hi;
        }
        if (x < lo) {
            x = lo;
        }
        int maxY = LookupTables.tables[1][3] * LookupTables.tile - viewH;
        // Likewise a map shorter than the playfield pins the view to y 0.
        if (y > maxY) {
            y = maxY;
        }
        if (y < 0) {
            y = 0;
        }
        LookupTables.setView(x, y);
        if (camera != null) {
            camera.posX = x << 8;
            camera.posY = y << 8;
        }
    }

    // --- the HUD

    private static void drawHud(Graphics g) {
        g.setColor(0x202848);
        g.fillRect(0, 0, screenWidth, hudHeight);
        Font text = fonts[2];
        // lives at the left, coins around x 60, health around x 100 (where pickups fly)
        g.setColor(0x40a0ff);
        g.fillRect(4, 7, 9, 9);
        drawNumber(g, text, Sprite.extraLives, 16, 6, Graphics.TOP | Graphics.LEFT);
        g.setColor(0xffd020);
        g.fillArc(46, 6, 10, 10, 0, 360);
        drawNumber(g, text, coins, 59, 6, Graphics.TOP | Graphics.LEFT);
        // A maxHealth of 0 or less is shown as 8 boxes.
        int max = player.maxHealth > 0 ? player.maxHealth : 8;
        int boxes = Math.min(max, 10);
        for (int i = 0; i < boxes; i++) {
            // Box i is lit while i / boxes < health / max, cross-multiplied to stay in ints. Max
            // 20, 10 boxes and health 7 light boxes 0 to 3.
            g.setColor(i * max < player.health * boxes ? 0xe03030 : 0x503030);
            g.fillRect(92 + i * 5, 8, 4, 8);
        }
        // the hint: an arrow at the right edge pointing on, blinking
        if (showHint && (frameCount & 8) != 0) {
            int cy = hudHeight + ((screenHeight - hudHeight) >> 1);
            g.setColor(0xffffff);
            g.fillTriangle(screenWidth - 14, cy - 8, screenWidth - 14, cy + 8, screenWidth - 4, cy);
        }
        if (messageVisible && messageTimer > 0 && shownMessage != null && shownMessage.length() > 0) {
            int y = screenHeight - hudHeight;
            g.setColor(0x000000);
            g.fillRect(0, y, screenWidth, hudHeight);
            g.setColor(0xffffff);
            g.drawRect(0, y, screenWidth - 1, hudHeight - 1);
            if (text != null) {
                text.drawString(g, shownMessage, screenWidth >> 1, y + (hudHeight >> 1),
                        Graphics.HCENTER | Graphics.VCENTER);
            }
        }
    }

    private static void drawNumber(Graphics g, Font text, int n, int x, int y, int anchor) {
        if (text != null) {
            text.drawString(g, String.valueOf(n), x, y, anchor);
        }
    }

    /** A dark screen with the coins; it gives way to the level after gameOverMs or on fire. */
    private static void drawGameOver(Graphics g) {
        g.setColor(0x400000);
        g.fillRect(0, 0, screenWidth, screenHeight);
        drawNumber(g, fonts[2], coins, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
    }

    /** Shows text in the bottom bar for time ms; owner is the sprite it belongs to. */
    static void showMessage(Sprite owner, String text, int time) {
        shownMessage = text;
        messageTimer = time;
        messageVisible = true;
    }

    // --- the event queue

    /** Queues an event; it is worked off after the sprites' update of this frame. */
    static void queueEvent(int code, int a, int b, int c, int d) {
        // An event equal in all five ints to one still queued is dropped.
        for (int i = 0; i < eventCount; i += 5) {
            if (events[i] == code && events[i + 1] == a && events[i + 2] == b && events[i + 3] == c
                    && events[i + 4] == d) {
                return;
            }
        }
        // The queue doubles as needed and has no cap.
        if (eventCount == events.length) {
            int[] more = new int[events.length << 1];
            System.arraycopy(events, 0, more, 0, eventCount);
            events = more;
        }
        events[eventCount++] = code;
        events[eventCount++] = a;
        events[eventCount++] = b;
        events[eventCount++] = c;
        events[eventCount++] = d;
    }

    /** Runs the events queued so far; those they queue in turn wait for the next frame. */
    static void processEvents() {
        // n is fixed first, so events queued by the handlers below land past n and run next frame.
        int n = eventCount;
        for (int i = 0; i < n; i += 5) {
            int code = events[i];
            // marked as run: the same event queued again (a wait) is kept for the next frame
            events[i] = -1;
            handleEvent(code, events[i + 1], events[i + 2], events[i + 3], events[i + 4]);
        }
        // Moves the events queued during this pass to the front.
        System.arraycopy(events, n, events, 0, eventCount - n);
        eventCount -= n;
        // This frame's pairs become lastPairs, and the old vector is emptied for reuse.
        Vector v = lastPairs;
        lastPairs = pairs;
        pairs = v;
        pairs.removeAllElements();
    }

    /**
     * 100 (action, serial): the pair from a zone, pickup or boss goes to sprite serial as a
     * command; an action below 10 (the boss sends 1) activates it (command 10). The boss and the
     * victory pose queue theirs every frame: a pair asked for in the last frame too is not handed
     * on again.
     * Sprite commands (10-12, 20-26, 166, 167, 170-175) go to sprite a with b and c.
     * 125 (sprite, ground): the player stands on another ground strip, kept in zoneId.
     * 129 (serial): the spawn point moves to that sprite (leaving a hiding place).
     * 131 (x): a climb starts at x (state 101; DOWN at its foot leaves it where the zone's foot is).
     * 115 (-, serial): the grapple line to sprite serial (state 115, input locked until 117).
     * 106: the victory pose (state 106; after it the first zone's pair goes out); it waits until
     * the player stands or walks (state 0 or 11).
     * 163: the lock-on special's hint phase starts. 5 (spawn serial): the walk back to it.
     */
    static void handleEvent(int code, int a, int b, int c, int d) {
        Sprite s;
        switch (code) {
            case 100: {
                // -1 and 65535 mean no target serial.
                if (b == -1 || b == 65535) {
                    return;
                }
                // Serial in the high half and the action's low 16 bits below. Integer compares by
                // value, so contains finds an equal key.
                Integer key = new Integer(b * 65536 + (a & 0xffff));
                boolean repeat = lastPairs.contains(key);
                pairs.addElement(key);
                if (!repeat && (s = Sprite.findSprite(b)) != null) {
                    // Actions below 10 and 65535 are sent as command 10.
                    s.handleCommand(a < 10 || a == 65535 ? 10 : a, -1, -1);
                }
                return;
            }
            case 125:
                zoneId = b;
                return;
            case 129:
                if ((s = Sprite.findSprite(a)) != null) {
                    spawnPoint = s;
                }
                return;
            case 131:
                if (player != null) {
                    player.posX = a;
                    playerHidden = true;
                    player.setState(101);
                }
                return;
            case 115:
                if (player != null && (s = Sprite.findSprite(b)) != null) {
                    target = s;
                    setGameState(7);
                    player.setState(115);
                }
                return;
            case 106:
                if (player != null && (player.state == 0 || player.state == 11)) {
                    player.setState(106);
                } else {
                    // Waits for the player by queueing itself again. The marking in processEvents
                    // keeps it from being dropped as a duplicate.
                    queueEvent(code, a, b, c, d);
                }
                return;
            case 163:
                // Phase 2 is kept. Only another phase moves to 1.
                if (Sprite.phase != 2) {
                    Sprite.phase = 1;
                }
                return;
            case 5:
                if ((s = Sprite.findSprite(a)) != null) {
                    spawnPoint = s;
                }
                if (spawnPoint != null) {
                    setGameState(5);
                }
                return;
            default:
                if (code >= 10 && code <= 12 || code >= 20 && code <= 26 || code == 166 || code == 167
                        || code >= 170 && code <= 175) {
                    if ((s = Sprite.findSprite(a)) != null) {
                        s.handleCommand(code, b, c);
                    }
                }
                return;
        }
    }

    /** Sends command action with a and b to sprite serial at once. */
    static void triggerEventFor(int serial, int action, int a, int b) {
        Sprite s = Sprite.findSprite(serial);
        if (s != null) {
            s.handleCommand(action, a, b);
        }
    }

    // --- keys

    /**
     * Action codes: 1 up, 2 down, 3 left, 4 right, 5 fire, 6 + d digit d, 18 '#' (confirm), 22 '*'
     * (the button prompt of index 10 waits for 6 + 16); 0 any other key.
     */
    static int actionOf(int keyCode) {
        // Digit keys are checked first, so they never go through getGameAction.
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return 6 + keyCode - KEY_NUM0;
        }
        switch (keyCode) {
            // The raw codes -1 to -5 are taken as up, down, left, right and fire before the device
            // is asked.
            case -1:
                return 1;
            case -2:
                return 2;
            case -3:
                return 3;
            case -4:
                return 4;
            case -5:
                return 5;
            case KEY_POUND:
                return 18;
            case KEY_STAR:
                return 22;
            default:
                break;
        }
        if (instance != null) {
            // getGameAction throws IllegalArgumentException for a code that is not a valid key.
            try {
                switch (instance.getGameAction(keyCode)) {
                    case UP:
                        return 1;
                    case DOWN:
                        return 2;
                    case LEFT:
                        return 3;
                    case RIGHT:
                        return 4;
                    case FIRE:
                        return 5;
                    default:
                        break;
                }
            } catch (Exception e) {
                // not a key the device knows
            }
        }
        return 0;
    }

    /** Held-key bits: bit d for digit d, bits 10-13 up, down, left, right. */
    static int maskOf(int action) {
        if (action >= 6 && action <= 15) {
            return 1 << (action - 6);
        }
        if (action >= 1 && action <= 4) {
            // Actions 1 to 4 map to bits 10 to 13. Example: right (4) gives 1 << 13.
            return 1 << (9 + action);
        }
        return 0;
    }

    /** The held-key bits of the actions whose bits are set in actions. */
    private static int masksOf(int actions) {
        int mask = 0;
        // Only actions 1 to 15 have mask bits. 0 and the '#' and '*' codes give none.
        for (int i = 1; i <= 15; i++) {
            if ((actions & (1 << i)) != 0) {
                mask |= maskOf(i);
            }
        }
        return mask;
    }

    protected void keyPressed(int keyCode) {
        int action = actionOf(keyCode);
        synchronized (keyLock) {
            // Actions go up to 22, so every bit fits in the int.
            liveHeld |= 1 << action;
            livePressed |= 1 << action;
            if (liveKey == -1) {
                liveKey = action;
            }
            liveInput = action;
        }
    }

    protected void keyReleased(int keyCode) {
        int action = actionOf(keyCode);
        synchronized (keyLock) {
            liveHeld &= ~(1 << action);
            if (liveInput == action) {
                liveInput = -1;
            }
        }
    }

    /** Takes the keys of this frame: presses since the last frame count as held for it too. */
    private static void latchKeys() {
        synchronized (keyLock) {
            pressed = livePressed;
            pressedKey = liveKey;
            // A key pressed and let go within one frame still counts as held for that frame.
            held = liveHeld | livePressed;
            heldMask = masksOf(held);
            // With no key held any more, the first key pressed this frame stands in.
            input = liveInput != -1 ? liveInput : liveKey;
            livePressed = 0;
            liveKey = -1;
        }
    }

    private static boolean blocked() {
        return inputBlocked || gameState == 7;
    }

    /** Pressed this frame. */
    static boolean isPressed(int code) {
        // Codes outside 0..31 are never pressed.
        return !blocked() && code >= 0 && code < 32 && (pressed & (1 << code)) != 0;
    }

    static boolean isHeld(int code) {
        return !blocked() && code >= 0 && code < 32 && (held & (1 << code)) != 0;
    }

    /** True when any key of the bit mask is held. */
    static boolean isDown(int mask) {
        return !blocked() && (heldMask & mask) != 0;
    }

    /** The action code first pressed this frame, or -1. */
    static int getPressedKey() {
        return blocked() ? -1 : pressedKey;
    }

    /** The action code of the key held now (0 for an unmapped key), or -1. */
    static int getInput() {
        return blocked() ? -1 : input;
    }

    /** Forgets this frame's presses and the current input. */
    static void resetInput() {
        pressed = 0;
        pressedKey = -1;
        input = -1;
        synchronized (keyLock) {
            // Only an unmapped key (0) is cleared from the live state. A mapped key still held
            // stays.
            if (liveInput == 0) {
                liveInput = -1;
            }
        }
    }

    /** Reads the keys held right now into the held state. */
    static void refresh() {
        synchronized (keyLock) {
            // Uses this frame's latched presses, not the live ones, so the presses of this frame
            // still count as held.
            held = liveHeld | pressed;
            heldMask = masksOf(held);
        }
    }

    // --- sound, random, strings, sheets, drawing helpers

    /** Plays sound id once, or looping; one-shots may cut a loop, game over (12) cuts anything. */
    static void playSound(int channel, int id, boolean loop) {
        if (soundPlayer != null) {
            // Priority 0 for game over (12), 2 for loops and 1 for other one-shots.
            soundPlayer.play(id, loop ? -1 : 1, id == 12 ? 0 : loop ? 2 : 1);
        }
    }

    /** A random int in [lo, hi); lo when the range is empty. */
    static int randomInt(int lo, int hi) {
        // Example: randomInt(3, 3) and randomInt(5, 2) return lo without calling nextInt.
        return hi <= lo ? lo : lo + random.nextInt(hi - lo);
    }

    static String getString(int id) {
        return Resources.getString(id);
    }

    /** Object sheet id (0-16). */
    static Font objectSheet(int id, int palettes, boolean unused1, boolean unused2) {
        return Font.loadSheet("/sheets/obj" + id + ".txt");
    }

    /** The bytes of character sheet id (0 player, 1 enemies). */
    static byte[] characterSheetData(int id) {
        return Resources.read("/sheets/char" + id + ".txt");
    }

    /** Sheets are kept by Sprite's own tables; nothing more is needed here. */
    static void register(Font font, int kind) {
    }

    static void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
        g.drawLine(x1, y1, x2, y2);
    }

    static void fillRect(Graphics g, int x, int y, int w, int h) {
        g.fillRect(x, y, w, h);
    }
}
