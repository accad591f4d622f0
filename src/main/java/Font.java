import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite sheet and the text font. The sheet format is plain text: whitespace separated integers,
 * '#' starts a comment that runs to the end of the line.
 *
 * <pre>
 * r g b                 placeholder colour of the sheet
 * F                     frame count, then F lines:
 * x y w h  x0 y0 w0 h0  x1 y1 w1 h1  x2 y2 w2 h2
 *                       the frame's box from the anchor (the feet), then its boxes of rect
 *                       type 0 (body), 1 and 2 (attack); a box of width 0 is no box
 * R                     anim record count, then R lines: n, then n pairs (frame, ms)
 * A D                   anim ids 0..A-1; ids not listed below play record D
 * K                     then K lines: anim id, record
 * </pre>
 *
 * The art is missing, so a frame is drawn as a plain box of its size. Text is drawn with the
 * device font. Flip bits (Sprite.flags, LookupTables.transform): 1 mirrors x, 2 mirrors y.
 */
final class Font {
    /** Flip bits read from flags or transform. */
    static final int flipX = 1;
    static final int flipY = 2;

    private int color;
    /** Per frame: x, y, w, h, then x, y, w, h of rect types 0, 1 and 2. */
    private int[][] frames;
    private int[][] animFrames;
    private int[][] animTimes;
    /** Record played by each anim id. */
    private int[] anims;
    private int palette;
    private int frameSet;
    private Image frameImage;
    private String text;

    Font() {
    }

    /** Loads the sheet resource name (for example "/sheets/obj3.txt"); null when it is missing. */
    static Font loadSheet(String name) {
        byte[] data = Resources.read(name);
        if (data == null) {
            return null;
        }
        Font font = new Font();
        font.load(data, 0);
        return font;
    }

    void load(byte[] data, int offset) {
        int[] pos = new int[] {offset};
        // Packs r, g, b as 0xRRGGBB. For example, 255 128 0 gives 0xff8000. A channel above 255
        // spills into the channel to its left.
        this.color = (next(data, pos) << 16) | (next(data, pos) << 8) | next(data, pos);
        int count = next(data, pos);
        // Each frame takes 16 ints: the drawn box, then the boxes of rect types 0, 1 and 2. next
        // ignores line ends, so a short line takes its missing values from the next line.
        this.frames = new int[count][16];
        for (int i = 0; i < count; i++) {
            for (int j = 0; j < 16; j++) {
                this.frames[i][j] = next(data, pos);
            }
        }
        count = next(data, pos);
        this.animFrames = new int[count][];
        this.animTimes = new int[count][];
        for (int i = 0; i < count; i++) {
            int n = next(data, pos);
            this.animFrames[i] = new int[n];
            this.animTimes[i] = new int[n];
            for (int j = 0; j < n; j++) {
                this.animFrames[i][j] = next(data, pos);
                this.animTimes[i][j] = next(data, pos);
            }
        }
        // A is the number of anim ids. Every id first plays record D, and the K lines that follow
        // override single ids.
        this.anims = new int[next(data, pos)];
        int record = next(data, pos);
        for (int i = 0; i < this.anims.length; i++) {
            this.anims[i] = record;
        }
        count = next(data, pos);
        for (int i = 0; i < count; i++) {
            int id = next(data, pos);
            // id must be below A and the record must be below R. Otherwise this store, or a later
            // lookup, throws ArrayIndexOutOfBoundsException.
            this.anims[id] = next(data, pos);
        }
    }

    /** The next integer in the text at pos[0]; skips blanks and '#' comments. */
    private static int next(byte[] data, int[] pos) {
        int p = pos[0];
        // Bytes up to ' ' count as blanks, which covers tab, CR and LF. A '#' skips to the '\n',
        // and that '\n' is then skipped as a blank.
        while (p < data.length && (data[p] <= ' ' || data[p] == '#')) {
            if (data[p] == '#') {
                while (p < data.length && data[p] != '\n') {
                    p++;
                }
            } else {
                p++;
            }
        }
        if (p >= data.length) {
            throw new IllegalArgumentException("sheet ends early");
        }
        // A byte that is not a blank, '#', '-' or digit is not consumed. This call returns 0 and
        // leaves pos on that byte, so every later call returns 0 there too.
        boolean negative = data[p] == '-';
        if (negative) {
            p++;
        }
        int value = 0;
        while (p < data.length && data[p] >= '0' && data[p] <= '9') {
            value = value * 10 + (data[p++] - '0');
        }
        pos[0] = p;
        return negative ? -value : value;
    }

    void release() {
        // After release, every frame or anim lookup throws NullPointerException. Only color,
        // palette and frameSet are kept.
        this.frames = null;
        this.animFrames = null;
        this.animTimes = null;
        this.anims = null;
        this.frameImage = null;
        this.text = null;
    }

