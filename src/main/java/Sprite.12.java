import javax.microedition.lcdui.Graphics;

final class Sprite implements ScreenLayout, GameConstants, Updatable {
    // Static fields
    public static Sprite activeSprite;
    private static Sprite lastSpawned;
    private static ObjectList cacheTableA;
    private static ObjectList cacheTableB;
    private static int[][] grid;
    public static int phase;
    // Instance fields
    int state;
    int type;
    int posX, posY;
    int drawX, drawY;
    boolean dead = false;
    boolean hidden = false;
    int airTime = 0;
    int health;
    Sprite next;
    private Sprite linkedSprite;
    private Sprite linkTarget = null;
    int[] stats;  // Array of stats
    private int[] hitBox;
    public LookupTables sprite;
    private static Font[] fontCache = null;
    private static boolean[] fontCacheUsed = null;
    private static boolean[] fontCacheReady = null;
    static Font[] sharedFonts = null;
    static boolean[] sharedFontsUsed = null;
    int flags2;
    static Sprite[] frames = new Sprite[6];
    private boolean alive = true;
    private static Sprite cachedSprite = null;
    private static int[] scratch;
    private static int actionCooldown = -1;
    private static boolean locked;
    static int rangeX;
    static int rangeY;
    static int rangeZ;
    private static boolean initialized = false;
    int frameCounter;

    private static int musicTrack;
    private static int accumulator;
    private static int moveStep;
    private static int camX;
    private static int camY;
    private static Sprite lastSpawned2;

    private static int animPhase;
    private static int fallLimit;
    private int airTime2;
    private int phase2;

