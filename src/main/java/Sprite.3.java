import javax.microedition.lcdui.Graphics;

final class Sprite implements ScreenLayout, GameConstants, Updatable
{
    int posY;
    int posX;
    int health;
    int type;
    int state;
    int flags;
    int serial;
    int drawX;
    int drawY;
    int[] bounds;
    public LookupTables sprite;
    /**
     * Previous node in the same layer list, or null at the head. It does not mean ownership.
     */
    private Sprite parent;
    private Sprite parent2;
    Sprite next;
    private boolean alive = true;
    boolean dead = false;
    boolean hidden = false;
    private int[] hitBox;
    int airTime = 0;
    private int cooldown3;
    int actionTimer;
    private Sprite attachedTo;
    /**
     * Index into activeList of the layer holding this sprite; -1 means it is in no layer.
     */
    private int drawOrder = -1;
    int facing = 0;
    private boolean isEnemy;
    private int lastAction = -1;
    private int lastY = -1;
    private int animId = -1;
    private int animIndex = 0;
    int animIndex2 = 0;
    private int spriteB = 0;
    private int spriteA = 0;
    public static Sprite player;
    int flags2;
    private static Sprite lastSpawned;
    int[] stats;
    private static Sprite cachedUnit = null;
    static int lastFindKey = Integer.MIN_VALUE;
    private static int[][] actionTable = null;
    private static Font[] fontTable = null;
    private static boolean[] fixedPalette = null;
    static int cameraX;
    static int cameraY;
    private static int[] attackIds;
    private static boolean attacked;
    private static int attackCenterX = 0;
    private static int attackCenterY = 0;
    static int armorLevel;
    static int cursorY;
    private static int visibleCount = 0;
    static int screenHeight;
    private static int health2;
    static boolean dirty;
    static Font[] frames = null;
    static boolean[] fogged = null;
    private static LookupTables bossSprite;
    public static int phase;
    private static ObjectList cacheTableA;
    private ObjectList drawBuffer;
    static int mode = 0;
    /**
     * Six draw layers, each the head of a list doubly linked through parent and next.
     */
    static Sprite[] activeList = new Sprite[6];
    private static Sprite[] allUnits = new Sprite[300];
    private static boolean alarm;
    private static boolean canBackAttack;
    private static boolean suspended;
    
