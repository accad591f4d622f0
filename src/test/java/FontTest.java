/*
 * Loads character and text sheets and checks three behaviours. Frame bounds are tested for a
 * character frame, both plain and mirrored by Font.flipX, and for arguments that give an all-zero
 * box. Word wrapping is tested against the emulator's system font width. A truncated sheet must be
 * refused by load.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FontTest {
    @Test
    public void attackBoxIsInFrontAndMirroredByTheFlipBit() {
        Font sheet = Font.loadSheet("/sheets/char0.txt");
        int[] box = new int[4];
        sheet.frameBounds(1, 10, 2, box, 0, false);
        // With Font.flipX set, the expected first value is -30, which is -(4 + 26). The other
        // three values stay the same.
        assertArrayEquals(new int[] {4, -42, 26, 28}, box);
        sheet.frameBounds(1, 10, 2, box, Font.flipX, false);
        assertArrayEquals(new int[] {-30, -42, 26, 28}, box);
        // Frame 9 with no flag gives exactly the box that frame 10 gives when flipped.
        sheet.frameBounds(1, 9, 2, box, 0, false);
        assertArrayEquals(new int[] {-30, -42, 26, 28}, box);
        // The same array is reused, so an all-zero result shows the call overwrites the previous
        // box rather than leaving it.
        sheet.frameBounds(0, 10, 2, box, 0, false);
        assertArrayEquals(new int[] {0, 0, 0, 0}, box);
        sheet.frameBounds(3, 1, 2, box, 0, false);
        assertArrayEquals(new int[] {0, 0, 0, 0}, box);
    }

    @Test
    public void wrapTextBreaksAtSpacesAndNewlines() {
        Emulator.setUp();
        Font font = Font.loadSheet("/sheets/bank2.txt");
        // The width of "aaa bbb" in the device's small bold system font lets exactly two words fit
        // on a line.
        int width = javax.microedition.lcdui.Font.getFont(javax.microedition.lcdui.Font.FACE_SYSTEM,
                javax.microedition.lcdui.Font.STYLE_BOLD, javax.microedition.lcdui.Font.SIZE_SMALL).stringWidth("aaa bbb");
        int[] lines = font.wrapText("aaa bbb ccc\ndd", width, false);
        // In "aaa bbb ccc\ndd", 0, 8 and 12 are where "aaa", "ccc" and "dd" start and 14 is the
        // string's length. These match the three lines counted first.
        assertArrayEquals(new int[] {3, 0, 8, 12, 14}, lines);
    }

    @Test(expected = IllegalArgumentException.class)
    public void aCutSheetIsRefused() {
        // Six numbers are too short a sheet, so load must throw.
        new Font().load("0 0 0 1 -12 -48".getBytes(), 0);
    }
}