    /**
     * Dispatches on the event code: 0 sets a state up, 1 steps it, 2 draws it. Case 1 picks
     * targets into a path, and case 2 flies the cursor along that path.
     */
    private void onMoveEvent(int event) {
        switch (state) {
            case 0:
                if (event == 1 && Game.wasPressed(6) && Game.player.state == 0 && actionCooldown <= 0) {
                    Game.player.setState(126);
                    this.changeState(1);
                }

                if (event == 2 && Sprite.phase == 1) {
                    Font font = Game.fonts[10];
                    font.drawFrame(Game.canvasGraphics, 0, Game.frameTick % font.frameCount(0), Game.player.drawX, Game.player.drawY - (64 + 16), 0, 0, 0);
                }
                break;

            case 1:
                if (event == 0) {
                    posX = Game.player.posX;
                    posY = Game.player.posY - (25 << 8);
                    camX = toScreenX(posX);
                    camY = toScreenY(posY);
                    sprite.setAnim(33, -1);
                    // -129 clears bit 0x80 on every previously picked sprite so trySelect accepts
                    // them again. This must run before the lists are cleared.
                    for (int a = 0; a < cacheTableA.size; a++) {
                        ((Sprite)cacheTableA.items[a]).flags2 &= -129;
                    }
                    cacheTableA.clear();
                    cacheTableB.clear();
                    // The selector itself becomes index 0, the start point. Loops over targets
                    // therefore begin at 1.
                    addToPath(activeSprite);
                    Sprite.musicTrack = 1;
                    Sprite.accumulator = 0;
                    Sprite.lastSpawned2 = null;
                    animPhase = 0;
                }

                if (event == 1) {
                    if (Game.player.state != 127) {
                        if (Sprite.lastSpawned2 != null) {
                            Point point = new Point();
                            snapToUnit(point, Sprite.lastSpawned2);
                            point.toScreen();
                            // The camera eases toward the pending pick over five updates, each
                            // covering moveStep/5 of the remaining gap. On the fifth it snaps,
                            // marks the sprite and appends it.
                            if (moveStep >= 5) {
                                camX = point.x;
                                camY = point.y;
                                // Bit 0x80 stops trySelect from picking the same sprite twice.
                                Sprite.lastSpawned2.flags2 |= 0x80;
                                addToPath(Sprite.lastSpawned2);
                                Sprite.lastSpawned2 = null;
                            } else {
                                camX += (point.x - camX) * moveStep / 5;
                                camY += (point.y - camY) * moveStep / 5;
                                moveStep++;
                            }
                        } else {
                            if (Game.isHeld(1) || Game.isHeld(8)) {
                                camY -= 8;
                                if (camY < 3 << 3)
                                    camY = 3 << 3;
                            }
                            if (Game.isHeld(2) || Game.isHeld(14)) {
                                camY += 8;
                                if (camY > Game.maxCamY)
                                    camY = Game.maxCamY;
                            }
                            if (Game.isHeld(3) || Game.isHeld(10)) {
                                camX -= 8;
                                if (camX < 0)
                                    camX = 0;
                            }
                            if (Game.isHeld(4) || Game.isHeld(12)) {
                                camX += 8;
                                if (camX > Game.maxCamX)
                                    camX = Game.maxCamX;
                            }
                        }
                        if (Game.wasPressed(6)) {
                            changeState(0);
                            if (Game.player.state == 126) {
                                Game.player.setState(0);
                            }
                        }
                        // Needs at least one picked target besides the start point. Player state
                        // 127 then freezes the cursor input above.
                        if (cacheTableA.size > 1 && (Game.isTapped(11) || Game.isTapped(5) || Game.isTapped(18))) {
                            Game.player.setState(127);
                            if (Sprite.phase == 1) {
                                Sprite.phase = 2;
                            }
                        }
                    }
                    // Re-centres the stored points on their sprites every update, so the markers
                    // follow moving targets.
                    int a = 1;
                    while (a < cacheTableB.size) {
                        snapToUnit((Point)cacheTableB.items[a], (Sprite)cacheTableA.items[a]);
                        a++;
                    }
                }

                if (event == 2) {
                    for (int a = 1; a < cacheTableA.size; a++) {
                        Point point = (Point)cacheTableB.items[a];
                        int screenX = toScreenX(point.x);
                        int screenY = toScreenY(point.y);
                        Game.fonts[5].drawFrame(Game.canvasGraphics, 32, 0, screenX, screenY, 0, 0, 0);
                    }
                    sprite.setSpeed(Game.frameStep);
                    sprite.x = Sprite.camX;
                    sprite.y = Sprite.camY;
                    sprite.apply();

                    if (Sprite.phase == 1) {
                        if (animPhase >= 1) {
                            int frameCount = Game.fonts[10].frameCount(5);
                            Game.fonts[10].drawFrame(Game.canvasGraphics, 5, Game.frameTick % frameCount, Game.player.drawX, Game.player.drawY - (64 + 16), 0, 0, 0);
                        } else {
                            int frameCount = Game.fonts[10].frameCount(Sprite.grid[0][0]);
                            int frame = Game.frameTick % frameCount;
                            for (int i = 0; i < Sprite.grid.length; i++) {
                                Game.fonts[10].drawFrame(Game.canvasGraphics, Sprite.grid[i][0], frame, Sprite.camX + Sprite.grid[i][1], Sprite.camY + Sprite.grid[i][2], 0, 0, 0);
                            }
                        }
                    }
                }
                break;

            case 2:
                if (event == 0) {
                    // Appends the player after the picked targets, so the last segment returns to
                    // the player.
                    addToPath(Game.player);
                    // From here on camX/camY are world coordinates in Q8, not screen coordinates
                    // as in state 1.
                    Sprite.camX = Game.player.posX;
                    Sprite.camY = Game.player.posY - (25 << 8);
                    sprite.setAnim(31, -1);
                }

                if (event == 1) {
                    // Only targets with health left are re-snapped; index musicTrack onward are
                    // the ones not yet reached.
                    for (int a = Sprite.musicTrack; a < cacheTableB.size; a++) {
                        Point point = (Point)cacheTableB.items[a];
                        Sprite sprite = (Sprite)cacheTableA.items[a];
                        if (sprite.health > 0) {
                            snapToUnit(point, sprite);
                        }
                    }
                    int pointCount = cacheTableB.size;
                    Point[] points = new Point[pointCount];
                    int a = 0;
                    while (a < pointCount) {
                        // Midpoints of consecutive points; the modulo pairs the last point with
                        // the first.
                        int b = (a + 1) % pointCount;
                        Point point1 = (Point)cacheTableB.items[a];
                        Point point2 = (Point)cacheTableB.items[b];
                        points[a] = new Point(point1.x + point2.x >> 1, point1.y + point2.y >> 1);
                        a++;
                    }
                    // two smoothing control points around every path point
                    Point[] points2 = new Point[pointCount << 1];
                    Point temp = new Point(0, 0);
                    for (int a2 = 0; a2 < pointCount; a2++) {
                        // b is the previous midpoint. Each point gets two controls halfway between
                        // it and the neighbouring midpoints, shifted by the point's offset from
                        // their average.
                        int b = (a2 + pointCount - 1) % pointCount;
                        temp.x = points[a2].x + points[b].x >> 1;
                        temp.y = points[a2].y + points[b].y >> 1;
                        Point point3 = (Point)cacheTableB.items[a2];
                        int a3 = point3.x - temp.x;
                        int b2 = point3.y - temp.y;
                        points2[a2 << 1] = new Point((points[b].x + a3 - point3.x >> 1) + point3.x, (points[b].y + b2 - point3.y >> 1) + point3.y);
                        points2[((a2 << 1) + 1) % (pointCount << 1)] = new Point((points[a2].x + a3 - point3.x >> 1) + point3.x, (points[a2].y + b2 - point3.y >> 1) + point3.y);
                    }
                    Point[] points3 = new Point[4];
                    // The current segment runs from point musicTrack-1 to point musicTrack. Its
                    // inner controls are the start's outgoing one (odd slot) and the end's
                    // incoming one (even slot), with the indexes wrapping modulo the point count.
                    points3[0] = (Point)cacheTableB.items[Sprite.musicTrack - 1];
                    points3[1] = points2[(Sprite.musicTrack - 1 << 1) + 1];
                    points3[2] = points2[(Sprite.musicTrack << 1) % (pointCount << 1)];
                    points3[3] = (Point)cacheTableB.items[Sprite.musicTrack % pointCount];
                    int a4 = points3[0].x - points3[3].x;
                    if (a4 < 0) a4 = -a4;
                    int b3 = points3[0].y - points3[3].y;
                    if (b3 < 0) b3 = -b3;
                    // progress step shrinks with the segment's length
                    Sprite.accumulator += (int)(((long)4608 << 8 << 1) / (a4 + b3) + 1L) >> 1;

                    // cubic Bezier over the current segment, t and s in Q8
                    int t = Sprite.accumulator;
                    if (t > Game.maxPhase)
                        t = Game.maxPhase;
                    int s = Game.maxPhase - t;

                    // Bernstein terms s^3*P0 + 3ts^2*P1 + 3t^2s*P2 + t^3*P3, each product rounded
                    // with +128 >> 8. The long cast keeps Q8 coordinates times t from overflowing
                    // int.
                    int x0 = (int)((long)points3[0].x * s + 128 >> 8);
                    x0 = (int)((long)x0 * s + 128 >> 8);
                    x0 = (int)((long)x0 * s + 128 >> 8);
                    int x1 = (int)((long)points3[1].x * (t * 3) + 128 >> 8);
                    x1 = (int)((long)x1 * s + 128 >> 8);
                    x1 = (int)((long)x1 * s + 128 >> 8);
                    int x2 = (int)((long)points3[2].x * (t * 3) + 128 >> 8);
                    x2 = (int)((long)x2 * t + 128 >> 8);
                    x2 = (int)((long)x2 * s + 128 >> 8);
                    int x3 = (int)((long)points3[3].x * t + 128 >> 8);
                    x3 = (int)((long)x3 * t + 128 >> 8);
                    x3 = (int)((long)x3 * t + 128 >> 8);
                    Sprite.camX = x0 + x1 + x2 + x3;

                    int y0 = (int)((long)points3[0].y * s + 128 >> 8);
                    y0 = (int)((long)y0 * s + 128 >> 8);
                    y0 = (int)((long)y0 * s + 128 >> 8);
                    int y1 = (int)((long)points3[1].y * (t * 3) + 128 >> 8);
                    y1 = (int)((long)y1 * s + 128 >> 8);
                    y1 = (int)((long)y1 * s + 128 >> 8);
                    int y2 = (int)((long)points3[2].y * (t * 3) + 128 >> 8);
                    y2 = (int)((long)y2 * t + 128 >> 8);
                    y2 = (int)((long)y2 * s + 128 >> 8);
                    int y3 = (int)((long)points3[3].y * t + 128 >> 8);
                    y3 = (int)((long)y3 * t + 128 >> 8);
                    y3 = (int)((long)y3 * t + 128 >> 8);
                    Sprite.camY = y0 + y1 + y2 + y3;

                    // On reaching the segment end, the target there is acted on and the next
                    // segment starts from zero progress.
                    if (Sprite.accumulator >= Game.maxPhase) {
                        Sprite sprite2 = (Sprite)cacheTableA.items[Sprite.musicTrack % pointCount];
                        switch (sprite2.type) {
                            case 5:
                                // A type 5 target ends the run by returning the selector to state
                                // 0.
                                activeSprite.changeState(0);
                                break;

                            case 6:
                                sprite2.applyDamage(sprite2.health, 50, 4);
                                if (sprite2.stats[20] != 1) {
                                    sprite2.hidden = false;
                                }
                                break;

                            case 12:
                                sprite2.takeDamage2(sprite2.health);
                                break;
                        }
                        Sprite.musicTrack++;
                        Sprite.accumulator = 0;
                    }
                }

                if (event == 2) {
                    // Skips the last entry, the player appended on entering state 2.
                    for (int a = Sprite.musicTrack; a < cacheTableA.size - 1; a++) {
                        if (((Sprite)cacheTableA.items[a]).health > 0) {
                            Point point = (Point)cacheTableB.items[a];
                            int sx = toScreenX(point.x);
                            int sy = toScreenY(point.y);
                            Game.fonts[5].drawFrame(Game.canvasGraphics, 32, 0, sx, sy, 0, 0, 0);
                        }
                    }
                    sprite.setSpeed(Game.frameStep);
                    // camX/camY hold screen coordinates in state 1 but world coordinates in Q8 in
                    // state 2, which is why only this branch converts them before drawing.
                    sprite.x = toScreenX(Sprite.camX);
                    sprite.y = toScreenY(Sprite.camY);
                    sprite.apply();
                }
                break;
        }
    }

