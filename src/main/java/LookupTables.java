import javax.microedition.lcdui.Graphics;

/**
 * One sprite's animation player on a Font sheet. The static side holds the view table and the
 * level's tile map.
 */
final class LookupTables {
    /** Tile size of the map in pixels. */
    static final int tile = 12;

    /**
     * The view table, one row per view (row 1 is the game view): [2] map width and [3] map height in
     * tiles, [13] view x and [14] view y in pixels (the world point shown at the playfield's top left).
     */
    static int[][] tables = new int[2][16];
    /** Shift of event marks on the screen (Sprite's event screen position). */
    static int offsetX;
    static int offsetY;
    /** Tile values of each map layer, row by row. */
    private static int[][] maps = new int[1][];
    /** Colours of the tile values (value % length); 0 is the ground. */
    private static final int[] tileColors = {0x405030, 0x707070, 0x806040, 0x305080, 0x202020};

    Font font;
    int x;
    int y;
    /** Flip bits (Font.flipX, Font.flipY), from Sprite.flags. */
    int transform;
    /** Palette step added to the sheet's. */
    int variant;
    /** Current anim id, -1 for none. */
    int animId = -1;
    /** Current frame index in the anim. */
    int frame;
    /** Passes still to play: -1 forever, 0 once finished. */
    int loopCount;
    private int time;
    private boolean finished;

    LookupTables(Font font, int x, int y) {
        this.font = font;
        this.x = x;
        this.y = y;
    }

    /** Plays anim loops times (-1 forever, 0 like 1); the anim already set is not restarted. */
    void setAnimation(int anim, int loops) {
        // Asking for the anim already playing returns here, so it can be called every frame
        // without going back to frame 0 or refilling loopCount.
        if (anim == this.animId) {
            return;
        }
        this.animId = anim;
        // A count of 0 is turned into 1 because 0 is kept to mean the passes are used up.
        this.loopCount = loops == 0 ? 1 : loops;
        this.frame = 0;
        this.time = 0;
        // An anim with no frames counts as finished at once, so update and draw leave it alone.
        this.finished = getFrameCount() == 0;
    }

    /** Advances the anim by ms milliseconds. */
    void update(int ms) {
        // A finished anim, or none (-1), ignores time; the frame stays where it stopped.
        if (this.finished || this.animId < 0) {
            return;
        }
        this.time += ms;
        int count = getFrameCount();
        int span;
        // A frame time under 1 ms is taken as 1, so each pass takes at least 1 ms off and the loop
        // ends. With 100 ms frames, 250 ms moves two frames on and carries 50 ms.
        while (this.time >= (span = Math.max(1, this.font.frameTime(this.animId, this.frame)))) {
            this.time -= span;
            if (++this.frame < count) {
                continue;
            }
            // A count of -1 is never decremented, so it loops forever. A positive count loses one
            // pass at each wrap, and the last pass holds on the final frame.
            if (this.loopCount > 0 && --this.loopCount == 0) {
                this.frame = count - 1;
                this.time = 0;
                this.finished = true;
                return;
            }
            this.frame = 0;
        }
    }

    /** True once an anim played a set number of times has ended (never for -1). */
    boolean isFinished() {
        return this.finished;
    }

    int getFrameCount() {
        return this.animId < 0 ? 0 : this.font.getFrameCount(this.animId);
    }

    /** Shows frame index f of the current anim from its start. */
    void setFrame(int f) {
        int count = getFrameCount();
        // Clamps f into 0..count-1. With no frames, the frame is 0 and the anim is finished.
        this.frame = f >= count ? count - 1 : f;
        if (this.frame < 0) {
            this.frame = 0;
        }
        this.time = 0;
        this.finished = count == 0;
    }

    void setSheet(Font font) {
        this.font = font;
    }

    /** Stops the anim, so that the next setAnimation starts again whatever it plays. */
    void reset() {
        // With animId -1, the same-id check in setAnimation lets any next anim through.
        this.animId = -1;
        this.frame = 0;
        this.time = 0;
        this.loopCount = 0;
        this.finished = false;
    }

    /** Draws the current frame at x, y on GameCanvas.graphics. */
    void draw() {
        // Draws nothing without an anim or when the anim has no frames.
        if (getFrameCount() > 0) {
            this.font.paint(GameCanvas.graphics, this.font.frameOf(this.animId, this.frame), this.x, this.y,
                    this.transform, this.variant);
        }
    }

    // --- the view and the tile map

    /** The view's y in pixels. */
    static int getViewY(int view) {
        return tables[view][14];
    }

    /** Moves the game view (row 1) to x, y pixels. */
    static void setView(int x, int y) {
        tables[1][13] = x;
        tables[1][14] = y;
    }

    /** Hands in the tile map of a layer: widthTiles x heightTiles values, row by row. */
    static void setMap(int layer, int[] tiles, int widthTiles, int heightTiles) {
        // The size goes to the game view's row only, so every layer shares one width and height.
        maps[layer] = tiles;
        tables[1][2] = widthTiles;
        tables[1][3] = heightTiles;
    }

    /**
     * Draws the tiles of layer that view shows, yOffset pixels down the screen (the playfield
     * starts below the HUD bar). Placeholder art: a plain rectangle per tile, coloured by value.
     */
    static void drawLayer(Graphics g, int layer, int yOffset, int view) {
        // A layer beyond maps, or one never set, draws nothing; maps has a single layer slot.
        int[] tiles = layer < maps.length ? maps[layer] : null;
        if (tiles == null) {
            return;
        }
        int width = tables[view][2];
        int height = tables[view][3];
        int viewX = tables[view][13];
        int viewY = tables[view][14];
        int clipW = g.getClipX() + g.getClipWidth();
        int clipH = g.getClipY() + g.getClipHeight();
        // Starts at the tile under the view's corner, so the first column and row may begin above
        // or left of the screen. A negative view starts at tile 0.
        int tx0 = Math.max(0, viewX / tile);
        int ty0 = Math.max(0, viewY / tile);
        for (int ty = ty0; ty < height; ty++) {
            int sy = ty * tile - viewY + yOffset;
            // Rows and columns stop once they start past the clip's far edge. Tiles before the
            // clip's near edge are still drawn.
            if (sy >= clipH) {
                break;
            }
            for (int tx = tx0; tx < width; tx++) {
                int sx = tx * tile - viewX;
                if (sx >= clipW) {
                    break;
                }
                // Needs width * height values, row by row.
                int v = tiles[ty * width + tx];
                // A negative value takes the colour of its size: -6 gives 6 % 5 = 1, which is
                // 0x707070.
                g.setColor(tileColors[(v < 0 ? -v : v) % tileColors.length]);
                g.fillRect(sx, sy, tile, tile);
            }
        }
    }
}