    /** Frames in anim, 0 for an id the sheet does not hold. */
    int getFrameCount(int anim) {
        // This is the only lookup that checks the id. frameOf and frameTime index anims directly.
        if (anim < 0 || anim >= this.anims.length) {
            return 0;
        }
        return this.animFrames[this.anims[anim]].length;
    }

    /** The number of anim ids the sheet holds. */
    int getFrameCount() {
        return this.anims.length;
    }

    /** The sheet frame shown at index frame of anim (the last one past the end). */
    int frameOf(int anim, int frame) {
        int[] list = this.animFrames[this.anims[anim]];
        // Indexes past the end stick on the last frame and negative ones on the first. A record
        // with no frames still throws here.
        if (frame >= list.length) {
            frame = list.length - 1;
        }
        return list[frame < 0 ? 0 : frame];
    }

    /** How long index frame of anim stays up, in ms. */
    int frameTime(int anim, int frame) {
        // Not clamped like frameOf: frame must be a valid index of the record.
        return this.animTimes[this.anims[anim]][frame];
    }

    /**
     * Fills out with x, y, w, h of the rect type box of index frame of anim, mirrored by the flip
     * bits of flags. A frame without that box gives 0, 0, 0, 0. The last argument is not used (every
     * caller passes false).
     */
    void frameBounds(int frame, int anim, int rectType, int[] out, int flags, boolean unused) {
        // Rect types 0, 1 and 2 start at offsets 4, 8 and 12 of the frame row. For example, type 1
        // reads f[8..11].
        box(frameOf(anim, frame), 4 + (rectType << 2), out, flags);
    }

    /** Fills out with the box of sheet frame frame (its drawn size), mirrored by flags. */
    void frameBounds(int frame, int unused, int[] out, int flags) {
        box(frame, 0, out, flags);
    }

    private void box(int frame, int at, int[] out, int flags) {
        int[] f = this.frames[frame];
        int w = f[at + 2];
        int h = f[at + 3];
        // A width or height of 0 or less means the frame has no such box.
        if (w <= 0 || h <= 0) {
            out[0] = out[1] = out[2] = out[3] = 0;
            return;
        }
        // Mirroring about the anchor. For example, x 2 with w 10 covers 2..12, and flipped it
        // covers -12..-2, so out[0] is -12.
        out[0] = (flags & flipX) != 0 ? -(f[at] + w) : f[at];
        out[1] = (flags & flipY) != 0 ? -(f[at + 1] + h) : f[at + 1];
        out[2] = w;
        out[3] = h;
    }

    /** Draws sheet frame frame at x, y; flags are the flip bits, dx and dy move it by that many pixels. */
    void drawFrame(Graphics g, int frame, int x, int y, int flags, int dx, int dy) {
        paint(g, frame, x + dx, y + dy, flags, 0);
    }

    /** Draws index frame of anim at x, y; flags are the flip bits, dx and dy move it by that many pixels. */
    void drawFrame(Graphics g, int anim, int frame, int x, int y, int flags, int dx, int dy) {
        paint(g, frameOf(anim, frame), x + dx, y + dy, flags, 0);
    }

    /** The placeholder art: a box of the frame's size in the sheet colour for the palette. */
    void paint(Graphics g, int frame, int x, int y, int flags, int variant) {
        int[] out = new int[4];
        box(frame, 0, out, flags);
        // A frame with no drawn box paints nothing.
        if (out[2] == 0) {
            return;
        }
        // Once setFrameData has run, this one image stands for every frame and the palette tint is
        // no longer used.
        if (this.frameImage != null) {
            g.drawImage(this.frameImage, x + out[0], y + out[1], Graphics.TOP | Graphics.LEFT);
            return;
        }
        g.setColor(tint(this.palette + this.frameSet + variant));
        g.fillRect(x + out[0], y + out[1], out[2], out[3]);
        g.setColor(0);
        // drawRect covers w + 1 by h + 1 pixels, so the outline is shrunk by one to stay inside
        // the fill.
        g.drawRect(x + out[0], y + out[1], out[2] - 1, out[3] - 1);
    }

    /** The sheet colour, its channels rotated once per palette step. */
    private int tint(int steps) {
        int c = this.color;
        // Three rotations bring the channels back, hence % 3. A negative step count leaves the
        // colour as it is. Example: 0x112233 rotated once gives 0x223311.
        for (int i = steps % 3; i > 0; i--) {
            c = ((c << 8) | (c >>> 16)) & 0xffffff;
        }
        return c;
    }

    void setPalette(int palette) {
        this.palette = palette;
    }

    /** Selects the sheet's frame set (shown as a colour step in the placeholder art). */
    void selectFrame(int set) {
        this.frameSet = set;
    }

    /** Renders sheet frame frame in palette into an Image (the flip bits in flags). */
    Object buildFrame(int frame, int palette, int flags, boolean unused1, boolean unused2) {
        int[] out = new int[4];
        box(frame, 0, out, flags);
        // createImage needs a positive size, so a box-less frame gets a 1 x 1 image. The fill of
        // size 0 then draws nothing into it.
        Image image = Image.createImage(out[2] > 0 ? out[2] : 1, out[3] > 0 ? out[3] : 1);
        Graphics g = image.getGraphics();
        g.setColor(tint(palette));
        g.fillRect(0, 0, out[2], out[3]);
        return image;
    }