    /**
     * Stores the centre of the sprite's hit box, converted back to Q8. Example: box 10..30 gives
     * centre 20, stored as 5120.
     */
    private static void snapToUnit(Point point, Sprite target) {
        int[] hitBox = target.computeHitBox(target.posX >> 8, target.posY >> 8, 0);
        int width = hitBox[2] - hitBox[0];
        int height = hitBox[3] - hitBox[1];
        point.x = (hitBox[0] + (width >> 1)) << 8;
        point.y = (hitBox[1] + (height >> 1)) << 8;
    }

    /**
     * cacheTableA and cacheTableB stay index-aligned: sprite i owns point i.
     */
    private static void addToPath(Sprite spr) {
        cacheTableA.add(spr);
        Point point = new Point();
        snapToUnit(point, spr);
        cacheTableB.add(point);
        camX = toScreenX(point.x);
        camY = toScreenY(point.y);
        // Counting type 6 picks in phase 1 switches the hint drawing from the grid pattern to the
        // single frame.
        if (spr.type == 6 && Sprite.phase == 1) {
            animPhase++;
        }
    }

    /**
     * Returns true whenever the selector is in state 1, whether or not this sprite was picked.
     * Only one pick can be pending at a time.
     */
    private boolean trySelect() {
        if (activeSprite.state == 1) {
            // Only sprites with stats[6] == 1 or of type 6, 57 or 39 can be picked.
            if (Sprite.lastSpawned2 == null && (stats[6] == 1 || this.type == 6 || this.type == 57 || this.type == 39)) {
                if ((flags2 & 0x80) == 0) {
                    int[] hitBox = computeHitBox(posX >> 8, posY >> 8, 0);
                    int cursorX = LookupTables.anchorX[1][13] + camX;
                    int cursorY = LookupTables.anchorY(1) - 24 + camY;
                    if (overlapsRect(hitBox, activeSprite.computeHitBox(cursorX, cursorY, 0))) {
                        Sprite.lastSpawned2 = this;
                        moveStep = 0;
                    }
                }
            }
            return true;
        }
        return false;
    }