    // Draws the sprites of layers 0, 1 and 5, then runs the per-type handlers.
    static void updateAll3() {
        for (int i = 0; i < 6; ++i) {
            if (i != 3 && i != 2 && i != 4) {
                for (Sprite sprite3 = Sprite.activeList[i]; sprite3 != null; sprite3 = sprite3.next) {
                    if (sprite3.alive && sprite3.type != 4 && sprite3.type != 26 && sprite3.type != 19 && sprite3.type != 8) {
                        // Flag 0x100 makes the sprite advance its own update here, just before it
                        // is drawn.
                        final boolean b = (sprite3.flags2 & 0x100) != 0x0;
                        if (b && !sprite3.isDone()) {
                            sprite3.update(2);
                        }
                        final Sprite sprite5 = sprite3;
                        // Grouped as (!dead && isVisible()) || special type. Types 3, -11 and 35
                        // are drawn even when dead or invisible.
                        if (!sprite5.dead && sprite5.isVisible() || sprite5.type == 3 || sprite5.type == 4 || sprite5.type == -11 || sprite5.type == 35) {
                            switch (sprite5.type) {
                                case 2:
                                case -8: {
                                    if (sprite5.sprite != null) {
                                        sprite5.sprite.x = sprite5.drawX;
                                        sprite5.sprite.y = sprite5.drawY;
                                        sprite5.sprite.draw();
                                        break;
                                    }
                                    break;
                                }
                                case -4: {
                                    sprite5.sprite.x = sprite5.drawX;
                                    sprite5.sprite.y = sprite5.drawY;
                                    sprite5.sprite.draw();
                                    break;
                                }
                                case -3: {
                                    sprite5.sprite.x = sprite5.drawX;
                                    // airTime is 8-bit fixed point, so it is shifted down to
                                    // pixels to lift the sprite. For example, airTime 2560 raises
                                    // it 10 px; this type is then lowered a fixed 10 px.
                                    sprite5.sprite.y = sprite5.drawY - (sprite5.airTime >> 8) + 10;
                                    sprite5.sprite.draw();
                                    break;
                                }
                                case -11: {
                                    if (GameCanvas.screenState == 14) {
                                        if (GameCanvas.messageChanged) {
                                            GameCanvas.messageBreaks = GameCanvas.fonts[2].wrapText(GameCanvas.messageText, GameCanvas.screenWidth - 30, false);
                                            GameCanvas.messageChanged = false;
                                        }
                                        GameCanvas.fonts[2].drawWrapped(GameCanvas.graphics, GameCanvas.messageText, GameCanvas.messageBreaks, GameCanvas.screenWidth >> 1, sprite5.posY >> 8, 0, GameCanvas.messageLineCount, 17, -1);
                                        break;
                                    }
                                    break;
                                }
                                case 39: {
                                    if (sprite5.sprite != null) {
                                        sprite5.sprite.x = sprite5.drawX;
                                        sprite5.sprite.y = sprite5.drawY;
                                        sprite5.sprite.draw();
                                        break;
                                    }
                                    break;
                                }
                                case 1: {
                                    Sprite.fontTable[sprite5.animId].drawFrame(GameCanvas.graphics, sprite5.animIndex, sprite5.drawX, sprite5.drawY, 0, 0, 0);
                                    break;
                                }
                                case 12: {
                                    sprite5.sprite.x = sprite5.drawX;
                                    sprite5.sprite.y = sprite5.drawY - (sprite5.airTime >> 8);
                                    if (sprite5.state == 3) {
                                        if (sprite5.actionTimer < 4000) {
                                            // Bit 0x40 of the clock flips every 64 ms. Skipping
                                            // the draw on half of those flips makes the sprite
                                            // blink, but only on screen state 14 with no overlay.
                                            if ((System.currentTimeMillis() & 0x40L) == 0x0L && GameCanvas.overlayState == 0 && GameCanvas.screenState == 14) {
                                                break;
                                            }
                                            sprite5.sprite.draw();
                                            break;
                                        }
                                        else {
                                            sprite5.sprite.draw();
                                            break;
                                        }
                                    }
                                    else {
                                        if (sprite5.state == 0 && sprite5.health < 1000 && sprite5.stats[6] == 1 && Sprite.player.state == 1 && GameCanvas.frameCount % 4 >= 2) {
                                            sprite5.sprite.draw();
                                            break;
                                        }
                                        if (sprite5.parent2 != null) {
                                            final boolean b2 = (sprite5.parent2.flags2 & 0x100) != 0x0;
                                            if (b2) {
                                                sprite5.sprite.draw();
                                                break;
                                            }
                                        }
                                        sprite5.sprite.draw();
                                        break;
                                    }
                                }
                                case 24: {
                                    // Blinks only while actionTimer is between 1 and 1000.
                                    if (sprite5.actionTimer != 0 && sprite5.actionTimer <= 1000 && (System.currentTimeMillis() & 0x40L) == 0x0L && GameCanvas.overlayState == 0 && GameCanvas.screenState == 14) {
                                        break;
                                    }
                                    sprite5.sprite.x = sprite5.drawX;
                                    sprite5.sprite.y = sprite5.drawY - (sprite5.airTime >> 8);
                                    sprite5.sprite.draw();
                                    break;
                                }
                                case 13: {
                                    if (sprite5.animId == 8 && (sprite5.state == 2 || sprite5.state == 12) && !sprite5.dead) {
                                        int drawX = sprite5.drawX;
                                        int n3 = sprite5.drawY - 35;
                                        if (sprite5.attachedTo != null) {
                                            // Facing 0 places the label 12 px left of the attached
                                            // unit, any other facing 12 px right. It sits 85 px
                                            // above that unit.
                                            if (sprite5.attachedTo.facing == 0) {
                                                drawX = sprite5.attachedTo.drawX - 12;
                                            }
                                            else {
                                                drawX = sprite5.attachedTo.drawX + 12;
                                            }
                                            n3 = sprite5.attachedTo.drawY - 85;
                                        }
                                        // The shown number is cooldown3 divided by 1000,
                                        // truncated. For example, 3500 shows "3", and values below
                                        // 4 switch to palette 2.
                                        final int n4 = sprite5.cooldown3 / 1000;
                                        final String string = "" + n4;
                                        if (n4 < 4) {
                                            GameCanvas.fonts[2].setPalette(2);
                                        }
                                        else {
                                            GameCanvas.fonts[2].setPalette(0);
                                        }
                                        GameCanvas.fonts[2].drawString(GameCanvas.graphics, string, drawX, n3, 3);
                                    }
                                    sprite5.sprite.x = sprite5.drawX;
                                    sprite5.sprite.y = sprite5.drawY - (sprite5.airTime >> 8);
                                    if (sprite5.state != 0 && sprite5.state != 9 && GameCanvas.focusUnit.sprite.currentAction != 204 && GameCanvas.focusUnit.sprite.currentAction != 205) {
                                        sprite5.sprite.draw();
                                        break;
                                    }
                                    break;
                                }
                                case 5: {
                                    // The draw object is built lazily from frames[animId] the
                                    // first time this sprite is drawn.
                                    if (sprite5.sprite == null) {
                                        sprite5.sprite = new LookupTables(Sprite.frames[sprite5.animId], sprite5.drawX, sprite5.drawY);
                                        sprite5.sprite.setAnimation(sprite5.animIndex2, -1);
                                    }
                                    sprite5.sprite.transform = sprite5.flags;
                                    sprite5.sprite.x = sprite5.drawX;
                                    sprite5.sprite.y = sprite5.drawY - (sprite5.airTime >> 8);
                                    // Drawn steadily once health2 and actionTimer are both spent;
                                    // otherwise it blinks like the types above.
                                    if (Sprite.health2 <= 0 && sprite5.actionTimer <= 0 || (System.currentTimeMillis() & 0x40L) != 0x0L || GameCanvas.overlayState != 0 || GameCanvas.screenState != 14) {
                                        sprite5.sprite.draw();
                                    }
                                    if (sprite5.state == 115) {
                                        // 16777215 is 0xFFFFFF, white. Without a lineTarget the
                                        // line ends at the attack centre, converted from world to
                                        // screen coordinates.
                                        GameCanvas.graphics.setColor(16777215);
                                        if (GameCanvas.lineTarget != null) {
                                            GameCanvas.drawLine(GameCanvas.graphics, sprite5.drawX + sprite5.getFacingSign(), sprite5.drawY - 51 + 10, GameCanvas.lineTarget.drawX, GameCanvas.lineTarget.drawY + 10);
                                            break;
                                        }
                                        GameCanvas.drawLine(GameCanvas.graphics, sprite5.drawX + sprite5.getFacingSign(), sprite5.drawY - 51, toScreenX(Sprite.attackCenterX), toScreenY(Sprite.attackCenterY));
                                        break;
                                    }
                                    else {
                                        if (sprite5.state == 116) {
                                            GameCanvas.graphics.setColor(16777215);
                                            // State 116 expects lineTarget to be set, since it is
                                            // dereferenced here without a check.
                                            GameCanvas.drawLine(GameCanvas.graphics, sprite5.drawX + sprite5.getFacingSign(), sprite5.drawY - 51 + 10, GameCanvas.lineTarget.drawX, GameCanvas.lineTarget.drawY + 10);
                                            break;
                                        }
                                        break;
                                    }
                                }
                                case 46: {
                                    if (sprite5.sprite != null) {
                                        // Palette override applies only to sheets not marked in
                                        // fixedPalette; a negative animId skips the lookup.
                                        if (sprite5.animId >= 0 && !Sprite.fixedPalette[sprite5.animId]) {
                                            sprite5.sprite.sheet.setPalette(sprite5.spriteA);
                                        }
                                        sprite5.sprite.x = sprite5.drawX;
                                        sprite5.sprite.y = sprite5.drawY;
                                        sprite5.sprite.draw();
                                        break;
                                    }
                                    break;
                                }
                                case 3: {
                                    LookupTables.drawLayer(GameCanvas.graphics, 0, 24, 1);
                                    break;
                                }
                                case 6: {
                                    if (sprite5.sprite == null) {
                                        sprite5.sprite = new LookupTables(Sprite.frames[sprite5.animId], sprite5.drawX, sprite5.drawY);
                                        sprite5.sprite.setAnimation(sprite5.animIndex2, -1);
                                    }
                                    sprite5.sprite.transform = sprite5.flags;
                                    if (sprite5.type == 6) {
                                        sprite5.sprite.sheet.selectFrame(sprite5.spriteB);
                                        sprite5.sprite.variant = sprite5.stats[21];
                                    }
                                    sprite5.sprite.x = sprite5.drawX;
                                    sprite5.sprite.y = sprite5.drawY - (sprite5.airTime >> 8);
                                    if (sprite5.state != 4 || (System.currentTimeMillis() & 0x40L) != 0x0L || GameCanvas.overlayState != 0 || GameCanvas.screenState != 14) {
                                        sprite5.sprite.draw();
                                    }
                                    if (Sprite.phase == 1 && Sprite.player.state == 1 && sprite5.type == 6 && (sprite5.flags2 & 0x80) == 0x0) {
                                        final Point point = new Point();
                                        snapToUnit(point, sprite5);
                                        point.toScreen();
                                        // bossSprite is shared, so it is advanced once for each
                                        // qualifying unit drawn this frame.
                                        Sprite.bossSprite.advance(GameCanvas.animTick);
                                        Sprite.bossSprite.x = point.x;
                                        Sprite.bossSprite.y = point.y;
                                        Sprite.bossSprite.draw();
                                        break;
                                    }
                                    break;
                                }
                                case 4: {
                                    if (sprite5.stats[0] == 16) {
                                        GameCanvas.graphics.setColor(sprite5.stats[7] << 16 | sprite5.stats[8] << 8 | sprite5.stats[9]);
                                        GameCanvas.fillRect(GameCanvas.graphics, sprite5.drawX, sprite5.drawY, sprite5.stats[1], sprite5.stats[2]);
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
                        switch (sprite3.type) {
                            case -14: {
                                sprite3.handleEvent2(2);
                                break;
                            }
                            case -13: {
                                sprite3.onTimedEvent(2);
                                break;
                            }
                            case -12: {
                                sprite3.onSpriteEvent(2);
                                break;
                            }
                            case 38: {
                                sprite3.onAttackEvent(2);
                                break;
                            }
                            case 57: {
                                sprite3.handleEvent(2);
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
     * Must only be called on a linked sprite. With parent null and drawOrder -1, the head update
     * would index activeList[-1] and throw.
     */
    final void unlink() {
        if (this.parent != null) {
            this.parent.next = this.next;
        }
        else {
            Sprite.activeList[this.drawOrder] = this.next;
        }
        if (this.next != null) {
            this.next.parent = this.parent;
        }
        this.drawOrder = -1;
        this.next = null;
        this.parent = null;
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
    static void insertIntoLayer(final Sprite sprite, final int drawOrder) {
        // The sprite must already be unlinked, because its parent and next are overwritten without
        // detaching it from anywhere.
        sprite.drawOrder = drawOrder;
        Sprite next = null;
        Sprite sprite2 = Sprite.activeList[drawOrder];
        if (drawOrder == 0) {
            final int packStateKey = sprite.packStateKey();
            // The comparison is strict, so a new sprite goes before existing sprites with an equal
            // key. On any layer other than 0 the loop is skipped and the sprite becomes the head.
            for (; sprite2 != null && packStateKey > sprite2.packStateKey(); sprite2 = sprite2.next) {
                next = sprite2;
            }
        }
        if ((sprite.parent = next) == null) {
            Sprite.activeList[drawOrder] = sprite;
        }
        else {
            next.next = sprite;
        }
        if ((sprite.next = sprite2) != null) {
            sprite2.parent = sprite;
        }
    }
    
    static Sprite findSprite(final int lastFindKey) {
        // Keys -20 and 0 never match a sprite, and they leave the cache untouched.
        if (lastFindKey == -20 || lastFindKey == 0) {
            return null;
        }
        if (Sprite.lastFindKey == lastFindKey) {
            return Sprite.cachedUnit;
        }
        // All six layers are searched, including layer 3, which drawing and draining skip.
        for (int i = 0; i < 6; ++i) {
            final Sprite found;
            if ((found = findSpriteIn(lastFindKey, i)) != null) {
                Sprite.cachedUnit = found;
                Sprite.lastFindKey = lastFindKey;
                return found;
            }
        }
        // A miss is cached too. Until lastFindKey changes, asking for the same key returns null
        // without searching again.
        Sprite.lastFindKey = lastFindKey;
        Sprite.cachedUnit = null;
        return null;
    }
    
    static Sprite findSpriteIn(final int lastFindKey, final int n) {
        if (lastFindKey == -20 || lastFindKey == 0) {
            return null;
        }
        // A cached hit is returned even if that sprite lies in a different layer than n.
        if (Sprite.lastFindKey == lastFindKey) {
            return Sprite.cachedUnit;
        }
        for (Sprite sprite = Sprite.activeList[n]; sprite != null; sprite = sprite.next) {
            if (sprite.serial == lastFindKey) {
                Sprite.lastFindKey = lastFindKey;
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
    static void resortMoved(final int n) {
        Sprite sprite = Sprite.activeList[0];
        Sprite moved = null;
        Sprite nextSprite;
        for (; sprite != null; sprite = nextSprite) {
            nextSprite = sprite.next;
            if ((sprite.lastAction != sprite.posX || sprite.lastY != sprite.posY) && sprite.type != 3) {
                // lastAction holds the posX seen at the last re-sort, paired with lastY. Type 3
                // sprites are never moved.
                sprite.lastAction = sprite.posX;
                sprite.lastY = sprite.posY;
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
        for (Sprite sprite2 = moved; sprite2 != null; sprite2 = nextMoved) {
            // Read before insertIntoLayer, which overwrites next.
            nextMoved = sprite2.next;
            insertIntoLayer(sprite2, 0);
        }
    }
    
    // Collects the layer-0 sprites shown in the current view into allUnits.
    static void collectVisible(final int n) {
        // Skips the whole rebuild when the view has not moved. allUnits and visibleCount then keep
        // their previous contents.
        if (GameCanvas.lastViewX == LookupTables.viewParams[1][13] && GameCanvas.lastViewY == LookupTables.getViewY(1)) {
            return;
        }
        GameCanvas.lastViewX = LookupTables.viewParams[1][13];
        GameCanvas.lastViewY = LookupTables.getViewY(1);
        Sprite sprite = Sprite.activeList[0];
        int count = 0;
        Sprite nextSprite;
        for (; sprite != null; sprite = nextSprite) {
            nextSprite = sprite.next;
            if (sprite.type == 4 && sprite.stats[0] == 0) {
                final int viewX = LookupTables.viewParams[1][13];
                final int viewY = LookupTables.getViewY(1) - 24;
                // The view rectangle is widened by 90 px on every side and then shifted into 8-bit
                // fixed point. For example, viewX 100 with viewWidth 176 spans x from 10<<8 = 2560
                // to 366<<8 = 93696.
                final int[] view = { (viewX - 90) << 8, (viewY - 90) << 8, (viewX + 90 + GameCanvas.viewWidth) << 8, (viewY + 90 + GameCanvas.viewHeight) << 8 };
                if (sprite.stats[11] > 0) {
                    final Sprite target;
                    if ((target = findSprite(sprite.stats[11])) == null) {
                        // A linked unit that cannot be found hides this sprite.
                        continue;
                    }
                    // hitBox holds four corner points as x,y pairs. Their min and max give an
                    // axis-aligned box to test against the view.
                    final int[] corners = target.hitBox;
                    final int[] box = new int[4];
                    box[0] = Math.min(Math.min(corners[0], corners[2]), Math.min(corners[4], corners[6]));
                    box[1] = Math.min(Math.min(corners[1], corners[3]), Math.min(corners[5], corners[7]));
                    box[2] = Math.max(Math.max(corners[0], corners[2]), Math.max(corners[4], corners[6]));
                    box[3] = Math.max(Math.max(corners[1], corners[3]), Math.max(corners[5], corners[7]));
                    if (!overlaps(box, view)) {
                        continue;
                    }
                }
                else if (!overlaps(sprite.bounds, view)) {
                    continue;
                }
            }
            else if ((sprite.type != 8 || GameCanvas.highlightId == -1 || sprite.stats[0] != GameCanvas.highlightId)
                    && (sprite.type != 6 || GameCanvas.highlightId == -1 || sprite.stats[13] != GameCanvas.highlightId) && !sprite.isVisible()) {
                continue;
            }
            // allUnits holds 300 entries, so a 301st collected sprite would throw. Slots past
            // visibleCount are stale and are not cleared.
            Sprite.allUnits[count] = sprite;
            count++;
        }
        Sprite.visibleCount = count;
    }
    
    private boolean hasNearbyEnemy(final int n) {
        for (Sprite sprite = Sprite.activeList[5]; sprite != null; sprite = sprite.next) {
            // Uses this sprite's lifted height (posY minus airTime) and only counts layer-5
            // sprites whose actionTimer is exactly 1.
            if (sprite.actionTimer == 1 && approxDistance(this.posX, this.posY - this.airTime, sprite.posX, sprite.posY) < GameConstants.mediumSpeed) {
                return true;
            }
        }
        return false;
    }
}