    /** Makes the Image from buildFrame the sheet's art: every frame draws it at its box. */
    void setFrameData(Object data) {
        this.frameImage = (Image) data;
    }

    // --- text, drawn with the device font

    /** The device font that draws the text (the glyph art is missing). */
    static javax.microedition.lcdui.Font deviceFont() {
        return javax.microedition.lcdui.Font.getFont(javax.microedition.lcdui.Font.FACE_SYSTEM,
                javax.microedition.lcdui.Font.STYLE_BOLD, javax.microedition.lcdui.Font.SIZE_SMALL);
    }

    /** Sets the text getTextWidth measures; the second argument is not used (callers pass null). */
    void setText(String text, Object unused) {
        this.text = text;
    }

    int getTextWidth() {
        return this.text == null ? 0 : deviceFont().stringWidth(this.text);
    }

    /**
     * Breaks text into lines no wider than width, at spaces and at '\n'. Returns [0] the line count
     * n, then n + 1 offsets: line i runs from [1 + i] to [2 + i]. The flag is not used (callers pass
     * false).
     */
    int[] wrapText(String text, int width, boolean unused) {
        javax.microedition.lcdui.Font f = deviceFont();
        int len = text.length();
        // Every pass moves start on by at least one char, so there are never more lines than chars
        // and len + 2 slots are enough.
        int[] starts = new int[len + 2];
        int lines = 0;
        int start = 0;
        while (start < len) {
            starts[lines++] = start;
            int end = start;
            int lastSpace = -1;
            while (end < len && text.charAt(end) != '\n') {
                if (text.charAt(end) == ' ') {
                    lastSpace = end;
                }
                // The first char of a line is never measured, so a char wider than width still
                // gets a line of its own instead of stopping the loop.
                if (end > start && f.substringWidth(text, start, end + 1 - start) > width) {
                    break;
                }
                end++;
            }
            // A line cut by width goes back to its last space. A space at the line's start is not
            // used, because that would give an empty line.
            if (end < len && text.charAt(end) != '\n' && lastSpace > start) {
                end = lastSpace;
            }
            // Only the one space or '\n' at the break is skipped. Further spaces start the next
            // line.
            start = end < len && (text.charAt(end) == '\n' || text.charAt(end) == ' ') ? end + 1 : end;
        }
        int[] out = new int[lines + 2];
        out[0] = lines;
        System.arraycopy(starts, 0, out, 1, lines);
        // The closing offset is the text end. Example: "ab cd" at three chars' width gives {2, 0,
        // 3, 5}, that is "ab " and "cd". Empty text gives {0, 0}.
        out[lines + 1] = len;
        return out;
    }

    /**
     * Draws lineCount lines of text from firstLine, as wrapText broke it, one under the other from
     * x, y with the anchor. lineHeight -1 takes the device font's height.
     */
    void drawWrapped(Graphics g, String text, int[] breaks, int x, int y, int firstLine, int lineCount,
            int anchor, int lineHeight) {
        if (lineHeight < 0) {
            lineHeight = deviceFont().getHeight();
        }
        int last = firstLine + lineCount;
        // Lines past the last one wrapText made are not drawn.
        if (last > breaks[0]) {
            last = breaks[0];
        }
        for (int i = firstLine; i < last; i++) {
            int end = breaks[i + 2];
            // Drops the one space or '\n' a line kept at its break, so it is not drawn.
            if (end > breaks[i + 1] && (text.charAt(end - 1) == ' ' || text.charAt(end - 1) == '\n')) {
                end--;
            }
            drawString(g, text.substring(breaks[i + 1], end), x, y + (i - firstLine) * lineHeight, anchor);
        }
    }

    /** Draws s in the palette colour; the anchor is lcdui's, VCENTER included. */
    void drawString(Graphics g, String s, int x, int y, int anchor) {
        javax.microedition.lcdui.Font f = deviceFont();
        // lcdui rejects VCENTER for text. It becomes TOP with y raised by half the font height.
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= f.getHeight() >> 1;
            anchor = (anchor & ~Graphics.VCENTER) | Graphics.TOP;
        }
        // lcdui needs one vertical and one horizontal anchor bit. A missing half is filled with
        // TOP or LEFT.
        if ((anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE)) == 0) {
            anchor |= Graphics.TOP;
        }
        if ((anchor & (Graphics.LEFT | Graphics.RIGHT | Graphics.HCENTER)) == 0) {
            anchor |= Graphics.LEFT;
        }
        g.setFont(f);
        g.setColor(textColors[this.palette % textColors.length]);
        g.drawString(s, x, y, anchor);
    }

    /** Text colour per palette: white, yellow, red, green. */
    private static final int[] textColors = {0xffffff, 0xffff00, 0xff2020, 0x20ff20};
}