    private void setState3(int state) {
        switch (state) {
            case 1000:
                sprite.setAnim(0, -1);
                break;
            case 1001:
                sprite.setAnim(14, 1);
                break;
            case 1002:
                sprite.setAnim(13, -1);
                break;
        }
        this.state = state;
    }

    private int velX, velY;

    private void launch(int dirX, int dirY, int speed, int spin) {
        velX = Game.moveDelta(dirX, dirY);
        velY = Game.moveDelta(dirX, dirY);
        // airTime is height in Q8, so speed is in whole units.
        airTime += speed << 8;
        verticalSpeed = spin;
        airTime2 = 0;
    }

    private int verticalSpeed = 0;
    private boolean isGrounded() {
        boolean landed = false;

        // Move horizontally/vertically using the velocities when any is set
        if (this.velX != 0 || this.velY != 0) {
            int oldX = this.posX;
            int oldY = this.posY;
            // Velocity is in whole units, scaled by frameStep/1024. Example: velX 4 with frameStep
            // 1024 moves 4 units (1024 in Q8).
            int deltaX = (velX << 8) * Game.frameStep >> 10;
            this.posX += deltaX;
            int deltaY = (velY << 8) * Game.frameStep >> 10;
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
            airTime += ((verticalSpeed << 4) * Game.frameStep) >> 10;

            if (airTime > 0) {
                // Still in the air, apply gravity to vertical speed
                verticalSpeed -= ((GameConstants.stepLarge << 4) * Game.frameStep) >> 10;
            } else {
                // Hit the ground: bounce if fast enough
                if ((-verticalSpeed) > fallLimit) {
                    airTime2++;      // We bounce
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
        if (airTime2 > 1) {
            velX = 0;
            velY = 0;
        }
        return landed;
    }

    private boolean isDone() {
        return phase2 == 4;
    }
}
